/*
 * Drives DianiService end to end under Robolectric. Each test seeds the local database through
 * SyncDBSession, fires ODataSyncReceiver and runs, in order, every service intent it queued. It
 * then compares the records ODataStandIn holds for the box with the rows read back locally. The
 * setup before each test stores credentials, a box number and an OData base URL, and
 * putFromAnotherClient posts to that same base. Every helper opens its own SyncDBSession and
 * closes it before returning.
 */
package no.garvavo.diabetesdiary.diani.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.DianiTestHelper;
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences;
import no.garvavo.diabetesdiary.diani.sync.entities.MessageEvent;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import standin.ODataStandIn;

/**
 * The sync alarm's run of DianiService (download, then upload) against the OData stand-in, for the
 * box of an onboarded user, with the manifest's application.
 */
@RunWith(RobolectricTestRunner.class)
public class DianiServiceTest {
    /**
     * Box number shared by the setup, the reading posted from another client and the server lookup
     * in onServer. All three must match for a record to be found on the server.
     */
    private static final long BOX = 100001;

    private Application app;

    /**
     * Runs before each test, so every test starts from an onboarded user on the same box and OData
     * base URL.
     */
    @Before
    public void onboarded() throws Exception {
        DianiTestHelper.startStandIns();
        app = RuntimeEnvironment.getApplication();
        App.getDataManager().setUsername("anna");
        App.getDataManager().setPassword("Diary-anna-1");
        App.getDataManager().setDdbkBoxNumber(BOX);
        App.getDianiSharedPreferences().setString("DEPCONF_ODATA_URL", "https://odata.example/AdministrationDataService.svc");
    }

