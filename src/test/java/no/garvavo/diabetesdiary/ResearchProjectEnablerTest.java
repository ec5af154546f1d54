package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miderix.qoe.NullMetered;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.garvavo.diabetesdiary.ResearchProjectEnabler.ProjectStatus;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivityTest;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;
import standin.IdServerStandIn;
import standin.ResearchServerStandIn;

/** Activation codes: the static codes, research codes checked on the server, kit codes. */
@RunWith(RobolectricTestRunner.class)
public class ResearchProjectEnablerTest {

    private DiabetesDiaryApplication app;
    private Activity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        IdServerStandIn.start();
        ResearchServerStandIn.start();
    }

    @Before
    public void setUp() {
        // The cast only works because the Robolectric test application is the app's own
        // DiabetesDiaryApplication class.
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ProjectStatus code(String code) {
        return ResearchProjectEnabler.tryStaticActivationCode(activity, code);
    }

    @Test
    public void codesAreRecognised() {
        // An unknown word gives NO_SUCH_PROJECT. A second try with a code that already worked
        // gives ALREADY_ACTIVATED, so the result depends on state stored by the earlier call
        // within this test.
        assertEquals(ProjectStatus.NO_SUCH_PROJECT, code("hello"));
        assertEquals(ProjectStatus.NOW_ACTIVATED, code("fullflow"));
        assertTrue(app.isFullFlowEnabled());
        assertEquals(ProjectStatus.ALREADY_ACTIVATED, code("fullflow"));
        assertEquals(ProjectStatus.NOW_ACTIVATED, code("fistar2014"));
        assertEquals("https://sharelive-provider.example/CMD/", app.getShareLiveProviderURL());
        assertEquals(ProjectStatus.ALREADY_ACTIVATED, code("fistar2014"));

        // seven characters: a research code, valid only when the server knows it
        assertEquals(ProjectStatus.NOT_VALID_CODE, code("z9Y8x7W"));
        // A rejected research code leaves no identification code stored.
        assertEquals(null, new TailoringPreferences(app).getIdentificationCode());
        assertEquals(ProjectStatus.NOW_ACTIVATED, code("f7Q2x9Z"));
        TailoringPreferences tailoring = new TailoringPreferences(app);
        assertEquals("f7Q2x9Z", tailoring.getIdentificationCode());
        assertTrue(tailoring.getDatabaseUploadEnabled());
        assertTrue(UnitTools.isTrackingActivated(app));
        // The Piwik user id is the code without its leading "f", so "f7Q2x9Z" becomes "7Q2x9Z".
        assertEquals("7Q2x9Z", app.getUserIdForPiwik());
        // an "f" code also moves share live to the full-flow provider
        assertEquals("https://fullflow-provider.example/CMD/", app.getShareLiveProviderURL());

        // Clearing the active network makes the next seven-character code give NO_INTERNET rather
        // than a server verdict.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(ProjectStatus.NO_INTERNET, code("a1B2c3D"));
    }

    @Test
    public void fullFlowEndsSevenDaysAfterActivationAndQoeAfterItsDate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The time is taken as whole seconds in an int, matching how the activation time is stored
        // with putInt below.
        int now = (int) (System.currentTimeMillis() / 1000);
        code("fullflow");
        // Seven days is 7 × 86400 = 604800 s. Setting the activation 60 s less than that in the
        // past leaves full flow alive, so checkProjectLifetime returns false.
        prefs.edit().putInt("fullflow_activation_time", now - 7 * 86400 + 60).commit();
        assertFalse(ResearchProjectEnabler.checkProjectLifetime(activity));
        assertTrue(app.isFullFlowEnabled());
        // Now 60 s past the seven days: the check returns true and full flow is switched off. A
        // true result therefore marks a project that has ended.
        prefs.edit().putInt("fullflow_activation_time", now - 7 * 86400 - 60).commit();
        assertTrue(ResearchProjectEnabler.checkProjectLifetime(activity));
        assertFalse(app.isFullFlowEnabled());

        // Even with the QoE preference switched on, getMetered gives a NullMetered here.
        prefs.edit().putBoolean(app.getString(R.string.pref_fistar_qoe_enabled_key), true).commit();
        assertTrue(FiStarQoEIntegration.getMetered(app) instanceof NullMetered);
    }

    /** Enters the activation code from the home screen menu and accepts the kit's configuration. */
    private static void acceptKitConfigByActivationCode(String code) throws Exception {
        // Uses a fresh home screen. Idling the main looper after the menu click lets the code
        // dialog actually show before it is read.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_menu_activation_code);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The EditText may sit inside layout wrappers, so the loop descends through first children
        // until it finds one. A non-group, non-EditText view on that path would fail the cast.
        View field = ask.findViewById(android.R.id.custom);
        while (!(field instanceof EditText)) field = ((ViewGroup) field).getChildAt(0);
        ((EditText) field).setText(code);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The lookup result does not arrive within the click, so this polls until the "confirm"
        // fragment exists and its dialog is showing. Both are needed, since the latest dialog
        // alone could still be the code dialog.
        SystemActivityTest.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("confirm") != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the confirmation, so callers see the dialog or toast that follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aKitIsConfiguredByItsActivationCode() throws Exception {
        // This kit code comes with a project, so an "activated" message is shown before the config
        // toast.
        acceptKitConfigByActivationCode("pair-2040");
        // the kit's project (share live) is switched on, and the flow goes on after OK
        AlertDialog activated = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.enable_research_project_fistar_now_activated),
                shadowOf(activated).getMessage().toString());
        // The neutral button closes the activated message. Idling then lets the flow reach the
        // "new config applied" toast.
        activated.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.new_config_applied), ShadowToast.getTextOfLatestToast());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The fetched configuration lands in default shared preferences: kit id under the resource
        // key, and the rest under fixed keys.
        assertEquals("KIT0001", prefs.getString(app.getString(R.string.pref_kitid_key), null));
        assertEquals("Polymap KIT0001", prefs.getString("serviceName", null));
        assertEquals("1201", prefs.getString("adapterPin", null));
        assertEquals("support@project.example", prefs.getString("projectSupport", null));
        assertTrue(app.isShareLiveEnabled());
    }

    @Test
    public void aBluetoothKitWithoutAProjectIsAppliedAndOffersPairing() throws Exception {
        // This kit has no project, so the toast comes straight away and the latest dialog is the
        // pairing offer.
        acceptKitConfigByActivationCode("pair-3172");
        // no project to switch on: the config is applied and pairing is offered
        assertEquals(app.getString(R.string.new_config_applied), ShadowToast.getTextOfLatestToast());
        AlertDialog pair = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pair.isShowing());
        assertEquals(app.getString(R.string.new_config_do_you_want_to_pair_now),
                shadowOf(pair).getMessage().toString());
        assertEquals("KIT0002", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_kitid_key), null));
    }

    @Test
    public void aFailedLookupIsAnError() {
        // the server answers 404, an XML-RPC error without a cause
        FetchConfigClient.Result result = new FetchConfigClient("https://" + IdServerStandIn.HOST + "/nope",
                "user", "secret").fetchConfig(FetchConfigClient.BY_ACTIVATIONCODE, "pair-3172");
        assertTrue("a failed lookup is reported as an error", result.isError());
        assertEquals(null, result.getConfig());
    }
}
