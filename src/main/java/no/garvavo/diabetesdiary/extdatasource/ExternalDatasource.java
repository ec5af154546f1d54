/*
 * Base class for external data sources that import records into the local diary database and track
 * each one by an external id. Subclasses supply the enable, disable and sync logic, and run their
 * background work through the shared single-thread executor with the runIfThreadIsIdle and
 * runWhenThreadIsIdle helpers. Each source keeps its run-state bit flags, sync times, sync start
 * limit and a timestamped status log in the app's default SharedPreferences, under keys built from
 * a prefix plus the source id. The mapping helpers open a SyncDBSession for each call and link
 * each imported local record to its external id, so records can later be replaced or flushed per
 * source.
 */
package no.garvavo.diabetesdiary.extdatasource;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.database.DBRecordID;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.Record;

public abstract class ExternalDatasource {

    // Static
    protected static Handler mHandler;
    static {
        // Handler() binds to the Looper of the thread that first loads this class, so that must be
        // a looper thread such as the main thread; delayed runnables posted through it run on that
        // thread.
        mHandler = new Handler();
    }
    protected static ScheduledExecutorService sExecutorService;
    static {
        // One executor for all subclasses and instances, so background tasks from every datasource
        // run one at a time in submission order.
        sExecutorService = Executors.newSingleThreadScheduledExecutor();
    }


    /**
     * Future of the last task started through runIfThreadIsIdle; tasks queued behind it by
     * runWhenThreadIsIdle do not replace it, so it can be done while queued tasks are still
     * waiting.
     */
    protected static ScheduledFuture<?> sCurrentRunnable;

    protected Context mContext;
    protected String mDatasourceQName;
    protected String mName;
    protected String mStatusStringPrefKey;
    protected String mUserDisplayname;
    protected Class<? extends Record> mRecordType;
    /**
     * Cached copy of the persisted state bits; setState and unsetState refresh it from
     * preferences, but hasState reads only this cache.
     */
    protected int mState;
    /**
     * Each flag is a distinct bit (1, 2, 4, 8, 16), so several states can be combined with | in
     * one int and tested with &.
     */
    public static int EXTSRC_RUNSTATE_ENABLED = 1;              // This datasource is enabled
    public static int EXTSRC_RUNSTATE_ENABLING = 1 << 1;        // This datasource is in the state of being enabled
    public static int EXTSRC_RUNSTATE_SYNCING_DATA = 1 << 2;    // This datasource is currently being synchronized
    public static int EXTSRC_RUNSTATE_CANCELLING_SYNC = 1 << 3; // This datasource is cancelling its sync process
    public static int EXTSRC_RUNSTATE_FLUSHING_DATA = 1 << 4;   // This datasource is flushing all its data from the database

    // Preferences for sync times. These are app-wide prefs that need distinct names
    public static String PREF_NAME_EXTSRC_LASTSYNCTIME_LOCAL_PREFIX = "extdatasrc_synctime_local_";
    public static String PREF_NAME_EXTSRC_LASTSYNCTIME_SERVER_PREFIX = "extdatasrc_synctime_external_";

    /**
     * Used as a prefix, like the keys above, with the datasource id appended to give each source
     * its own key.
     */
    public static String PREF_NAME_EXTSRC_SYNC_START_LIMIT_PREFIX = "extdatasrc_synctime_start_limit_";

    public static String PREF_NAME_EXTSRC_HAS_ERROR_PREFIX = "extdatasrc_has_error_";

    /**
     * Selectors for getLastSyncTime and putLastSyncTime; any other string matches no key.
     */
    public static String SYNCTIME_LOCAL = "synctime_local";
    public static String SYNCTIME_SERVER = "synctime_external";

    public static String EXTSRC_STATUS_STRING_PREFIX = "extdatasrc_statusstring_";
    public static String EXTSRC_STATUS_STRING_DEFAULT = "No status available";
    public static String PREF_NAME_EXTSRC_STATE_PREFIX = "extdatasrc_state_";

    public static int LOGIN_SUCCESS = 10001;
    public static int LOGIN_ERROR_CREDENTIALS = 20001;
    public static int LOGIN_ERROR_NETWORK = 30001;


    /**
     * Package-private, so only classes in this package can subclass it; the id becomes the suffix
     * of every preference key this source uses.
     */
    ExternalDatasource(Context context, String id) {
        mContext = context;
        mDatasourceQName = id;
        mStatusStringPrefKey = EXTSRC_STATUS_STRING_PREFIX + id;

        // Clears only the cancelling and flushing bits left in preferences by an earlier run;
        // enabled, enabling and syncing bits are kept as stored.
        unsetState(EXTSRC_RUNSTATE_CANCELLING_SYNC | EXTSRC_RUNSTATE_FLUSHING_DATA);
    }

