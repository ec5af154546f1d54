/*
 * Shows diary records from several database tables as one list, newest first, and reads rows from
 * a cursor only when a position is asked for. reloadRecords builds a union query over eight
 * tables, a second query of activity start times and durations, and the total and distinct-day
 * counts. getItem then fills a cache keyed by position in growing batches, and getActivityStatus
 * marks rows that fall inside merged activity periods. Rows listed as undoably deleted stay in
 * every query and are drawn with a deleted layout. Call swapDBSession or change the undoable list,
 * then reloadRecords, because the queries are built only there.
 */
package no.garvavo.diabetesdiary.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListAdapter;
import no.garvavo.diabetesdiary.TimeLabel;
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
 * List adapter that lazily loads records from the database.
 */
public class LazyRecordListAdapter extends RecordListAdapter {

    @SuppressWarnings({"unused"})
    private static final String TAG = LogUtils.makeLogTag("DiaLazyRecordListAdapter");

    /**
     * Merged activity periods as start and end seconds, sorted by start; null means not built for
     * the current cursors yet.
     */
    private List<Pair<Integer, Integer>> mActivitySpans = null;
    private SyncDBSession mSession = null;
    /**
     * Union of all record tables, newest first; its row order defines list positions.
     */
    private Cursor mRecordsCursor = null;
    /**
     * Only the date and minutes of activity and continuous activity rows, newest first; used only
     * to build mActivitySpans.
     */
    private Cursor mActivityCursor = null;
    /**
     * Taken from a separate count query with the same filters as mRecordsCursor, so it should
     * equal that cursor's row count.
     */
    private int mCount = 0;
    private int mDays = 0;
    /**
     * Records marked deleted that must stay visible so the delete can be undone; read only when
     * queries are built.
     */
    private List<RecordID> mUndoableDeleted = new ArrayList<RecordID>();
    /**
     * Records by list position, filled lazily by getItem or directly by setItem, and replaced on
     * each unload.
     */
    private SparseArray<Record> mCachedItems = new SparseArray<Record>();
    /**
     * Activity status by list position, so each row's span search runs once per load.
     */
    private SparseArray<ActivityStatus> mCachedActivityStatuses = new SparseArray<ActivityStatus>();
    private final boolean mMarkActivity;

    public LazyRecordListAdapter(Context context, int textViewResourceId, boolean markActivity) {
        super(context, textViewResourceId);
        mActivitySpans = null;
        mMarkActivity = markActivity;
    }

    /**
     * Hands back the previous session without closing it. The cursors are dropped and the count
     * becomes zero, but nothing is queried or notified until reloadRecords is called.
     */
    public SyncDBSession swapDBSession(SyncDBSession session) {
        SyncDBSession oldSession = mSession;
        mSession = session;
        unloadRecords();
        return oldSession;
    }

    /**
     * Unload the current records and populate them again.
     */
    public void reloadRecords() {
        // Closes the old cursors and clears the caches first, so positions cached from the
        // previous result cannot leak into the new one.
        unloadRecords();
        try {
            if (mSession != null) {
                List<String> queries = new ArrayList<String>();
                for (Scheme.Table table : Arrays.asList(Scheme.BLOOD_GLUCOSE_TABLE, Scheme.INSULIN_TABLE, Scheme.ACTIVITY_TABLE,
                        Scheme.CARBO_TABLE, Scheme.CONTINUOUS_ACTIVITY_TABLE, Scheme.WEIGHT_TABLE, Scheme.MEDICATION_TABLE, Scheme.CALORIES_TABLE)) {
                    queries.add(getQuery(table.getName()));
                }
                // Every per-table select yields the same columns in the same order, which union
                // all needs; newest-first order decides the list positions.
                String query = unionAllQueries(queries) + " order by " + FieldName.RECORD_SECS + " DESC";
                mRecordsCursor = mSession.rawQuery(query);

                // The activity cursor keeps undoably deleted activities too, so the periods match
                // the rows the list still shows.
                query = "select date, minutes from "
                        + Scheme.ACTIVITY_TABLE.getName() + " where (markedDeleted=0)" + getSelectionForUndoable(Scheme.ACTIVITY_TABLE.getName());
                queries = new ArrayList<String>();
                queries.add("select date, minutes from "
                        + Scheme.CONTINUOUS_ACTIVITY_TABLE.getName() + " where (markedDeleted=0)" + getSelectionForUndoable(Scheme.CONTINUOUS_ACTIVITY_TABLE.getName()));
                queries.add(query);
                query = unionAllQueries(queries) + " order by date DESC";
                mActivityCursor = mSession.rawQuery(query);

                // Count and days use separate queries built with the same undoable selection, so
                // they agree with the rows in the cursors.
                mCount = getCountFromDB(mSession);
                mDays = getNrUniqueDaysFromDB(mSession);
            }
        } catch (DBException e) {
            // Clears any cursor or count that was set before the failure, leaving an empty list
            // instead of a half-loaded one.
            unloadRecords();
        }
        // Called on success and on failure alike, so the view always redraws against the current
        // count.
        notifyDataSetChanged();
    }

