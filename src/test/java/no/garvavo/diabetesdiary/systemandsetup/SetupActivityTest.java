/*
 * Checks that the setup screen, opened at admin level on a device whose shadowed telephony service
 * reports a fixed id, fetches its kit configuration from the server that IdServerStandIn.start()
 * launches once for the class. The click shows a progress dialog. The test then polls with
 * SystemActivityTest.waitFor until the kit field is filled. It expects the dialog to be gone, the
 * input fields to be filled, and the kit, adapter PIN, project and data-server values to be
 * written to the default shared preferences.
 */
package no.garvavo.diabetesdiary.systemandsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import no.garvavo.diabetesdiary.ConfigBaseActivity;
import no.garvavo.diabetesdiary.R;
import standin.IdServerStandIn;

/** Kit configuration by the phone's id from the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * Runs once before any test in the class, so every test here talks to the same running server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        IdServerStandIn.start();
    }

    @Test
    public void fetchConfigurationByThePhonesIdFillsTheKit() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The phone-state permission is granted first, because Android only gives the device id to
        // apps that hold it.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        // Opened at admin level: a setup screen opened at level 0 has its kit field disabled, as
        // SystemActivityTest checks.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class,
                new Intent().putExtra(ConfigBaseActivity.EXTRA_LEVEL, ConfigBaseActivity.EXTRA_LEVEL_ADMIN)).setup().get();

        setup.findViewById(R.id.setup_bluetooth_fetch_config_btn).performClick();
        // The fetch must put up a ProgressDialog at once, before any answer arrives; after the
        // wait the same dialog must be dismissed.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        EditText kit = setup.findViewById(R.id.setup_kitid_input);
        // A filled kit field is the sign that the answer was handled; waitFor gives it about ten
        // seconds (400 polls of 25 ms) and then fails the test.
        SystemActivityTest.waitFor(() -> kit.getText().length() > 0);
        assertFalse(waiting.isShowing());

        assertEquals("KIT0002", kit.getText().toString());
        // The Bluetooth service name is built from the kit id: "Polymap " followed by KIT0002.
        assertEquals("Polymap KIT0002", ((EditText) setup.findViewById(R.id.setup_bluetooth_servicename_input)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the kit id key comes from resources; the other preference keys are literal strings.
        assertEquals("KIT0002", prefs.getString(app.getString(R.string.pref_kitid_key), null));
        assertEquals("1202", prefs.getString("adapterPin", null));
        assertEquals("https://project.example/KIT0002", prefs.getString("projectUrl", null));
        assertEquals("https://data.example/xmlrpc", prefs.getString("dataserverurl", null));
        assertEquals("kit0002", prefs.getString("dataserverusername", null));
    }
}
