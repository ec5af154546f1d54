/*
 * Syncs diary records with a remote administration data service, handling one intent at a time in
 * the background. A download fetches records changed since the stored last-sync time, page by
 * page, and merges them into the local database by server key. An upload POSTs records that have
 * no Diani id, PATCHes the rest, and merges the returned records the same way. Both paths end in
 * saveNewRecords, and progress and HTTP failures are posted as sticky EventBus MessageEvents.
 */
package no.garvavo.diabetesdiary.diani.sync;

import android.app.IntentService;
import android.content.Intent;
import android.database.SQLException;
import android.text.TextUtils;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.enums.EnumUtils;
import no.garvavo.diabetesdiary.diani.sync.entities.MessageEvent;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.server.ServerUtils;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Response;

import timber.log.Timber;

public class DianiService extends IntentService {

    public static final String ACTION_DOWNLOAD = "no.garvavo.diabetesdiary.DIANI_DOWNLOAD";
    public static final String ACTION_UPLOAD = "no.garvavo.diabetesdiary.DIANI_UPLOAD";

    private static final String RECORD_SERVER_LASTMODIFIED = "ServerLastModified";

    /**
     * Starts at the epoch, which updatePreferences treats as "nothing newer saved". The field
     * lives on the service instance, so a value raised while handling one intent still holds for
     * later intents on the same instance.
     */
    private OffsetDateTime updateStartTimeStamp = OffsetDateTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC);

    public DianiService() {
        super("DianiService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Posted before the action is checked, so an intent with no action still sends it;
        // onDestroy posts the event that turns synchronizing off.
        EventBus.getDefault().postSticky(new MessageEvent(true, false));

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        if (action.equals(ACTION_DOWNLOAD)) {
            downloadNewOrUpdatedRecords();
        } else if (action.equals(ACTION_UPLOAD)) {
            uploadNewRecords();
        }
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        EventBus.getDefault().postSticky(new MessageEvent().setDianiSynchronizing(false));
        super.onDestroy();
    }

    private void downloadNewOrUpdatedRecords() {
        // Because the filter uses ge, records changed exactly at lastSync are fetched again; they
        // are matched by server key when merged, not added twice.
        final OffsetDateTime lastSync = App.getDianiSharedPreferences().getLastSyncOffsetDateTime();
        String filter = createFilterForDownload(lastSync);
        Timber.d("LastSync: %s", lastSync);

        List<Record> records = Collections.emptyList();
        // A failed GET returns no records, so nothing is saved. An IOException skips saving.
        try {
            records = getRequest(filter);
            if (records != null && !records.isEmpty()) {
                saveNewRecords(records);
            }
        } catch (IOException e) {
            Timber.e(e, "DownloadServerRecords");
            EventBus.getDefault().postSticky(new MessageEvent().setCommunicationError(e));
        } finally {
            if (records != null) records.clear();
        }
    }

    /**
     * Chooses the request per record by Diani id: below 0, the id is first looked up on the
     * server; 0 means POST; any other value means PATCH that id.
     */
    private void uploadNewRecords() {
        List<Record> records = getUpdatedRecordsFromDatabase();
        List<Record> uploadedRecords = new ArrayList<>();
        try {
            for (Record record : records) {
                // Example: a record left at -1 by a failed POST gets the server's id if its key is
                // found once, and is then PATCHed; otherwise getDianiId gives 0 and the record is
                // POSTed again.
                if (record.getDianiId() < 0) {
                    record.setDianiId(getDianiId(record.getServerKey()));
                }

                Record uploadedRecord = null;
                if (record.getDianiId() == 0) {
                    uploadedRecord = postRequest(record);
                } else {
                    uploadedRecord = patchRequest(record);
                }
                // postRequest and patchRequest return the record even when the server rejects it,
                // so rejected records are saved too; a failed POST leaves -1 on the record.
                if (uploadedRecord != null) uploadedRecords.add(uploadedRecord);
            }

        } catch (IOException e) {
            // An IOException ends the loop, but records handled before it stay in uploadedRecords
            // and are still saved in the finally block.
            Timber.e(e, "uploadNewRecords");
            EventBus.getDefault().postSticky(new MessageEvent().setCommunicationError(e));
        } finally {
            if (!uploadedRecords.isEmpty()) saveNewRecords(uploadedRecords);
            records.clear();
            uploadedRecords.clear();
        }
    }

    /**
     * Merges records into the local database by server key and skips null entries. It then closes
     * the session, posts a new-records event, broadcasts it and runs updatePreferences, even after
     * an SQLException.
     */
    private void saveNewRecords(List<Record> records) {
        SyncDBSession session = null;

        try {
            session = getDBSession();
            List<Record> results;

            for (Record record : records) {
                if (record == null) {
                    Timber.d("Record is null because of Unknown ValueType");
                    continue;
                }

                // check if a record with this server key already exists in the database.
                results = session.queryRecords(SyncDBSession.ALL_RECORD_CLASSES,
                        Query.where("serverkey=" + "'" + String.valueOf(record.getServerKey()).replace("'", "''") + "'"));
                // The query above doubles single quotes in the key, so ab'c becomes 'ab''c'. If
                // several rows share a key, only the first result is compared and updated.
                if (results.isEmpty()) {
                    session.addRecord(record, false);
                } else {
                    // check whether the lastModified value from the database is newer than the lastModified value from the web service
                    if (results.get(0).getLastModified() <= record.getLastModified()) {
                        // Equal lastModified values also let the incoming record overwrite the
                        // row; it reuses the row's local ID so updateRecord targets that row.
                        record.setID(results.get(0).getID());
                        session.updateRecord(record, false);
                    } else {
                        //only update Diani-ID
                        Record rec = results.get(0);
                        rec.setDianiId(record.getDianiId());
                        session.updateRecord(rec, false);
                    }
                }

                // remember the newest lastModified value seen
                if (updateStartTimeStamp.toEpochSecond() < record.getLastModified()) {
                    // lastModified is in epoch seconds. A record at 1000 s raises the field from
                    // the epoch default to that instant, which lets updatePreferences store a new
                    // last-sync time.
                    updateStartTimeStamp = OffsetDateTime.ofInstant(Instant.ofEpochSecond(record.getLastModified()), ZoneId.systemDefault());
                }
            }

        } catch (SQLException e) {
            Timber.e(e, "saveBewRecords");
            // Resetting to the epoch makes updatePreferences in the finally block leave the stored
            // last-sync time unchanged, so the same window is downloaded again next time.
            updateStartTimeStamp = OffsetDateTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC);
        } finally {
            if (session != null) session.close();

            EventBus.getDefault().postSticky(new MessageEvent().setNewRecords(true));
            Actions.broadcastNewRecordsDiani(getApplicationContext());

            updatePreferences();
        }
    }

    /**
     * Looks up the Diani id for a server key with an exact-match filter. A result count other than
     * one, a failed request or an IOException gives 0, which uploadNewRecords treats as a new
     * record to POST.
     */
    private int getDianiId(String serverKey) {
        int dianiId = 0;
        String filter = "ServerKey eq " + "'" + String.valueOf(serverKey).replace("'", "''") + "'";
        try {
            List<Record> records = getRequest(filter);
            if (records != null && records.size()==1)  {
                dianiId=records.get(0).getDianiId();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Timber.i("DianiId = %d",dianiId);
        return dianiId;
    }

    private SyncDBSession getDBSession() {
        // Each call opens a new session, and every caller closes it in its finally block.
        return new SyncDBSession(((DiabetesDiaryApplication) getApplication()).getDBInstance());
    }

    private String getCredentials() {
        return Credentials.basic(App.getDataManager().getUsername(), App.getDataManager().getPassword());
    }

    // The number of the DianiBox
    private String getBoxNumber() {
        return String.valueOf(App.getDianiSharedPreferences().getDdbkBoxNumber());
    }

    private List<Record> getUpdatedRecordsFromDatabase() {
        List<Record> jobs = Collections.emptyList();
        SyncDBSession session = null;
        try {
            session = getDBSession();
            // Selects records changed after their last upload or still at Diani id 0, oldest
            // change first, so uploads follow the order of the edits.
            Query query[] = new Query[]{Query.where(FieldName.RECORD_LASTMODIFIED + ">" +
                    FieldName.RECORD_LAST_UPLOAD + " OR " +
                    FieldName.RECORD_DIANIID + "==0"),
                    Query.orderby(FieldName.RECORD_LASTMODIFIED + " asc")};
            jobs = session.queryRecords(SyncDBSession.ALL_RECORD_CLASSES, query);

            for (Record record : jobs) {
                // A server key is generated and stored before upload, because the key forms the
                // POST path and is used for matching during the merge.
                if (Strings.isNullOrEmpty(record.getServerKey())) {
                    Timber.i("%s has no serverKey", record.toString());
                    record.setServerKey(ServerUtils.generateServerKey(record, true));
                    session.updateRecord(record, false);
                }
            }

        } catch (SQLException e) {
            Timber.e(e, "getUpdatedRecordsFromDatabase");
        } finally {
            if (session != null) session.close();
            // Posted even if the query failed; jobs then stays the empty list and nothing is
            // uploaded.
            EventBus.getDefault().postSticky(new MessageEvent().setNewRecords(true));
        }

        return jobs;
    }

    /**
     * With box number 12, the filter reads (BoxNumber eq 12) and (ServerLastModified ge
     * DateTimeOffset'…'), where the time is lastSync in ISO offset format.
     */
    private String createFilterForDownload(OffsetDateTime lastSync) {
        // filter with BoxNumber and LastModify
        return "(" + "BoxNumber" + " eq " + getBoxNumber() + ") and " +
                "(" + RECORD_SERVER_LASTMODIFIED + " ge DateTimeOffset'" + lastSync.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "')";
    }

    private void updatePreferences() {
        // Stores the current clock time, not updateStartTimeStamp itself, and only while that
        // field is past the epoch.
        if (updateStartTimeStamp.toEpochSecond() > 0) {
            Timber.d("UpdateStartTimestamp.now(): %s", OffsetDateTime.now().toString());
            App.getDianiSharedPreferences().setLastSyncOffsetDateTime(OffsetDateTime.now());
        }
    }

    /**
     * Pages through results 250 at a time, newest change first, while every page so far was full.
     * A first page of 250 gives 250 == 1×250, so it fetches again; a second page of 40 gives 290,
     * not 500, so it stops. An empty or null body also ends the loop.
     */
    private List<Record> getRequest(String filter) throws IOException {
        AdministrationDataService service = WebService.getAdministrationDataService();

        List<Record> downloadedRecords = new ArrayList<>();
        int index = 0;
        do {
            Response<List<Record>> response = service.getRecords(getCredentials(), filter, 250,
                    index * 250, "LastModified desc")
                    .execute();
            if (response.isSuccessful()) {
                List<Record> records = response.body();
                index++;
                if (records != null) {
                    downloadedRecords.addAll(records);
                }
            } else {
                // A failed page ends paging after the error event is posted. No records are
                // returned.
                Timber.e("GET request failed! Code: %s Message: %s", response.code(), response.message());
                processResponse(response.code(), response.message(), response.errorBody());
                downloadedRecords.clear();
                return downloadedRecords;
            }
        } while (downloadedRecords.size() == index * 250);

        return downloadedRecords;
    }

    private Record postRequest(Record record) throws IOException {
        AdministrationDataService service = WebService.getAdministrationDataService();

        // Example: a CarbRecord with server key abc is posted to CARBS/abc.
        String resource = EnumUtils.getStringValueTypeFromRecord(record) + "/" + record.getServerKey();
        Response<Record> response = service.postRecord(getCredentials(), resource, record).execute();

        if (response.isSuccessful()) {
            Record created = response.body();
            if (created != null) {
                // On success, only the Diani id from the reply is copied onto the local record,
                // which is then returned and saved.
                record.setDianiId(created.getDianiId());
            }
        } else {
            // '-1' marks a failed upload, so the Diani id is looked up again on the next upload
            Timber.e("POST request failed! Code: %s Message: %s", response.code(), response.message());
            record.setDianiId(-1);

            processResponse(response.code(), response.message(), response.errorBody());
        }

        return record;
    }

    /**
     * PATCHes by Diani id and sets the last-upload time only on success, so a rejected record
     * keeps its old last-upload time.
     */
    private Record patchRequest(Record record) throws IOException {
        Response<Record> response = WebService.getAdministrationDataService()
                .patchRecord(getCredentials(), record.getDianiId(), record).execute();

        if (response.isSuccessful()) {
            record.setLastUpload((int) OffsetDateTime.now().toEpochSecond());
        } else {
            Timber.e("PATCH Request failed! Code: %s Message: %s", response.code(), response.message());
            processResponse(response.code(), response.message(), response.errorBody());
        }

        return record;
    }

    /**
     * The sticky post keeps the latest failure, so a subscriber that registers later still
     * receives its code, message and error body.
     */
    private void processResponse(int code, String message, ResponseBody errorBody) {
        MessageEvent event = new MessageEvent();
        event.httpCode = code;
        event.httpMessage = message;
        event.errorBody = errorBody;
        EventBus.getDefault().postSticky(event);
    }
}
