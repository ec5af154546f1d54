/*
 * Runs one share-live session against the server started in startServer. ShareLiveActivity shares
 * and shows a six-character key and a viewer URL built from it; the server then asks for a one-day
 * range, and the test allows blood sugar and insulin in the confirmation dialog. The first payload
 * the server receives is reduced to a map from record TYPE to SECS and compared with the in-range
 * glucose and insulin records. The stop button ends the session at the close of the test.
 */
package no.garvavo.diabetesdiary.sharelive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivityTest;
import standin.ShareLiveStandIn;

/** A share-live session: the viewer asks for a date range and gets the record types allowed. */
@RunWith(RobolectricTestRunner.class)
public class ShareLiveActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ShareLiveStandIn.start();
    }

    @Test
    public void theViewerReceivesTheRecordsAskedForAndAllowed() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        session.addRecord(new GlucoseRecord(1700000000, 130));   // 2023-11-14 22:13:20
        // Insulin and carb sit 10000 s and 5000 s before the first glucose record; the carb record
        // is later left out by its unchecked filter, not by the range.
        session.addRecord(new InsulinRecord(1699990000, 5f));
        session.addRecord(new CarbRecord(1699995000, 40, ""));
        session.addRecord(new GlucoseRecord(1699800000, 77));    // before the range
        session.close();

        ShareLiveActivity share = Robolectric.buildActivity(ShareLiveActivity.class).setup().get();
        share.findViewById(R.id.share_live_share_button).performClick();
        // The key view may not exist until the server answers, so the wait checks both that it is
        // present and that its text has length 6.
        SystemActivityTest.waitFor(() -> share.findViewById(R.id.share_live_code) != null
                && ((TextView) share.findViewById(R.id.share_live_code)).length() == 6);
        String key = ((TextView) share.findViewById(R.id.share_live_code)).getText().toString();
        assertEquals("https://sharelive-provider.example/VIEW/" + key,
                ((TextView) share.findViewById(R.id.share_live_url)).getText().toString());

        // The viewer's request is expected to open the confirmation dialog that is found by its
        // tag below.
        ShareLiveStandIn.requestData(key, "2023-11-14T00:00:00.000Z", "2023-11-15T00:00:00.000Z");
        SystemActivityTest.waitFor(() -> share.getSupportFragmentManager()
                .findFragmentByTag("DSL_DATASEND_DIALOG_FRAGMENT_TAG") != null);
        DialogFragment request = (DialogFragment) share.getSupportFragmentManager()
                .findFragmentByTag("DSL_DATASEND_DIALOG_FRAGMENT_TAG");
        ((CheckBox) request.getView().findViewById(R.id.datasend_filter_bloodsugar_checkbox)).setChecked(true);
        ((CheckBox) request.getView().findViewById(R.id.datasend_filter_insulin_checkbox)).setChecked(true);
        // Allowing with blood sugar and insulin checked and carbs left unchecked sends the
        // filtered records.
        request.getView().findViewById(R.id.datasend_confirmation_allow_button).performClick();
        // Waits until the server has received at least one payload for this key.
        SystemActivityTest.waitFor(() -> !ShareLiveStandIn.received(key).isEmpty());

        JSONArray records = new JSONObject(ShareLiveStandIn.received(key).get(0)).getJSONArray("RECORDS_ARRAY");
        // Holds one entry per TYPE, since a later record of the same type would replace an earlier
        // one, so the map shows which types arrived and one SECS for each.
        Map<String, Integer> secsByType = new HashMap<>();
        for (int i = 0; i < records.length(); i++)
            secsByType.put(records.getJSONObject(i).getString("TYPE"), records.getJSONObject(i).getInt("SECS"));
        // Carbs are absent because of the filter, and the glucose record 200000 s earlier is
        // absent because of the range.
        assertEquals(Map.of("GLUC", 1700000000, "INS", 1699990000), secsByType);

        share.findViewById(R.id.share_live_share_stop_button).performClick();
        // Idling runs the work queued by the stop click before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
