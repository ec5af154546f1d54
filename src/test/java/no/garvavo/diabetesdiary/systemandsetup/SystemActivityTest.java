/*
 * Drives SystemActivity through Robolectric: exporting and importing the diary in CSV and SQLite
 * form, refusing a file that is not a database, deleting, sending the database file through a
 * content URI, and showing or hiding buttons by PIN level. Records are written and read through
 * short-lived SyncDBSession objects on the application's database. choose clicks a button, picks a
 * format from the list dialog, and waits on the main looper until a dialog with a message ends the
 * job, confirming it first when a positive button is shown. roundTrip chains an export, an
 * emptying of the diary and an import, then checks the count, the order and the kinds of the
 * records.
 */
package no.garvavo.diabetesdiary.systemandsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.ConfigBaseActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;

/** The system area: export, import, send and delete of the diary, and what each PIN level shows. */
@RunWith(RobolectricTestRunner.class)
public class SystemActivityTest {

    /**
     * Positions in the format list dialog, passed to clickOnItem.
     */
    private static final int CSV = 0, SQLITE3 = 1; // items of the format choice
    /**
     * The app is granted this permission so it can read through its own provider; it is denied
     * later so that the reads count as coming from another app.
     */
    private static final String PERMISSION = "no.garvavo.diabetesdiary.permission.CONTENT_PROVIDER_EXPORTED_FILE";
    private DiabetesDiaryApplication app;
    /**
     * Base time in seconds; the records are offset from it so their newest-first order is known in
     * advance.
     */
    private final int t0 = 1700000000;

    @Before
    public void setUp() {
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // Export and import use the app's external files directory, so external storage must
        // report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Idles the main looper before each check so that results posted from background work are
     * delivered. It polls at most 400 times with 25 ms sleeps (about ten seconds). The last idle
     * and the assert make a condition that never comes true fail the test rather than hang it.
     * SetupActivityTest uses it too.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private List<Record> records() {
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        try {
            List<Record> all = session.queryAllRecords();
            // Newest first: after the four records from addRecords, index 0 is the activity at
            // t0+3600 and index 3 is the glucose at t0.
            Collections.sort(all, RecordDateComparator.NEWEST_FIRST);
            return all;
        } finally {
            session.close();
        }
    }

    private void addRecord(Record record) {
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        try {
            session.addRecord(record);
        } finally {
            session.close();
        }
    }

    private void addRecords() {
        addRecord(new GlucoseRecord(t0, 120));
        addRecord(new InsulinRecord(t0 + 60, 4f));
        addRecord(new CarbRecord(t0 + 120, 45, "lunch; with \"bread\""));
        addRecord(new ActivityRecord(t0 + 3600, 30, ""));
    }

    /**
     * Runs an external-format import whose doImport writes nothing. roundTrip relies on this
     * leaving no records, since it counts exactly 4 plus the extras after the import.
     */
    private void emptyDiary() {
        app.getDBInstance().importFromExternalFormat(new DBManager.ImportFromExternalTask() {
            public void doImport(SQLiteDatabase db) {
            }
        });
    }

    /**
     * The level extra is read back under the key "level", the same key checked on the setup intent
     * below.
     */
    private SystemActivity open(int level) {
        return Robolectric.buildActivity(SystemActivity.class,
                new Intent(app, SystemActivity.class).putExtra("level", level)).setup().get();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A list dialog, such as the format choice, has no message, so this gives null for it.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * The job has ended when a dialog other than the one compared against is showing, is not a
     * progress dialog, and has a message. Identity comparison is enough because each step creates
     * a new dialog.
     */
    private static boolean ended(AlertDialog dialog, AlertDialog before) {
        return dialog != before && !(dialog instanceof ProgressDialog) && message(dialog) != null;
    }

    /** Chooses the format; confirms an import; the message that ends the job. */
    private String choose(SystemActivity system, int button, int format) throws InterruptedException {
        system.findViewById(button).performClick();
        // Idling lets the click's format dialog be created before latest() is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = latest();
        shadowOf(choice).clickOnItem(format);
        waitFor(() -> ended(latest(), choice));
        AlertDialog confirm = latest();
        // Only a confirmation dialog shows its positive button. An export's first message is
        // already the result, while an import must be confirmed and then waited on again.
        if (confirm.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> ended(latest(), confirm));
        }
        return message(latest());
    }

    /** more: older records of other kinds, which must come back as the same kinds */
    private void roundTrip(int format, String file, Record... more) throws Exception {
        for (Record record : more) addRecord(record);
        addRecords();
        SystemActivity system = open(ConfigBaseActivity.EXTRA_LEVEL_ADMIN);
        // A successful export names the written file, which lies under exportert/.
        assertTrue(choose(system, R.id.system_export_database, format).endsWith("exportert/" + file));

        emptyDiary();
        if (format == SQLITE3) // the overwriting import replaces this record
            addRecord(new GlucoseRecord(t0 + 7200, 99));
        assertEquals(app.getString(R.string.import_complete_ok), choose(system, R.id.system_import_database, format));
        List<Record> imported = records();
        // Four base records plus the extras (7 for the SQLite case). The glucose at t0+7200 is not
        // counted, which shows that the SQLite import replaced the diary rather than adding to it.
        assertEquals(4 + more.length, imported.size());
        // The order must survive the round trip: the activity at t0+3600 comes first and the
        // glucose at t0 is fourth. The extras are older than t0, so they follow in the order
        // given, and each must come back as the same record class.
        assertEquals(t0 + 3600, imported.get(0).secs);
        assertTrue(imported.get(3) instanceof GlucoseRecord);
        for (int i = 0; i < more.length; i++) assertEquals(more[i].getClass(), imported.get(4 + i).getClass());
    }

    @Test
    public void exportThenImportCsvGivesTheRecordsBack() throws Exception {
        roundTrip(CSV, "bloodglucose.csv");
    }

    @Test
    public void exportThenImportSqliteReplacesTheDiary() throws Exception {
        roundTrip(SQLITE3, "bloodglucose.sqlite", new WeightRecord(t0 - 60, 80000, ""),
                new MedicationRecord(t0 - 120, 2, ""), new CaloriesRecord(t0 - 180, 500, ""));
    }

    @Test
    public void importRefusesAFileThatIsNoDiary() throws Exception {
        addRecords();
        // Text is written at the path the SQLite import reads. The import must report a read error
        // and leave the four existing records untouched.
        File bad = new File(app.getExternalFilesDir(null), "exportert/bloodglucose.sqlite");
        bad.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("type;time\nnot a database at all".getBytes());
        }
        SystemActivity system = open(ConfigBaseActivity.EXTRA_LEVEL_ADMIN);
        assertEquals(app.getString(R.string.error_import_export_read_db_file),
                choose(system, R.id.system_import_database, SQLITE3));
        assertEquals(4, records().size());
    }