    /**
     * Unload cursor and data.
     */
    private void unloadRecords() {
        // Only clears state; callers decide whether to reload and notify the view.
        mCount = 0;
        mDays = 0;
        mCachedItems = new SparseArray<Record>();
        mActivitySpans = null;
        mCachedActivityStatuses = new SparseArray<ActivityStatus>();
        if (mRecordsCursor != null) {
            mRecordsCursor.close();
            mRecordsCursor = null;
        }
        if (mActivityCursor != null) {
            mActivityCursor.close();
            mActivityCursor = null;
        }
    }

    @SuppressWarnings("unused")
    @Override
    public int getCount() {
        return mCount;
    }

    @SuppressWarnings("unused")
    public int getNrUniqueDays() {
        return mDays;
    }

    @SuppressWarnings("unused")
    public void addToUndoableDeleted(RecordID record) {
        mUndoableDeleted.add(record);
    }

    @SuppressWarnings("unused")
    public void removeFromUndoableDeleted(RecordID recordid) {
        mUndoableDeleted.remove(recordid);
    }

    @SuppressWarnings("unused")
    public List<RecordID> getUndoableDeleted() {
        // Returns a copy, so callers cannot change the list that the queries read.
        return new ArrayList<RecordID>(mUndoableDeleted);
    }

    @SuppressWarnings("unused")
    @Override
    public long getItemId(int i) {
        // The id comes from the record's hashCode, so it is only as stable as that method; it also
        // loads the row if it is not cached.
        return getItem(i).hashCode();
    }

    /**
     * Set the element in the list.
     */
    public void setItem(int i, Record record) {
        // The record stays at this position until the next unload, and getItem's batch loading
        // will not overwrite it.
        mCachedItems.put(i, record);
    }

    @SuppressWarnings({"unused"})
    @Override
    public int getPosition(Record item) {
        // Linear scan through getItem, so a miss can read the whole cursor into the cache; returns
        // -1 when nothing is equal.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Return Deleted_view_type + 1
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int i) {
        if (getItem(i).getMarkedAsDeleted()) {
            // Return Deleted_view_type
            return super.getViewTypeCount();
        } else {
            return super.getItemViewType(i);
        }
    }

