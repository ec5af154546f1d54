/*
 * Holds fixed copies of older database schemas and record-access routines, one nested class per
 * schema version, so callers can create, read and write tables in the layout a given version used.
 * v2 keeps glucose and insulin entries in a single "records" table told apart by a type code. v3
 * stores each record kind in its own table and validates a record before inserting it. v4 holds
 * only trend and period tables, v5 defines all eight tables and writes trend and period sets, and
 * v7 builds one composite index statement. No nested class keeps instance state: each works only
 * on constants and the SQLiteDatabase passed in, and v5.addRecord hands record inserts to v3.
 */
package no.garvavo.diabetesdiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.PeriodSet;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordID;

/**
 * Never instantiated for its own sake; every member is a static nested class grouping the
 * constants and static helpers of one schema version.
 */
public class OldDBVersions {

	/**
	 * Index layout for the four record tables, ordered by deletion flag first and then newest date
	 * first.
	 */
	public static class v7 {

		/* Database table names */
		public static final String BLOODGLUCOSE_TABLE_NAME = "bloodglucose";
		public static final String INSULIN_TABLE_NAME = "insulin";
		public static final String CARBO_TABLE_NAME = "carbo";
		public static final String ACTIVITY_TABLE_NAME = "activity";
		
		public static final String KEY_MARKED_DELETED = "markedDeleted";
		public static final String KEY_DATE = "date";
		
		/* Additional database indexes to add */
		public static final String[] indexes = new String[] {
			KEY_MARKED_DELETED, 
			KEY_DATE + " DESC"
		};

		/**
		 * Joins the column list into one statement, e.g. indexes {"markedDeleted", "date DESC"}
		 * with table "insulin" gives "create index insulin_idx on insulin(markedDeleted, date
		 * DESC)". The index name depends only on the table, so a second call for the same table
		 * yields a statement SQLite rejects because that index already exists.
		 */
		public static String getCreateIndexes(
			String[] indexes, String tableName)
		{
			String cmd = null;
			
			// A null or empty list yields null rather than a statement, so callers must check the
			// result before passing it to execSQL.
			if (indexes != null && indexes.length > 0) {
				cmd = "create index " + tableName + "_idx on " + 
						tableName + "("+ indexes[0];
				// Starts at 1 because the first entry was appended above without a leading comma.
				for (int i = 1; i < indexes.length; i++)
					cmd += ", " + indexes[i];
				cmd +=")";
			}
			
			return cmd;
		}
	}
	
	/**
	 * Full schema with four record tables plus trend, trend-set, period and period-set tables,
	 * along with the writers for trend and period sets.
	 */
	public static class v5 {
		public static final String DATABASE_BLOODGLUCOSE_TABLE = "bloodglucose";
		public static final String DATABASE_ACTIVITY_TABLE = "activity";
		public static final String DATABASE_CARBO_TABLE = "carbo";
		public static final String DATABASE_INSULIN_TABLE = "insulin";
		public static final String DATABASE_TRENDS_TABLE = "trends";
		public static final String DATABASE_TRENDSETS_TABLE = "trend_sets";
		public static final String DATABASE_PERIODS_TABLE = "periods";
		public static final String DATABASE_PERIODSETS_TABLE = "period_sets";
		public static final String KEY_GLUCOSE = "mgdl"; // bloodglucose
		public static final String KEY_MINUTES = "minutes"; // physical activity
		public static final String KEY_UNITS = "units";  // insulin
		public static final String KEY_GRAM = "gram";    // carbo
		public static final String KEY_ROWID = "_id";
		public static final String KEY_DATE = "date";
		public static final String KEY_SENTTOSERVER = "sentToServer";
		public static final String KEY_MARKED_DELETED = "markedDeleted";
		public static final String KEY_VALUE_READONLY = "valueReadOnly";
		public static final String KEY_COMMENTS = "comments";
		public static final String KEY_SPECIALVALUETEXT = "specialValueText"; // bloodglucose
		/**
		 * Queries against the trends table must use these constants exactly as spelled, since they
		 * are the literal column names in the create statement below.
		 */
		public static final String KEY_TREND_VALUE = "value";
		public static final String KEY_TREND_LENGTH = "ength";
		public static final String KEY_TREND_DERIV = "deriv";
		public static final String KEY_TREND_CALCULATED_DATE = "calculated_date";
		public static final String KEY_TREND_TRENDSET_ID = "trendset_id";
		// Trend sets
		public static final String KEY_TRENDSET_ID = "_id";
		public static final String KEY_TRENDSET_VALID = "valid";
		// Periods
		public static final String KEY_PERIODSET_ID = "_id";
		public static final String KEY_PERIODSET_CALCULATED_DATE = "calculated_date";
		public static final String KEY_PERIODSET_VALID = "valid";
		public static final String KEY_PERIOD_PVALUE = "pvalue";
		public static final String KEY_PERIOD_PERIODSET_ID = "periodset_id";
		public static final String KEY_PERIOD_TYPE = "period_type";
		public static final String KEY_PERIOD_DATA_TIME = "data_time";
		public static final String KEY_PERIOD_DATA_VALUE = "data_value";
		public static final String KEY_PERIOD_DATA_VARIANCE = "data_variance";
		public static final String KEY_PERIOD_CALCULATED_DATE = "calculated_date";
		/**
		 * Integer codes written to the period_type column; setLatestPeriods maps the period enum
		 * onto them, and any reader must use the same mapping.
		 */
		public static final int PERIOD_DAY = 0;
		public static final int PERIOD_WEEK = 1;
		public static final int PERIOD_MONTH = 2;

