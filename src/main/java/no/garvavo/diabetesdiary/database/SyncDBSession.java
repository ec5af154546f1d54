/*
 * Binds one DBManager session to an object, so callers can read and write records, trend sets,
 * period sets and external-id mappings without passing a session handle. The constructor opens the
 * session through startSession. Each method ends in a DBManager call that receives that same
 * handle first. close ends the session, so an instance is used between construction and one close.
 * Period-set queries take either of the two shared Query lists or lists built from Query
 * factories.
 */
package no.garvavo.diabetesdiary.database;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.garvavo.diabetesdiary.diastat.PeriodSet;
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
 * Simple wrapper on top of {@link DBManager} which removes the need to supply
 * a session ID by storing it as a field in this wrapper class.
 */
public class SyncDBSession
{
    /**
     * Lists the nine record types queryAllRecords asks for. The double-brace initializer creates
     * an anonymous HashSet subclass, hence the serialVersionUID. The set is public and mutable, so
     * adding or removing a class changes every later queryAllRecords result.
     */
    public static final Set<Class<? extends Record>> ALL_RECORD_CLASSES
        = new HashSet<Class<? extends Record>>() {
            private static final long serialVersionUID = -5340220515233986402L;

            {
                add(GlucoseRecord.class);
                add(InsulinRecord.class);
                add(ActivityRecord.class);
                add(ContinuousActivityRecord.class);
                add(CarbRecord.class);
                add(StepsRecord.class);
                add(WeightRecord.class);
                add(MedicationRecord.class);
                add(CaloriesRecord.class);
            }
        };

    /**
     * Returns the newest period set only: rows are sorted by calculated date descending and cut to
     * one. Both lists are wrapped unmodifiable so shared callers cannot alter them.
     */
    public static final List<Query> GET_LATEST_PERIODSET
            = Collections.unmodifiableList(Arrays.asList(
                    Query.orderby(FieldName.PERIODSET_CALCULATED_DATE + " DESC"),
                    Query.limit(1)));

    /**
     * An empty list passes no Query at all, so no where, order or limit clause is added to the
     * period-set query.
     */
    public static final List<Query> GET_ALL_PERIODSET
            = Collections.unmodifiableList(new ArrayList<Query>()); // without any req.

    /**
     * Fixed at construction; every call below passes this one handle.
     */
    private final DBManager             mDbInstance;
    private final DBManager.DBSessionHandle  mSessionHandle;

    /**
     * Opening the session here means each new instance starts its own session, which close must
     * end.
     */
    public SyncDBSession(DBManager dbInstance) throws SQLException
    {
        // May throw SQLException as it fetches instance to database...
        this.mDbInstance = dbInstance;
        this.mSessionHandle = this.mDbInstance.startSession();
    }

    public void close()
    {
        mSessionHandle.close();
    }

    /**
     * Passes no Query parameters, so this call adds no where, limit or order clause.
     */
    public List<Record> queryAllRecords() throws DBException {
        return queryRecords(ALL_RECORD_CLASSES);
    }

    public Record queryRecord(RecordID rid) throws DBException
    {
        return mDbInstance.queryRecord(mSessionHandle, rid);
    }

    public List<Record> queryRecords(Class<? extends Record> clazz, Query... queryParams)
    {
        // Wraps the single class in a one-element set so both overloads share the set-based
        // manager call.
        final Set<Class<? extends Record>> classes = new HashSet<Class<? extends Record>>();
        classes.add(clazz);
        return queryRecords(classes, queryParams);
    }
    
    public List<Record> queryRecords(Set<Class<? extends Record>> classes, Query... queryParams)
    {
        return mDbInstance.queryRecords(mSessionHandle, classes, queryParams);
    }

    /**
     * The returned Cursor belongs to the caller, who must close it, as with any Android Cursor.
     */
    public Cursor rawQuery(String sql)
    {
        return mDbInstance.rawQuery(mSessionHandle, sql);
    }

    public void execSQL(String sql) {
        mDbInstance.execSQL(mSessionHandle, sql);
    }