    @Test
    public void deleteEmptiesTheDiary() throws Exception {
        addRecords();
        SystemActivity system = open(ConfigBaseActivity.EXTRA_LEVEL_ADMIN);
        system.findViewById(R.id.system_delete_db).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button confirms the deletion; idling then runs it.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, records().size());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Deleting must end by broadcasting ACTION_DATABASE_IMPORTED, so it is checked as the last
        // broadcast sent.
        assertEquals(Actions.ACTION_DATABASE_IMPORTED, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void sendingTheDatabaseGivesAReadableUriThatExpires() throws Exception {
        addRecords();
        shadowOf(app).grantPermissions(PERMISSION); // the app's own, given at install
        // Level 0: sending is available to the plain user level.
        SystemActivity system = open(0);
        system.findViewById(R.id.system_send_database).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.warning_send_data_message), message(latest()));
        // The neutral button of the warning dialog is the one that goes on to send.
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The activity started is a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT.
        waitFor(() -> shadowOf(system).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(system).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must carry a perm_token query parameter, which the provider checks on
        // each query.
        assertNotNull(uri.getQueryParameter("perm_token"));

        shadowOf(app).denyPermissions(PERMISSION); // from here on the reader is another app
        long size = app.getDatabasePath(DiabetesDiaryApplication.getDatabaseName()).length();
        // The provider's _size column must match the size of the database file on disk.
        assertEquals(size, sizeOf(uri));
        // Advances the main looper clock by five minutes and one second; after that the same URI
        // must be refused with a SecurityException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        try {
            sizeOf(uri);
            fail("the token should have expired");
        } catch (SecurityException expected) {
        }
    }

    /**
     * Reads the _size column of the first row that the provider returns for the URI.
     */
    private long sizeOf(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndexOrThrow("_size"));
        }
    }

    @Test
    public void pinLevelsShowAndHideWhatTheCodeSays() {
        // Level 0 hides the import and delete buttons.
        SystemActivity user = open(0);
        assertEquals(View.GONE, user.findViewById(R.id.system_import_database).getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.system_delete_db).getVisibility());
        // send to server is off in this app: its part of the screen is hidden at every level
        assertEquals(View.GONE, user.findViewById(R.id.system_server_container).getVisibility());

        SystemActivity admin = open(ConfigBaseActivity.EXTRA_LEVEL_ADMIN);
        assertEquals(View.VISIBLE, admin.findViewById(R.id.system_import_database).getVisibility());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.system_delete_db).getVisibility());

        user.findViewById(R.id.system_start_setup).performClick();
        Intent setupIntent = shadowOf(user).getNextStartedActivity();
        // A setup screen started from the user level keeps level 0, and its kit field, project
        // info and send-to-server toggle are disabled or hidden.
        assertEquals(0, setupIntent.getIntExtra("level", -1));
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        assertFalse(setup.findViewById(R.id.setup_kitid_input).isEnabled());
        assertEquals(View.GONE, setup.findViewById(R.id.setup_project_info).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.setup_toggle_sendtoserver).getVisibility());
    }
}
