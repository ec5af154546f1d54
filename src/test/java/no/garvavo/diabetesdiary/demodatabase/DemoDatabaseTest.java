/*
 * Writes a two-record demo diary to the path the menu's import reads from, then runs that import
 * from the home screen. It checks that the records arrive shifted by whole days so the newest
 * falls on today, with each record's time of day and the gap between the records kept.
 */
package no.garvavo.diabetesdiary.demodatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivityTest;

/** The demo diary: its import moves the records so that the newest day is today. */
@RunWith(RobolectricTestRunner.class)
public class DemoDatabaseTest {

    /**
     * Seconds per day; dividing by it and multiplying back floors a time to its midnight, e.g.
     * 1600000000 becomes 1599955200.
     */
    private static final int DAY = 86400;

    @Test
    public void theImportedDemoDiaryEndsToday() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // With storage reported as mounted, getExternalFilesDir returns a directory that can hold
        // the demo file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int lastDay = 1600000000 / DAY * DAY; // a midnight, in the diary's local wall-clock seconds
        File demo = new File(app.getExternalFilesDir(null), "demodatabases/bloodglucose.sqlite");
        demo.getParentFile().mkdirs();
        // A separate DBManager on the demo file keeps these records out of the app's own diary,
        // and closing the session finishes the file before the import reads it.
        SyncDBSession source = new SyncDBSession(new DBManager(demo));
        source.addRecord(new GlucoseRecord(lastDay + 20, 110));
        source.addRecord(new CarbRecord(lastDay - 3 * DAY + 3600, 30, ""));
        source.close();

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_menu_demo_database);
        // The import counts as done only once the latest dialog is an alert showing the
        // import-complete text.
        SystemActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(R.string.import_complete_ok).equals(
                        String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));

        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        List<Record> records = session.queryAllRecords();
        session.close();
        Collections.sort(records, RecordDateComparator.NEWEST_FIRST);
        long now = System.currentTimeMillis();
        // Today's local midnight in the same wall-clock seconds: the zone offset is added to the
        // UTC milliseconds before flooring, so at UTC+1 one hour is added first.
        int today = (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000) / DAY * DAY;
        assertEquals(2, records.size());
        // The glucose record stays 20 s past midnight, and the carb record stays 3 days minus one
        // hour before it, now counted from today's midnight.
        assertEquals(today + 20, records.get(0).secs);
        assertEquals(today - 3 * DAY + 3600, records.get(1).secs);
    }
}
