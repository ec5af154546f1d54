package no.garvavo.diabetesdiary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.TimeLabel;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.diastat.ArrayListTrendSetCollection;
import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.PeriodSet;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.diastat.TrendSetCollection;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordID;
import no.garvavo.diabetesdiary.record.StepsRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;

/**
 * Used from several threads: the connection field is written only under the instance lock, while
 * listeners and sessions sit in copy-on-write sets so they can be iterated while other threads add
 * or remove entries.
 */
public class DBManager {
    /**
     * Passed to {@link #validateRecord(Record, boolean)} for <code>checkIds</code> to
     * disable ID checks when the IDs will not have been set yet.
     */
    private static final boolean VALIDATE_NOT_INCLUDE_ID = false;

    /**
     * Passed to {@link #validateRecord(Record, boolean)} for <code>checkIds</code> to
     * enable ID checks when the IDs shall have been set.
     */
    private static final boolean VALIDATE_INCLUDE_ID = true;

    /** Current version of the database scheme. */
    private static final int DATABASE_VERSION = 12;

    private static final String TAG = LogUtils.makeLogTag("DBManager");

    /**
     * Set once by the constructor. It decides where the database file lives and whether creation
     * and upgrades go through SQLiteOpenHelper or are run by hand on a plain file.
     */
    private final DatabaseOpener mDbOpener;
    /**
     * Shared connection for every session. It is null before the first session opens it, after the
     * last session closes it, and while a file replacement runs. It is read through getDb or under
     * the instance lock.
     */
    private SQLiteDatabase mDb;

    /**
     * Listeners called after changes and after a new database file is created; being a set, one
     * listener added twice is still called once.
     */
    private CopyOnWriteArraySet<DBListener> mListeners = new CopyOnWriteArraySet<DBListener>();
    /**
     * Handles that are currently open. Membership is the only access check the public methods
     * make, and when the set becomes empty the connection is closed.
     */
    private CopyOnWriteArraySet<DBSessionHandle> mRegisteredSessions = new CopyOnWriteArraySet<DBSessionHandle>();

    /**
     * Protected to hide the {@link FileDatabaseOpener}.
     * @param opener
     */
    protected DBManager(DatabaseOpener opener) {
        mDbOpener = opener;
    }

    public DBManager(File databaseFile) {
        // Works on a plain file, so FileDatabaseOpener creates and upgrades the schema itself
        // inside one transaction instead of relying on SQLiteOpenHelper.
        this(new FileDatabaseOpener(databaseFile));
    }

    @SuppressWarnings("ConstantConditions")
    public DBManager(Context context, String databaseName) {
        // SQLiteOpenHelper stores the database under databaseName in the app's database directory,
        // and the same name resolves the file path through Context.getDatabasePath for the
        // existence check in openDatabase.
        this(new OpenHelperDatabaseOpener(new DatabaseHelper(context, databaseName),
                context,
                databaseName));
    }

	/**
	 * Synchronized so the field is read under the same lock that openDatabase,
	 * DBSessionHandle.close and the file-replacement methods write it under.
	 */
	private synchronized SQLiteDatabase getDb() {
        return mDb;
    }

    /**
     * For a file opener this is only the file name, not its directory.
     */
    public String getDatabaseName() {
        return mDbOpener.getDatabaseName();
    }

    /**
     * Adds a change listener to the database.
     * @param listener Listener to add.
     */
    public void addListener(DBListener listener) {
        // The set ignores a listener that is already registered.
        mListeners.add(listener);
    }
    public void removeListener(DBListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notifies the listeners that content in the database has changed.
     * Called by subclasses when DB contents is updated in some way.
     */
    protected void notifyListenersOnChanged() {
        // Iterates a snapshot of the copy-on-write set, so a listener may add or remove listeners
        // inside its callback without disturbing this pass; callbacks run on the calling thread.
        for(DBListener oneListener : mListeners) {
            oneListener.onContentChanged(this);
        }
    }
    /**
     * Used when a file did not exist before the connection was opened, meaning the opener has just
     * created a fresh schema.
     */
    protected void notifyListenersOnCreated() {
        for(DBListener oneListener : mListeners) {
            oneListener.onDatabaseCreated(this);
        }
    }

    /**
     * Starts a new session to the database.
     * The session handle must not be used after the call to {@link DBSessionHandle#close()}.
     * @throws SQLiteException Exception if unable to access or create the database.
     * @return Session handle.
     */
    public DBSessionHandle startSession() throws SQLiteException {
        // The handle is created first so openDatabase can register it under the same lock that
        // opens the connection.
        DBSessionHandle handle = new DBSessionHandle();
        try {
            // If opening throws, the handle was never registered and is dropped; no session is
            // left behind.
            boolean existed = openDatabase(handle);
            if(!existed) {
                // Called after openDatabase has released the lock, so listeners may start sessions
                // of their own.
                notifyListenersOnCreated();
            }
            return handle;
        }
        catch(SQLiteException e) {
            // Logged at debug level and rethrown unchanged, so the caller still receives the
            // original SQLiteException.
            Log.d(TAG, "Exception while starting new database session", e);
            throw e;
        }
    }

    /**
     * Opens the database if it not already opened and adds the session to the list of open
     * sessions.
     * @param handle Optional session handle, can be null when previous handle is not yet released.
     * @return Returns <code>true</code> if the database already existed.
     * @throws SQLiteException
     */
    private boolean openDatabase(DBSessionHandle handle) throws SQLiteException {
        synchronized(this) {
            boolean existed = true;
            if(mDb == null) {
                // The existence check must come before getWritableDatabase, because opening
                // creates the file; with the checks reversed every start would report that the
                // file had existed.
                File f = mDbOpener.getDatabasePath();
                // For the helper opener this is the Context database path for the name; for the
                // file opener it is the absolute file.
                existed = f.exists();
                // Opens or creates the file and runs creation or upgrade; an SQLiteException here
                // leaves mDb null, so the next call tries again.
                mDb = mDbOpener.getWritableDatabase();
            }
            // The file-replacement methods pass null when they reopen, because the sessions they
            // closed the connection under are still registered and must not be counted twice.
            if(handle != null) {
                // Register the instance as used
                mRegisteredSessions.add(handle);
            }
            return existed;
        }
    }

    /**
     * Reports whether any handle is registered, not whether mDb is non-null; the file-replacement
     * methods use it to decide whether to close and reopen the connection.
     */
    public boolean isOpen() {
        return mRegisteredSessions.size() > 0;
    }

    /**
     * Queries all records from the database.
     * @param handle Session handle.
     * @return List of all records.
     */
    public List<Record> queryAllRecords(DBSessionHandle handle) throws DBException {
        // Every public data method starts with this check, so a closed handle, or one from another
        // DBManager, gets NotOpenException before the database is touched.
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return queryAllRecords(getDb());
    }

    /**
     * Queries single record from the database.
     * @param handle Session handle.
     * @param recordID ID of the record to query.
     * @return Record or null if no record.
     * @throws DBException Exception if the ID does not represent a valid record in the database.
     */
    public Record queryRecord(DBSessionHandle handle, RecordID recordID) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // Other RecordID classes are refused before the cast, so the static query only ever sees
        // DBRecordID values.
        if(!(recordID instanceof DBRecordID)) throw new DBException.InvalidRecordIDException();
        return queryRecord(getDb(), (DBRecordID)recordID);
    }

