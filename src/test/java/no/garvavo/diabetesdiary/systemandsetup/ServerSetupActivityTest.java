/*
 * Drives ServerSetupActivity, opened at admin level, against the data server started in
 * startServer. open fills the URL, login and password fields. click presses a button and waits
 * until the latest dialog is a showing AlertDialog rather than the ProgressDialog shown during the
 * call, then returns its message. One test requests a password, fetches it through the dialog's
 * positive button and tests the login; the other expects the plain error text for an unknown
 * login, and the error plus the authentication text for a wrong password.
 */
package no.garvavo.diabetesdiary.systemandsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import no.garvavo.diabetesdiary.ConfigBaseActivity;
import no.garvavo.diabetesdiary.R;
import standin.DataServerStandIn;

/** The data-server setup: request a password, fetch it, test the login; a fault and a 401. */
@RunWith(RobolectricTestRunner.class)
public class ServerSetupActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DataServerStandIn.start();
    }

    private ServerSetupActivity open(String login, String password) {
        // The admin level is passed as an extra when the activity is created.
        ServerSetupActivity setup = Robolectric.buildActivity(ServerSetupActivity.class,
                new Intent().putExtra(ConfigBaseActivity.EXTRA_LEVEL, ConfigBaseActivity.EXTRA_LEVEL_ADMIN)).setup().get();
        ((EditText) setup.findViewById(R.id.setup_dataserver_url_input)).setText("https://data.example/xmlrpc");
        ((EditText) setup.findViewById(R.id.setup_dataserver_login_input)).setText(login);
        ((EditText) setup.findViewById(R.id.setup_dataserver_password_input)).setText(password);
        return setup;
    }

    /** Clicks and waits for the dialog that ends the call; its message. */
    private static String click(ServerSetupActivity setup, int button) throws InterruptedException {
        setup.findViewById(button).performClick();
        // While the call runs, the ProgressDialog is the latest dialog, so any other dialog that
        // is showing marks the end of the call.
        SystemActivityTest.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void aRequestedPasswordIsFetchedAndTheLoginTested() throws Exception {
        // The password field starts empty; the password itself comes from the server.
        ServerSetupActivity setup = open("kit0001", "");
        assertTrue(click(setup, R.id.setup_dataserver_request_password_btn).startsWith("Your request code is "));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button fetches the password, and the wait ends once the got-password
        // message is shown.
        SystemActivityTest.waitFor(() -> setup.getString(R.string.server_setup_got_password)
                .equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // The fetched password is saved under the dataserverpassword preference.
        assertEquals("pw-kit0001-7Q", PreferenceManager.getDefaultSharedPreferences(setup).getString("dataserverpassword", ""));

        // The test button now logs in with the fetched password and is expected to report success.
        assertEquals(setup.getString(R.string.server_setup_password_ok), click(setup, R.id.setup_dataserver_test_password_btn));
    }

    @Test
    public void aFaultAndAWrongPasswordTakeTheErrorPaths() throws Exception {
        ServerSetupActivity setup = open("nobody", "");
        // An unknown login makes the request fail with the plain error text.
        assertEquals(setup.getString(R.string.server_setup_error), click(setup, R.id.setup_dataserver_request_password_btn));

        setup = open("kit0001", "guess");
        // A wrong password gives the error text and the authentication text joined by a space.
        assertEquals(setup.getString(R.string.server_setup_error) + " " + setup.getString(R.string.server_setup_error_auth),
                click(setup, R.id.setup_dataserver_test_password_btn));
    }
}
