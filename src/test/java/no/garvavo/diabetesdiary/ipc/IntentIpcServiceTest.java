/*
 * Drives the SEND_RECORD broadcast path end to end under Robolectric. Each test broadcasts an
 * intent from the application and idles the main looper so the receiver runs, then checks the
 * stored records and the started activities. A sender that is not yet known gets a
 * ManageIpcActivity prompt; the tests build that activity from the recorded intent and click the
 * confirm button of its latest AlertDialog. After that, later broadcasts from the same package are
 * expected to be stored without a prompt. Glucose records are counted through
 * PolymapBluetoothServerTest.glucoseRecords, and carb records through a SyncDBSession query.
 */
package no.garvavo.diabetesdiary.ipc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.ManageIpcActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.bluetooth.PolymapBluetoothServerTest;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.db.pojo.RecordList;
import no.garvavo.diabetesdiary.db.pojo.RecordsConverter;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.Record;

/**
 * Another app sends a record by intent: the first time the user is asked, afterwards it is stored at once;
 * one without a value is not stored.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentIpcServiceTest {

    /**
     * Builds a single-record broadcast from one fixed package in which only the timestamp in
     * seconds and the value vary, so tests can drop or change single extras afterwards.
     */
    private static Intent sendRecord(int secs, int value) {
        return new Intent("no.garvavo.diabetesdiary.ipc.SEND_RECORD")
                .putExtra("PACKAGE_IDENTIFIER", "com.example.logger")
                .putExtra("RECORD_TYPE", "GlucoseRecord")
                .putExtra("RECORD_VALUE", value)
                .putExtra("RECORD_TIMESTAMP", secs)
                .putExtra("RECORD_COMMENT", "from logger");
    }

    @Test
    public void aNewAppIsAskedForThenTrusted() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        app.sendBroadcast(sendRecord(1700000000, 110));
        // Broadcasts are delivered through the main looper; without idling, the receiver would not
        // have run yet and the count below would be checked too early.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PolymapBluetoothServerTest.glucoseRecords(app).size());
        // getNextStartedActivity pops the earliest recorded start, so this is the prompt raised by
        // the broadcast above.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageIpcActivity.class.getName(), prompt.getComponent().getClassName());

        // setup takes the activity through its lifecycle, which is expected to show the
        // authorization AlertDialog read on the next line.
        ManageIpcActivity activity = Robolectric.buildActivity(ManageIpcActivity.class, prompt).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming stores the pending record, so the count goes from 0 to 1 without a second
        // broadcast.
        ask.findViewById(R.id.confirm).performClick();
        assertEquals(1, PolymapBluetoothServerTest.glucoseRecords(app).size());
        ListView authorized = activity.findViewById(R.id.list);
        // The newly authorized app is expected as the last item of the list adapter.
        IpcConsumer listed = (IpcConsumer) authorized.getAdapter().getItem(authorized.getAdapter().getCount() - 1);
        assertEquals("com.example.logger", listed.getPackageName());

        // The timestamp is 3600 s after the first one, so this is a distinct record; the count
        // rises to 2 with no new prompt.
        app.sendBroadcast(sendRecord(1700003600, 95));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PolymapBluetoothServerTest.glucoseRecords(app).size());

        // A record without a value is not stored, and the app runs on.
        Intent noValue = sendRecord(1700007200, 80);
        // Only the value extra is removed; package, type, timestamp and comment stay as they are
        // for a valid record.
        noValue.removeExtra("RECORD_VALUE");
        app.sendBroadcast(noValue);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PolymapBluetoothServerTest.glucoseRecords(app).size());
    }

    @Test
    public void aRecordListKeepsItsComments() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        RecordList list = new RecordList();
        // The payload carries records converted from the older Record type, here one CarbRecord of
        // 60 with the comment lunch.
        list.setRecordList(RecordsConverter.convertOldRecordsToNewRecords(
                Collections.<Record>singletonList(new CarbRecord(1700000000, 60, "lunch"))));
        Bundle payload = new Bundle();
        payload.putParcelable("RECORD_LIST", list);
        Intent send = new Intent("no.garvavo.diabetesdiary.ipc.SEND_RECORD")
                .putExtra("PACKAGE_IDENTIFIER", "com.example.meals")
                .putExtra("PAYLOAD", payload);

        // the first list only brings up the prompt; once the app is trusted its list is stored
        app.sendBroadcast(send);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ManageIpcActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm).performClick();
        app.sendBroadcast(send);
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh session over the app's database; closing it in finally holds even when an
        // assertion fails.
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        try {
            List<Record> carbs = session.queryRecords(CarbRecord.class);
            // A count of 1 shows that the list, though broadcast twice, is stored once.
            assertEquals(1, carbs.size());
            assertEquals(60, ((CarbRecord) carbs.get(0)).getValue());
            assertEquals("lunch", carbs.get(0).comments);
        } finally {
            session.close();
        }
    }
}