    /**
     * The alarm fires; the service handles the intents it gets one after the other. Gives the
     * last event of each run (download, upload).
     */
    private List<MessageEvent> sync() {
        // Calling onReceive directly plays the alarm firing. The intents it starts are only queued
        // on the shadow application, and the loop below picks them up.
        new ODataSyncReceiver().onReceive(app, new Intent(app, ODataSyncReceiver.class));
        List<IntentServiceController<DianiService>> runs = new ArrayList<>();
        List<MessageEvent> lastEvents = new ArrayList<>();
        Intent intent;
        // Drains the started-service queue in order. Each intent gets its own service instance,
        // created and handled synchronously. The sticky MessageEvent is read right after, so the
        // list holds one event per run. A run that posts no event repeats the previous sticky one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runs.add(Robolectric.buildIntentService(DianiService.class, intent).create().handleIntent());
            lastEvents.add(EventBus.getDefault().getStickyEvent(MessageEvent.class));
        }
        // Each controller is destroyed only after all intents are handled, which completes the
        // create, handle and destroy lifecycle of every instance.
        for (IntentServiceController<DianiService> run : runs) run.destroy();
        // Every sync also checks that the receiver left its alarm set for the next run.
        assertTrue(ODataSyncReceiver.isAlarmSet(app));
        return lastEvents;
    }

    private SyncDBSession session() {
        return new SyncDBSession(((DiabetesDiaryApplication) app).getDBInstance());
    }

    /**
     * Stores the record and writes the id returned by addRecord back into the same object, so
     * reload can find it later. The object passed in is the one returned.
     */
    private Record add(Record record) throws Exception {
        SyncDBSession session = session();
        record.setID(session.addRecord(record));
        session.close();
        return record;
    }

    /**
     * Reads the stored row by id in a fresh session, so fields the service wrote (server key,
     * Diani id) become visible. The argument object is not updated.
     */
    private Record reload(Record record) throws Exception {
        SyncDBSession session = session();
        Record stored = session.queryRecord(record.getID());
        session.close();
        return stored;
    }

    /**
     * Collects the records held for BOX whose ServerKey equals the key. Size 1 means the record is
     * on the server exactly once, and a null key matches nothing.
     */
    private static List<JsonObject> onServer(String serverKey) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : ODataStandIn.records(BOX))
            if (record.get("ServerKey").getAsString().equals(serverKey)) found.add(record);
        return found;
    }

    /**
     * Epoch seconds, cast to int because the record constructors here take their time as int
     * seconds.
     */
    private static int secsNow() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Another client of the box puts a glucose reading on the server. */
    private static void putFromAnotherClient(String serverKey, int secs, double value) throws Exception {
        // ValueTime and LastModified both carry the reading's time as an ISO-8601 UTC string; for
        // example, secs 0 gives 1970-01-01T00:00Z.
        JsonObject ddbk = new JsonObject();
        ddbk.addProperty("BoxNumber", BOX);
        ddbk.addProperty("ValueType", 0);
        ddbk.addProperty("ValueTime", Instant.ofEpochSecond(secs).atOffset(ZoneOffset.UTC).toString());
        ddbk.addProperty("LastModified", Instant.ofEpochSecond(secs).atOffset(ZoneOffset.UTC).toString());
        ddbk.addProperty("Value", value);
        // Posts straight to the service under the reading's own ServerKey, with Basic auth built
        // from the credentials the setup stored. The test fails unless the answer is 201.
        HttpURLConnection post = (HttpURLConnection) new URL(
                "https://odata.example/AdministrationDataService.svc/Ddbks/BLOODGLUCOSE/" + serverKey).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("anna:Diary-anna-1".getBytes(StandardCharsets.UTF_8)));
        post.setRequestProperty("Content-Type", "application/json");
        post.setDoOutput(true);
        post.getOutputStream().write(ddbk.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(201, post.getResponseCode());
    }

    @Test
    public void oneAlarmSendsLocalRecordsAndBringsServerChanges() throws Exception {
        add(new CarbRecord(secsNow() - 900, 10, "apple"));
        sync();
        // Since that sync, another client put a reading on the server and one was entered here.
        putFromAnotherClient("other-client-1", secsNow() - 400, 144);
        Record carbs = add(new CarbRecord(secsNow() - 200, 25, "bread"));

        sync();

        // The new carb record received a server key from the upload and exists on the server
        // exactly once.
        assertEquals(1, onServer(reload(carbs).getServerKey()).size());
        SyncDBSession session = session();
        List<Record> arrived = new ArrayList<>();
        // Picks out the downloaded row by the ServerKey used in putFromAnotherClient. Exactly one
        // must arrive, as a GlucoseRecord with value 144.
        for (Record record : session.queryAllRecords())
            if ("other-client-1".equals(record.getServerKey())) arrived.add(record);
        session.close();
        assertEquals(1, arrived.size());
        assertEquals(144, ((GlucoseRecord) arrived.get(0)).getValue(), 0.001);
    }

    @Test
    public void recordsReachTheServerAndComeBackOnAFreshInstall() throws Exception {
        InsulinRecord basal = new InsulinRecord(secsNow() - 600, 18f, "evening dose");
        basal.setBasal(true);
        basal.setValueSubType(20);
        add(basal);
        Record carbs = add(new CarbRecord(secsNow() - 300, 45, "lunch"));
        Record glucose = add(new GlucoseRecord(secsNow() - 60, 126));

        sync();

        String basalKey = reload(basal).getServerKey(), carbsKey = reload(carbs).getServerKey(),
                glucoseKey = reload(glucose).getServerKey();
        JsonObject basalOnServer = onServer(basalKey).get(0);
        // The basal dose goes up with a negated Value (18 units becomes -18.0) and keeps sub-type
        // 20, while carbs and glucose keep their plain values.
        assertEquals(-18.0, basalOnServer.get("Value").getAsDouble(), 0.001);
        assertEquals(20, basalOnServer.get("ValueSubType").getAsInt());
        assertEquals(45.0, onServer(carbsKey).get(0).get("Value").getAsDouble(), 0.001);
        assertEquals(126.0, onServer(glucoseKey).get(0).get("Value").getAsDouble(), 0.001);

        // A fresh install of the same box: no records and no sync time.
        SyncDBSession session = session();
        for (Record record : session.queryAllRecords()) session.deleteRecord(record.getID());
        session.close();
        App.getDianiSharedPreferences().getSharedPreferences().edit().remove(DianiSharedPreferences.PREF_LAST_SYNC).commit();

        sync();

        session = session();
        List<Record> back = session.queryAllRecords();
        session.close();
        InsulinRecord basalBack = null;
        int found = 0;
        // Matches rows by the server keys read before the wipe. The carb and glucose rows must
        // also carry their old values, so found reaches 2 only if both came back intact.
        for (Record record : back) {
            if (basalKey.equals(record.getServerKey())) basalBack = (InsulinRecord) record;
            if (carbsKey.equals(record.getServerKey()) && ((CarbRecord) record).getValue() == 45) found++;
            if (glucoseKey.equals(record.getServerKey()) && ((GlucoseRecord) record).getValue() == 126) found++;
        }
        assertEquals(2, found);
        // The negative server value comes back as a basal dose of 18 units with sub-type 20, and
        // the local Diani id equals the server's DdbkId.
        assertTrue(basalBack.isBasal());
        assertEquals(18f, basalBack.units, 0.001);
        assertEquals(20, (int) basalBack.getValueSubType());
        assertEquals(basalOnServer.get("DdbkId").getAsInt(), basalBack.getDianiId());
    }

    @Test
    public void changedRecordIsPatchedNotDuplicated() throws Exception {
        CarbRecord carbs = (CarbRecord) add(new CarbRecord(secsNow() - 120, 30, "snack"));
        sync();
        carbs = (CarbRecord) reload(carbs);
        int dianiId = carbs.getDianiId();

        carbs.setValue(35);
        SyncDBSession session = session();
        session.updateRecord(carbs);
        session.close();
        sync();

        List<JsonObject> onServer = onServer(carbs.getServerKey());
        assertEquals(1, onServer.size());
        assertEquals(35.0, onServer.get(0).get("Value").getAsDouble(), 0.001);
        assertEquals(dianiId, onServer.get(0).get("DdbkId").getAsInt());
    }

    @Test
    public void failedPostIsFoundAgainByServerKey() throws Exception {
        Record carbs = add(new CarbRecord(secsNow() - 90, 20, "fruit"));
        sync();
        carbs = reload(carbs);
        int dianiId = carbs.getDianiId();

        // The answer to the POST was lost: the record is on the server but has no id here.
        carbs.setDianiId(0);
        SyncDBSession session = session();
        session.updateRecord(carbs, false);
        session.close();
        sync();
        // -1 is the same value the record keeps after the rejected upload in
        // wrongPasswordReportsTheServerError.
        assertEquals(-1, reload(carbs).getDianiId());

        sync();
        assertEquals(dianiId, reload(carbs).getDianiId());
        assertEquals(1, onServer(carbs.getServerKey()).size());
    }

    @Test
    public void wrongPasswordReportsTheServerError() throws Exception {
        App.getDataManager().setPassword("wrong");
        Record carbs = add(new CarbRecord(secsNow() - 30, 50, "dinner"));

        MessageEvent event = sync().get(0);

        assertTrue(event.isServerError());
        assertEquals(401, event.httpCode);
        carbs = reload(carbs);
        assertEquals(-1, carbs.getDianiId());
        assertTrue(onServer(carbs.getServerKey()).isEmpty());
    }
}