		/**
		 * comments and specialValueText are declared not null, so an insert that puts a null there
		 * fails and SQLiteDatabase.insert returns -1.
		 */
		public static final String DATABASE_BLOODGLUCOSE_TABLE_CREATE =
				"create table " + DATABASE_BLOODGLUCOSE_TABLE + 
						" (" + 
							KEY_ROWID + " integer primary key autoincrement, " + 
							KEY_DATE + " integer, " +
							KEY_GLUCOSE + " float, " +
							KEY_SENTTOSERVER + " integer, " +
							KEY_MARKED_DELETED + " int, " +
							KEY_VALUE_READONLY + " int, " +						
							KEY_COMMENTS + " text not null, " +
							KEY_SPECIALVALUETEXT + " text not null" +
						");";

		public static final String DATABASE_ACTIVITY_TABLE_CREATE =
			"create table " + DATABASE_ACTIVITY_TABLE +
					" ("+
					KEY_ROWID +" integer primary key autoincrement, " +
					KEY_DATE +" integer, "+
					KEY_MINUTES +" integer, "+
					KEY_SENTTOSERVER +" integer, "+
					KEY_MARKED_DELETED + " int, "+
					KEY_VALUE_READONLY + " int, "+
					KEY_COMMENTS +" text not null"+
					");";

		public static final String DATABASE_CARBO_TABLE_CREATE =
				"create table " + DATABASE_CARBO_TABLE +
						" ("+
							KEY_ROWID +" integer primary key autoincrement, " +
							KEY_DATE +" integer, "+
							KEY_GRAM +" integer, "+
							KEY_SENTTOSERVER +" integer, "+
							KEY_MARKED_DELETED + " int, "+
							KEY_VALUE_READONLY + " int, "+
							KEY_COMMENTS +" text not null"+
						");";

		public static final String DATABASE_INSULIN_TABLE_CREATE =
				"create table " + DATABASE_INSULIN_TABLE +
						" ("+
							KEY_ROWID +" integer primary key autoincrement, " +
							KEY_DATE +" integer, "+
							KEY_UNITS +" float, "+
							KEY_SENTTOSERVER +" integer, "+
							KEY_MARKED_DELETED + " int, "+
							KEY_VALUE_READONLY + " int, "+
							KEY_COMMENTS +" text not null"+
						");";

		/**
		 * The id is a plain integer primary key without autoincrement, so SQLite picks the row id
		 * and may reuse ids of rows that were deleted.
		 */
		public static final String DATABASE_TRENDS_TABLE_CREATE =
				"create table " + DATABASE_TRENDS_TABLE +
						" ("+
							KEY_ROWID +" integer primary key, "+
							KEY_TREND_TRENDSET_ID +" integer, "+
							KEY_TREND_CALCULATED_DATE +" integer, "+
							KEY_TREND_VALUE +" real, "+
							KEY_TREND_DERIV +" real, "+
							KEY_TREND_LENGTH +" real" +
						");";

		/**
		 * The date column reuses KEY_TREND_CALCULATED_DATE, which has the same value as in the
		 * trends table, "calculated_date".
		 */
		public static final String DATABASE_TRENDSETS_TABLE_CREATE =
				"create table " + DATABASE_TRENDSETS_TABLE +
						"("+
							KEY_TRENDSET_ID +" integer primary key, "+
							KEY_TREND_CALCULATED_DATE +" integer, "+
							KEY_TRENDSET_VALID +" integer" +
						");";

		/**
		 * The three blob columns hold doubles packed by toByteArray, eight bytes each in
		 * ByteBuffer's default big-endian order.
		 */
		public static final String DATABASE_PERIODS_TABLE_CREATE =
				"create table " + DATABASE_PERIODS_TABLE + " (" +
							KEY_ROWID + " integer primary key, " +
							KEY_PERIOD_PERIODSET_ID + " integer, " +
							KEY_PERIOD_PVALUE + " real, " +
							KEY_PERIOD_TYPE + " integer, " +
							KEY_PERIOD_DATA_TIME + " blob, " +
							KEY_PERIOD_DATA_VALUE + " blob, " +
							KEY_PERIOD_DATA_VARIANCE + " blob" +
						");";

		/**
		 * Each setLatestPeriods call leaves at most one row in this table.
		 */
		public static final String DATABASE_PERIODSETS_TABLE_CREATE =
				"create table " + DATABASE_PERIODSETS_TABLE + "(" +
							KEY_PERIODSET_ID + " integer primary key, " +
							KEY_PERIODSET_CALCULATED_DATE + " integer, " +
							KEY_PERIODSET_VALID + " integer" +
						");";


		
		/*********************************************************/
		/******* Db helper functions for creating tables *********/
		/*********************************************************/
		