    protected void notifyUpdatedRecordsFromExternalDatasource() {
        Actions.broadcastUpdatedRecordsFromExternalDatasource(mContext);
    }

    /**
     * Run runnable. Should only run if no previous threads are being executed
     *
     * @param aRunnable the runnable to run
     * @return true if no previous runnable is running
     */
    protected boolean runIfThreadIsIdle(final Runnable aRunnable) {
        // If current runnable is still running or pending, don't execute
        boolean runnableIsPending = sCurrentRunnable == null || sCurrentRunnable.isDone();
        // Despite its name, runnableIsPending is true when the executor is free for us: nothing
        // was ever scheduled, or the last future has completed or was cancelled; only then is the
        // task scheduled and tracked.
        if (runnableIsPending) {
            // Update current runnable to this new one, and execute it
            sCurrentRunnable = sExecutorService.schedule(aRunnable, 0, TimeUnit.MILLISECONDS);
        }

        // Return true if this runnable is executed
        return runnableIsPending;
    }

    /**
     * After delay amount of millis, hand the runnable to runWhenThreadIsIdle(Runnable)
     * from the handler.
     *
     * @param aRunnable the runnable to run
     * @param delay the millis delay to delay the runnable
     *
     * @return true if the call was posted to the handler
     */
    protected boolean runWhenThreadIsIdle(final Runnable aRunnable, long delay) {
        // Returns as soon as the post is queued; after the delay the Handler's thread calls the
        // one-argument overload, which either starts the task or queues it on the executor.
        return mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runWhenThreadIsIdle(aRunnable);
            }
        }, delay);

    }

    /**
     * Execute a runnable right away if no previous runnable is pending, otherwise queue it
     * behind the pending one.
     *
     * @param aRunnable the runnable to run
     * @return the future of the scheduled runnable
     */
    protected ScheduledFuture<?> runWhenThreadIsIdle(final Runnable aRunnable) {
        // If the executor was idle this schedules the task and makes it sCurrentRunnable, so that
        // future is returned below.
        final boolean runnableExecutes = runIfThreadIsIdle(aRunnable);
        // Using the scheduler, but passing 0 wait time means this will be executed next after
        // the current pending runnable is finished
        ScheduledFuture<?> retFuture = sCurrentRunnable;
        // Busy case: the single executor thread runs this zero-delay task only after the running
        // one finishes, and sCurrentRunnable keeps pointing at the earlier task.
        if (!runnableExecutes) {
            retFuture = sExecutorService.schedule(aRunnable, 0, TimeUnit.MICROSECONDS);
        }

        return retFuture;
    }

    protected void cancelCurrentRunnable() {
        // cancel(true) interrupts the running task, which removeAllRecordsForDatasource checks
        // between items; throws NullPointerException if nothing has been scheduled yet.
        sCurrentRunnable.cancel(true);
    }

    public abstract void clearAllDatasourceRecordsFromDb();

    public abstract void enableSource();

    public abstract void disable(boolean clearData);

    public abstract void setEnabled();

    public abstract void setDisabled();

    public abstract boolean isEnabled();

    public abstract void syncAllRecordsToDb();

    public long getLastSyncTime() {
        return getLastSyncTime(SYNCTIME_LOCAL);
    }

    protected long getLastSyncTime(String timeType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String sharedPrefKey = "";
        // Picks the key by time type, e.g. SYNCTIME_SERVER for id "x" reads
        // "extdatasrc_synctime_external_x"; an unknown type leaves the key empty and 0 is
        // returned.
        if (timeType.equals(SYNCTIME_SERVER)) {
            sharedPrefKey = PREF_NAME_EXTSRC_LASTSYNCTIME_SERVER_PREFIX + mDatasourceQName;
        } else if (timeType.equals(SYNCTIME_LOCAL)) {
            sharedPrefKey = PREF_NAME_EXTSRC_LASTSYNCTIME_LOCAL_PREFIX + mDatasourceQName;
        }

        long ret = 0;
        if (sharedPrefKey.length() > 0) {
            // 0 also means no sync time has been stored yet.
            ret = prefs.getLong(sharedPrefKey, 0);
        }

        return ret;
    }

    protected void putLastSyncTime(String timeType, long syncMillis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        String sharedPrefKey = "";
        if (timeType.equals(SYNCTIME_SERVER)) {
            sharedPrefKey = PREF_NAME_EXTSRC_LASTSYNCTIME_SERVER_PREFIX + mDatasourceQName;
        } else if (timeType.equals(SYNCTIME_LOCAL)) {
            sharedPrefKey = PREF_NAME_EXTSRC_LASTSYNCTIME_LOCAL_PREFIX + mDatasourceQName;
        }

        // An unknown time type stores nothing; the commit below then writes an empty edit.
        if (sharedPrefKey.length() > 0) {
            editor.putLong(sharedPrefKey, syncMillis);
        }

        editor.commit();
    }

    protected long getSyncStartLimit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String sharedPrefKey = PREF_NAME_EXTSRC_SYNC_START_LIMIT_PREFIX + mDatasourceQName;

        long ret = 0;
        if (sharedPrefKey.length() > 0) {
            // The key always has the non-empty prefix, so this check always passes; 0 is returned
            // when no limit is stored.
            ret = prefs.getLong(sharedPrefKey, 0);
        }

        return ret;
    }

    protected void putSyncStartLimit(long limit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        String sharedPrefKey = PREF_NAME_EXTSRC_SYNC_START_LIMIT_PREFIX + mDatasourceQName;

        if (sharedPrefKey.length() > 0) {
            editor.putLong(sharedPrefKey, limit);
        }

        editor.commit();
    }

    protected void setState(int state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        // Reads the stored bits rather than mState, so changes made through another instance with
        // the same id are kept before the new bits are ORed in.
        mState = prefs.getInt(PREF_NAME_EXTSRC_STATE_PREFIX + mDatasourceQName, 0);
        mState = mState | state;

        editor.putInt(PREF_NAME_EXTSRC_STATE_PREFIX + mDatasourceQName, mState);
        editor.commit();
    }

    protected void unsetState(int state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        mState = prefs.getInt(PREF_NAME_EXTSRC_STATE_PREFIX + mDatasourceQName, 0);
        // Clears only the given bits, e.g. stored 0b00101 (enabled and syncing) with
        // unsetState(EXTSRC_RUNSTATE_SYNCING_DATA) gives 0b00001.
        mState = mState & ~state;

        editor.putInt(PREF_NAME_EXTSRC_STATE_PREFIX + mDatasourceQName, mState);
        editor.commit();
    }

    protected boolean hasState(int state) {
        // True if any bit of the mask is set, so a combined mask like ENABLED | ENABLING matches
        // either flag; all flags are low bits, so the result is never negative.
        boolean ret = (state & mState) > 0 ? true : false;
        return ret;
    }

    public String getSourceId() {
        return mDatasourceQName;
    }

    public String getSourceName() {
        return mName;
    }

    public String getUserDisplayname() {
        return mUserDisplayname;
    }

    public Class<? extends Record> getRecordType() {
        return mRecordType;
    }

    /**
     * Links a local record to an external id for this source; returns false if any step throws,
     * true otherwise.
     */
    public boolean createDataMapping(String externalRecordId, DBRecordID localRecordId, boolean append) {
        SyncDBSession dbSession = null;
        try {
            dbSession = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());
            // Without append, every record already mapped to this external id is deleted along
            // with its mapping before the new link is added, so the id ends up mapped to this
            // record only.
            if (!append) {
                removeRecordWithDataMapping(externalRecordId);
            }
            dbSession.addExternalDataMapping(mDatasourceQName, externalRecordId, localRecordId);
        } catch (Exception e) {
            return false;
        } finally {
            if (dbSession != null) {
                dbSession.close();
            }
        }

        return true;
    }

    /**
     * Exceptions from the session are not caught here and propagate after the session is closed;
     * the method returns true whenever it completes.
     */
    public boolean removeRecordWithDataMapping(String externalRecordId) {
        SyncDBSession dbSession = null;
        try {
            dbSession = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());

            List<Long> persistenceIds = dbSession.getRecordIdsForMappedExternalId(mDatasourceQName, externalRecordId);

            for (long id : persistenceIds) {
                // Looks up each mapped row only among records of mRecordType, so mapped rows of
                // another record type are not deleted, although the mapping below is still
                // removed.
                List<Record> records = dbSession.queryRecords(mRecordType, Query.where(FieldName.RECORD_ROWID + " = " + id));
                for (Record aRec : records) {
                    dbSession.deleteRecord(aRec.getID());
                }
            }

            dbSession.removeExternalDataMapping(mDatasourceQName, externalRecordId);

        } finally {
            if (dbSession != null) {
                dbSession.close();
            }
        }

        return true;
    }

    public boolean addRecordWithMapping(Record record, String externalRecordId, boolean append) {

        boolean ret = false;
        SyncDBSession dbSession = null;
        try {
            dbSession = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());

            // An existing mapping is replaced only when append is false; with append true the new
            // record is added alongside the ones already mapped.
            List<Long> knownRecords = dbSession.getRecordIdsForMappedExternalId(mDatasourceQName, externalRecordId);
            if (knownRecords.size() > 0) {
                if (!append) {
                    removeRecordWithDataMapping(externalRecordId);
                }
            }

            // A null id means the insert failed; ret stays false and the cleanup below runs.
            DBRecordID addedRecordId = dbSession.addRecord(record);

            if (addedRecordId != null) {
                ret = createDataMapping(externalRecordId, addedRecordId, append);
            }
            // If inserting or mapping failed, the record is deleted so no unmapped copy stays in
            // the database; a failure there is only logged.
            if (!ret) {
                try {
                    dbSession.deleteRecord(record.getID());
                } catch (Exception e) {
                    Log.e("testus", "Error deleting record! Could mean it dies in the database:\n" + e.toString());
                }
            }
        } finally {
            if (dbSession != null) {
                dbSession.close();
            }
        }

        return ret;
    }

    public int removeAllRecordsForDatasource() {

        // The flushing bit is persisted before any deletion starts and cleared only after the loop
        // ends normally.
        setState(EXTSRC_RUNSTATE_FLUSHING_DATA);

        int ret = 0;
        SyncDBSession dbSession = null;
        try {
            dbSession = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());

            List<Pair<String, DBRecordID>> knownExternalIds = dbSession.getAllIdsForDatasource(mDatasourceQName);

            for (Pair<String, DBRecordID> aPair : knownExternalIds) {
                // Thread.interrupted() also clears the interrupt flag; this lets
                // cancelCurrentRunnable stop a flush between items, and ret then counts only the
                // pairs already removed.
                if (Thread.interrupted()) {
                    break;
                }
                // The mapping is removed before the record, so each counted pair has lost both its
                // mapping and its local record.
                dbSession.removeExternalDataMapping(mDatasourceQName, aPair.first);
                dbSession.deleteRecord(aPair.second);
                ret++;
            }

        } finally {
            if (dbSession != null) {
                dbSession.close();
            }
        }

        unsetState(EXTSRC_RUNSTATE_FLUSHING_DATA);

        return ret;
    }

    /**
     * Returns only the local record ids from the source's (external id, local id) pairs, in the
     * order the session gives them.
     */
    public List<DBRecordID> getAllIdsForDatasource() {
        List<DBRecordID> ret = new ArrayList<>();

        SyncDBSession dbSession = null;
        try {
            dbSession = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());

            List<Pair<String, DBRecordID>> ids = dbSession.getAllIdsForDatasource(mDatasourceQName);
            for (Pair<String, DBRecordID> aPair : ids) {
                ret.add(aPair.second);
            }

        } finally {
            if (dbSession != null) {
                dbSession.close();
            }
        }

        return ret;
    }

    /**
     * The counting is done in the database session for this source's id; 0 is returned if the
     * session reports none.
     */
    public int countAllEntriesForDatasource() {

        int ret = 0;
        SyncDBSession dbSession = null;
        try {
            dbSession = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());
            ret = dbSession.countAllEntriesForDatasource(mDatasourceQName);

        } finally {
            if (dbSession != null) {
                dbSession.close();
            }
        }

        return ret;
    }

    protected void setExtSrcStatusString(Context context, String statusString) {

        DateFormat df = DateFormat.getDateTimeInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Replaces the whole log with one entry: a line "__<date time>__" in the device locale's
        // format, then the text.
        String valueString = "__" + df.format(new Date()) + "__\n" + statusString;
        editor.putString(mStatusStringPrefKey, valueString);
        editor.commit();
    }

    protected String getExtSrcStatusString(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns an empty string, not EXTSRC_STATUS_STRING_DEFAULT, when no status has been
        // stored.
        String ret = prefs.getString(mStatusStringPrefKey, "");

        return ret;
    }

    protected void addExtSrcStatusString(Context context, String statusString) {

        DateFormat df = DateFormat.getDateTimeInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Appends a new timestamped entry after a blank line, so the oldest entry stays first;
        // with an empty log the result starts with two newlines.
        String valueString = getExtSrcStatusString(context) + "\n\n" + "__" + df.format(new Date()) + "__\n" + statusString;
        editor.putString(mStatusStringPrefKey, valueString);
        editor.commit();
    }

    protected void prependExtSrcStatusString(Context context, String statusString) {

        DateFormat df = DateFormat.getDateTimeInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Puts the newest entry first, separated from the old log by one newline, e.g.
        // "__B__\nnew\n__A__\nold".
        String valueString = "__" + df.format(new Date()) + "__\n" + statusString + "\n" + getExtSrcStatusString(context);
        editor.putString(mStatusStringPrefKey, valueString);
        editor.commit();
    }

    protected void setErrorStatusPref(Context context, String datasourceId, Boolean hasError) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Keyed by the given datasourceId, not this instance's id; hasError is unboxed for
        // putBoolean, so null throws NullPointerException.
        editor.putBoolean(PREF_NAME_EXTSRC_HAS_ERROR_PREFIX + datasourceId, hasError);
        editor.commit();
    }

}
