/*
 * Runs the full-flow upload twice against ResearchServerStandIn, which is started once for the
 * class. One test fires it by broadcasting to FullFlowUploadAlarm after the tailoring preferences
 * enable upload; the other goes through the home screen's full-flow menu and its dialog. Both
 * tests first add one glucose record so the database file holds data. They then wait on the main
 * looper and a polling helper from SystemActivityTest, and fetch what the server holds for the
 * username kept in FullFlowPreferences. That upload must equal the local database file byte for
 * byte.
 */
package no.garvavo.diabetesdiary.fullflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivityTest;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;
import standin.ResearchServerStandIn;

/** The full-flow upload, by hand and by its alarm: key exchange, encryption and upload of the diary. */
@RunWith(RobolectricTestRunner.class)
public class FullFlowUploadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once for both tests; each test reads back only the upload under
        // its own username.
        ResearchServerStandIn.start();
    }

    @Test
    public void theAlarmUploadsTheEncryptedDiaryWhichDecryptsToTheDatabaseFile() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        new SyncDBSession(app.getDBInstance()).addRecord(new GlucoseRecord(1700000000, 101));
        TailoringPreferences tailoring = new TailoringPreferences(app);
        tailoring.setIdentificationCode("f7Q2x9Z");
        tailoring.setDatabaseUploadEnabled(true);

        // An explicit intent to the alarm receiver starts the upload the same way the schedule
        // would.
        app.sendBroadcast(new Intent(app, FullFlowUploadAlarm.class));
        // Idling for 500 ms runs the main-thread work the alarm posts, and then the test polls
        // until a success time is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        FullFlowPreferences prefs = new FullFlowPreferences(app);
        // A non-zero last-success time marks a finished upload.
        SystemActivityTest.waitFor(() -> prefs.getLastSuccessUpload() != 0);

        byte[] uploaded = ResearchServerStandIn.upload(prefs.getUsername());
        assertNotNull(uploaded);
        // What the server holds for this user must match the local database file exactly.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath(DiabetesDiaryApplication.getDatabaseName()).toPath()), uploaded);
    }

    @Test
    public void byHandTheUserConfirmsTheUploadAndIsToldItArrived() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        new SyncDBSession(app.getDBInstance()).addRecord(new GlucoseRecord(1700000000, 99));
        app.enableFullFlow(true);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The menu click opens the full-flow dialog, and idling for 500 ms lets its fragment
        // attach before it is looked up by tag.
        shadowOf(home).clickMenuItem(R.id.home_menu_full_flow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View dialog = ((FullFlowDialogFragment) home.getSupportFragmentManager().findFragmentByTag("fullflow_dialog")).getView();
        View confirm = dialog.findViewById(R.id.confirm_upload_button);
        // The test waits for the confirm button to become visible before it uses the dialog, and
        // by then the status message is expected to end with the username.
        SystemActivityTest.waitFor(() -> confirm.getVisibility() == View.VISIBLE);
        String username = new FullFlowPreferences(app).getUsername();
        assertTrue(((TextView) dialog.findViewById(R.id.status_message)).getText().toString().endsWith(" " + username));

        confirm.performClick();
        TextView info = dialog.findViewById(R.id.info_message);
        // Success is read from the info message text, and only after that is the server's copy
        // compared.
        SystemActivityTest.waitFor(() -> app.getString(R.string.fullflow_your_db_was_uploaded).equals(info.getText().toString()));
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath(DiabetesDiaryApplication.getDatabaseName()).toPath()),
                ResearchServerStandIn.upload(username));
    }
}
