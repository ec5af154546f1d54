/*
 * Drives onboarding through the splash screen and StartupActivity, with DianiTestHelper starting
 * the deployment and upload services before each test. The steps run in order: a deployment code,
 * then a login, then box selection. Because the server calls answer asynchronously, each step
 * waits with DianiTestHelper.waitFor for the view or the started activity that marks its result
 * before it checks stored data. The tests cover the path to the home screen and how a bad code,
 * bad input, a wrong password and a user with no box or several boxes are handled.
 */
package no.garvavo.diabetesdiary.diani.ui.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.DianiTestHelper;
import no.garvavo.diabetesdiary.diani.ui.ServerErrorActivity;
import no.garvavo.diabetesdiary.diani.ui.SplashActivity;

/**
 * Onboarding against the stand-ins of the deployment and upload services: code, login, box,
 * home screen; and the answers for a bad code, a wrong password and a user without one box.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Replaced in the box test, which starts a second onboarding.
     */
    private StartupActivity activity;

    @Before
    public void openStartup() throws Exception {
        // The services must run before the splash screen, which makes no request itself but sends
        // a fresh install to StartupActivity.
        DianiTestHelper.startStandIns();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        // The startup screen is built from the intent the splash screen started, as the app would
        // open it.
        activity = Robolectric.buildActivity(StartupActivity.class, next).setup().get();
    }

    /**
     * A click on next starts checking the code; the result arrives asynchronously.
     */
    private void enterCode(String code) throws Exception {
        ((TextView) activity.findViewById(R.id.startup_code)).setText(code);
        activity.findViewById(R.id.startup_next).performClick();
    }

    private void logIn(String code, String user, String password) throws Exception {
        enterCode(code);
        // The login fields only exist once the code has been accepted, so the method waits for
        // them before filling them.
        DianiTestHelper.waitFor(() -> activity.findViewById(R.id.startup_username) != null);
        ((TextView) activity.findViewById(R.id.startup_username)).setText(user);
        ((TextView) activity.findViewById(R.id.startup_password)).setText(password);
        activity.findViewById(R.id.startup_login).performClick();
    }

    @Test
    public void codeLoginAndBoxLeadToTheHomeScreen() throws Exception {
        logIn("1234", "anna", "Diary-anna-1");
        // Waits until the box step has finished and started the next activity.
        DianiTestHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // Onboarding finishes itself, so back does not return to it.
        assertTrue(activity.isFinishing());
        // The user's single box is stored as the chosen box.
        assertEquals(100001, App.getDataManager().getDdbkBoxNumber());
        assertEquals("anna", App.getDataManager().getUsername());
        assertEquals("Diary-anna-1", App.getDataManager().getPassword());
        assertEquals("https://odata.example/AdministrationDataService.svc/", App.getDianiSharedPreferences().getODataUrl());

        // The next start goes straight to the home screen.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownCodeShowsTheServerError() throws Exception {
        enterCode("999");
        DianiTestHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerErrorActivity.class.getName(), error.getComponent().getClassName());
        // The error screen gets the server's message and the stack trace as extras.
        assertEquals("No deployment has the code 999", error.getStringExtra("message"));
        assertTrue(error.getStringExtra("stacktrace").contains("NoSuchElementException"));
        // A failed code stores no deployment address.
        assertNull(App.getDataManager().getDeploymentUrl());
    }

    @Test
    public void inputThatIsNoCodeOrAddressIsRejected() throws Exception {
        // Letters make the input fail before any request, so the error is set at once with no
        // wait.
        enterCode("12a");
        assertEquals(activity.getString(R.string.startup_code_not_number),
                ((TextInputLayout) activity.findViewById(R.id.startup_code_layout)).getError());

        // Switches the form from code to address input.
        activity.findViewById(R.id.startup_use_url).performClick();
        ((TextView) activity.findViewById(R.id.startup_url)).setText("not an address");
        activity.findViewById(R.id.startup_next).performClick();
        assertEquals(activity.getString(R.string.startup_url_invalid),
                ((TextInputLayout) activity.findViewById(R.id.startup_url_layout)).getError());
        // Neither bad input stored a deployment address.
        assertNull(App.getDataManager().getDeploymentUrl());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn("1234", "anna", "wrong");
        TextInputLayout password = activity.findViewById(R.id.startup_password_layout);
        // The refusal comes back from the server, so the test waits for the password field's
        // error.
        DianiTestHelper.waitFor(() -> password.getError() != null);

        // The server's message is put into the login failure string.
        assertEquals(activity.getString(R.string.startup_login_failed,
                "An error occurred when verifying security for the message."), password.getError());
        // A refused login stores no user name.
        assertNull(App.getDataManager().getUsername());
    }

    @Test
    public void userWithoutExactlyOneBoxStaysInOnboarding() throws Exception {
        logIn("1234", "bjorn", "Diary-bjorn-2");
        // The retry button is shown when the box step cannot go on.
        DianiTestHelper.waitFor(() -> activity.findViewById(R.id.startup_retry) != null
                && activity.findViewById(R.id.startup_retry).isShown());
        assertEquals(activity.getString(R.string.startup_box_none),
                ((TextView) activity.findViewById(R.id.startup_box_message)).getText().toString());

        // A second activity, built with no intent, starts onboarding again for a second user who
        // has several boxes.
        activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        logIn("1234", "carla", "Diary-carla-3");
        DianiTestHelper.waitFor(() -> activity.findViewById(R.id.startup_retry) != null
                && activity.findViewById(R.id.startup_retry).isShown());
        assertEquals(activity.getString(R.string.startup_box_several),
                ((TextView) activity.findViewById(R.id.startup_box_message)).getText().toString());
        // -1 means no box has been chosen.
        assertEquals(-1, App.getDataManager().getDdbkBoxNumber());
        // With no single box, no next screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
