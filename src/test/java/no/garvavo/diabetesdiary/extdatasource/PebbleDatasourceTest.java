/*
 * Feeds PebbleKit broadcasts to the app once DiabetesDiaryService has started, and checks the
 * diary records they produce. An app message, built as a PebbleDictionary and sent as JSON, is
 * delivered twice to show that a repeat adds nothing. The dataLog helper delivers two data logs as
 * Base64-encoded byte payloads with a tag. After each broadcast the main looper is idled so the
 * receivers run before records() queries the database. Last, the broadcasts the app sent are
 * searched for the acknowledgement of transaction 7.
 */
package no.garvavo.diabetesdiary.extdatasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.DiabetesDiaryService;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.StepsRecord;

/** The watch app's messages and data logs, as PebbleKit delivers them, become diary records. */
@RunWith(RobolectricTestRunner.class)
public class PebbleDatasourceTest {

    /**
     * A fixed epoch second serves as the message keys and log timestamps, so the expected record
     * times are exact.
     */
    static final int TS = 1700000000;

    private DiabetesDiaryApplication app;

    private List<Record> records(Class<? extends Record> type) {
        SyncDBSession s = new SyncDBSession(app.getDBInstance());
        try {
            return s.queryRecords(type);
        } finally {
            s.close();
        }
    }

    /**
     * Each call uses a new random log UUID, and the payload is Base64 without line wraps.
     */
    private void dataLog(int id, long tag, byte[] data) {
        app.sendBroadcast(new Intent(Constants.INTENT_DL_RECEIVE_DATA)
                .putExtra(Constants.APP_UUID, PebbleDatasource.PEBBLE_APP_UUID)
                .putExtra(Constants.DATA_LOG_UUID, UUID.randomUUID())
                .putExtra(Constants.DATA_LOG_TIMESTAMP, (long) TS)
                .putExtra(Constants.DATA_LOG_TAG, tag)
                .putExtra(Constants.PBL_DATA_ID, id)
                .putExtra(Constants.PBL_DATA_TYPE, Constants.PebbleDataType.BYTES.ord)
                .putExtra(Constants.PBL_DATA_OBJECT, Base64.encodeToString(data, Base64.NO_WRAP)));
        // Idling runs the receiver before the caller reads the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationsAndStepsFromTheWatchAreStored() {
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // The service is created and started before any broadcast is sent.
        Robolectric.buildService(DiabetesDiaryService.class).create().startCommand(0, 1);

        // An app message: glucose 5.6 mmol/L, 4.5 units rapid-acting insulin, 40 g carbs (value*100 + type)
        PebbleDictionary message = new PebbleDictionary();
        message.addInt32(11, 17);
        // By the value*100 + type rule, 561 is 5.6 with type 1, 452 is 4.5 with type 2 and 4003 is
        // 40.00 with type 3, each keyed by its own time one minute apart.
        message.addInt32(TS, 561);
        message.addInt32(TS + 60, 452);
        message.addInt32(TS + 120, 4003);
        Intent received = new Intent(Constants.INTENT_APP_RECEIVE)
                .putExtra(Constants.APP_UUID, PebbleDatasource.PEBBLE_APP_UUID)
                .putExtra(Constants.TRANSACTION_ID, 7)
                .putExtra(Constants.MSG_DATA, message.toJsonString());
        app.sendBroadcast(received);
        shadowOf(Looper.getMainLooper()).idle();
        // The identical intent, with the same transaction id and keys, is sent again; the record
        // counts below check that it creates no duplicates.
        app.sendBroadcast(received); // a repeat adds nothing
        shadowOf(Looper.getMainLooper()).idle();

        // Data logs: a glucose registration (7.2 mmol/L) and five minutes of steps
        dataLog(1, 42, new byte[] {0, 0, 0, 0, (byte) (TS + 300), (byte) ((TS + 300) >> 8), (byte) ((TS + 300) >> 16), (byte) ((TS + 300) >> 24), (byte) 721, (byte) (721 >> 8)});
        // Both payloads write their time from shifts of the same int, with the lowest byte first.
        dataLog(2, 43, new byte[] {(byte) (TS + 600), (byte) ((TS + 600) >> 8), (byte) ((TS + 600) >> 16), (byte) ((TS + 600) >> 24), 10, 20, 30, 40, 50});

        List<Integer> glucose = new ArrayList<>();
        for (Record r : records(GlucoseRecord.class)) glucose.add(((GlucoseRecord) r).getValue());
        // Sorting makes the check independent of query order. The 5.6 mmol/L message is expected
        // stored as 101 and the 7.2 log as 130, each once despite the repeated message.
        glucose.sort(null);
        assertEquals(List.of(101, 130), glucose);
        List<Record> insulin = records(InsulinRecord.class);
        assertEquals(1, insulin.size());
        assertEquals(4.5f, ((InsulinRecord) insulin.get(0)).units, 0.001);
        assertEquals("Rapid-acting insulin", insulin.get(0).comments);
        assertEquals(40, ((CarbRecord) records(CarbRecord.class).get(0)).getValue());
        List<Record> steps = records(StepsRecord.class);
        assertEquals(1, steps.size());
        // There is a single steps record, expected 240 s before the log's timestamp, with a count
        // of 10 + 20 + 30 + 40 + 50 = 150.
        assertEquals(TS + 600 - 240, steps.get(0).secs);
        assertEquals(150, ((StepsRecord) steps.get(0)).getNumberOfSteps());

        // the watch got its acknowledgement
        boolean acked = false;
        // The acknowledgement counts as sent if any broadcast from the app is INTENT_APP_ACK for
        // transaction 7.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            acked |= Constants.INTENT_APP_ACK.equals(i.getAction()) && i.getIntExtra(Constants.TRANSACTION_ID, -1) == 7;
        assertTrue(acked);
    }
}