    /**
     * Queries records from the database.
     * @param handle Session handle.
     * @param classes Set of classes of records to query, from which records will be in the result,
     *                method will not make assumptions about the classes provided.
     * @param queries Queries to execute, can be NULL.
     * @return List of records, maybe empty.
     * @throws DBException Exception on error.
     */
    public List<Record> queryRecords(DBSessionHandle handle, Set<Class<? extends Record>> classes,
                                     Query... queries) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return queryRecords(getDb(), classes, queries);
    }



    /**
     * Runs provided raw query on the database.
     * @param rawSelectSqlQuery SQL statement to execute.
     * @return Cursor over the result.
     * @throws DBException
     */
    public Cursor rawQuery(DBSessionHandle handle, String rawSelectSqlQuery) {
        // The returned cursor belongs to the caller, who must close it; it stays tied to the
        // shared connection, which closes when the last session closes.
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return rawQuery(getDb(), rawSelectSqlQuery);
    }

    public void execSQL(DBSessionHandle handle, String rawSqlStmt) {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();

        // Runs the statement without notifying listeners, even if it changes data.
        execSQL(getDb(), rawSqlStmt);
    }

    /**
     * Adds the record to the database.
     * @param handle Session handle.
     * @param record Record to add.
     * @return ID to the stored record, null on error.
     * @throws DBException Exception on error.
     */
    public DBRecordID addRecord(DBSessionHandle handle, Record record) throws DBException {
        // Stamps lastModified with the current time in seconds before inserting.
        return addRecord(handle, record, true);
    }

    /**
     * As addRecord(handle, record), but with updateLastModified false the record keeps its own
     * lastModified (a record from the sync server).
     */
    public DBRecordID addRecord(DBSessionHandle handle, Record record, boolean updateLastModified) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // A DBException thrown by validation or by getTableName reaches the caller before anything
        // is written.
        DBRecordID id = addRecord(getDb(), record, updateLastModified);
        // Listeners hear only about inserts that produced a row; a null ID means the insert
        // returned -1 and nothing changed.
        if(id != null) {
            notifyListenersOnChanged();
        }
        return id;
    }
    public DBRecordID[] addRecords(DBSessionHandle handle, List<Record> records) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // All inserts run in one transaction inside addRecords; this wrapper only decides whether
        // to notify.
        DBRecordID[] ids = addRecords(getDb(), records);
        // Listeners get one notification for the whole batch, sent when at least one ID is
        // non-null; for IDs [null, id, id] the loop stops at index 1 after one call.
        for(int i = 0; i < ids.length; i++) {
            if(ids[i] != null) {
                notifyListenersOnChanged();
                break;
            }
        }
        return ids;
    }

    /**
     * Updates the record in the database.
     * @param handle Session handle.
     * @param record Record to update.
     * @return <code>true</code> if the record was updated.
     * @throws DBException Exception on error.
     */
    public boolean updateRecord(DBSessionHandle handle, Record record) throws DBException {
        // Like addRecord, this stamps lastModified and keeps the stored sync columns.
        return updateRecord(handle, record, true);
    }

    public boolean updateRecord(DBSessionHandle handle, Record record, boolean updateLastModified) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // False means the record had no DBRecordID or no row with its row ID exists; listeners are
        // notified only on true.
        boolean updated = updateRecord(getDb(), record, updateLastModified);
        if(updated) notifyListenersOnChanged();
        return updated;
    }

    /**
     * Deletes the record from the database.
     * @param handle Session handle.
     * @param recordID ID of the record to delete.
     * @return true on success.
     * @throws DBException
     */
    public boolean deleteRecord(DBSessionHandle handle, RecordID recordID) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // Validation of the ID runs first, so an ID that names a table other than a record table
        // throws rather than returning false.
        boolean deleted = deleteRecord(getDb(), recordID);
        if(deleted) notifyListenersOnChanged();
        return deleted;
    }

    /**
     * Validates all the records in the database.
     * @throws DBException On error.
     */
    public synchronized void validateDatabase() throws DBException {
        // Synchronized on the instance; startSession and openDatabase take the same monitor again,
        // which Java allows because the lock is reentrant.
        DBSessionHandle handle = null;
        try {
            // Uses its own session, so it works even when no caller has one open; if it is the
            // only session, closing it closes the connection.
            handle = startSession();
            List<Record> records = queryAllRecords(handle);
            for (Record oneRecord : records) {
                // Validated with ID checks; the first invalid record throws and stops the loop,
                // and the finally block still closes the session.
                validateRecord(oneRecord, VALIDATE_INCLUDE_ID);
            }
        }
        finally {
            // handle stays null when startSession throws, so there is nothing to close.
            if(handle != null) handle.close();
        }
    }

    public void addTrendSet(DBSessionHandle handle, TrendSet trendSet) {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // addTrendSet returns the row ID of the new trend_sets row, or -1 if SQLite refused the
        // insert.
        if(addTrendSet(getDb(), trendSet) != -1) {
            notifyListenersOnChanged();
        }
    }
    public void updateTrendSetValidFlag(DBSessionHandle handle,
                                        boolean valid,
                                        FieldName<TrendSet> fieldName,
                                        Object fieldValue) {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // Listeners are called only when at least one trend set row matched the field and value
        // and was updated.
        if(updateTrendSetValidFlag(getDb(), valid, fieldName, fieldValue)) {
            notifyListenersOnChanged();
        }
    }

    public void deleteTrendSet(DBSessionHandle handle, FieldName<TrendSet> fieldName, Object value) {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // The field and value become a WHERE clause through constructTrendSetWhereClause; a null
        // field matches every trend set.
        if(deleteTrendSet(getDb(), fieldName, value)) {
            notifyListenersOnChanged();
        }
    }
    public void deleteTrendSets(DBSessionHandle handle, Query... queries) {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // Only the last Where query is used; with none, every trend set and its trends are
        // deleted.
        if(deleteTrendSets(getDb(), queries)) {
            notifyListenersOnChanged();
        }
    }

    public TrendSetCollection queryTrendSets(DBSessionHandle handle) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return queryTrendSets(getDb());
    }

    public void addPeriodSet(DBSessionHandle handle, PeriodSet periodSet) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // A Period with an unknown type throws inside addPeriodSet and rolls back the whole set,
        // so no notification is sent.
        if(addPeriodSet(getDb(), periodSet) != -1) {
            notifyListenersOnChanged();
        }
    }

    public List<PeriodSet> queryPeriodSets(DBSessionHandle handle, Query... queries) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return queryPeriodSets(getDb(), queries);
    }

    public boolean deletePeriodSets(DBSessionHandle handle,
                                    Query... queries) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        // True when at least one period set or period row was removed.
        boolean deleted = deletePeriodSets(getDb(), queries);
        if(deleted) notifyListenersOnChanged();
        return deleted;
    }

    public void updatePeriodSetValidFlag(DBSessionHandle handle,
                                        boolean valid,
                                        Query... queries) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        if(updatePeriodSetValidFlag(getDb(), valid, queries)) {
            notifyListenersOnChanged();
        }
    }

    /**
     * Mapping changes, here and in the following wrappers, never notify listeners; they only link
     * external IDs to record rows.
     */
    public long addExternalDataMapping(DBSessionHandle handle, String source, String externalDbId, DBRecordID recordId)
            throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return addExternalDataMapping(getDb(), source, externalDbId, recordId);
    }

    public long removeExternalDataMapping(DBSessionHandle handle, String source,
                                          String externalDbId) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return removeExternalDataMapping(getDb(), source, externalDbId);
    }

    public List<Long> getRecordIdForMappedExternalId(DBSessionHandle handle, String source,
                                                     String externalDbId) throws DBException {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return getRecordIdForMappedExternalId(getDb(), source, externalDbId);
    }

    public List<Pair<String, DBRecordID>> getAllIdsForDatasource(DBSessionHandle handle, String source) {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return getAllIdsForDatasource(getDb(), source);
    }

    public int countAllEntriesForDatasource(DBSessionHandle handle, String source) {
        if(!mRegisteredSessions.contains(handle)) throw new DBException.NotOpenException();
        return countAllEntriesForDatasource(getDb(), source);
    }

    /**
     * Copies the database file to the provided location. Fails if a transaction is in progress.
     * @param targetFileName Full name of the file
     */
    public void copyDatabaseToFile(File targetFileName) {
        // Will check that no transaction is in progress
        synchronized (this) {
            // Copying while a transaction is open could capture a file with half-written changes,
            // so the copy is refused; the check and the copy both run under the instance lock.
            if(mDb != null && mDb.inTransaction()) {
                throw new DBException("Ongoing transaction, cannot copy.");
            }

            try {
                // getDatabaseFile opens and closes a temporary session; the reentrant lock allows
                // this, and if no other session is open the connection is closed again before the
                // copy starts.
                Utils.copyFile(getDatabaseFile(), targetFileName);
            } catch (IOException e) {
                // The IOException is turned into an unchecked DBException, so callers see one
                // exception type for all copy failures.
                throw new DBException("Error while copying database file.");
            }
        }
    }

    /**
     * Imports database file in Diabetic Diary internal format and replaces the current database.
     * @param fromFileName Filename of the file to import.
     */
    public void importFromInternalFormat(File fromFileName) {
        // Copy the file over the internal database file
        copyFileWithClosedDatabase(fromFileName, getDatabaseFile());
    }

    /**
     * Interface that must be implemented by classes which do import from different external
     * formats.
     */
    public interface ImportFromExternalTask {
        /**
         * Receives a freshly created database at the current schema version and fills it;
         * DBManager closes it afterwards, so the task must not keep a reference to it.
         */
        void doImport(SQLiteDatabase db);
    }
    /**
     * Replaces the whole database with what the import task writes, all under the instance lock
     * through withDatabaseClosed.
     */
    public void importFromExternalFormat(final ImportFromExternalTask importTask) {
        withDatabaseClosed(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    // Deleting the file makes the opener create a new, empty schema at
                    // DATABASE_VERSION, so the import starts from empty tables and not from the
                    // old data.
                    mDbOpener.getDatabasePath().delete();
                    // Both openers create the current schema for a file that does not exist: the
                    // helper through onCreate, the file opener through createTables.
                    db = mDbOpener.getWritableDatabase();
                    importTask.doImport(db);
                } finally {
                    // Closed even when the import throws, so that withDatabaseClosed can open its
                    // own connection when it reopens.
                    if(db != null) db.close();
                }

                // Runs inside withDatabaseClosed's lock, before the connection is reopened; the
                // reopen finds the file the import created, so no creation notification follows.
                notifyListenersOnChanged();
            }
        });
    }

    /**
     * Shared by the import methods: closes the connection if sessions exist, runs the task, and
     * restores the connection for those sessions.
     */
    private void withDatabaseClosed(Runnable task) {
        // Stays true unless a reopen happens and finds no file; without a reopen there is nothing
        // new to report.
        boolean existed = true;

        synchronized (this) {
            // Closing during a transaction would end it early, so the whole operation is refused
            // instead.
            if (mDb != null && mDb.inTransaction()) {
                throw new DBException("Ongoing transaction.");
            }

            // Close the database if it was open
            boolean wasOpen = isOpen();
            // mDb is set to null before closing, so a later openDatabase sees no connection and
            // opens a new one on the replaced file.
            if (isOpen()) {
                SQLiteDatabase tmpDb = mDb;
                mDb = null;
                tmpDb.close();
            }

            // Reopening sits in the finally block, so sessions that were registered keep working
            // even when the task throws.
            try {
                task.run();
            } finally {
                // Open the database again if it was open before
                if (wasOpen) {
                    // null adds no session, since the handles from before the close are still in
                    // the set.
                    existed = openDatabase(null);
                }
            }
        }

        // Called after the lock is released, like startSession does, so listeners may open
        // sessions.
        if(!existed) {
            notifyListenersOnCreated();
        }
    }

    /**
     * Throws an Exception if the record identifier is not valid, return if everything is all right.
     * Parameter can be null; if the record ID is null method will just return.
     * @param r RecordID to validate. Will be cast to implementation class of RecordID,
     *          in case the record ID is of wrong class {@link DBException.InvalidRecordIDException}
     *          with be thrown.
     * @throws DBException Thrown if the parameter is not a valid RecordID.
     */
    protected static void validateRecordID(RecordID r) throws DBException {
        // A null ID passes, so callers that insert records with no ID yet need no special case.
        if(r == null) return;
        // Rejects RecordID classes from elsewhere, since only DBRecordID carries the table name
        // and row ID used in SQL.
        if(!(r instanceof DBRecordID)) throw new DBException.InvalidRecordIDException();

        DBRecordID dbr = (DBRecordID)r;
        // Only the table name is checked, not the row id
        if(dbr == null ||
            dbr.mTableName == null ||
            dbr.mTableName == null ||
                (
                !dbr.mTableName.equals(Scheme.BLOOD_GLUCOSE_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.INSULIN_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.CARBO_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.CALORIES_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.ACTIVITY_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.WEIGHT_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.MEDICATION_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.STEPS_RECORDS_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.CALORIES_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.CONTINUOUS_ACTIVITY_TABLE.getName()) &&
                !dbr.mTableName.equals(Scheme.CONTINUOUS_ACTIVITY_TABLE.getName()))) {
            // Any name outside the nine record tables, such as the trend, period, label or mapping
            // tables, is refused.
            throw new DBException.InvalidRecordIDException();
        }
    }

    /**
     * With checkIds false, as addRecord passes, only values and comment length are checked;
     * updateRecord and validateDatabase pass true, which also makes the ID's table match the
     * record's class.
     */
    protected static void validateRecord(Record r, boolean checkIds) throws DBException {
        // The limit is in Java chars, so a 4097-character comment is refused before any other
        // check.
        if (r.comments.length() > 4096) {
            throw new DBException.TooLongStringException();
        }

        // Throws for an ID of the wrong class or an unknown table; a null ID passes here and the
        // per-type table checks below skip it too.
        if (checkIds) validateRecordID(r.getID());

        if (r instanceof GlucoseRecord) {
            // A value of -5 throws NegativeValueException, while HIGH_VALUE or Integer.MIN_VALUE
            // pass because they mark special readings.
            GlucoseRecord gr = (GlucoseRecord) r;
            // Two special marker values are allowed to be negative
            if (gr.getValue() < 0 &&
                    gr.getValue() != GlucoseRecord.HIGH_VALUE &&
                    gr.getValue() != Integer.MIN_VALUE) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.BLOOD_GLUCOSE_TABLE.getName())) {
                // The cast cannot throw ClassCastException here, because validateRecordID above
                // has already refused other RecordID classes whenever checkIds is true.
                throw new DBException.InvalidRecordIDException();
            }

        } else if (r instanceof InsulinRecord) {
            InsulinRecord ir = (InsulinRecord) r;
            // Insulin is a float field read directly, so 0 units passes and -0.5 throws.
            if (ir.units < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.INSULIN_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }

        } else if (r instanceof CarbRecord) {
            CarbRecord cr = (CarbRecord) r;
            // Zero grams is allowed; only values below zero are refused.
            if (cr.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.CARBO_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }

        } else if (r instanceof CaloriesRecord) {
            CaloriesRecord c = (CaloriesRecord) r;
            if (c.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.CALORIES_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }

        } else if (r instanceof ContinuousActivityRecord) {
            ContinuousActivityRecord ar = (ContinuousActivityRecord) r;
            // A ContinuousActivityRecord's ID must point at the continuous activity table, not the
            // plain activity table.
            if (ar.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.CONTINUOUS_ACTIVITY_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }

        } else if (r instanceof ActivityRecord) {
            ActivityRecord ar = (ActivityRecord) r;
            // An activity record's ID must point at the activity table; an ID from another record
            // table gives InvalidRecordIDException.
            if (ar.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.ACTIVITY_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }
        } else if (r instanceof WeightRecord) {
            WeightRecord w = (WeightRecord) r;
            // A weight of zero passes; only a negative weight is refused.
            if (w.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.WEIGHT_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }
        } else if (r instanceof StepsRecord) {
            StepsRecord s = (StepsRecord) r;
            // A StepsRecord is checked through its getValue, the same value createContentValues
            // stores in the minutes column.
            if (s.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.STEPS_RECORDS_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }
        } else if (r instanceof WeightRecord) {
            WeightRecord w = (WeightRecord) r;
            if (w.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.WEIGHT_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }
        } else if (r instanceof MedicationRecord) {
            MedicationRecord m = (MedicationRecord) r;
            // A negative medication count is refused; zero passes.
            if (m.getValue() < 0) {
                throw new DBException.NegativeValueException();
            }

            // Table name must be correct
            if (checkIds &&
                    r.getID() != null &&
                    !((DBRecordID) r.getID()).mTableName.equals(Scheme.MEDICATION_TABLE.getName())) {
                throw new DBException.InvalidRecordIDException();
            }
        } else {
            // Record types with no branch are refused here, so they never reach getTableName or
            // createContentValues during an insert or update.
            throw new DBException.TypeUnhandledException();
        }
    }

    /**
     * Opens a session so the file exists and its real path can be read from the connection; throws
     * SQLiteException if the database cannot be opened.
     */
    private File getDatabaseFile() {
        // Get file handle and ensure that file exists
        DBSessionHandle h = startSession();
        // The path comes from the open connection, not from the opener, so it is the file SQLite
        // actually has open.
        String databaseFullName = getDb().getPath();
        File f = new File(databaseFullName);
        // If this was the only session, closing it also closes the connection.
        h.close();
        return f;
    }

    /**
     * Copies src over dest while no SQLite connection is open, so no connection writes into dest
     * while it is being replaced.
     */
    private void copyFileWithClosedDatabase(File src, File dest) throws DBException {
        boolean dbExisted = true;

        // Will check that no transaction is in progress
        synchronized (this) {
            // Same rule as copyDatabaseToFile: a transaction in progress blocks the replacement.
            if(mDb != null && mDb.inTransaction()) {
                throw new DBException("Ongoing transaction, cannot copy.");
            }

            // Close the database if it was open
            boolean wasOpen = isOpen();
            // Only registered sessions imply an open connection, so with none the connection is
            // already closed and nothing has to be done.
            if (isOpen()) {
                SQLiteDatabase tmpDb = mDb;
                mDb = null;
                tmpDb.close();
            }

            // Copy the file to replace the current database
            try {
                // The caller passes the path computed by getDatabaseFile before this lock was
                // taken; the copy itself runs with the connection closed.
                Utils.copyFile(src, dest);
            } catch (IOException e) {
                throw new DBException("Error while copying database file.");
            } finally {
                // Open up the database file again in case it was open before
                if (wasOpen) {
                    // Reopening runs even after a copy error so existing sessions get a
                    // connection; dbExisted is false only if dest still does not exist then.
                    dbExisted = openDatabase(null);
                }
            }
        }

        // A creation notification goes out only when the reopen created a new empty file.
        if(!dbExisted) {
            notifyListenersOnCreated();
        }
    }

    /**
     * Creates all database tables of the current version, together with their indexes and
     * initial data.
     * @param db
     */
    static void createTables(SQLiteDatabase db) {
        // Every current table is built in one pass, each with its optional index statement and
        // seed rows, in the order given here.
        Scheme.Table[] tables = {
                Scheme.BLOOD_GLUCOSE_TABLE,
                Scheme.INSULIN_TABLE,
                Scheme.CARBO_TABLE,
                Scheme.ACTIVITY_TABLE,
                Scheme.CONTINUOUS_ACTIVITY_TABLE,
                Scheme.STEPS_RECORDS_TABLE,
                Scheme.TRENDS_TABLE,
                Scheme.TRENDSETS_TABLE,
                Scheme.CALORIES_TABLE,
                Scheme.TIME_LABELS,
                Scheme.TIME_LABELS_FOR_GLUCOSERECORDS,
                Scheme.PERIODS_TABLE,
                Scheme.PERIODSETS_TABLE,
                Scheme.WEIGHT_TABLE,
                Scheme.MEDICATION_TABLE,
                Scheme.EXTERNAL_DATA_MAPPINGS_TABLE
        };
        // For a new file the helper calls this inside its own transaction and the file opener
        // inside the transaction it started.
        for (Scheme.Table table : tables) {
            db.execSQL(table.getCreateSQL());
            String idx = table.getCreateIndexes();
            // A table without indexes returns null from getCreateIndexes and is skipped here.
            if (idx != null) {
                db.execSQL(idx);
            }
            // Seed rows go in right after each table is created, so a new time label table is
            // filled before the glucose-to-label mapping table is built.
            addInitialData(db, table);
        }
        // Runs after the create statements so new and upgraded databases get the sync columns
        // through the same ALTER statements; if a create statement already had one of these
        // columns, the ALTER would fail with a duplicate column error.
        addSyncColumns(db);
    }

    /**
     * Adds the columns of version 12 (Scheme.SYNC_FIELDS, and Scheme.INSULIN_SYNC_FIELDS for
     * insulin) to the record tables. Existing rows get the column defaults.
     */
    private static void addSyncColumns(SQLiteDatabase db) {
        // Only the nine record tables get the columns; the trend, period, label and mapping tables
        // are left unchanged.
        Scheme.Table[] recordTables = {
                Scheme.BLOOD_GLUCOSE_TABLE,
                Scheme.INSULIN_TABLE,
                Scheme.CARBO_TABLE,
                Scheme.ACTIVITY_TABLE,
                Scheme.CONTINUOUS_ACTIVITY_TABLE,
                Scheme.STEPS_RECORDS_TABLE,
                Scheme.CALORIES_TABLE,
                Scheme.WEIGHT_TABLE,
                Scheme.MEDICATION_TABLE
        };
        for (Scheme.Table table : recordTables) {
            for (String[] field : Scheme.SYNC_FIELDS) {
                // Each field is a {name, definition} pair, so a field {name, type} on the carbo
                // table runs "ALTER TABLE carbo ADD COLUMN name type"; existing rows get the
                // definition's default.
                db.execSQL("ALTER TABLE " + table.getName() + " ADD COLUMN " + field[0] + " " + field[1]);
            }
        }
        for (String[] field : Scheme.INSULIN_SYNC_FIELDS) {
            // Insulin first receives the common columns in the loop above and then its own extra
            // ones here, such as those createRecord reads for basal and subtype.
            db.execSQL("ALTER TABLE " + Scheme.INSULIN_TABLE.getName() + " ADD COLUMN " + field[0] + " " + field[1]);
        }
    }

    private static void addInitialData(SQLiteDatabase db, Scheme.Table table) {
        // Shaped as rows, each row an array of {column, value} string pairs; null or empty means
        // the table has no seed data.
        String[][][] initialData = table.getInitialData();
        if (initialData != null && initialData.length > 0) {
            ContentValues cv = new ContentValues();
            // One ContentValues object is reused for every row, and each pair overwrites the value
            // for its column before the insert.
            for (String[][] oneRow : initialData) {
                for (String[] oneField : oneRow) {
                    cv.put(oneField[0], oneField[1]);
                }
                // Values go in as strings, and SQLite's column affinity converts them to the
                // declared column types.
                db.insert(table.getName(), null, cv);
            }
        }
    }

    /**
     * Lets SQLiteOpenHelper manage the version number: it compares the stored user_version with
     * DATABASE_VERSION and calls the hooks below inside its own transaction.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String databaseName) {
            // Passing DATABASE_VERSION makes the helper call onUpgrade with the stored version
            // whenever that version is lower.
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the full current schema, including the sync columns, so a new database needs
            // no upgrade steps.
            DBManager.createTables(db);
        }

        /**
         * Left empty; nothing needs to happen each time the database is opened.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A higher stored version is routed to the downgrade handler, so doUpgrade only ever
            // steps upward.
            if (oldVersion > newVersion) {
                onDowngrade(db, oldVersion, newVersion);
            } else {
                doUpgrade(db, oldVersion, newVersion);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding this replaces SQLiteOpenHelper's default, which throws; here the
            // downgrade is only logged, the tables stay as they are, and the helper then stores
            // the lower version.
            DBManager.doDowngrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Opens a file directly and handles creation and version steps itself, matching what
     * DatabaseHelper does through SQLiteOpenHelper.
     */
    private static class FileDatabaseOpener extends DatabaseOpener {
        private final File mDbFile;

        public FileDatabaseOpener(File dbFile) {
            mDbFile = dbFile;
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            // Checked before openOrCreateDatabase, which creates the file, so a new file can be
            // told apart from an existing one.
            boolean dbExisted = mDbFile.exists();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDbFile, null);

            // A newly created file reports version 0, so with DATABASE_VERSION 12 it takes the
            // create branch; a file at version 9 takes doUpgrade and runs steps 9, 10 and 11.
            int oldVersion = db.getVersion();
            int newVersion = DATABASE_VERSION;

            if(oldVersion != newVersion) {
                // Creation or upgrade and the new version number commit together; if a step
                // throws, everything rolls back, the stored version stays old, and the next open
                // tries again.
                db.beginTransaction();
                try {
                    if (!dbExisted) {
                        DBManager.createTables(db);
                    } else {
                        if (oldVersion > newVersion) {
                            DBManager.doDowngrade(db, oldVersion, newVersion);
                        } else {
                            DBManager.doUpgrade(db, oldVersion, newVersion);
                        }
                    }

                    // Stored even after a downgrade, which only logs, so a newer file is
                    // afterwards labelled with this code's version.
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            return db;
        }

        @Override
        public String getDatabaseName() {
            // Only the last path element, to match what the helper opener returns.
            return mDbFile.getName();
        }

        @Override
        public File getDatabasePath() {
            // Absolute, so the existence check in openDatabase does not depend on the working
            // directory.
            return mDbFile.getAbsoluteFile();
        }
    }

    /**
     * Wraps an SQLiteOpenHelper and uses the Context to resolve the file path from the same name
     * the helper was given.
     */
    private static class OpenHelperDatabaseOpener extends DatabaseOpener {
        private final SQLiteOpenHelper mHelper;
        private final Context mContext;
        private final String mDbName;

        public OpenHelperDatabaseOpener(SQLiteOpenHelper helper, Context context, String databaseName) {
            mHelper = helper;
            mContext = context;
            mDbName = databaseName;
        }


        @Override
        public SQLiteDatabase getWritableDatabase() {
            // The helper opens, creates or upgrades the file as needed, and after the returned
            // database has been closed it opens a new one on the next call.
            return mHelper.getWritableDatabase();
        }

        @Override
        public String getDatabaseName() {
            return mDbName;
        }

        @Override
        public File getDatabasePath() {
            // Resolves the name in the app's database directory, where SQLiteOpenHelper stores a
            // database given by plain name.
            return mContext.getDatabasePath(mDbName);
        }
    }

    /**
     * The three operations DBManager needs from either way of opening a database: a writable
     * connection, a display name, and the file path used for existence checks.
     */
    private static abstract class DatabaseOpener {
        public abstract SQLiteDatabase getWritableDatabase();
        public abstract String getDatabaseName();
        public abstract File getDatabasePath();
    }

	/**
	 * Reads every class in SyncDBSession.ALL_RECORD_CLASSES with no filter, order or limit.
	 */
	private static List<Record> queryAllRecords(SQLiteDatabase db) {
        return queryRecords(db, SyncDBSession.ALL_RECORD_CLASSES);
	}

    private static String getTimeLabelQuery() {
        String gt = Scheme.BLOOD_GLUCOSE_TABLE.getName();
        String lt = Scheme.TIME_LABELS.getName();
        String mt = Scheme.TIME_LABELS_FOR_GLUCOSERECORDS.getName();

        // Left joins keep glucose rows that have no label, whose time_label is then null; every
        // glucose read goes through this SQL so createRecord can find the time_label column.
        return "select " + gt + ".*, " + lt + ".label as time_label" +
                " from " + gt +
                " left join " + mt + " on " + gt + "._id" + "=" + mt + ".glucoseId" +
                " left join " + lt + " on " + lt + "._id" + " = " + mt + ".labelId";
    }

    /**
     * Looks up one row by table and row ID and returns null when no row matches.
     */
    private static Record queryRecord(SQLiteDatabase db, DBRecordID recordID) {
        validateRecordID(recordID);

        Record rv = null;
        Cursor c = null;

        // Glucose rows need the label join, because createRecord reads time_label and would throw
        // CursorInvalidException on a plain table query.
        if (Scheme.BLOOD_GLUCOSE_TABLE.getName().equals(recordID.mTableName)) {
            String selection =
                    getTimeLabelQuery() +
                    " where " + Scheme.BLOOD_GLUCOSE_TABLE.getName() + "._id=?";
            // The row ID is passed as a bind argument, not spliced into the SQL text.
            c = db.rawQuery(selection, new String[]{String.valueOf(recordID.mRowID)});
        }
        else {
            String selection = "_id=?";
            c = db.query(recordID.mTableName,
                    null,
                    selection,
                    new String[]{String.valueOf(recordID.mRowID)},
                    null,
                    null,
                    null);
        }

        if (c != null) {
            try {
                // An empty cursor leaves rv null, which callers receive as "no such record".
                if (c.moveToFirst()) {
                    rv = createRecord(recordID.mTableName, c);
                }
            } finally {
                c.close();
            }
        }

        return rv;
    }
    /**
     * Queries one table and maps each row with createRecord; the queries apply only to this table.
     */
    private static List<Record> queryRecords(SQLiteDatabase db, Class<? extends Record> recordClass,
										     Query... querylist) {
        // Inserts the records from each class into the list
        List<Record> records = new ArrayList<Record>();

        // Pick the where, limit and order by parts from the queries
		String selection = null;
		String orderby = null;
		String limit = null;
        // When several queries of the same kind are given, the last one wins; with Where A and
        // Where B, only B filters the rows.
        if (querylist != null) {
            for (Query oneQuery : querylist) {
                if (oneQuery instanceof Query.Where){
                    selection = oneQuery.build();
                }
                else if (oneQuery instanceof Query.Limit) {
                    limit = oneQuery.build();
                }
                else if (oneQuery instanceof Query.OrderBy) {
                    orderby = oneQuery.build();
                }
            }
        }
		// getTableName throws TypeUnhandledException for an unsupported class before any SQL runs.
		String tableName = null;

        // Query for the table name
		tableName = getTableName(recordClass);

        // Loop through the cursor
        Cursor c = null;
        try {
            // Glucose is queried through the label join, and the query fragments are appended to
            // raw SQL as built; a bare _id in a Where is then ambiguous, because the glucose and
            // label tables both have that column, and SQLite rejects it.
            if (GlucoseRecord.class.equals(recordClass)) {
                String rawQuery = getTimeLabelQuery();

                if (selection != null) {
                    // Clauses follow the SQL order where, order by, limit, whatever order the
                    // queries were passed in.
                    rawQuery = rawQuery + " where " + selection;
                }
                if (orderby != null) {
                    rawQuery = rawQuery + " order by " + orderby;
                }
                if (limit != null) {
                    rawQuery = rawQuery + " limit " + limit;
                }
                c = db.rawQuery(rawQuery, null);
            }
            else {
                // Other tables go through SQLiteDatabase.query, which adds the WHERE, ORDER BY and
                // LIMIT keywords itself.
                c = db.query(tableName, null,
                        selection, null, null, null, orderby, limit);
            }

            // An empty cursor gives an empty list, not null.
            if (c.moveToFirst()) {
                do {
                    records.add(createRecord(tableName, c));
                } while (c.moveToNext());
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return records;
    }

    /**
     * Runs the statement unchanged on the shared connection with no bind arguments; the caller
     * owns and closes the returned cursor.
     */
    public Cursor rawQuery(SQLiteDatabase db, String rawQuery) {
        return getDb().rawQuery(rawQuery, null);
    }

    /**
     * Runs one statement on the shared connection and returns no result.
     */
    public void execSQL(SQLiteDatabase db, String rawSqlStmt) {
        getDb().execSQL(rawSqlStmt);
    }

    /**
     * Results are appended class by class in the set's iteration order, so an OrderBy sorts only
     * within each class, and a Limit of 10 over 3 classes can return up to 30 records.
     */
    private static List<Record> queryRecords(SQLiteDatabase db, Set<Class<? extends Record>> classes,
											 Query... query) {
        // Inserts the records from each class into the list
        List<Record> records = new ArrayList<Record>();

        for(Class<? extends Record> cls : classes) {
            // Each class repeats the same queries; an exception for one class discards the records
            // already gathered.
            records.addAll(queryRecords(db, cls, query));
        }

        return records;
    }

	static DBRecordID addRecord(SQLiteDatabase db, Record record) {
        return addRecord(db, record, true);
    }

	/**
	 * Validates, stamps and inserts one record, plus its label mapping for glucose, and returns a
	 * DBRecordID for the new row or null when the insert fails.
	 */
	static DBRecordID addRecord(SQLiteDatabase db, Record record, boolean updateLastModified) {
        // Commit to database only when data is of known type
        validateRecord(record, VALIDATE_NOT_INCLUDE_ID);

        // Set last modified time to current time
        if (updateLastModified)
            record.setLastModified((int) (System.currentTimeMillis() / 1000));

        // Common fields
        ContentValues values = createContentValues(record);

        // The row and its label mapping commit together; when called from addRecords this
        // transaction nests inside the batch transaction.
        db.beginTransaction();
        try {
            long rowId = db.insert(getTableName(record), null, values);
            // Returning here ends the transaction without marking it successful; nested inside
            // addRecords, that makes SQLite roll back the whole enclosing batch.
            if (rowId == -1) {
                return null;
            }

            if(record instanceof GlucoseRecord) {
                GlucoseRecord gr = (GlucoseRecord)record;
                // A new row has no mapping yet, so a NONE label simply writes none.
                if (!gr.getLabel().equals(TimeLabel.NONE)) {
                    updateGlucoseRecordLabelMapping(db, gr, rowId);
                }
            }

            db.setTransactionSuccessful();

            // The ID pairs the table chosen from the record's class with the new row ID, the same
            // pair validateRecordID and queryRecord expect later.
            DBRecordID id = new DBRecordID(getTableName(record), rowId);

            return id;
        }
        finally  {
            db.endTransaction();
        }
    }

    /**
     * Replaces the label mapping of one glucose row: the old mapping is deleted first, so a record
     * never keeps two labels.
     */
    static void updateGlucoseRecordLabelMapping(SQLiteDatabase db, GlucoseRecord gr, long rowId)
    {
        String rowIdStr = String.valueOf(rowId);
        // The row ID is bound as an argument here; the insert below splices it in as a number.
        db.delete(Scheme.TIME_LABELS_FOR_GLUCOSERECORDS.getName(),
                "glucoseId=?", new String[]{ rowIdStr });

        // Insert-select takes the label's _id from the label table; a label ID with no matching
        // row inserts nothing, and the record is then read back with a null time_label.
        db.execSQL(
                "insert into " + Scheme.TIME_LABELS_FOR_GLUCOSERECORDS.getName() +
                        " (glucoseId, labelId) "
                        + "select " + rowIdStr + ", _id" +
                        " from " + Scheme.TIME_LABELS.getName() +
                        " where label=\"" + gr.getLabel().getLabelId() + "\"");
    }

    /**
     * Adds multiple records at once.
     * All records or none of the records will be added.
     * @param records List of records to add.
     * @return Always same number of entries as in the added records array. Result entries can be null.
     */
    static DBRecordID[] addRecords(SQLiteDatabase db, List<Record> records) {
        // The result array always has one entry per input record, in input order.
        DBRecordID[] ids = new DBRecordID[records.size()];

        // One outer transaction wraps the nested per-record transactions; an exception from
        // validation or getTableName ends the loop and rolls back every insert made so far.
        db.beginTransaction();
        try {
            for(int i = 0; i < records.size(); i++) {
                ids[i] = addRecord(db, records.get(i));
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return ids;
    }
    /**
     * Removes the row outright; the markedDeleted column is a separate flag written through
     * updateRecord.
     */
    private static boolean deleteRecord(SQLiteDatabase db, RecordID recordId) {
        // Check that record ID is valid for validation
        validateRecordID(recordId);

        DBRecordID dbRecId = (DBRecordID) recordId;
        // mRowID is a number, so splicing it into the clause gives e.g. "_id=42".
        String whereClause = "_id=" + dbRecId.mRowID;
        // True only when a row was actually removed; a row ID that no longer exists returns false.
        return db.delete(dbRecId.mTableName, whereClause, null) > 0;
    }

    /**
     * Update an existing record in the database.
     *
     * @return Returns <code>true</code> if a record with the given id was found and updated.
     */
    private static boolean updateRecord(SQLiteDatabase db, Record record, boolean updateLastModified) {
        // Commit to database only when data is of known type
        validateRecord(record, VALIDATE_INCLUDE_ID);

        // Records that were never stored have a null ID; they return false without touching the
        // database.
        RecordID oldRecordId = record.getID();
        if (oldRecordId == null || !(record.getID() instanceof DBRecordID)) {
            return false;
        } else {
            db.beginTransaction();
            try {
                // Set last modified time to current time
                if (updateLastModified)
                    record.setLastModified((int) (System.currentTimeMillis() / 1000));

                // Holds all columns, the sync columns included, before the local-edit filter
                // below.
                ContentValues values = createContentValues(record);
                // A local edit keeps the stored sync columns: the record list reads records
                // without them.
                if (updateLastModified) {
                    // With updateLastModified false, as for a record received from the server, the
                    // record's own sync values overwrite the stored ones.
                    for (String[] field : Scheme.SYNC_FIELDS) values.remove(field[0]);
                    for (String[] field : Scheme.INSULIN_SYNC_FIELDS) values.remove(field[0]);
                }
                // Rows are matched by row ID alone in the table chosen by the record's class;
                // validateRecord has already made sure the ID names that same table.
                boolean updateSuccess =
                        db.update(getTableName(record), values, "_id" +
                                "=" + ((DBRecordID) record.getID()).mRowID, null) > 0;

                // Unlike insert, the mapping is rewritten on every successful glucose update, so
                // an earlier label is cleared even when the new one is NONE.
                if(updateSuccess && record instanceof GlucoseRecord) {
                    long rowId = ((DBRecordID)record.getID()).mRowID;
                    updateGlucoseRecordLabelMapping(db, (GlucoseRecord)record, rowId);
                }

                db.setTransactionSuccessful();

                // The transaction is committed even when no row matched; nothing changed in that
                // case, so there is nothing to roll back.
                return updateSuccess;
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Inserts one trend_sets row and then one trends row per trend linked to it by trendset_id,
     * all in one transaction; returns the set's row ID.
     */
    private static long addTrendSet(SQLiteDatabase db, TrendSet trendSet) {
        long trendSetId = -1;

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Date milliseconds become seconds, e.g. 1,700,000,000,000 ms is stored as
            // 1,700,000,000.
            values.put("calculated_date", trendSet.getCalculatedForDate().getTime()/1000);
            values.put("valid", trendSet.getValid());
            trendSetId = db.insert(Scheme.TRENDSETS_TABLE.getName(), null, values);

            // Get time right now and use it to all the modified fields
            int lastModified = (int)(System.currentTimeMillis() / 1000);

            for (Trend tr : trendSet.getTrends()) {
                ContentValues addTrendVals = new ContentValues();
                // The set ID is narrowed to int for the link column, matching the int read back in
                // queryTrendSets.
                addTrendVals.put("trendset_id", Integer.valueOf((int) trendSetId));
                // The trend's end time is what is stored in the calculated_date column and passed
                // back as the first Trend constructor argument.
                addTrendVals.put("calculated_date", Integer.valueOf((int) tr.end));
                addTrendVals.put("value", tr.value); // put(String, Double)
                addTrendVals.put("deriv", tr.deriv);
                // Scheme has "ength" rather than "length", keep the odditity
                addTrendVals.put("ength", tr.length);

                // Finally add lastModified and serverkey columns
                addTrendVals.put("lastModified", Integer.valueOf(lastModified));
                addTrendVals.put("serverkey", tr.getServerKey());

                // Each trend row carries the same lastModified taken once before the loop.
                db.insert(Scheme.TRENDS_TABLE.getName(), null, addTrendVals);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return trendSetId;
    }

    /**
     *
     * @param db
     * @param valid
     * @param field
     * @param obj
     * @return Returns true if the valid flag was updated.
     */
    private static boolean updateTrendSetValidFlag(SQLiteDatabase db, boolean valid,
                                        FieldName<TrendSet> field, Object obj) {
        // A null field yields a null clause, and SQLiteDatabase.update with a null clause changes
        // every trend set.
        String whereClause = constructTrendSetWhereClause(field, obj);

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // A boolean in ContentValues is stored as 1 or 0, which the reader turns back with !=
            // 0.
            values.put("valid", valid);
            // Only the trend_sets rows change; the trends belonging to them are not touched.
            int count = db.update(Scheme.TRENDSETS_TABLE.getName(),
                    values,
                    whereClause,
                    null);

            db.setTransactionSuccessful();

            return count > 0;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Collects matching set IDs first and then deletes each set with its trends, so no trend is
     * left pointing to a deleted set; a null clause matches every set.
     */
    private static boolean deleteTrendSets(SQLiteDatabase db, String where) {
        db.beginTransaction();
        Cursor c = null;
        // The query and deletes share one transaction, so the IDs read are the IDs deleted.
        try {
            // Get the id of the trendset which shall be deleted
            c = db.query(Scheme.TRENDSETS_TABLE.getName(),
                    new String[]{"_id"}, where,
                    null, null, null, null);

            // Stays false when nothing matched; the transaction is still committed.
            boolean isDeleted = false;
            if(c.moveToFirst()) {
                // We only query for the ID so reading the first column is correct
                List<Long> idList = new ArrayList<Long>();
                do {
                    idList.add((long)c.getInt(c.getColumnIndexOrThrow("_id")));
                } while (c.moveToNext());
                c.close();

                // Each set's trends are deleted through trendset_id along with the set row itself.
                for(Long id : idList) {
                    // Delete the found trend set and related trends set from the DB
                    int deletedTrendset = db.delete(Scheme.TRENDSETS_TABLE.getName(),
                            "_id=" + id, null);
                    int deletedTrend = db.delete(Scheme.TRENDS_TABLE.getName(),
                            "trendset_id=" + id, null);

                    // The result reflects the last deleted trend set
                    isDeleted = (deletedTrendset + deletedTrend) > 0;
                }
            }

            db.setTransactionSuccessful();
            return isDeleted;
        }
        finally {
            db.endTransaction();
            if(c != null) c.close();
        }
    }

    /**
     * Builds the clause from one field and value, so a calculated date deletes every set computed
     * on that UTC day.
     */
    private static boolean deleteTrendSet(SQLiteDatabase db, FieldName<TrendSet> field, Object obj) {
        return deleteTrendSets(db, constructTrendSetWhereClause(field, obj));
    }

    /**
     * Only Where queries count, and the last one wins; with none, the clause is null and every
     * trend set goes.
     */
    private static boolean deleteTrendSets(SQLiteDatabase db, Query... qry) throws DBException {
        // Loop through the queries and keep the last where clause
        String where = null;
        if(qry != null) {
            for (Query q : qry) {
                if(q instanceof Query.Where) {
                    where = q.build();
                }
            }
        }

        // Limit and OrderBy queries are ignored here.
        return deleteTrendSets(db, where);
    }

    /**
     * Reads every trend row linked to one set; a set with no trend rows gives an empty list.
     */
    private static List<Trend> getTrendsForTrendSetId(SQLiteDatabase db, long trendSetId) {
        List<Trend> trends = new ArrayList<Trend>();

        // Get all trends for the given trendset number
        Cursor cTrends = null;
        try {
            // The ID is spliced in as a number; the trends table is read with all columns.
            cTrends = db.query(Scheme.TRENDS_TABLE.getName(), null,
                    "trendset_id=" + trendSetId,
                    null, null, null, null);
            if(cTrends != null && cTrends.moveToFirst()) {
                do {
                    int calculatedDate = cTrends.getInt(
                            cTrends.getColumnIndexOrThrow("calculated_date"));
                    double value = cTrends.getDouble(
                            cTrends.getColumnIndexOrThrow("value"));
                    double deriv = cTrends.getDouble(
                            cTrends.getColumnIndexOrThrow("deriv"));
                    double length = cTrends.getDouble(
                            cTrends.getColumnIndexOrThrow("ength"));
                    // "ength" is the column name created in the version 3 upgrade and written by
                    // addTrendSet, so the three must stay the same.
                    Trend t = new Trend(calculatedDate, value, deriv, length);

                    // Set last modified time and serverkey also
                    int lastModified = cTrends.getInt(
                            cTrends.getColumnIndexOrThrow("lastModified"));
                    t.setLastModified(lastModified);
                    String serverKey = cTrends.getString(
                            cTrends.getColumnIndexOrThrow("serverkey"));
                    t.setServerKey(serverKey);

                    trends.add(t);
                } while (cTrends.moveToNext());
            }
        } finally {
            if(cTrends != null) {
                cTrends.close();
            }
        }

        return trends;
    }

    /**
     * Turns a TrendSet field and value into a WHERE clause; a null field gives null, which the
     * callers treat as "all rows".
     */
    private static String constructTrendSetWhereClause(FieldName<TrendSet> field, Object obj) {
        // Handles TrendSet specific fields
        String where = null;
        if(field != null) {
            // A calculated date selects a whole day instead of one exact instant.
            if (FieldName.TRENDSET_CALCULATED_DATE.equals(field)) {
                // The value must be a Date for this field, or the cast throws ClassCastException.
                Date d = (Date) obj;

                // UTC calendars keep the day boundaries independent of the device time zone.
                Calendar calendarFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendarFrom.setTimeInMillis(d.getTime());
                Calendar from = Utils.trimToMidnight(calendarFrom);

                Calendar calendarTo = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendarTo.setTimeInMillis(d.getTime());
                Calendar to = Utils.trimToMidnight(calendarTo);
                // The upper bound is the trimmed start plus one day minus one second; with a start
                // of 86400 the clause reads "BETWEEN 86400 AND 172799", and both ends are
                // inclusive seconds.
                to.add(Calendar.DAY_OF_MONTH, 1);
                to.add(Calendar.SECOND, -1);

                // The column name comes from the field, so the clause follows whatever key
                // TRENDSET_CALCULATED_DATE maps to.
                String calcDate = field.getKey();

                where = calcDate + " BETWEEN " + from.getTimeInMillis() / 1000
                               + " AND " + to.getTimeInMillis() / 1000;

            } else {
                // Other automatic field handling with equality check
                where = field.getKey() + "=" + obj;
            }
        }
        // For other fields the value is spliced in through its toString, so numbers work as is.
        return where;
    }

    /**
     * Returns list of trend sets which are stored in the database. Trend sets can have no trends.
     * @param db Database handle.
     * @return List of all matching trend sets.
     */
    private static TrendSetCollection queryTrendSets(SQLiteDatabase db) {
        // Returns every trend set with no filter; each set's trends are loaded by a separate
        // query.
        TrendSetCollection ts = new ArrayListTrendSetCollection();
        // No ORDER BY is given, so the sets come in whatever order SQLite returns them.
        Cursor trendSetCursor = db.query(Scheme.TRENDSETS_TABLE.getName(), null,
                null, null, null, null, null);

        try {
            if (trendSetCursor.moveToFirst()) {
                do {
                    // Required for conversion to Date, represents seconds
                    long calculatedDateSeconds =
                            trendSetCursor.getInt(
                                    trendSetCursor.getColumnIndexOrThrow("calculated_date"));
                    // The seconds are held in a long before multiplying, so 1,700,000,000 × 1000
                    // does not overflow int.
                    Date calculatedDate = new Date(calculatedDateSeconds * 1000);

                    int trendSetId = trendSetCursor.getInt(
                            trendSetCursor.getColumnIndexOrThrow("_id"));

                    // Any non-zero stored value counts as valid.
                    boolean valid = trendSetCursor.getInt(
                            trendSetCursor.getColumnIndexOrThrow("valid")) != 0;

                    // One extra query per set, on the same connection and before the set cursor is
                    // closed.
                    List<Trend> trendList = getTrendsForTrendSetId(db, trendSetId);

                    TrendSet trendSet = new TrendSet();
                    trendSet.setCalculatedForDate(calculatedDate);
                    trendSet.setTrends(trendList);
                    trendSet.setValid(valid);

                    ts.add(trendSet);
                } while (trendSetCursor.moveToNext());
            }
        }
        finally {
            // TrendSet: Could be thrown when trying to get for example columns from the cursor
            if(trendSetCursor != null) {
                trendSetCursor.close();
            }
        }

        return ts;
    }

    /**
     * Stores the set row, then one periods row per period with its arrays packed as blobs, all in
     * one transaction; returns the set's row ID.
     */
    private static long addPeriodSet(SQLiteDatabase db, PeriodSet periodSet) {
        long dbPeriodSetId = -1;

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("calculated_date", periodSet.getCalculatedForDate().getTime()/1000);
            values.put("valid", periodSet.getValid());
            // SQLite gives the set its row ID here, and every period row below links to it.
            dbPeriodSetId = db.insert(Scheme.PERIODSETS_TABLE.getName(), null, values);

            // Get time right now and use it to all the modified fields
            int lastModified = (int)(System.currentTimeMillis() / 1000);

            // Periods are written in list order.
            for (int i = 0; i < periodSet.getPeriods().size(); i++) {
                ContentValues addPeriodVals = new ContentValues();
                Period p = (Period) periodSet.getPeriods().get(i);
                int period_type = 0 ;
                // Stored period types: 0 = day, 1 = week, 2 = month
                switch(p.type) {
                    case DAY:
                        period_type = 0;
                        break;
                    case WEEK:
                        period_type = 1;
                        break;
                    case MONTH:
                        period_type = 2;
                        break;
                    default:
                        // An unknown type throws before setTransactionSuccessful, so the set row
                        // and the periods already inserted are rolled back.
                        throw new RuntimeException("Unexpected period type");
                }
                
                // The set ID is stored as a long here, while trend rows store their set ID as an
                // int.
                addPeriodVals.put("periodset_id", Long.valueOf(dbPeriodSetId));
                addPeriodVals.put("period_type", Integer.valueOf(period_type));
                addPeriodVals.put("pvalue", p.pValue);
                // Each double takes 8 bytes, so an array of 3 times becomes a 24-byte blob.
                addPeriodVals.put("data_time", toByteArray(p.time));
                addPeriodVals.put("data_value", toByteArray(p.value));
                addPeriodVals.put("data_variance", toByteArray(p.variance));

                // Finally add lastModified and serverkey columns
                addPeriodVals.put("lastModified", Integer.valueOf(lastModified));
                addPeriodVals.put("serverkey", p.getServerKey());

                db.insert(Scheme.PERIODS_TABLE.getName(), null, addPeriodVals);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return dbPeriodSetId;
    }

    /**
     * Rebuilds the Period objects of one set, decoding the type number and the three blob arrays.
     */
    private static List<Period> getPeriodsForPeriodSetId(SQLiteDatabase db, int periodSetId) {
        List<Period> periods = new ArrayList<Period>();

        Cursor cPeriods = null;
        try {
            cPeriods = db.query(Scheme.PERIODS_TABLE.getName(), null,
                    "periodset_id = " + periodSetId,
                    null, null, null, null);
            if (cPeriods != null && cPeriods.moveToFirst()) {
                do {
                    Period p = new Period();

                    final int periodType = cPeriods.getInt(cPeriods.getColumnIndexOrThrow("period_type"));
                    // Decodes the same numbers addPeriodSet writes, so the two tables of numbers
                    // must stay in sync.
                    switch (periodType) {
                        case 0:
                            p.setType(Period.DAY);
                            break;
                        case 1:
                            p.setType(Period.WEEK);
                            break;
                        case 2:
                            p.setType(Period.MONTH);
                            break;
                        default:
                            Log.e(TAG, "Unexpected period type in database: " + periodType);
                            // In a do-while, continue jumps to the moveToNext test, so a row with
                            // an unknown type is skipped and the loop goes on with the next row.
                            continue;
                    }

                    // Set last modified time and serverkey also
                    int lastModified = cPeriods.getInt(
                            cPeriods.getColumnIndexOrThrow("lastModified"));
                    p.setLastModified(lastModified);
                    String serverKey = cPeriods.getString(
                            cPeriods.getColumnIndexOrThrow("serverkey"));
                    p.setServerKey(serverKey);

                    // Get the pValue
                    double pValue = cPeriods.getDouble(
                            cPeriods.getColumnIndexOrThrow("pvalue"));
                    p.setPValue(pValue);

                    // Decodes the 8-byte blocks written by toByteArray back into doubles.
                    double[] time = getBlobAsDoubleArray(
                            cPeriods,
                            cPeriods.getColumnIndexOrThrow("data_time"));
                    p.setTime(time);

                    double[] value = getBlobAsDoubleArray(
                            cPeriods,
                            cPeriods.getColumnIndexOrThrow("data_value"));
                    p.setValue(value);

                    double[] variance = getBlobAsDoubleArray(
                            cPeriods,
                            cPeriods.getColumnIndexOrThrow("data_variance"));
                    p.setVariance(variance);

                    periods.add(p);
                } while (cPeriods.moveToNext());
            }
        } finally {
            if(cPeriods != null) {
                cPeriods.close();
            }
        }

        return periods;
    }

    /**
     * Returns list of period sets which are stored in the database. Period sets can have no periods.
     * @param db Database handle.
     * @return List of all matching period sets.
     */
    private static List<PeriodSet> queryPeriodSets(SQLiteDatabase db, Query... ql) {
        // Filters, order and limit apply to period_sets rows; each set's periods are loaded in
        // full.
        List<PeriodSet> ps = new ArrayList<PeriodSet>();
        String selection = null;
        String orderBy = null;
        String limit = null;

        // As elsewhere, the last query of each kind wins.
        if(ql != null) {
            for(Query q : ql) {
                if(q instanceof Query.Where) {
                    selection = q.build();
                } else if(q instanceof Query.Limit) {
                    limit = q.build();
                } else if(q instanceof Query.OrderBy) {
                    orderBy = q.build();
                }
            }
        }

        // A null selection returns every period set.
        Cursor periodSetCursor = db.query(Scheme.PERIODSETS_TABLE.getName(), null,
                selection, null, null, null, orderBy, limit);

        try {
            if (periodSetCursor.moveToFirst()) {
                do {
                    // Required fo a conversion to Date, represents seconds
                    long calculatedDateSeconds =
                            periodSetCursor.getInt(
                                    periodSetCursor.getColumnIndexOrThrow(
                                            "calculated_date"));
                    // Widened to long before multiplying, so the milliseconds do not overflow.
                    Date calculatedDate = new Date(calculatedDateSeconds * 1000);

                    int periodSetId = periodSetCursor.getInt(
                            periodSetCursor.getColumnIndexOrThrow("_id"));

                    List<Period> periodList = getPeriodsForPeriodSetId(db, periodSetId);

                    // The periods are passed to the constructor, and the valid flag is set
                    // afterwards.
                    PeriodSet periodSet = new PeriodSet(calculatedDate, periodList);
                    boolean valid = periodSetCursor.getInt(
                                periodSetCursor.getColumnIndexOrThrow("valid"))
                                != 0;
                    periodSet.setValid(valid);

                    ps.add(periodSet);
                } while (periodSetCursor.moveToNext());
            }
        }
        finally {
            // PeriodSet: Could be thrown when trying to get for example columns from the cursor
            if(periodSetCursor != null) {
                periodSetCursor.close();
            }
        }

        return ps;
    }

    /**
     * Deletes matching period sets together with their periods; the result is true if any set or
     * period row was removed.
     */
    private static boolean deletePeriodSets(SQLiteDatabase db, Query... ql) throws DBException {
        // Loop through the queries and keep the last where clause
        String where = null;
        if(ql != null) {
            for (Query q : ql) {
                if(q instanceof Query.Where) {
                    where = q.build();
                }
            }
        }

        // The ID query and deletes share one transaction.
        db.beginTransaction();
        Cursor c = null;
        try {
            // Get the id of the periodset which shall be deleted
            c = db.query(Scheme.PERIODSETS_TABLE.getName(),
                    new String[]{"_id"}, where,
                    null, null, null, null);

            boolean isDeleted = false;
            // No match leaves isDeleted false and still commits.
            if(c.moveToFirst()) {
                // We only query for the ID so reading the first column is correct
                List<Long> idList = new ArrayList<Long>();
                do {
                    idList.add((long)c.getInt(c.getColumnIndexOrThrow("_id")));
                } while (c.moveToNext());

                for(Long id : idList) {
                    // Delete the found period set and related periods from the DB
                    int deletedPeriodSet = db.delete(Scheme.PERIODSETS_TABLE.getName(),
                            "_id=" + id, null);
                    int deletedPeriod = db.delete(Scheme.PERIODS_TABLE.getName(),
                            "periodset_id=" + id, null);

                    // OR-ing keeps the result true once any set removed rows; if set 1 removed 3
                    // rows and set 2 removed 0, the result is true.
                    isDeleted |= (deletedPeriodSet + deletedPeriod) > 0;
                }
            }

            db.setTransactionSuccessful();
            return isDeleted;
        }
        finally {
            db.endTransaction();
            if(c != null) c.close();
        }
    }

    /**
     * If there are multiple matches in the DB for the provided queries only the first one will
     * have its valid value updated.
     * @param db Database connection.
     * @param valid New value of the valid field.
     * @param qry Queries to be executed, typically <code>Field.ID=${X}</code>.
     * @return Returns <code>true</code> if the valid field was modified.
     */
    private static boolean updatePeriodSetValidFlag(SQLiteDatabase db, boolean valid, Query... qry) throws DBException {
        // The filters pick which row is first; an OrderBy decides which matching set is updated,
        // and without one SQLite's row order decides.
        String where = null;
        String limit = null;
        String orderBy = null;

        if(qry != null) {
            for (Query q : qry) {
                if(q instanceof Query.Where) {
                    where = q.build();
                }
                else if(q instanceof Query.Limit) {
                    limit = q.build();
                }
                else if(q instanceof Query.OrderBy) {
                    orderBy = q.build();
                }
            }
        }

        // Only _id is used from the result; the other two columns are read along with it.
        Cursor c = db.query(Scheme.PERIODSETS_TABLE.getName(),
                new String[]{"_id", "calculated_date",
                        "valid"},
                where, null, null, null, orderBy, limit);

        boolean updated = false;
        try {
            // When nothing matches, the method returns false and writes nothing.
            if (c.moveToFirst()) {
                // Only the first matching period set is updated
                int dbPeriodSetId = c.getInt(c.getColumnIndexOrThrow("_id"));
                ContentValues values = new ContentValues();

                values.put("valid", valid);
                // This runs outside a transaction, so the read and the update are two separate
                // statements.
                updated = db.update(Scheme.PERIODSETS_TABLE.getName(), values,
                        "_id=" + dbPeriodSetId, null) > 0;
            }
        }
        finally {
            if(c != null) c.close();
        }
        return updated;
    }

	
	/**
	 * Compares classes with equals, so a subclass of one of these record classes has no table and
	 * throws TypeUnhandledException.
	 */
	private static String getTableName(Class<? extends Record> recordClass) {
		// Each class maps to exactly one table, and createRecord maps table names back to classes,
		// so the two methods must stay in step.
		if(GlucoseRecord.class.equals(recordClass)) {
			return Scheme.BLOOD_GLUCOSE_TABLE.getName();
		}
		else if(InsulinRecord.class.equals(recordClass)) {
			return Scheme.INSULIN_TABLE.getName();
		}
		else if(CarbRecord.class.equals(recordClass)) {
			return Scheme.CARBO_TABLE.getName();
		}
		else if(ActivityRecord.class.equals(recordClass)) {
			return Scheme.ACTIVITY_TABLE.getName();
		}
        else if(WeightRecord.class.equals(recordClass)) {
            return Scheme.WEIGHT_TABLE.getName();
        }
        else if(StepsRecord.class.equals(recordClass)) {
            return Scheme.STEPS_RECORDS_TABLE.getName();
        }
        else if(WeightRecord.class.equals(recordClass)) {
            return Scheme.WEIGHT_TABLE.getName();
        }
        else if(MedicationRecord.class.equals(recordClass)) {
            return Scheme.MEDICATION_TABLE.getName();
        }
        else if(ContinuousActivityRecord.class.equals(recordClass)) {
            return Scheme.CONTINUOUS_ACTIVITY_TABLE.getName();
        }
        else if(CaloriesRecord.class.equals(recordClass)) {
            return Scheme.CALORIES_TABLE.getName();
        }
		else {
			// Unchecked DBException, so callers such as queryRecords pass it on without declaring
			// it.
			throw new DBException.TypeUnhandledException();
		}
	}
	/**
	 * Uses the record's runtime class, so the exact-match rule above applies to the object
	 * actually passed.
	 */
	private static String getTableName(Record record) throws DBException {
		return getTableName(record.getClass());
	}
	
    /**
     * Creates a new record from the data in the cursor.
     * <b>Usage:</b>
     * <code>
     *         if (c.moveToFirst()) {
     *             do {
     *                 GlucoseRecord r = (GlucoseRecord)createRecord(tableName, c);
     *             } while(c.moveToNext());
     *         }
     * </code>
     *
     * <b>Notice:</b>
     * Cursor must be set to valid position.
     *
     * @param tableName Name of the table, used to determine the type of the record to be created.
     * @param cursor Cursor to the row in the database.
     * @return New record created from the data on the cursor.
     * @throws DBException.TypeUnhandledException Unable to create record, type not handled.
     * @throws DBException.CursorInvalidException Unable to create record because the cursor is
     *         not at a valid row or a column is missing.
     */
    private static Record createRecord(String tableName, Cursor cursor)
			throws DBException, IllegalArgumentException {

        // The cursor must sit on a row before any column is read; these checks give a clear
        // message instead of a cursor error.
        if (cursor.isBeforeFirst()) throw new DBException.CursorInvalidException("Cursor is before first row.");
        if (cursor.isAfterLast()) throw new DBException.CursorInvalidException("Cursor is after last row.");
        if (cursor.isClosed()) throw new DBException.CursorInvalidException("Cursor is closed.");

		Record rv = null;

		// getColumnIndexOrThrow throws IllegalArgumentException for an absent column, which the
		// catch below turns into CursorInvalidException; for example, a glucose row read without
		// the label join has no time_label.
		try {
			if (tableName.equals(Scheme.BLOOD_GLUCOSE_TABLE.getName())) {
                int value = cursor.getInt(cursor.getColumnIndexOrThrow("mgdl"));

                // Convert from SQL representation to application representation
                if (value == GlucoseRecord.HIGH_VALUE) {
                    value = GlucoseRecord.HIGH_VALUE;
                } else if (value == Integer.MIN_VALUE) {
                    value = Integer.MIN_VALUE;
                }

                // Text that goes with a special glucose value, stored alongside the numeric mgdl.
                String specialValueText = cursor.getString(cursor.getColumnIndexOrThrow("specialValueText"));

				GlucoseRecord gr = new GlucoseRecord(
                    cursor.getInt(cursor.getColumnIndexOrThrow("date")),
					value,
                    cursor.getString(cursor.getColumnIndexOrThrow("comments")),
                    specialValueText);

                // time_label comes from the join alias and is null when the reading has no label
                // mapping.
                gr.setLabel(
                    TimeLabel.createFromLabelId(cursor.getString(
                        cursor.getColumnIndexOrThrow("time_label"))));

                rv = gr;
			}
			else if (tableName.equals(Scheme.INSULIN_TABLE.getName())) {
				// Units are read as float, so fractional doses come back as they were stored.
				rv = new InsulinRecord(
                    cursor.getInt(cursor.getColumnIndexOrThrow("date")),
					cursor.getFloat(cursor.getColumnIndexOrThrow("units")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments")));
			}
			else if (tableName.equals(Scheme.CARBO_TABLE.getName())) {
				rv = new CarbRecord(
                    cursor.getInt(cursor.getColumnIndexOrThrow("date")),
					cursor.getInt(cursor.getColumnIndexOrThrow("gram")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments")));
			}
			else if (tableName.equals(Scheme.ACTIVITY_TABLE.getName())) {
				rv = new ActivityRecord(
                    cursor.getInt(cursor.getColumnIndexOrThrow("date")),
					cursor.getInt(cursor.getColumnIndexOrThrow("minutes")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments")));
			}
            else if (tableName.equals(Scheme.WEIGHT_TABLE.getName())) {
                rv = new WeightRecord(
                        cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("weightvalue")),
                        cursor.getString(cursor.getColumnIndexOrThrow("comments")));
            }
            else if (tableName.equals(Scheme.STEPS_RECORDS_TABLE.getName())) {
                // Steps use the minutes column for their value plus the minuteSteps blob, the same
                // columns createContentValues writes.
                rv = new StepsRecord(
                        cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("minutes")),
                        cursor.getBlob(cursor.getColumnIndexOrThrow("minuteSteps")),
                        cursor.getString(cursor.getColumnIndexOrThrow("comments")));
            }
            else if (tableName.equals(Scheme.CONTINUOUS_ACTIVITY_TABLE.getName())) {
                rv = new ContinuousActivityRecord(
                        cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("minutes")),
                        cursor.getString(cursor.getColumnIndexOrThrow("comments")));
            }
            else if (tableName.equals(Scheme.WEIGHT_TABLE.getName())) {
                rv = new WeightRecord(
                        cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("weightvalue")),
                        cursor.getString(cursor.getColumnIndexOrThrow("comments")));
            }
            else if (tableName.equals(Scheme.MEDICATION_TABLE.getName())) {
                rv = new MedicationRecord(
                        cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("medcount")),
                        cursor.getString(cursor.getColumnIndexOrThrow("comments")));
            }
            else if (tableName.equals(Scheme.CALORIES_TABLE.getName())) {
                rv = new CaloriesRecord(
                        cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("kcal")),
                        cursor.getString(cursor.getColumnIndexOrThrow("comments")));
            }
			else {
				throw new DBException.TypeUnhandledException();
			}

            // The ID pairs the table name passed in with the row's _id, so queried records can be
            // updated or deleted directly.
            rv.setID(new DBRecordID(tableName, cursor.getLong(
                    cursor.getColumnIndexOrThrow("_id"))));
            rv.setLastModified(
                    cursor.getInt(cursor.getColumnIndexOrThrow("lastModified")));
            rv.setServerKey(cursor.getString(
                    cursor.getColumnIndexOrThrow("serverkey")));

            // Only exactly 1 counts as deleted; 0, 2 or NULL, which getInt reads as 0, give false.
            int markedDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("markedDeleted"));
            rv.setMarkedAsDeleted(markedDeleted == 1);

            int valueReadOnly = cursor.getInt(cursor.getColumnIndexOrThrow("valueReadOnly"));
            rv.setValueReadOnly(valueReadOnly == 1);

            rv.setDianiId(cursor.getInt(cursor.getColumnIndexOrThrow(Scheme.KEY_DIANIID)));
            rv.setLastUpload(cursor.getInt(cursor.getColumnIndexOrThrow(Scheme.KEY_LAST_UPLOAD)));
            int sourceType = cursor.getColumnIndexOrThrow(Scheme.KEY_SOURCE_TYPE);
            // getInt returns 0 for SQL NULL, so isNull is checked first to keep "no source type"
            // apart from type 0.
            rv.setSourceType(cursor.isNull(sourceType) ? null : cursor.getInt(sourceType));
            rv.setOffsetMinutes(cursor.getInt(cursor.getColumnIndexOrThrow(Scheme.KEY_OFFSET_MINUTES)));
            // Only insulin rows have the basal and subtype columns; reading them for another table
            // would throw.
            if (rv instanceof InsulinRecord) {
                ((InsulinRecord) rv).setBasal(cursor.getInt(cursor.getColumnIndexOrThrow(Scheme.KEY_IS_BASAL)) == 1);
                ((InsulinRecord) rv).setValueSubType(cursor.getInt(cursor.getColumnIndexOrThrow(Scheme.KEY_VALUE_SUBTYPE)));
            }
		}
        catch(IllegalArgumentException e) {
            // If this exception is thrown the cursor is missing a column
            throw new DBException.CursorInvalidException("Cursor is missing a column");
        }


		return rv;
	}
	
	/**
	 * Every record gets the common columns, then the columns of its own type; the sync columns go
	 * in too, and updateRecord removes them for local edits.
	 */
	private static ContentValues createContentValues(Record record) {
		ContentValues values = new ContentValues();

		// The record time in seconds is stored in the date column, which createRecord reads back
		// with getInt.
		values.put("date", record.secs);
        values.put("lastModified", record.getLastModified());
        values.put("serverkey", record.getServerKey());
        values.put("markedDeleted", record.getMarkedAsDeleted() ? 1 : 0);
        values.put("valueReadOnly", record.getValueReadOnly() ? 1 : 0);

		values.put("comments", record.comments);

        // Sync state is written on every insert, so a record from the server keeps its sync values
        // when added with updateLastModified false.
        values.put(Scheme.KEY_DIANIID, record.getDianiId());
        values.put(Scheme.KEY_LAST_UPLOAD, record.getLastUpload());
        // A null source type becomes SQL NULL, which createRecord turns back into null.
        values.put(Scheme.KEY_SOURCE_TYPE, record.getSourceType());
        values.put(Scheme.KEY_OFFSET_MINUTES, record.getOffsetMinutes());
		
		if (record instanceof GlucoseRecord) {
            // Conversion from application representation to SQL storage
            int glucoseValue;
            if (((GlucoseRecord) record).getValue() == GlucoseRecord.HIGH_VALUE) {
                glucoseValue = GlucoseRecord.HIGH_VALUE;
            } else if (((GlucoseRecord) record).getValue() == Integer.MIN_VALUE) {
                glucoseValue = Integer.MIN_VALUE;
            } else {
                glucoseValue = ((GlucoseRecord) record).getValue();
            }

			values.put("mgdl",
					glucoseValue);

            values.put("specialValueText",
                    ((GlucoseRecord) record).getSpecialValueText());
		}
		else if (record instanceof InsulinRecord) {
			values.put("units",
					((InsulinRecord)record).units);
            // Stored as 1 or 0; createRecord treats only 1 as basal.
            values.put(Scheme.KEY_IS_BASAL, ((InsulinRecord) record).isBasal() ? 1 : 0);
            values.put(Scheme.KEY_VALUE_SUBTYPE, ((InsulinRecord) record).getValueSubType());
		}
		else if (record instanceof CarbRecord) {
			values.put("gram",
					((CarbRecord)record).getValue());
		}
        else if (record instanceof CaloriesRecord) {
            values.put("kcal",
                    ((CaloriesRecord)record).getValue());
        }
		else if (record instanceof ActivityRecord) {
			values.put("minutes",
					((ActivityRecord)record).getValue());
		}
        else if (record instanceof WeightRecord) {
            values.put("weightvalue",
                    ((WeightRecord)record).getValue());
        }
        else if (record instanceof StepsRecord) {
            // Steps share the minutes column name with the activity tables, in their own table.
            values.put("minutes",
                    ((StepsRecord)record).getValue());
            values.put("minuteSteps",
                    ((StepsRecord)record).getByteMinuteSteps());
        }
        else if (record instanceof WeightRecord) {
            values.put("weightvalue",
                    ((WeightRecord)record).getValue());
        }
        else if (record instanceof MedicationRecord) {
            values.put("medcount",
                    ((MedicationRecord)record).getValue());
        }
        else if (record instanceof CaloriesRecord) {
            values.put("kcal",
                    ((CaloriesRecord)record).getValue());
        }
		return values;
	}

	/**
	 * Performs upgrade for the database, one version step at a time.
	 * @param db
	 * @param oldVersion DB version to upgrade from.
	 * @param newVersion DB version to upgrade to.
	 */
	private static void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies one step for oldVersion and recurses with oldVersion + 1 until the versions
        // meet; from 9 to 12 the steps for 9, 10 and 11 run. Both callers send a stored version
        // above the current one to doDowngrade instead.
        if(oldVersion == newVersion) return; // Upgrade complete

		// Each case changes the schema from its version to the next one only; a missing number
		// just moves on to the next step.
		switch(oldVersion) {
            // Version 1 tables are dropped without copying their rows, so the version 2 tables
            // start empty.
            case 1:
                // Upgrade from version 1
                OldDBVersions.v1.dropAllTables(db);
                OldDBVersions.v2.createTables(db);
                break;

            // Rows must be read before the drop; the version 3 tables are then filled with them
            // again.
            case 2:
                // Upgrade from version 2
                List<Record> oldRecords = null;
                try {
                    // A DBException from reading is caught below, so the upgrade goes on to the
                    // next version without those records.
                    oldRecords = OldDBVersions.v2.fetchAllRecords(db);
                    OldDBVersions.v2.dropAllTables(db);
                    OldDBVersions.v3.createTables(db);
                    if(oldRecords != null) OldDBVersions.v3.addRecords(db, oldRecords);
                } catch (DBException e) {
                    // Error while retrieving all the records
                }
                break;

            // Written as literal SQL, the shape these tables had at version 4, so later steps can
            // add to them; "ength" is the column name the trend code reads and writes.
            case 3:
                // Add tables for trends, trend sets, periods and period sets
                db.execSQL("create table trends (_id integer primary key, trendset_id integer, calculated_date integer, value real, deriv real, ength real);");

                db.execSQL("create table trend_sets(_id integer primary key, calculated_date integer, valid integer);");

                db.execSQL("create table periods (_id integer primary key, periodset_id integer, period_type integer, data_time blob, data_value blob, data_variance blob);");

                db.execSQL("create table period_sets(_id integer primary key, calculated_date integer, valid integer);");
                break;

            case 4:
                // Added with no declared type, so existing periods get NULL and SQLite stores any
                // later value as given.
                db.execSQL("ALTER TABLE periods ADD COLUMN pvalue");
                break;

            case 5:
                // Upgrade from version 5, metadata (last modified time and server key) for the tables
                db.execSQL("ALTER TABLE activity ADD COLUMN lastModified");
                db.execSQL("ALTER TABLE activity ADD COLUMN serverkey");

                db.execSQL("ALTER TABLE bloodglucose ADD COLUMN lastModified");
                db.execSQL("ALTER TABLE bloodglucose ADD COLUMN serverkey");

                db.execSQL("ALTER TABLE carbo ADD COLUMN lastModified");
                db.execSQL("ALTER TABLE carbo ADD COLUMN serverkey");

                db.execSQL("ALTER TABLE insulin ADD COLUMN lastModified");
                db.execSQL("ALTER TABLE insulin ADD COLUMN serverkey");

                db.execSQL("ALTER TABLE periods ADD COLUMN lastModified");
                db.execSQL("ALTER TABLE periods ADD COLUMN serverkey");

                db.execSQL("ALTER TABLE trends ADD COLUMN lastModified");
                db.execSQL("ALTER TABLE trends ADD COLUMN serverkey");
                break;

            // Index statements come from the version 7 definitions kept in OldDBVersions, not from
            // the current Scheme.
            case 6:
                // Add indexes to the record tables
                // Activity records table
                db.execSQL(OldDBVersions.v7.getCreateIndexes(OldDBVersions.v7.indexes, "activity"));
                // Bloodglucose records table
                db.execSQL(OldDBVersions.v7.getCreateIndexes(OldDBVersions.v7.indexes, "bloodglucose"));
                // Carb records table
                db.execSQL(OldDBVersions.v7.getCreateIndexes(OldDBVersions.v7.indexes, "carbo"));
                // Insulin records table
                db.execSQL(OldDBVersions.v7.getCreateIndexes(OldDBVersions.v7.indexes, "insulin"));
                break;

            // The mapping table is created from the current Scheme definition with its indexes.
            case 7:
                // Add external data source mappings table
                db.execSQL(Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getCreateSQL());
                db.execSQL(Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getCreateIndexes());
                break;

            // Both tables, with their indexes, come from the current Scheme, so they already have
            // the shape createTables builds apart from the sync columns added at step 11.
            case 8:
                // Add continuous activity records table
                db.execSQL(Scheme.CONTINUOUS_ACTIVITY_TABLE.getCreateSQL());
                db.execSQL(Scheme.CONTINUOUS_ACTIVITY_TABLE.getCreateIndexes());
                // Add steps records table
                db.execSQL(Scheme.STEPS_RECORDS_TABLE.getCreateSQL());
                db.execSQL(Scheme.STEPS_RECORDS_TABLE.getCreateIndexes());
                break;

            // The calories table appears here for the first time, along with weight and
            // medication.
            case 9:
                // Add weight records table
                db.execSQL(Scheme.WEIGHT_TABLE.getCreateSQL());
                db.execSQL(Scheme.WEIGHT_TABLE.getCreateIndexes());
                // Add medication records table
                db.execSQL(Scheme.MEDICATION_TABLE.getCreateSQL());
                db.execSQL(Scheme.MEDICATION_TABLE.getCreateIndexes());
                // Add plain calories records table
                db.execSQL(Scheme.CALORIES_TABLE.getCreateSQL());
                db.execSQL(Scheme.CALORIES_TABLE.getCreateIndexes());
                break;

            // The label table gets its seed rows at once, so existing glucose records can be
            // mapped to labels.
            case 10:
                // Add time labeling support
                db.execSQL(Scheme.TIME_LABELS.getCreateSQL());
                addInitialData(db, Scheme.TIME_LABELS);
                db.execSQL(Scheme.TIME_LABELS_FOR_GLUCOSERECORDS.getCreateSQL());
                break;

            // Uses the same method as createTables, so upgraded and new databases end with the
            // same sync columns.
            case 11:
                // Add the sync state with the Diani server to the record tables
                addSyncColumns(db);
                break;

            // Versions without their own step just move on to the next number.
            default:
                break;
        }

        // Recursion rather than a loop; each level applies one version step.
        doUpgrade(db, oldVersion + 1, newVersion);
	}
	
	/**
	 * Performs the needed downgrades on the database.
	 * 
	 * @param db Database connection.
	 * @param oldVersion Currently used version on the database.
	 * @param newVersion Version for the database after downgrade procedure.
	 */
	public static void doDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrade is not supported, only log it
		Log.e("DB DOWNGRADE", "Downgrade of database not supported. OldVersion: " + oldVersion
				+ " New version:" + newVersion);
	}

    /**
     * Packs doubles into 8 bytes each in ByteBuffer's default big-endian order; 2 doubles give 16
     * bytes.
     */
    private static byte[] toByteArray(double[] doubleArray){
        // Double.SIZE and Byte.SIZE are bit counts, 64 / 8 = 8 bytes per double.
        int times = Double.SIZE / Byte.SIZE;
        byte[] bytes = new byte[doubleArray.length * times];
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        for(int i=0;i<doubleArray.length;i++){
            buffer.putDouble(doubleArray[i]);
        }
        // The buffer's backing array is returned whole, its length being exactly 8 × the array
        // length.
        return buffer.array();
    }

    /**
     * Reverses toByteArray: the blob is read as big-endian doubles, and a 24-byte blob gives 3
     * values; leftover bytes short of 8 are dropped.
     */
    private static double[] getBlobAsDoubleArray(Cursor c, int columnIndex) {
        byte[] data = c.getBlob(columnIndex);
        // Calling rewind through Buffer avoids the covariant ByteBuffer.rewind overload added in
        // newer Java versions, which older runtimes such as Android's may not have.
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        ((Buffer) bb.put(data)).rewind();
        // The view covers the bytes from position 0, which is why the rewind before it is needed.
        DoubleBuffer db = bb.asDoubleBuffer();

        // Now db.limit() represents number of doubles/array length
        double result[] = new double[db.limit()];
        // Fills the whole result array from the view.
        db.get(result);

        return result;
    }

    /**
     * Links an external record ID of one source to an internal row ID; returns the new mapping row
     * ID, or -1 when SQLite refuses the insert.
     */
    static long addExternalDataMapping(SQLiteDatabase db, String datasourceId,
                                       String externalRecordId, DBRecordID recordId) {
        long entryId = -1;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("datasourceId", datasourceId);
            values.put("externalRecordId", externalRecordId);
            // Only the row ID is stored, not the table name.
            values.put("internalRecordId", recordId.mRowID);
            entryId = db.insert(Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName(), null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return entryId;
    }

    /**
     * Returns the number of mapping rows removed, 0 when none matched.
     */
    static long removeExternalDataMapping(
        SQLiteDatabase db, String datasourceId, String externalRecordId) {
        long count = -1;
        db.beginTransaction();
        try {
            String where = "datasourceId=? AND externalRecordId=?";
            // Both values are bound as arguments, so strings with quotes need no escaping.
            count = db.delete(Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName(), where,
                    new String[]{String.valueOf(datasourceId), String.valueOf(externalRecordId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Several mappings may share the same source and external ID, so a list of row IDs is
     * returned, empty when none exist.
     */
    static List<Long> getRecordIdForMappedExternalId(SQLiteDatabase db, String datasourceId,
                                                    String externalRecordId)
        throws DBException, IllegalArgumentException {
        List<Long> rowIdList = new ArrayList<Long>();

        // The transaction wraps a read only; it is committed with no changes.
        db.beginTransaction();
        Cursor c = null;
        try {
            String where = "datasourceId=? AND externalRecordId=?";
            c = db.query(Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName(),
                    null,
                    where,
                    new String[]{String.valueOf(datasourceId), String.valueOf(externalRecordId)},
                    null,
                    null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // Read with getInt and widened, so the list holds the stored row IDs as
                        // longs.
                        rowIdList.add(
                            (long)c.getInt(c.getColumnIndexOrThrow("internalRecordId")));
                    } while (c.moveToNext());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }

        return rowIdList;
    }


    /**
     * Returns one pair per mapping row of the source, its external ID with a DBRecordID built from
     * the internal row ID; empty when the source has none.
     */
    static List<Pair<String, DBRecordID>> getAllIdsForDatasource(
        SQLiteDatabase db,
        String datasourceId) {
        List<Pair<String, DBRecordID>> recordIdList = new ArrayList<Pair<String, DBRecordID>>();

        db.beginTransaction();
        Cursor c = null;
        try {
            String where = "datasourceId=?";
            c = db.query(Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName(),
                    null,
                    where,
                    new String[]{String.valueOf(datasourceId)},
                    null,
                    null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Pair<String, DBRecordID> p = new Pair<String, DBRecordID>(
                                c.getString(
                                        c.getColumnIndexOrThrow(
                                                "externalRecordId")),
                                new DBRecordID(
                                        Scheme.ACTIVITY_TABLE.getName(),
                                        c.getInt(
                                                c.getColumnIndexOrThrow(
                                                        "internalRecordId"))));
                                recordIdList.add(p);
                    } while (c.moveToNext());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
        return recordIdList;
    }

    /**
     * Counts the source's mapping rows through the cursor's getCount, which runs the whole query.
     */
    static int countAllEntriesForDatasource(SQLiteDatabase db, String datasourceId) {
        db.beginTransaction();
        Cursor c = null;
        try {
            String where = "datasourceId=?";
            c = db.query(
                    Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName(),  // table name
                    null,
                    where,
                    new String[]{String.valueOf(datasourceId)},
                    null,
                    null,
                    null);
            // getCount runs before the cursor is closed and the transaction is ended in finally.
            int count = c.getCount();
            db.setTransactionSuccessful();
            return count;
        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
    }

    /**
     * Inner class, so each handle belongs to the DBManager that created it, and the private
     * constructor means only startSession makes new handles.
     */
    public class DBSessionHandle {
        /**
         * Private so the session set only holds handles made by startSession.
         */
        private DBSessionHandle() {
        }

        public DBManager getDBManager() {
            // Returns null once the handle has been closed, so holders can tell a dead session
            // apart.
            if (mRegisteredSessions.contains(this)) {
                return DBManager.this;
            }

            return null;
        }

        /**
         * Runs under the instance lock, the same one openDatabase uses, so a session cannot
         * register while the connection is being closed.
         */
        public void close() {
            synchronized (DBManager.this) {
                mRegisteredSessions.remove(this);
                // When the last handle is removed the connection is closed and the field cleared,
                // so the next startSession opens it again.
                if (mRegisteredSessions.size() == 0) {
                    mDb.close();
                    mDb = null;
                }
            }
        }
    }
}
