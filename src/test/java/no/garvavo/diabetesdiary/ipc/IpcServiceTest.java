/*
 * Tests IpcService through a Messenger made from its onBind binder, with replies arriving on a
 * client Messenger whose handler runs on the main looper. Before each send, ask sets the calling
 * uid and its package, wraps the request id in an IpcRequestClient, and waits for the first reply
 * collected in replies. The test seeds the database and authorizes one package through
 * IpcAuthorizationManager. It then checks a record query, a statistics query, and a refused query
 * from a package with no authorization, which is also expected to start ManageIpcActivity.
 */
package no.garvavo.diabetesdiary.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.ManageIpcActivity;
import no.garvavo.diabetesdiary.bluetooth.PolymapBluetoothServerTest;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.db.pojo.RecordList;
import no.garvavo.diabetesdiary.db.pojo.Statistics;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.StepsRecord;

/** Another app bound to IpcService asks for records and statistics; an app without authorization is refused. */
@RunWith(RobolectricTestRunner.class)
public class IpcServiceTest {

    /**
     * The handler appends replies while the await condition reads them; a copy-on-write list lets
     * both touch it without a ConcurrentModificationException.
     */
    private final List<Bundle> replies = new CopyOnWriteArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The data is copied because a Message is recycled after handleMessage returns; the
            // what code is kept in the copy under the key what.
            Bundle b = new Bundle(msg.getData());
            b.putInt("what", msg.what);
            replies.add(b);
        }
    });

    /** Sends as the named app, which the system knows by the uid it sets on the message. */
    private Bundle ask(Messenger service, String app, int request, Bundle extras) throws Exception {
        // Derives a uid from the name length: com.example.client has 18 characters and gets 20018,
        // com.example.stranger has 20 and gets 20020, so the two apps here differ.
        int uid = 20000 + app.length();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, app);
        // The service sees this uid through Binder.getCallingUid, and the package manager maps it
        // back to the package set above.
        ShadowBinder.setCallingUid(uid);
        IpcRequestClient r = new IpcRequestClient();
        r.setIdRequest(request);
        extras.putParcelable("IPC_REQUEST", r);
        extras.putString("PACKAGE_IDENTIFIER", app);
        Message m = Message.obtain(null, request, extras);
        m.replyTo = client;
        // Cleared before sending so the wait below ends on this call's reply, not on one left from
        // an earlier call.
        replies.clear();
        service.send(m);
        PolymapBluetoothServerTest.await("the reply", () -> !replies.isEmpty());
        Bundle reply = replies.get(0);
        // Without the app's class loader, the Bundle could not unparcel RecordList, Statistics or
        // IpcRequestClient when they are read.
        reply.setClassLoader(RecordList.class.getClassLoader());
        return reply;
    }

    @Test
    public void givesRecordsAndStatisticsToAnAuthorizedAppOnly() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // Epoch seconds; the records below are placed relative to this, with 86400 s making one
        // day.
        int now = (int) (System.currentTimeMillis() / 1000);
        SyncDBSession db = new SyncDBSession(app.getDBInstance());
        db.addRecord(new GlucoseRecord(now - 86400, 110));
        db.addRecord(new GlucoseRecord(now - 2 * 86400, 130));
        // This glucose record is 400 days old, so it counts in the total but not in the previous
        // week, and it sets the first saving date.
        db.addRecord(new GlucoseRecord(now - 400 * 86400, 90));
        db.addRecord(new InsulinRecord(now - 3600, 4f));
        db.addRecord(new StepsRecord(now - 600, 1, new byte[] {20}, null));
        db.close();
        // Only this package is authorized; the stranger asked below has no entry.
        new IpcAuthorizationManager(app).addAuthorization(new IpcConsumer(app, "com.example.client", true, false));
        Messenger service = new Messenger(Robolectric.buildService(IpcService.class).create().get().onBind(new Intent()));

        Bundle glucose = new Bundle();
        glucose.putInt("rt", 1);
        RecordList records = ask(service, "com.example.client", 1, glucose).getParcelable("res");
        // All three glucose records come back, and the first one is the newest, one day old, so
        // the list is expected in descending date order.
        assertEquals(3, records.getRecordList().size());
        assertEquals(now - 86400, records.getRecordList().get(0).getDate());

        Statistics stats = ask(service, "com.example.client", 2, new Bundle()).getParcelable("stats");
        assertEquals(3, stats.getStatsPerRecordType().get(2).getTotalNumberOfRecords());
        assertEquals(2, stats.getStatsPerRecordType().get(2).getNumberOfRecordsPreviousWeek());
        assertEquals(1, stats.getStatsPerRecordType().get(5).getTotalNumberOfRecords());
        // The first saving date is reported in milliseconds: the oldest record's seconds, now
        // minus 400 days, times 1000.
        assertEquals((now - 400 * 86400) * 1000L, stats.getFirstRecordSavingDate());
        // steps stay out of the answers, but not out of the app's own queries
        assertTrue(SyncDBSession.ALL_RECORD_CLASSES.contains(StepsRecord.class));

        Bundle refused = ask(service, "com.example.stranger", 2, new Bundle());
        // The refusal comes back as the request object carrying an error code, with no result.
        assertEquals(40, ((IpcRequestClient) refused.getParcelable("IPC_REQUEST")).getErrorCode());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageIpcActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("com.example.stranger", prompt.getStringExtra("PACKAGE_IDENTIFIER"));
    }
}
