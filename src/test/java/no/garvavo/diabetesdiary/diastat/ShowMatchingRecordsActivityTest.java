/*
 * Builds nine mornings of glucose, carbs, insulin and optionally activity in the test database,
 * reads them back newest first without deleted ones, and has SituationMatcher rank the past
 * insulin doses against today's. matchTodaysDose checks that ranking and returns it. The first
 * test passes the matched record IDs and their distances to ShowMatchingRecordsActivity as intent
 * extras and checks what the screen lists.
 */
package no.garvavo.diabetesdiary.diastat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordID;

@RunWith(RobolectricTestRunner.class)
public class ShowMatchingRecordsActivityTest {
    private static final int DAY = 24 * 3600;
    /**
     * START is 1700000000 rounded down to a whole UTC day: 1700000000 / 86400 = 19675 by integer
     * division, and 19675 * 86400 = 1699920000, so every morning below falls at 07:00 UTC.
     */
    private static final int START = 1700000000 / DAY * DAY;

    /** The matcher's ranking of today's dose, listed by the screen. */
    @Test
    public void matchesThePastDoseWithTheNearestGlucose() {
        List<SituationMatcher.MatchResult> results = matchTodaysDose(true);
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // Both arrays are filled index by index from the same results list, so ids[i] and
        // distances[i] always describe the same match.
        RecordID[] ids = new RecordID[results.size()];
        Double[] distances = new Double[results.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = results.get(i).record.getID();
            distances[i] = results.get(i).distance;
        }
        // The best match is checked to lie under the screen's limit, which is the condition under
        // which the no-match explanation is expected to be hidden below.
        assertTrue(distances[0] < ShowMatchingRecordsActivity.MATCH_DISTANCE_LIMIT);
        Intent intent = new Intent(app, ShowMatchingRecordsActivity.class)
                .putExtra(ShowMatchingRecordsActivity.EXTRA_MATCHES, ids)
                .putExtra(ShowMatchingRecordsActivity.EXTRA_DISTANCES, distances);
        ShowMatchingRecordsActivity activity = Robolectric.buildActivity(ShowMatchingRecordsActivity.class, intent)
                .setup().visible().get();
        assertEquals(View.GONE, activity.findViewById(R.id.showmatch_no_match_explanation).getVisibility());
        // The header of the first similar situation is numbered from 1.
        assertTrue(((TextView) activity.findViewById(R.id.situationmatch_similar_header_tv)).getText().toString()
                .startsWith("Situation 1, "));
        // The list of current matches has one row per ID passed in the intent.
        assertEquals(ids.length, ((ListView) activity.findViewById(R.id.showmatch_list_current)).getAdapter().getCount());
        // All 36 records under 9 date headers
        assertEquals(45, ((ListView) activity.findViewById(R.id.showmatch_list)).getAdapter().getCount());
    }

    /** A diary without activity records: that quantity is 0 in every situation and adds nothing. */
    @Test
    public void matchesWithoutActivityRecords() {
        List<SituationMatcher.MatchResult> results = matchTodaysDose(false);
        assertTrue(results.get(0).distance < ShowMatchingRecordsActivity.MATCH_DISTANCE_LIMIT);
    }

    /**
     * Eight mornings alike but for the glucose before the dose; today's glucose is 175. The
     * matcher ranks the past doses by their glucose (180, 140, 100, 260).
     */
    private static List<SituationMatcher.MatchResult> matchTodaysDose(boolean withActivity) {
        int[] glucose = {120, 130, 150, 170, 100, 140, 180, 260, 175};
        List<Record> records = new ArrayList<Record>();
        for (int day = 0; day < glucose.length; day++) {
            // Each day's glucose is at 07:00, with the activity an hour before, the carbs five
            // minutes after and the dose ten minutes after.
            int morning = START + day * DAY + 7 * 3600;
            // Without activity records, every situation has the same zero activity, so the
            // expected ranking stays the same.
            if (withActivity) records.add(new ActivityRecord(morning - 3600, 30, ""));
            records.add(new GlucoseRecord(morning, glucose[day]));
            records.add(new CarbRecord(morning + 300, 50, ""));
            records.add(new InsulinRecord(morning + 600, 6f));
        }
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        for (Record record : records) {
            session.addRecord(record);
        }
        // As RecordListActivity matches the dose being edited: all records, one second before it.
        records = session.queryRecords(SyncDBSession.ALL_RECORD_CLASSES,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)), Query.orderby(FieldName.RECORD_SECS + " DESC"));
        // The session is closed before matching, since the matcher works only on the list already
        // read.
        session.close();
        // Today's dose is day 8 at 07:10, the morning of the last glucose value, 175.
        int todaysDose = START + 8 * DAY + 7 * 3600 + 600;
        // The match is made one second before today's dose. The 1000L keeps the multiplication in
        // long, because about 1.7e12 milliseconds would overflow an int.
        List<SituationMatcher.MatchResult> results = new SituationMatcher().match(
                new Date((todaysDose - 1) * 1000L), InsulinRecord.class, records);
        // Only the four most recent past mornings are expected, ordered by how far their glucose
        // is from 175: day 6 (180, off by 5), day 5 (140, off by 35), day 4 (100, off by 75) and
        // day 7 (260, off by 85). Day 3's 170 is as close as 180 but is not among them.
        int[] expectedDays = {6, 5, 4, 7};
        assertEquals(expectedDays.length, results.size());
        for (int i = 0; i < expectedDays.length; i++) {
            // Each result must be that day's insulin record, at 07:10.
            assertEquals(START + expectedDays[i] * DAY + 7 * 3600 + 600, results.get(i).record.secs);
        }
        return results;
    }
}
