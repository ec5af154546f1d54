/*
 * Runs the data-server send job against the data server started once in startServer. The login
 * preferences are written by login, and results are read back as the observations stored for user
 * kit0001. The first test runs in SendingApp, where hasSendToServer returns true, so
 * SystemActivity shows its server controls. That test seeds three records, starts the app's
 * ServerManager, triggers a send and then a send-all from the buttons, and follows progress in the
 * status text. The second test builds its own ServerManager with a wrong password and expects an
 * authentication error with no send mark; each test stops its manager in finally.
 */
package no.garvavo.diabetesdiary.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivity;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivityTest;
import standin.DataServerStandIn;

/**
 * The send job. The app's own switch, hasSendToServer(), keeps it off in the running app; here it
 * runs from ServerManager in a subclass of the app that has it on, and directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

    private DiabetesDiaryApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        DataServerStandIn.start();
    }

    @Before
    public void setUp() {
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // Each test starts with the phone-state permission granted and a fixed device id set on
        // the telephony manager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    private void login(String user, String password) {
        // commit writes synchronously, so the URL, user and password are in place before any job
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SendToServerJob.DATASERVER_URL_PREF_NAME, "https://data.example/xmlrpc")
                .putString(SendToServerJob.DATASERVER_USERNAME_PREF_NAME, user)
                .putString(SendToServerJob.DATASERVER_PASSWORD_PREF_NAME, password).commit();
    }

    private Map<Object, Map<String, Object>> storedByTimestamp() {
        Map<Object, Map<String, Object>> stored = new HashMap<>();
        // Keys are epoch seconds boxed as Long, because a long divided by 1000 stays long; lookups
        // must use long literals such as 1600000000L, since an Integer key would not match.
        for (Map<String, Object> o : DataServerStandIn.observations("kit0001"))
            stored.put(((java.util.Date) o.get("timestamp")).getTime() / 1000, o);
        return stored;
    }

    private long recordsSentUntil() {
        // Returns 0 when no last-send mark has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong(ServerManager.DATASERVER_LASTSEND_PREF_NAME_RECORDS, 0);
    }

    /** The app with its send-to-server switch on, as a build of the app that has it would be. */
    public static class SendingApp extends App {
        @Override
        public boolean hasSendToServer() {
            return true;
        }
    }

    private String status(SystemActivity system) {
        // The server status text shown by SystemActivity; the tests search it for substrings.
        return ((TextView) system.findViewById(R.id.system_server_status)).getText().toString();
    }

    @Test
    @Config(application = SendingApp.class)
    public void sendNowAndSendAllDeliverTheRecordsToTheDataServer() throws Exception {
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        session.addRecord(new GlucoseRecord(1600000000, 144));
        session.addRecord(new InsulinRecord(1600000600, 6.5f));
        session.addRecord(new CarbRecord(1600001200, 60, ""));
        session.close();
        login("kit0001", "pw-kit0001-7Q");
        app.getServerManager().start(); // as the service does when sending is on; its first send is in 2 s

        SystemActivity system = Robolectric.buildActivity(SystemActivity.class).setup().get();
        // The server container is expected to be visible in this app, where hasSendToServer is
        // true.
        assertEquals(View.VISIBLE, system.findViewById(R.id.system_server_container).getVisibility());
        system.findViewById(R.id.system_force_sendtoserver).performClick();
        try {
            // Waits for two things together: the newest of the three records, 1200 s after the
            // first, and a successful status.
            SystemActivityTest.waitFor(() -> storedByTimestamp().containsKey(1600001200L)
                    && status(system).contains("SUCCESSFUL"));
            Map<Object, Map<String, Object>> stored = storedByTimestamp();
            // The glucose record arrives with type blood and its value as an integer.
            assertEquals("blood", stored.get(1600000000L).get("type"));
            assertEquals(144, stored.get(1600000000L).get("value"));
            // The insulin dose is read back as a double; 6.5f converts to exactly 6.5.
            assertEquals(6.5, stored.get(1600000600L).get("units"));
            assertEquals(60, stored.get(1600001200L).get("gram"));
            // A successful send leaves a positive last-send mark.
            assertTrue(recordsSentUntil() > 0);
            SystemActivityTest.waitFor(() -> status(system).contains("New send scheduled"));

            // send all: everything again, counted from the epoch
            system.findViewById(R.id.system_force_send_all_toserver).performClick();
            // Idling lets the confirmation dialog show before its positive button is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(status(system).contains("Scheduling forceSendAllDataSince"));
            // The epoch start is formatted with Date.toLocaleString, so the expected text follows
            // the default locale of the test run.
            String epoch = new Date(0).toLocaleString();
            // Send-all counts from time 0, so all three seeded records are reported and sent.
            SystemActivityTest.waitFor(() -> status(system).contains("3 new or updated records since\n" + epoch)
                    && status(system).contains("Successfully sent 3 items"));
        } finally {
            app.getServerManager().stop();
        }
    }

    @Test
    public void aWrongPasswordIsReportedAsAnAuthenticationError() throws Exception {
        // One stored record gives the job something to send, so the login is actually attempted.
        new SyncDBSession(app.getDBInstance()).addRecord(new GlucoseRecord(1600000000, 90));
        login("kit0001", "not-the-password");

        // This test uses the default application with its own ServerManager over the app's
        // database.
        ServerManager manager = new ServerManager(app, app.getDBInstance());
        manager.start();
        try {
            SystemActivityTest.waitFor(() -> ServerManager.getSendJobStatusString(app).contains("Errors in send"));
        } finally {
            manager.stop();
        }
        assertTrue(ServerManager.getSendJobStatusString(app).contains("Sendjob reported AUTH error"));
        // A failed send leaves the last-send mark at its default of 0.
        assertEquals(0, recordsSentUntil());
    }
}