    @Override
    public Record getItem(int i) {
        // A hit costs nothing; a miss reads a whole batch, so scrolling nearby positions is served
        // from the cache.
        Record record = mCachedItems.get(i);
        if (record == null) {
            if (mRecordsCursor != null) {
                // The limit is always greater than i, so row i falls inside the batch whenever the
                // cursor has that many rows.
                int stopAt = getQueryLimit(i);
                int index = 0;
                // Each miss starts again at the first row. For i=120 the limit is 620, so rows 0
                // to 619 are read and any empty slots are filled; at most min(limit, row count)
                // rows are read.
                if (mRecordsCursor.moveToFirst()) {
                    do {
                        if (mCachedItems.get(index) == null) { // Do not cache items before current wanted one
                            mCachedItems.put(index, createRecord(mRecordsCursor));
                        }
                        index++;
                    } while (mRecordsCursor.moveToNext() && index < stopAt);
                }
                // Stays null when there is no cursor or when i is past the last row.
                record = mCachedItems.get(i);
            }
        }
        return record;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view;
        // Deleted rows ignore convertView and build a fresh row each time, because the parent's
        // row is added as a child of the deleted layout.
        if (getItem(i).getMarkedAsDeleted()) {
            // Passing null makes the parent inflate a new row that has no parent view yet, so it
            // can be added to the deleted layout.
            View superView = super.getView(i, null, viewGroup);
            View deleterView = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.deleted_list_item, null, false);
            // Hide the contents but keep the row size
            superView.findViewById(R.id.list_value).setVisibility(View.INVISIBLE);
            superView.findViewById(R.id.list_unit).setVisibility(View.INVISIBLE);
            superView.findViewById(R.id.list_comment).setVisibility(View.INVISIBLE);
            ((ViewGroup) deleterView.findViewById(R.id.list_item_orig)).addView(superView);
            view = deleterView;
        } else {
            view = super.getView(i, convertView, viewGroup);
        }
        return view;
    }

    /**
     * Build the merged activity spans from the activity cursor, oldest first.
     */
    private void updateActivitySpans() {
        // Built at most once per load; after an exception the partial list stays non-null and is
        // not rebuilt until the next unload.
        if (mActivitySpans == null && mActivityCursor != null) {
            try {
                mActivitySpans = new ArrayList<Pair<Integer, Integer>>();
                // The cursor is newest first, so walking from the last row backwards goes oldest
                // first, in order of start time.
                if (mActivityCursor.moveToLast()) {
                    int actStart = -1;
                    int actEnd = -1;
                    do {
                        int start = mActivityCursor.getInt(mActivityCursor.getColumnIndexOrThrow("date"));
                        // An activity covers its date plus its minutes in seconds, so 10 minutes
                        // from 1000 ends at 1600.
                        int end = start + 60 * mActivityCursor.getInt(mActivityCursor.getColumnIndexOrThrow("minutes"));
                        if (actStart != -1) {
                            // A gap closes the current period; a touching or overlapping start
                            // extends it. Example: [1000,1600) then [1500,1800) merge to
                            // [1000,1800), and a later [2000,2060) starts a new period.
                            if (actEnd < start) {
                                mActivitySpans.add(new Pair<Integer, Integer>(actStart, actEnd));
                            } else {
                                // Keeps the later end, so a short activity inside a longer one
                                // cannot shorten the period.
                                end = Math.max(actEnd, end);
                                start = actStart;
                            }
                        }
                        actStart = start;
                        actEnd = end;
                    } while (mActivityCursor.moveToPrevious());
                    // The last open period is never followed by a gap, so it is added here.
                    if (actStart != -1) {
                        mActivitySpans.add(new Pair<Integer, Integer>(actStart, actEnd));
                    }
                }
            } catch (DBException e) {
                // Ignore exception
            }
        }
    }

    /**
     * Get the activity status of an element.
     */
    @Override
    protected ActivityStatus getActivityStatus(int i) {
        // NONE is returned at once when marking is off, and nothing is cached.
        ActivityStatus status = ActivityStatus.NONE;
        if (mMarkActivity) {
            status = mCachedActivityStatuses.get(i);
            if (status == null) {
                status = ActivityStatus.NONE;
                updateActivitySpans();
                // Stays null only when there is no activity cursor; an empty list gives NONE for
                // every row.
                if (mActivitySpans != null) {
                    Record record = getItem(i);
                    for (Pair<Integer, Integer> span : mActivitySpans) {
                        // Periods are half open, so a record exactly at a period's end is outside
                        // it.
                        if (record.secs >= span.first && record.secs < span.second) {
                            // The first row has no row above it, so MAX_VALUE makes it count as
                            // outside every period.
                            int prevSecs = Integer.MAX_VALUE;
                            if (i > 0) { // kan bytte på denne rekkefølgen?
                                Record prevRecord = getItem(i - 1);
                                prevSecs = prevRecord.secs;
                            }
                            // The list runs newest first, so the row above has secs at least as
                            // large; only its check against the end is needed to tell whether it
                            // is inside. Example for period [1000,1800) and rows 2000, 1700, 1200,
                            // 1000: 1700 is END, 1200 is MIDDLE, 1000 is START.
                            if (record.secs == span.first && prevSecs >= span.second) {
                                status = ActivityStatus.START_END;
                            } else if (record.secs == span.first) {
                                status = ActivityStatus.START;
                            } else if (prevSecs < span.second) {
                                status = ActivityStatus.MIDDLE;
                            } else {
                                status = ActivityStatus.END;
                            }
                            break;
                        }
                    }
                }
                // NONE is cached too, so a row outside every period is not searched again.
                mCachedActivityStatuses.put(i, status);
            }
        }
        return status;
    }

    /**
     * Get query string for undoable delete.
     *
     * @param table database table
     * @return query string
     */
    private String getSelectionForUndoable(String table) {
        String selection = "";
        // Builds an or-clause that lets undoable deleted rows of this table pass a markedDeleted=0
        // filter. Rows 3 and 7 give "or (markedDeleted=1 and table._id in (3,7))"; with no row of
        // this table the result is empty.
        if (mUndoableDeleted.size() > 0) {
            String s = "";
            for (int i = 0; i < mUndoableDeleted.size(); i++) {
                // Every id put in the undoable list must be a DBRecordID, or this cast throws.
                DBRecordID id = (DBRecordID) mUndoableDeleted.get(i);
                if (id.mTableName.equals(table)) {
                    s += String.valueOf(id.mRowID) + ",";
                }
            }
            if (s.length() > 0) {
                // Only runs when at least one id was added, so there is always a trailing comma to
                // remove.
                s = s.substring(0, s.length() - 1); // remove ","
                s = "or (markedDeleted=1 and " + table + "._id in ("
                        + s + "))";
                selection = s;
            }
        }
        return selection;
    }

    /**
     * Get the record class associated with a table name.
     *
     * @param tableName database table
     * @return record class, or null if the table is unknown
     */
    private Class<? extends Record> getClassFromTableName(String tableName) {
        // Returns null for any other name; getQuery calls equals on the result and would then
        // throw.
        Class<? extends Record> clazz = null;
        if (Scheme.BLOOD_GLUCOSE_TABLE.getName().equals(tableName)) {
            clazz = GlucoseRecord.class;
        } else if (Scheme.ACTIVITY_TABLE.getName().equals(tableName)) {
            clazz = ActivityRecord.class;
        } else if (Scheme.WEIGHT_TABLE.getName().equals(tableName)) {
            clazz = WeightRecord.class;
        } else if (Scheme.INSULIN_TABLE.getName().equals(tableName)) {
            clazz = InsulinRecord.class;
        } else if (Scheme.CARBO_TABLE.getName().equals(tableName)) {
            clazz = CarbRecord.class;
        } else if (Scheme.CALORIES_TABLE.getName().equals(tableName)) {
            clazz = CaloriesRecord.class;
        } else if (Scheme.STEPS_RECORDS_TABLE.getName().equals(tableName)) {
            clazz = StepsRecord.class;
        } else if (Scheme.CONTINUOUS_ACTIVITY_TABLE.getName().equals(tableName)) {
            clazz = ContinuousActivityRecord.class;
        } else if (Scheme.WEIGHT_TABLE.getName().equals(tableName)) {
            clazz = WeightRecord.class;
        } else if (Scheme.MEDICATION_TABLE.getName().equals(tableName)) {
            clazz = MedicationRecord.class;
        } else if (Scheme.CALORIES_TABLE.getName().equals(tableName)) {
            clazz = CaloriesRecord.class;
        }
        return clazz;
    }

    /**
     * Get number of records in database.
     *
     * @param session DB session
     * @return number of records
     */
    private int getCountFromDB(SyncDBSession session) {
        // A null session gives zero without any query.
        int count = 0;
        if (session != null) {
            String tables = "";
            for (Scheme.Table table : Arrays.asList(Scheme.BLOOD_GLUCOSE_TABLE, Scheme.INSULIN_TABLE, Scheme.ACTIVITY_TABLE, Scheme.CARBO_TABLE,
                            Scheme.CONTINUOUS_ACTIVITY_TABLE, Scheme.WEIGHT_TABLE, Scheme.MEDICATION_TABLE, Scheme.CALORIES_TABLE)) {
                if (tables.length() > 0) {
                    tables += " union all ";
                }
                // Uses the same filter as the record query, so the count matches the rows the list
                // can show.
                tables += "select _id from " + table.getName() + " where (markedDeleted=0)"
                        + getSelectionForUndoable(table.getName());
            }
            String query = "select count() as nr from (" + tables + ")";
            Cursor cursor = session.rawQuery(query);
            // A count query always returns one row, so moveToFirst is not checked.
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("nr"));
            cursor.close();
        }
        return count;
    }

    /**
     * Get number of unique days from database.
     *
     * @param session DB session
     * @return number of days
     */
    private int getNrUniqueDaysFromDB(SyncDBSession session) {
        int count = 0;
        if (session != null) {
            String tables = "";
            for (Scheme.Table table : Arrays.asList(Scheme.BLOOD_GLUCOSE_TABLE, Scheme.INSULIN_TABLE, Scheme.ACTIVITY_TABLE,
                            Scheme.CARBO_TABLE, Scheme.CONTINUOUS_ACTIVITY_TABLE, Scheme.WEIGHT_TABLE, Scheme.MEDICATION_TABLE, Scheme.CALORIES_TABLE)) {
                if (tables.length() > 0) {
                    tables += " union all ";
                }
                // SQLite's date with 'unixepoch' turns the seconds into a day string in UTC, so
                // the day boundaries follow UTC and not local time.
                tables += "select date(" + table.getName() + ".date, 'unixepoch') as day from " + table.getName()
                        + " where (markedDeleted=0)" + getSelectionForUndoable(table.getName());
            }
            // Grouping by day leaves one row per distinct day, and counting those rows gives the
            // number of days.
            String query = "select count() as nr from (select day from (" + tables + ") group by day)";
            Cursor cursor = session.rawQuery(query);
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("nr"));
            cursor.close();
        }
        return count;
    }

    /**
     * Get a query string for table.
     *
     * @param table database table name
     * @return String
     */
    private String getQuery(String table) {
        String query = "";
        String where;

        where = "(" + FieldName.RECORD_DELETED + "=" + Query.value(false) + ")" +
                getSelectionForUndoable(table);

        Class<? extends Record> cl_dest = getClassFromTableName(table);
        if (cl_dest.equals(GlucoseRecord.class)) {
            // The type tag in the first column tells createRecord how to build each row. The left
            // joins keep glucose rows that have no time label, with a null label_id.
            query = "select 'bg' as type, bloodglucose._id as _id, date, mgdl as value, lastModified, serverkey, " +
                    "markedDeleted, valueReadOnly, comments, specialValueText, time_labels.label as label_id from bloodglucose " +
                    "left join time_labels_for_glucoserecords on bloodglucose._id=time_labels_for_glucoserecords.glucoseId " +
                    "left join time_labels on time_labels._id = time_labels_for_glucoserecords.labelId";
        } else if (cl_dest.equals(InsulinRecord.class)) {
            // Tables without labels or special text select empty strings in those places, so every
            // select has the same column count as the glucose one.
            query = "select 'in' as type, _id, date, units as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from insulin";
        } else if (cl_dest.equals(CarbRecord.class)) {
            query = "select 'ca' as type, _id as _id, date, gram as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from carbo";
        } else if (cl_dest.equals(ActivityRecord.class)) {
            query = "select 'ac' as type, _id, date, minutes as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from activity";
        } else if (cl_dest.equals(WeightRecord.class)) {
            query = "select 'wr' as type, _id, date, weightvalue as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from weight";
        } else if (cl_dest.equals(StepsRecord.class)) {
            query = "select 'sr' as type, _id, date, minutes as value, minuteSteps, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from stepsrecords";
        } else if (cl_dest.equals(ContinuousActivityRecord.class)) {
            query = "select 'co' as type, _id, date, minutes as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from continuousactivity";
        } else if (cl_dest.equals(WeightRecord.class)) {
            query = "select 'wr' as type, _id, date, weightvalue as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from weight";
        } else if (cl_dest.equals(MedicationRecord.class)) {
            query = "select 'md' as type, _id, date, medcount as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from medication";
        } else if (cl_dest.equals(CaloriesRecord.class)) {
            query = "select 'cl' as type, _id, date, kcal as value, lastModified, serverkey, markedDeleted, valueReadOnly, " +
                    "comments, '' as specialValueText, '' as label_id from calories";
        }

        if (where != null) {
            query = query + " where " + where;
        }
        return query;
    }

    /**
     * Adds all queries to one query.
     *
     * @param queries list of queries
     * @return combined query
     */
    private static String unionAllQueries(List<String> queries) {
        // Joins the selects with union all, which keeps duplicate rows; one query is returned
        // unchanged and an empty list gives an empty string.
        StringBuilder unionQuerySB = new StringBuilder();
        for (String query : queries) {
            if (unionQuerySB.length() > 0) {
                unionQuerySB.append(" union all ");
            }
            unionQuerySB.append(query);
        }
        return unionQuerySB.toString();
    }

    /**
     * Fill information from cursor.
     *
     * @param cursor DB cursor
     * @return Record
     */
    private Record createRecord(Cursor cursor) {
        Record record;
        String tableName = null;
        // Dispatches on the type tag that getQuery put in each row; an unknown tag throws
        // TypeUnhandledException.
        String type = cursor.getString(cursor.getColumnIndex("type"));
        if (type.equals("bg")) {
            tableName = Scheme.BLOOD_GLUCOSE_TABLE.getName();
            int mgdl = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
            if (mgdl == GlucoseRecord.HIGH_VALUE) {
                mgdl = GlucoseRecord.HIGH_VALUE;
            } else if (mgdl == Integer.MIN_VALUE) {
                mgdl = Integer.MIN_VALUE;
            }
            String specialValue = cursor.getString(cursor.getColumnIndexOrThrow("specialValueText"));
            GlucoseRecord g = new GlucoseRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    mgdl,
                    cursor.getString(cursor.getColumnIndexOrThrow("comments")),
                    specialValue);
            // The label comes from the left-joined time_labels column and may be null when the
            // record has none.
            g.setLabel(TimeLabel.createFromLabelId(cursor.getString(cursor.getColumnIndexOrThrow("label_id"))));
            record = g;
        } else if (type.equals("in")) {
            tableName = Scheme.INSULIN_TABLE.getName();
            // Insulin reads value as a float, so fractional units are kept; the other types read
            // it as an int.
            record = new InsulinRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getFloat(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("ca")) {
            tableName = Scheme.CARBO_TABLE.getName();
            record = new CarbRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("cl")) {
            tableName = Scheme.CALORIES_TABLE.getName();
            record = new CaloriesRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("ac")) {
            // TODO: Activity bør uttrykke min/sec
            tableName = Scheme.ACTIVITY_TABLE.getName();
            record = new ActivityRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("wr")) {
            tableName = Scheme.WEIGHT_TABLE.getName();
            record = new WeightRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("sr")) {
            tableName = Scheme.STEPS_RECORDS_TABLE.getName();
            record = new StepsRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("minutes")),
                    cursor.getBlob(cursor.getColumnIndexOrThrow("minuteSteps")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("co")) {
            tableName = Scheme.CONTINUOUS_ACTIVITY_TABLE.getName();
            record = new ContinuousActivityRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("wr")) {
            tableName = Scheme.WEIGHT_TABLE.getName();
            record = new WeightRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("md")) {
            tableName = Scheme.MEDICATION_TABLE.getName();
            record = new MedicationRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else if (type.equals("cl")) {
            tableName = Scheme.CALORIES_TABLE.getName();
            record = new CaloriesRecord(cursor.getInt(cursor.getColumnIndexOrThrow("date")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("value")),
                    cursor.getString(cursor.getColumnIndexOrThrow("comments"))); //id, lastModified
        } else {
            throw new DBException.TypeUnhandledException();
        }
        // The id pairs the table name with the row id, which is the form getSelectionForUndoable
        // expects when it casts to DBRecordID.
        record.setID(new DBRecordID(tableName, cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
        record.setLastModified(cursor.getInt(cursor.getColumnIndexOrThrow("lastModified")));
        record.setServerKey(cursor.getString(cursor.getColumnIndexOrThrow("serverkey")));
        // Both flags count as true only when the stored value is exactly 1.
        record.setMarkedAsDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("markedDeleted")) == 1);
        record.setValueReadOnly(cursor.getInt(cursor.getColumnIndexOrThrow("valueReadOnly")) == 1);
        return record;
    }

    /**
     * The batch grows with the position, so deep jumps need few passes. Examples: 10 gives 60, 120
     * gives 620, 600 gives 2600, and 3000 gives 12000.
     */
    private int getQueryLimit(int index) {
        int limit;
        if (index < 50) {
            limit = index + 50;
        } else if (index < 500) {
            limit = index + 500;
        } else if (index < 2000) {
            limit = index + 2000;
        } else {
            limit = index * 4;
        }
        return limit;
    }
}