    public DBRecordID addRecord(Record newRecord) throws DBException
    {
        return mDbInstance.addRecord(mSessionHandle, newRecord);
    }

    /**
     * With updateLastModified false the record keeps its own lastModified (records from the sync
     * server).
     */
    public DBRecordID addRecord(Record newRecord, boolean updateLastModified) throws DBException
    {
        return mDbInstance.addRecord(mSessionHandle, newRecord, updateLastModified);
    }

    public DBRecordID[] addRecords(List<Record> records) throws DBException {
        return mDbInstance.addRecords(mSessionHandle, records);
    }

    public boolean updateRecord(Record updatedRecord) throws DBException
    {
        return mDbInstance.updateRecord(mSessionHandle, updatedRecord);
    }

    public boolean updateRecord(Record updatedRecord, boolean updateLastModified) throws DBException
    {
        return mDbInstance.updateRecord(mSessionHandle, updatedRecord, updateLastModified);
    }

    public boolean deleteRecord(RecordID rid) throws DBException
    {
        return mDbInstance.deleteRecord(mSessionHandle, rid);
    }

    public void addTrendSet(TrendSet trendSet) throws DBException
    {
        mDbInstance.addTrendSet(mSessionHandle, trendSet);
    }

    public void updateTrendSetValidFlag(
            boolean value,
            FieldName<TrendSet> fn, Object param) throws DBException
    {
        mDbInstance.updateTrendSetValidFlag(mSessionHandle, value, fn, param);
    }

    public void deleteTrendSet(FieldName<TrendSet> fn, Object value) throws DBException
    {
        mDbInstance.deleteTrendSet(mSessionHandle, fn, value);
    }

    public void deleteTrendSets(Query... queryParams) throws DBException
    {
        mDbInstance.deleteTrendSets(mSessionHandle, queryParams);
    }

    public TrendSetCollection queryTrendSets() throws DBException
    {
        return mDbInstance.queryTrendSets(mSessionHandle);
    }

    public void addPeriodSet(PeriodSet periodSet) throws DBException
    {
        mDbInstance.addPeriodSet(mSessionHandle, periodSet);
    }

    /**
     * Converts the list to an array for the manager's varargs form; an empty list becomes an empty
     * array.
     */
    public List<PeriodSet> queryPeriodSets(List<Query> queryParams) throws DBException
    {
        return mDbInstance.queryPeriodSets(mSessionHandle, queryParams.toArray(new Query[0]));
    }

    public void deletePeriodSets(Query... queryParams) throws DBException
    {
        mDbInstance.deletePeriodSets(mSessionHandle, queryParams);
    }

    public void updatePeriodSetValidFlag( boolean value, Query... queryParams ) throws DBException
    {
        mDbInstance.updatePeriodSetValidFlag(mSessionHandle, value, queryParams);
    }

    /**
     * Simple implementation of a function returning the internal record ID for
     * records mapped to the given external ID.
     */
    public List<Long> getRecordIdsForMappedExternalId(String dataSourceId, String externalId)
    {
        // Returns a list because one external id may be mapped to several local records, each
        // through its own mapping row.
        return mDbInstance.getRecordIdForMappedExternalId(mSessionHandle, dataSourceId, externalId);
    }

    public long addExternalDataMapping(String dataSourceId, String extId, DBRecordID recId)
    {
        return mDbInstance.addExternalDataMapping(mSessionHandle, dataSourceId, extId, recId);
    }

    /**
     * Deletes one mapping entry linking the given (external) ID to a record.
     * Note that there will be one entry for each records using the same external ID.
     * @return rows affected (i.e., deleted entries)
     */
    public long removeExternalDataMapping(String datasource, String externalId)
    {
        return mDbInstance.removeExternalDataMapping(mSessionHandle, datasource, externalId);
    }

    public List<Pair<String, DBRecordID>> getAllIdsForDatasource(String dataSourceId) {
        return mDbInstance.getAllIdsForDatasource(mSessionHandle, dataSourceId);
    }

    public int countAllEntriesForDatasource(String dataSourceId) {
        return mDbInstance.countAllEntriesForDatasource(mSessionHandle, dataSourceId);
    }
}
