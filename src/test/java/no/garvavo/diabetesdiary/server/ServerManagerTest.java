package no.garvavo.diabetesdiary.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import standin.DataServerStandIn;

/**
 * The send job, run from ServerManager as the code allows it (the app's own switch,
 * hasSendToServer(), keeps it off in the running app).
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
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    private void login(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SendToServerJob.DATASERVER_URL_PREF_NAME, "https://data.example/xmlrpc")
                .putString(SendToServerJob.DATASERVER_USERNAME_PREF_NAME, user)
                .putString(SendToServerJob.DATASERVER_PASSWORD_PREF_NAME, password).commit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }

    private Map<Object, Map<String, Object>> storedByTimestamp() {
        Map<Object, Map<String, Object>> stored = new HashMap<>();
        for (Map<String, Object> o : DataServerStandIn.observations("kit0001"))
            stored.put(((java.util.Date) o.get("timestamp")).getTime() / 1000, o);
        return stored;
    }

    private long recordsSentUntil() {
        return PreferenceManager.getDefaultSharedPreferences(app).getLong(ServerManager.DATASERVER_LASTSEND_PREF_NAME_RECORDS, 0);
    }

    @Test
    public void sendJobDeliversTheRecordsToTheDataServer() throws Exception {
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        session.addRecord(new GlucoseRecord(1600000000, 144));
        session.addRecord(new InsulinRecord(1600000600, 6.5f));
        session.addRecord(new CarbRecord(1600001200, 60, ""));
        session.close();
        login("kit0001", "pw-kit0001-7Q");

        ServerManager manager = new ServerManager(app, app.getDBInstance());
        manager.start();
        try {
            waitFor(() -> storedByTimestamp().containsKey(1600001200L)
                    && ServerManager.getSendJobStatusString(app).contains("SUCCESSFUL"));
        } finally {
            manager.stop();
        }
        Map<Object, Map<String, Object>> stored = storedByTimestamp();
        assertEquals("blood", stored.get(1600000000L).get("type"));
        assertEquals(144, stored.get(1600000000L).get("value"));
        assertEquals(6.5, stored.get(1600000600L).get("units"));
        assertEquals(60, stored.get(1600001200L).get("gram"));
        assertTrue(recordsSentUntil() > 0);
    }

    @Test
    public void aWrongPasswordIsReportedAsAnAuthenticationError() throws Exception {
        new SyncDBSession(app.getDBInstance()).addRecord(new GlucoseRecord(1600000000, 90));
        login("kit0001", "not-the-password");

        ServerManager manager = new ServerManager(app, app.getDBInstance());
        manager.start();
        try {
            waitFor(() -> ServerManager.getSendJobStatusString(app).contains("Errors in send"));
        } finally {
            manager.stop();
        }
        assertTrue(ServerManager.getSendJobStatusString(app).contains("Sendjob reported AUTH error"));
        assertEquals(0, recordsSentUntil());
    }
}