		public static void createTables(SQLiteDatabase mDb) {
			// None of the statements uses "if not exists", so if any table already exists execSQL
			// throws, and tables created earlier in the sequence stay unless the caller's
			// transaction rolls them back.
			mDb.execSQL(v5.DATABASE_BLOODGLUCOSE_TABLE_CREATE);
			mDb.execSQL(v5.DATABASE_INSULIN_TABLE_CREATE);
			mDb.execSQL(v5.DATABASE_CARBO_TABLE_CREATE);
			mDb.execSQL(v5.DATABASE_ACTIVITY_TABLE_CREATE);
			mDb.execSQL(v5.DATABASE_TRENDS_TABLE_CREATE);
			mDb.execSQL(v5.DATABASE_TRENDSETS_TABLE_CREATE);
			mDb.execSQL(v5.DATABASE_PERIODS_TABLE_CREATE);
			mDb.execSQL(v5.DATABASE_PERIODSETS_TABLE_CREATE);
		}

		/**
		 * The four record tables here have the same columns as in v3, so v3's validation and
		 * insert are reused; validation exceptions propagate and a failed insert gives null.
		 */
		public static DBRecordID addRecord(SQLiteDatabase mDb, Record record) {
			return v3.addRecord(mDb, record);
		}

		/**
		 * Writes one trend-set row, then one trends row per trend pointing at it, all in one
		 * transaction, and returns the set's row id.
		 */
		public static long addTrendSet(SQLiteDatabase mDb, TrendSet trendSet) {
			mDb.beginTransaction();
			
			// Only read after the try block finishes, so its value is the result of the set
			// insert, which is -1 if SQLite rejected the row.
			long trendSetId = 0;

			try {
				ContentValues setValues = new ContentValues();
				// Milliseconds are divided down to whole seconds, so 1500 ms is stored as 1.
				setValues.put(KEY_TREND_CALCULATED_DATE, trendSet.getCalculatedForDate().getTime() / 1000);
				setValues.put(KEY_TRENDSET_VALID, trendSet.getValid());

				trendSetId = mDb.insert(DATABASE_TRENDSETS_TABLE, null, setValues);
				List<Trend> trends = trendSet.getTrends();

				for (Trend trend : trends) {
					ContentValues trendValues = new ContentValues();
					// The row id and the trend's end are narrowed to int before storing; the end
					// goes into the calculated_date column.
					trendValues.put(v5.KEY_TREND_TRENDSET_ID, (int)trendSetId);
					trendValues.put(v5.KEY_TREND_CALCULATED_DATE, (int)trend.end);
					trendValues.put(v5.KEY_TREND_VALUE, trend.value);
					trendValues.put(v5.KEY_TREND_DERIV, trend.deriv);
					trendValues.put(v5.KEY_TREND_LENGTH, trend.length);

					mDb.insert(v5.DATABASE_TRENDS_TABLE, null, trendValues);
				}
				
				// Marks the transaction for commit only after every insert returned; an exception
				// skips this, so endTransaction rolls back the set row and every trend row
				// together.
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
			
			return trendSetId;
		}

		/**
		 * Replaces the stored periods: both period tables are emptied, then the new set and its
		 * periods are written, all inside one transaction, and the new set's row id is returned.
		 */
		public static long setLatestPeriods(SQLiteDatabase mDb, PeriodSet periodSet) {
			mDb.beginTransaction();
			
			long periodSetId;
			
			try {			
				// Deleting inside the transaction means a later failure restores the previous set
				// instead of leaving the tables empty.
				mDb.delete(DATABASE_PERIODSETS_TABLE, null, null);
				mDb.delete(DATABASE_PERIODS_TABLE, null, null);
				
				ContentValues setValues = new ContentValues();
				setValues.put(KEY_PERIODSET_CALCULATED_DATE, periodSet.getCalculatedForDate().getTime() / 1000);
				setValues.put(KEY_PERIODSET_VALID, periodSet.getValid());

				periodSetId = mDb.insert(DATABASE_PERIODSETS_TABLE, null, setValues);

				// getPeriods() is read on every pass, so the list must not change while this loop
				// runs.
				for (int i=0; i<periodSet.getPeriods().size(); i++) {
					ContentValues values = new ContentValues();
					int periodType;
					Period period = (Period) periodSet.getPeriods().get(i);
					// Maps DAY, WEEK and MONTH to 0, 1 and 2; a WEEK period is stored with
					// period_type 1.
					switch (period.type) {
					case DAY:
						periodType = v5.PERIOD_DAY;
						break;
					case WEEK:
						periodType = v5.PERIOD_WEEK;
						break;
					case MONTH:
						periodType = v5.PERIOD_MONTH;
						break;
					default:
						// Thrown before setTransactionSuccessful, so the earlier deletes and
						// inserts are all rolled back.
						throw new RuntimeException("Unexpected period type");
					}

					// Links each period row to the set row inserted above.
					values.put(KEY_PERIOD_PERIODSET_ID, periodSetId);
					values.put(KEY_PERIOD_TYPE, periodType);
					values.put(KEY_PERIOD_PVALUE, period.pValue);
					// Each array becomes a blob of length × 8 bytes, e.g. three time values give a
					// 24-byte blob.
					values.put(KEY_PERIOD_DATA_TIME, toByteArray(period.time));
					values.put(KEY_PERIOD_DATA_VALUE, toByteArray(period.value));
					values.put(KEY_PERIOD_DATA_VARIANCE, toByteArray(period.variance));

					mDb.insert(v5.DATABASE_PERIODS_TABLE, null, values);
				}
				
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
			
			return periodSetId;
		}

		/**
		 * Packs each double into eight bytes in order; the buffer is sized exactly, so array()
		 * returns every written byte and nothing else, and an empty input gives an empty array.
		 */
		private static byte[] toByteArray(double[] value) {
			ByteBuffer bb = ByteBuffer.allocate(value.length * 8);

			for (int i=0; i<value.length; i++) {
				bb.putDouble(value[i]);
			}

			return bb.array();
		}
	}

	/**
	 * Trend and period tables only; unlike v5, the periods table has no pvalue column.
	 */
	public static class v4 {
		public static final String KEY_TRENDSET_ID = "_id";
		public static final String KEY_TRENDSET_VALID = "valid";
		public static final String KEY_TREND_VALUE = "value";
		public static final String KEY_TREND_LENGTH = "ength";
		public static final String KEY_TREND_DERIV = "deriv";
		public static final String KEY_TREND_CALCULATED_DATE = "calculated_date";
		public static final String KEY_TREND_TRENDSET_ID = "trendset_id";

		public static final String DATABASE_TRENDS_TABLE = "trends";
		public static final String DATABASE_TRENDS_TABLE_CREATE =
				"create table " + DATABASE_TRENDS_TABLE +
						" ("+
							"_id integer primary key, "+
							KEY_TREND_TRENDSET_ID +" integer, "+
							KEY_TREND_CALCULATED_DATE +" integer, "+
							KEY_TREND_VALUE +" real, "+
							KEY_TREND_DERIV +" real, "+
							KEY_TREND_LENGTH +" real" +
						");";

		public static final String DATABASE_TRENDSETS_TABLE = "trend_sets";
		public static final String DATABASE_TRENDSETS_TABLE_CREATE =
				"create table "+ DATABASE_TRENDSETS_TABLE +
						"("+
							KEY_TRENDSET_ID +" integer primary key, "+
							KEY_TREND_CALCULATED_DATE +" integer, "+
							KEY_TRENDSET_VALID +" integer" +
						");";


		public static final String KEY_PERIODSET_ID = "_id";
		public static final String KEY_PERIODSET_CALCULATED_DATE = "calculated_date";
		public static final String KEY_PERIODSET_VALID = "valid";
		public static final String KEY_PERIOD_PERIODSET_ID = "periodset_id";
		public static final String KEY_PERIOD_TYPE = "period_type";
		public static final String KEY_PERIOD_CALCULATED_DATE = "calculated_date";
		public static final String KEY_PERIOD_DATA_TIME = "data_time";
		public static final String KEY_PERIOD_DATA_VALUE = "data_value";
		public static final String KEY_PERIOD_DATA_VARIANCE = "data_variance";
		public static final int PERIOD_DAY = 0;
		public static final int PERIOD_WEEK = 1;
		public static final int PERIOD_MONTH = 2;

		public static final String DATABASE_PERIODS_TABLE = "periods";
		/**
		 * The row id column is written as a literal "_id" rather than through a constant.
		 */
		public static final String DATABASE_PERIODS_TABLE_CREATE =
				"create table " + DATABASE_PERIODS_TABLE + " (" +
							"_id integer primary key, " +
							KEY_PERIOD_PERIODSET_ID + " integer, " +
							KEY_PERIOD_TYPE + " integer, " +
							KEY_PERIOD_DATA_TIME + " blob, " +
							KEY_PERIOD_DATA_VALUE + " blob, " +
							KEY_PERIOD_DATA_VARIANCE + " blob" +
						");";

		public static final String DATABASE_PERIODSETS_TABLE = "period_sets";
		public static final String DATABASE_PERIODSETS_TABLE_CREATE =
				"create table "+ DATABASE_PERIODSETS_TABLE + "(" +
							KEY_PERIODSET_ID + " integer primary key, " +
							KEY_PERIODSET_CALCULATED_DATE + " integer, " +
							KEY_PERIODSET_VALID + " integer" +
						");";
	}

	public static class v3 {
		private static final String DATABASE_BLOODGLUCOSE_TABLE = "bloodglucose";
		private static final String DATABASE_ACTIVITY_TABLE = "activity";
		private static final String DATABASE_CARBO_TABLE = "carbo";
		private static final String DATABASE_INSULIN_TABLE = "insulin";
		/**
		 * Passed as checkID by addRecord, so inserts skip every ID check in validateRecord.
		 */
		private static final boolean VALIDATE_NOT_INCLUDE_ID = false;
		/**
		 * Sentinel glucose values: high is one above the smallest int and low is the smallest int;
		 * validateRecord accepts no other negative glucose value.
		 */
		private static final int GLUCOSE_HIGH_VALUE = -2147483647;
		private static final int GLUCOSE_LOW_VALUE = -2147483648;
		private static final String KEY_GLUCOSE = "mgdl"; // bloodglucose
		private static final String KEY_MINUTES = "minutes"; // physical activity
		private static final String KEY_UNITS = "units";  // insulin
		private static final String KEY_GRAM = "gram";    // carbo
		private static final String KEY_DATE = "date";
		private static final String KEY_SENTTOSERVER = "sentToServer";
		private static final String KEY_MARKED_DELETED = "markedDeleted";
		private static final String KEY_VALUE_READONLY = "valueReadOnly";
		private static final String KEY_COMMENTS = "comments";
		private static final String KEY_SPECIALVALUETEXT = "specialValueText"; // bloodglucose
		/**
		 * Same record-table layouts as v5, built here from private constants.
		 */
		private static final String DATABASE_INSULIN_TABLE_CREATE =
				"create table " + DATABASE_INSULIN_TABLE +
						" ("+
							"_id integer primary key autoincrement, " +
							KEY_DATE +" integer, "+
							KEY_UNITS +" float, "+
							KEY_SENTTOSERVER +" integer, "+
							KEY_MARKED_DELETED + " int, "+
							KEY_VALUE_READONLY + " int, "+
							KEY_COMMENTS +" text not null"+
						");";
		private static final String DATABASE_BLOODGLUCOSE_TABLE_CREATE =
				"create table " + DATABASE_BLOODGLUCOSE_TABLE +
						" (" +
							"_id integer primary key autoincrement, " +
							KEY_DATE + " integer, " +
							KEY_GLUCOSE + " float, " +
							KEY_SENTTOSERVER + " integer, " +
							KEY_MARKED_DELETED + " int, " +
							KEY_VALUE_READONLY + " int, " +
							KEY_COMMENTS + " text not null, " +
							KEY_SPECIALVALUETEXT + " text not null" +
						");";
		private static final String DATABASE_CARBO_TABLE_CREATE =
				"create table " + DATABASE_CARBO_TABLE +
						" ("+
					"_id integer primary key autoincrement, " +
					KEY_DATE +" integer, "+
					KEY_GRAM +" integer, "+
					KEY_SENTTOSERVER +" integer, "+
					KEY_MARKED_DELETED + " int, "+
					KEY_VALUE_READONLY + " int, "+
					KEY_COMMENTS +" text not null"+
						");";
		private static final String DATABASE_ACTIVITY_TABLE_CREATE =
				"create table " + DATABASE_ACTIVITY_TABLE +
						" ("+
					"_id integer primary key autoincrement, " +
					KEY_DATE +" integer, "+
					KEY_MINUTES +" integer, "+
					KEY_SENTTOSERVER +" integer, "+
					KEY_MARKED_DELETED + " int, "+
					KEY_VALUE_READONLY + " int, "+
					KEY_COMMENTS +" text not null"+
						");";

		/**
		 * Accepts null; otherwise the ID must be a DBRecordID whose table name is one of the four
		 * record tables, or InvalidRecordIDException is thrown.
		 */
		protected static void validateRecordID(RecordID recordID)
				throws DBException
		{
			// Runs first so the casts below only ever see a DBRecordID or null.
			if (recordID != null) {
				if (!(recordID instanceof DBRecordID)) throw new DBException.InvalidRecordIDException();
			}

			// Casting null is allowed in Java, so a null ID falls past this check and passes.
			if (((DBRecordID)recordID) != null) {
				DBRecordID dbRecordID = (DBRecordID)recordID;
				if (dbRecordID.mTableName != null) {
					if (dbRecordID.mTableName.equals(DATABASE_BLOODGLUCOSE_TABLE) ||
							dbRecordID.mTableName.equals(DATABASE_INSULIN_TABLE) ||
							dbRecordID.mTableName.equals(DATABASE_CARBO_TABLE) ||
							dbRecordID.mTableName.equals(DATABASE_ACTIVITY_TABLE)
							) {
						// ok
					}
					else {
						throw new DBException.InvalidRecordIDException();
					}
				} else {
					throw new DBException.InvalidRecordIDException();
				}
			}
		}

		/**
		 * Checks comment length, optionally the ID, then the value range and the ID's table for
		 * the record's kind; a kind other than the four throws TypeUnhandledException.
		 */
		protected static void validateRecord(Record record, boolean checkID)
				throws DBException
		{
			// Check note length
			if (record.comments.length() > 4096) {
				// 4096 characters pass and 4097 fail; a null comments string throws
				// NullPointerException before this line is reached.
				throw new DBException.TooLongStringException();
			}

			if (checkID) {
				validateRecordID(record.getID());
			}

			// Check direct data and ID
			if (record instanceof GlucoseRecord) {
				int glucoseValue = ((GlucoseRecord)record).getValue();
				// Rejects negatives except the two sentinels, e.g. -5 throws while -2147483647
				// passes.
				if (glucoseValue < 0 && glucoseValue != GLUCOSE_HIGH_VALUE
						&& glucoseValue != GLUCOSE_LOW_VALUE)
				{
					throw new DBException.NegativeValueException();
				}
				// validateRecordID has already run when checkID is true, so the cast is valid
				// here; a glucose record whose ID names "insulin" is rejected.
				if (checkID && record.getID() != null) {
					if (!((DBRecordID)record.getID()).mTableName.equals(DATABASE_BLOODGLUCOSE_TABLE)) {
						throw new DBException.InvalidRecordIDException();
					}
				}
			}
			else if (record instanceof InsulinRecord) {
				float insulinValue = ((InsulinRecord)record).units;
				// Zero units pass; only values below zero are rejected.
				if (insulinValue < 0.f) {
					throw new DBException.NegativeValueException();
				}
				if (checkID && record.getID() != null) {
					if (((DBRecordID)record.getID()).mTableName.equals(DATABASE_INSULIN_TABLE)) {
					}
					else {
						throw new DBException.InvalidRecordIDException();
					}
				}
			}
			else if (record instanceof CarbRecord) {
				int gramValue = ((CarbRecord)record).getValue();
				if (gramValue < 0) {
					throw new DBException.NegativeValueException();
				}
				if (checkID && record.getID() != null) {
					if (((DBRecordID)record.getID()).mTableName.equals(DATABASE_CARBO_TABLE)) {
					}
					else {
						throw new DBException.InvalidRecordIDException();
					}
				}
			}
			else if (record instanceof ActivityRecord) {
				int minutesValue = ((ActivityRecord)record).getValue();
				if (minutesValue < 0) {
					throw new DBException.NegativeValueException();
				}
				if (checkID && record.getID() != null) {
					if (((DBRecordID)record.getID()).mTableName.equals(DATABASE_ACTIVITY_TABLE)) {
					}
					else {
						throw new DBException.InvalidRecordIDException();
					}

				}
			}
			else {
				// Reached for any other Record subclass, so only the four kinds can be stored
				// through this class.
				throw new DBException.TypeUnhandledException();
			}
		}

		/**
		 * Validates without ID checks, builds the column values and inserts into the kind's table;
		 * any ID already on the record is ignored, and the result pairs the table name with the
		 * new row id, or is null when insert returns -1.
		 */
		public static DBRecordID addRecord(SQLiteDatabase mDb, Record record)
		{
			validateRecord(record, VALIDATE_NOT_INCLUDE_ID);

			ContentValues initialValues = createContentValues(record);
			long rowID = mDb.insert(getTableName(record), null, initialValues);
			if (rowID != -1) {
				return new DBRecordID(getTableName(record), rowID);
			}
			else {
				return null;
			}
		}

		/**
		 * @param mDb
		 * @param records
		 * @return Record-ID's for added records
		 */
		public static DBRecordID[] addRecords(SQLiteDatabase mDb, List<Record> records)
		{
			// One slot per input record in the same order; a slot stays null where SQLite rejected
			// that insert.
			DBRecordID[] recordIDs = new DBRecordID[records.size()];

			// A validation exception on any record ends the loop before commit, so every insert
			// made earlier in the batch is rolled back; a plain insert failure does not abort the
			// batch.
			mDb.beginTransaction();

			try {
				for (int i = 0; i < records.size(); i++) {
					recordIDs[i] = addRecord(mDb, records.get(i));
				}
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}

			return recordIDs;
		}

		/**
		 * As in v5, no statement uses "if not exists", so this fails if a table is already
		 * present.
		 */
		public static void createTables(SQLiteDatabase mDb) {
			mDb.execSQL(DATABASE_BLOODGLUCOSE_TABLE_CREATE);
			mDb.execSQL(DATABASE_INSULIN_TABLE_CREATE);
			mDb.execSQL(DATABASE_CARBO_TABLE_CREATE);
			mDb.execSQL(DATABASE_ACTIVITY_TABLE_CREATE);
		}

		/**
		 * Same instanceof order as validateRecord, so both pick the same kind for a record.
		 */
		private static String getTableName(Record record)
				throws DBException
		{
			if (record instanceof GlucoseRecord) {
				return DATABASE_BLOODGLUCOSE_TABLE;
			}
			else if (record instanceof InsulinRecord) {
				return DATABASE_INSULIN_TABLE;
			}
			else if (record instanceof CarbRecord) {
				return DATABASE_CARBO_TABLE;
			}
			else if (record instanceof ActivityRecord) {
				return DATABASE_ACTIVITY_TABLE;
			}
			else {
				throw new DBException.TypeUnhandledException();
			}
		}

		/**
		 * Fills the five shared columns, then the value column of the record's kind; only the four
		 * kinds get a value column, matching what validateRecord lets through.
		 */
		private static ContentValues createContentValues(Record record) {
			ContentValues values = new ContentValues();
			values.put(KEY_DATE, record.secs);
			// The sentToServer column receives the record's getLastModified() value.
			values.put(KEY_SENTTOSERVER, record.getLastModified());
			// Booleans are stored as 1 or 0 in the int columns.
			values.put(KEY_MARKED_DELETED, record.getMarkedAsDeleted() ? 1 : 0);
			values.put(KEY_VALUE_READONLY, record.getValueReadOnly() ? 1 : 0);
			values.put(KEY_COMMENTS, record.comments);
			if (record instanceof GlucoseRecord) {
				GlucoseRecord rec = (GlucoseRecord)record;
				int v;
				// Every branch stores the value as it is, so sentinels are written as their raw
				// int.
				if (rec.getValue() == GLUCOSE_HIGH_VALUE) {
					v = GLUCOSE_HIGH_VALUE;
				} else if (rec.getValue() == GLUCOSE_LOW_VALUE) {
					v = GLUCOSE_LOW_VALUE;
				} else {
					v = rec.getValue();
				}
				values.put(KEY_GLUCOSE, v);
				values.put(KEY_SPECIALVALUETEXT, rec.getSpecialValueText());
			}
			else if (record instanceof InsulinRecord) {
				InsulinRecord rec = (InsulinRecord)record;
				values.put(KEY_UNITS, rec.units);
			}
			else if (record instanceof CarbRecord) {
				CarbRecord rec = (CarbRecord)record;
				values.put(KEY_GRAM, rec.getValue());
			}
			else if (record instanceof ActivityRecord) {
				ActivityRecord rec = (ActivityRecord)record;
				values.put(KEY_MINUTES, rec.getValue());
			}

			return values;
		}
	}

	/**
	 * Single "records" table holding glucose and insulin entries, told apart by the type column.
	 */
	public static class v2 {

		private static final String DATABASE_TABLE = "records";

		public static final String KEY_ROWID = "_id";
		public static final String KEY_TYPE = "type";
		public static final String KEY_DATE = "date";
		public static final String KEY_IE = "ie";
		public static final String KEY_GLUCOSE = "mgdl";
		public static final String KEY_COMMENTS = "comments";
		public static final String KEY_SYMPTOMS = "symptoms";

		private static final String DATABASE_RECORDS_CREATE =
				"create table " + DATABASE_TABLE
						+ " ("
						+ KEY_ROWID + " integer primary key autoincrement, "
						+ KEY_TYPE + " integer, "
						+ KEY_DATE + " integer, "
						+ KEY_IE + " integer, "
						+ KEY_GLUCOSE + " float, "
						+ KEY_COMMENTS + " text not null, "
						+ KEY_SYMPTOMS + " text not null"
						+ ");";

		/**
		 * Plain "drop table" without "if exists", so it fails when the table is absent.
		 */
		private static final String DATABASE_RECORDS_DROP =
				"drop table " + DATABASE_TABLE + ";";

		/**
		 * Type codes in the type column; createRecord can rebuild only codes 1 and 2.
		 */
		private static final int TYPE_UNKNOWN = 0;
		private static final int TYPE_IE = 1;
		private static final int TYPE_GLUCOSE = 2;

		private static final int DATABASE_VERSION = 2;

		/**
		 * Reads every row in the order SQLite returns, since no order is given, and converts each
		 * with createRecord; an empty table gives an empty list.
		 */
		public static List<Record> fetchAllRecords(SQLiteDatabase mDb) {

			Cursor cursor = mDb.query(DATABASE_TABLE,
					new String[]{KEY_ROWID, KEY_TYPE, KEY_DATE, KEY_IE, KEY_GLUCOSE, KEY_COMMENTS, KEY_SYMPTOMS},
					null, null, null, null, null);

			List<Record> notes = new ArrayList<Record>();

			try {
			// A row createRecord cannot convert, such as type 0, throws and ends the whole fetch,
			// while the finally block still closes the cursor.
			if (cursor.moveToFirst())
			{
				// Parse all the records
				do {
					notes.add(createRecord(cursor));
				} while (cursor.moveToNext());
			}
			} finally {
			cursor.close();
			}

			return notes;
		}

		public static void createTables(SQLiteDatabase mDb) {
			mDb.execSQL(DATABASE_RECORDS_CREATE);
		}

		public static void dropAllTables(SQLiteDatabase mDb) {
			mDb.execSQL(DATABASE_RECORDS_DROP);
		}

		/**
		 * Looks up one row by the numeric row id taken from the DBRecordID; returns null when no
		 * row matches.
		 */
		public static Record fetchRecord(SQLiteDatabase mDb, DBRecordID rowID) {

			Record record = null;

			Cursor record_cursor =
					mDb.query(
							DATABASE_TABLE,
							new String[]{KEY_ROWID, KEY_TYPE, KEY_DATE, KEY_IE, KEY_GLUCOSE, KEY_COMMENTS, KEY_SYMPTOMS},
							KEY_ROWID + "=" + rowID.mRowID, null, null, null, null);

			try {
			if (record_cursor.moveToFirst()) {
				record = createRecord(record_cursor);
			}
			} finally {
			record_cursor.close();
			}

			return record;
		}

		/**
		 * Unlike v3, no validation runs, so any Record is inserted, with type 0 if it is neither
		 * glucose nor insulin.
		 */
		public static DBRecordID addRecord(SQLiteDatabase mDb, Record record) {
			long rowID = mDb.insert(DATABASE_TABLE, null, createContentValues(record));

			if (rowID != -1) {
				return new DBRecordID(DATABASE_TABLE, rowID);
			}
			else {
				return null;
			}
		}

		/**
		 * Builds the values first, then short-circuits to false when the ID is null or not a
		 * DBRecordID.
		 */
		public static boolean updateRecord(SQLiteDatabase mDb, Record record) {
			ContentValues initialValues = createContentValues(record);
			// True only when at least one row changed; the ID's table name is not checked, only
			// its row id.
			return record.getID() != null && (record.getID() instanceof DBRecordID) && mDb.update(DATABASE_TABLE, initialValues, KEY_ROWID + "=" + ((DBRecordID)(record.getID())).mRowID, null) > 0;
		}

		/**
		 * Same sentinels as v3: LOW is the smallest int and HIGH is one above it.
		 */
		public static class GlucoseRecordConstants {
			public static final int INT_MIN = -2147483648;
			public static final int INT_MAX = 2147483647;
			public static final int LOW_VALUE = INT_MIN;
			public static final int HIGH_VALUE = INT_MIN + 1 /*-2147483647*/;
		};

		/**
		 * Turns the cursor's current row into a GlucoseRecord or InsulinRecord and sets its ID
		 * from the _id column.
		 */
		public static Record createRecord(Cursor recordCursor)
				throws DBException, IllegalArgumentException
		{
			Record record;

			// The three cursor checks run before any column is read, so a bad cursor never reaches
			// getInt.
			if (recordCursor.isBeforeFirst()) {
				throw new DBException.CursorInvalidException("Cursor is before first row.");
			}

			if (recordCursor.isAfterLast()) {
				throw new DBException.CursorInvalidException("Cursor is after last row.");
			}

			if (recordCursor.isClosed()) {
				throw new DBException.CursorInvalidException("Cursor is closed.");
			}

			// A column absent from the query makes getColumnIndexOrThrow throw
			// IllegalArgumentException, rethrown as CursorInvalidException; the _id lookup after
			// this block is outside the try, so a query without _id throws
			// IllegalArgumentException directly. For type 1 the ie column is read with getInt as
			// the insulin units.
			try {
				// Create the record specified by the type
				if (recordCursor.getInt(recordCursor.getColumnIndexOrThrow(KEY_TYPE)) == TYPE_GLUCOSE)
				{
					// Type 2 rows become glucose records; the two sentinels also get special-value
					// text.
					int mgdl = recordCursor.getInt(recordCursor.getColumnIndexOrThrow(KEY_GLUCOSE));
					String specialValueText = null;
					// HIGH maps to "HI", LOW to "LO", and any other value leaves the text null.
					if (mgdl == GlucoseRecordConstants.HIGH_VALUE) {
						specialValueText = "HI";
					} else if (mgdl == GlucoseRecordConstants.LOW_VALUE) {
						specialValueText = "LO";
					}

					// TODO: Support symptoms
					record = new GlucoseRecord(
							recordCursor.getInt(recordCursor.getColumnIndexOrThrow(KEY_DATE)),
							mgdl,
							recordCursor.getString(recordCursor.getColumnIndexOrThrow(KEY_COMMENTS)),
							specialValueText
					);
				}
				else if (recordCursor.getInt(recordCursor.getColumnIndexOrThrow(KEY_TYPE)) == TYPE_IE)
				{
					// TODO: Support symptoms
					record = new InsulinRecord(
							recordCursor.getInt(recordCursor.getColumnIndexOrThrow(KEY_DATE)),
							recordCursor.getInt(recordCursor.getColumnIndexOrThrow(KEY_IE)),
							recordCursor.getString(recordCursor.getColumnIndexOrThrow(KEY_COMMENTS))
					);
				}
				else {
					// Type 0 or any other code stops here.
					throw new DBException.TypeUnhandledException();
				}
			} catch (IllegalArgumentException e) {
				throw new DBException.CursorInvalidException("Cursor is missing a column");
			}

			// Assign the record ID
			record.setID(new DBRecordID(DATABASE_TABLE, recordCursor.getLong(recordCursor.getColumnIndexOrThrow(KEY_ROWID))));

			return record;
		}

		/**
		 * Both value columns are always written, with 0 in the one that does not match the
		 * record's kind.
		 */
		protected static ContentValues createContentValues(Record record) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TYPE, getType(record));
			initialValues.put(KEY_DATE, record.secs);
			// For an insulin record the float units go into the integer ie column.
			initialValues.put(KEY_IE, (record instanceof InsulinRecord) ? ((InsulinRecord)record).units : 0);
			initialValues.put(KEY_GLUCOSE, (record instanceof GlucoseRecord) ? ((GlucoseRecord)record).getValue() : 0);
			initialValues.put(KEY_COMMENTS, record.comments);
			// The symptoms column is declared not null, so an empty string is written to satisfy
			// it.
			initialValues.put(KEY_SYMPTOMS, "");
			return initialValues;
		}

		/**
		 * Code 0 is never rebuilt by createRecord, so such rows cannot be read back.
		 */
		protected static int getType(Record record) {
			if (record instanceof GlucoseRecord) {
				return TYPE_GLUCOSE;
			}
			else if (record instanceof InsulinRecord) {
				return TYPE_IE;
			}
			else {
				return TYPE_UNKNOWN;
			}
		}
	};

	/**
	 * Only drops the "records" table, with the same statement as v2.dropAllTables; it throws if
	 * that table is absent.
	 */
	public static class v1 {
		public static void dropAllTables(SQLiteDatabase database) {
			database.execSQL("drop table records;");
		}
	};

};
