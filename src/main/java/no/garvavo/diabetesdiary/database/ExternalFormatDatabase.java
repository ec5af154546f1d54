/*
 * Reads a diary database file in the external format and copies its records into a DBManager. The
 * file is opened read-only on construction, and getInfo and validate query it directly while
 * tolerating missing tables. importTo hands DBManager a task that attaches the same file as SRC,
 * converts each row through createRecord and writes everything inside one transaction. close must
 * come last.
 */
package no.garvavo.diabetesdiary.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.StepsRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;

public class ExternalFormatDatabase {

	private static final String TAG = LogUtils.makeLogTag("ExternalFormatDatabase");
	
	/**
	 * Kept so importTo can attach the same file by path to the destination database.
	 */
	private final File mFile;
	private SQLiteDatabase mDb;
		
	/**
	 * Opens the file at once, so a file that cannot be opened fails here and not at the first
	 * query.
	 */
	protected ExternalFormatDatabase(File file) {
		mFile = file;
		mDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
	}
	
	public static ExternalFormatDatabase open(File file) {
		ExternalFormatDatabase db = new ExternalFormatDatabase(file);
		return db;
	}
	
	/**
	 * mDb is nulled after closing, so any later getInfo or validate call fails with a
	 * NullPointerException.
	 */
	public void close() {
		mDb.close();
		mDb = null;
	}
	
	/**
	 * Filled by getInfo: nrRecords sums rows not marked deleted across all tables, and newestDate
	 * is the largest date seen, staying 0 when no table has such rows.
	 */
	public static class Info {
		public int nrRecords; // Number of records
		public int newestDate;
	}
	
	/**
	 * Each table is queried for its undeleted rows ordered by RECORD_SECS descending, and the date
	 * of the first row is taken as that table's newest. A missing table or column throws
	 * SQLiteException, which is swallowed, so that table adds nothing. Example: 3 glucose rows
	 * with newest date 100 and 5 insulin rows with newest date 90 give nrRecords 8 and newestDate
	 * 100.
	 */
	public Info getInfo() {
		Info info = new Info();
		for (Scheme.Table table : Arrays.asList(
				Scheme.BLOOD_GLUCOSE_TABLE, 
				Scheme.INSULIN_TABLE,
				Scheme.ACTIVITY_TABLE,
				Scheme.CARBO_TABLE,
				Scheme.CONTINUOUS_ACTIVITY_TABLE,
				Scheme.STEPS_RECORDS_TABLE,
				Scheme.MEDICATION_TABLE,
				Scheme.WEIGHT_TABLE,
				Scheme.CALORIES_TABLE)) {
			Cursor c = null;
			try {
				c = mDb.query(
						table.getName(), new String[] {
						"date"}, 
						FieldName.RECORD_DELETED + "=" + Query.value(false), null, null, null, FieldName.RECORD_SECS + " DESC");
				if (c.moveToFirst()) {
					info.nrRecords += c.getCount();
					info.newestDate = Math.max(info.newestDate, c.getInt(c.getColumnIndexOrThrow("date")));
				}
			} catch (SQLiteException ignored) {
			} finally {
				if (c != null)
					c.close();
			}
		}
		return info;
	}
	
	/**
	 * Checks validity of the database. In case file contains invalid data, throws a DBException
	 */
	public void validate() throws DBException {
		// Each pair names a table and the column that must not hold negative values; every table
		// is also checked for comments longer than DBUtils.MAX_STRING_LENGTH.
		String[][] checks = new String[][] {
				new String[] {Scheme.BLOOD_GLUCOSE_TABLE.getName(), "mgdl"},
				new String[] {Scheme.INSULIN_TABLE.getName(), "units"},
				new String[] {Scheme.ACTIVITY_TABLE.getName(), "minutes"},
				new String[] {Scheme.CARBO_TABLE.getName(), "gram"},
				new String[] {Scheme.CALORIES_TABLE.getName(), "kcal"},
				new String[] {Scheme.CONTINUOUS_ACTIVITY_TABLE.getName(), "minutes"},
				new String[] {Scheme.WEIGHT_TABLE.getName(), "weightvalue"},
				new String[] {Scheme.MEDICATION_TABLE.getName(), "medcount"},
				new String[] {Scheme.STEPS_RECORDS_TABLE.getName(), "minutes"},
		};
		Cursor c = null;
		for (String[] check : Arrays.asList(checks)) {
			// The first offending table ends validation, and the exception passes through the
			// finally block, which closes the cursor. Tables or columns absent from the file raise
			// SQLiteException and are skipped, so a file lacking them still passes.
			try {
				c = mDb.rawQuery("select count() from " + check[0] + " where " + check[1] + "<0", null);
				if (c.moveToFirst() && c.getInt(0) > 0)
					throw new DBException.NegativeValueException();
				c.close();
				c = mDb.rawQuery("select count() from " + check[0] + " where length(comments) > " + DBUtils.MAX_STRING_LENGTH, null);
				if (c.moveToFirst() && c.getInt(0) > 0)
					throw new DBException.TooLongStringException();
			} catch (SQLiteException ignored) {
			} finally {
				if (c != null)
					c.close();
			}
		}
	}
	
	public void importTo(DBManager dbm) {
		final File srcDatabase = this.mFile;

		dbm.importFromExternalFormat(new DBManager.ImportFromExternalTask() {
			@Override
			public void doImport(SQLiteDatabase db) {
				SQLiteDatabase destDb = db;
				try {
					// The file is attached before the transaction begins and detached only after
					// it ends, so every SRC query in between reads the external tables through the
					// destination connection.
					destDb.execSQL("ATTACH DATABASE ? AS SRC", new Object[] { srcDatabase.getAbsolutePath() });
					destDb.beginTransaction();
					Scheme.Table[] tables = {
							Scheme.BLOOD_GLUCOSE_TABLE, 
							Scheme.INSULIN_TABLE,
							Scheme.CARBO_TABLE, 
							Scheme.ACTIVITY_TABLE,
							Scheme.CONTINUOUS_ACTIVITY_TABLE,
							Scheme.STEPS_RECORDS_TABLE,
							Scheme.MEDICATION_TABLE,
							Scheme.WEIGHT_TABLE,
							Scheme.CALORIES_TABLE,
					};
					// Rows that need no new mapping are collected here and written in one
					// addRecords call at the end, still inside the transaction.
					List<Record> recordsToAdd = new ArrayList<Record>();
					for (Scheme.Table table : Arrays.asList(tables)) {
						List<String> fields = Arrays.asList(table.getExtFields());
						if (fields.size() <= 0)
							continue;
						Cursor c = null;
						try {
							boolean isExtSourceActivityTable = Scheme.ACTIVITY_TABLE.getName().equals(table.getName());
							// Activity rows need separate handling only when SRC has mapping rows;
							// otherwise the generic branch copies them like any other table.
							if (isExtSourceActivityTable && hasSrcExternalDataSourcesActivityData(destDb)) {
								String queryTable = "SRC." + table.getName();
								String queryFields[] = fields.toArray(new String[] {});
								// Rows whose _id appears in the mappings are left out here,
								// because the loop below adds them one by one so that their new
								// IDs can be attached to the mappings.
								String queryWhere = "SRC." + table.getName() + "._id not in (select internalRecordId from SRC." + Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName() + ")";
								c = destDb.query(queryTable, queryFields, queryWhere, null, null, null, null, null);
								if (c.moveToFirst()) {
									do {
										Record record = createRecord(table.getName(), c);
										recordsToAdd.add(record);
									} while (c.moveToNext());
								}
								c.close();

								// Copy the mapped records together with their data source mappings
								c = destDb.query("SRC." + Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName(), null, null, null, null, null, null);
								// Each mapping row is resolved to its activity row in SRC. The
								// record is added on its own to get its new DBRecordID, and the
								// mapping is then recreated against that ID with the same
								// datasourceId and externalRecordId. A mapping whose activity row
								// is missing is skipped.
								if (c.moveToFirst()) {
									do {
										long internalRecordId = c.getLong(c.getColumnIndexOrThrow("internalRecordId"));
										Cursor c2 = destDb.query("SRC." + table.getName(), queryFields, "_id = ?", new String[] { Long.toString(internalRecordId) }, null, null, null, null);
										try {
										if (c2.moveToFirst()) {
											Record record = createRecord(table.getName(), c2);
											DBRecordID addedID = DBManager.addRecord(destDb, record);
											String datasourceId = c.getString(c.getColumnIndexOrThrow("datasourceId"));
											String externalRecordId = c.getString(c.getColumnIndexOrThrow("externalRecordId"));
											DBManager.addExternalDataMapping(destDb, datasourceId, externalRecordId, addedID);
										}
										} finally {
											c2.close();
										}
									} while (c.moveToNext());
								}
							} else {
								c = destDb.query("SRC." + table.getName(), fields.toArray(new String[] {}), null, null, null, null, null);
								if (c.moveToFirst()) {
									do {
										Record record = createRecord(table.getName(), c);
										recordsToAdd.add(record);
									} while (c.moveToNext());
								}
							}
						} catch (SQLiteException e) {
							// A failing table is only logged: records gathered before the failure,
							// including any already added one by one, stay in the transaction, and
							// the import goes on with the next table.
							Log.d(TAG, "Exception while importing external database", e);
						} finally {
							if (c != null)
								c.close();
						}
					}
					DBManager.addRecords(destDb, recordsToAdd);
					// Reached only after every table is processed; if createRecord or addRecords
					// throws, this is skipped and endTransaction rolls back all rows.
					destDb.setTransactionSuccessful();
				} finally {
					if (destDb != null) {
						if (destDb.inTransaction()) {
							destDb.endTransaction();
						}
						destDb.execSQL("DETACH DATABASE SRC");
					}
				}
			}
			// Reports whether SRC has at least one mapping row, reading at most one. A source
			// without the mapping table gives false, so its activity rows fall back to the plain
			// copy.
			private boolean hasSrcExternalDataSourcesActivityData(SQLiteDatabase destDb) {
				try {
					Cursor c = destDb.query("SRC." + Scheme.EXTERNAL_DATA_MAPPINGS_TABLE.getName(), null, null, null, null, null, null, "1");
					boolean hasData = c.getCount() > 0;
					c.close();
					return hasData;
				} catch (SQLiteException e) {
					return false;
				}
			}
		});
	}
	
	/**
	 * Picks the record type by table name, reads comments, date and that table's value column,
	 * then sets the markedDeleted and valueReadOnly flags, where only the value 1 counts as true.
	 * An unknown table throws TypeUnhandledException. A missing column makes getColumnIndexOrThrow
	 * throw IllegalArgumentException, which is rethrown as CursorInvalidException, so each
	 * external field list must include every column read here.
	 */
	private static Record createRecord(String tableName, Cursor c) {
		Record ret = null;
		try {
			if (tableName.equals(Scheme.BLOOD_GLUCOSE_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int mgdl = c.getInt(c.getColumnIndexOrThrow("mgdl"));
				String lohi = "";
				// The two lowest int values act as markers: MIN_VALUE + 1 is tagged "HI" and
				// MIN_VALUE "LO", and mgdl keeps the marker value; any other reading gets an empty
				// tag.
				if(mgdl==Integer.MIN_VALUE + 1) {
					lohi = "HI";
					mgdl=Integer.MIN_VALUE + 1;
				} else if(mgdl==Integer.MIN_VALUE) {
					lohi = "LO";
					mgdl=Integer.MIN_VALUE;
				}
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new GlucoseRecord(applicationDate, mgdl, comment, lohi);	
			} else if (tableName.equals(Scheme.INSULIN_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				float units = c.getFloat(c.getColumnIndexOrThrow("units"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new InsulinRecord(applicationDate, units, comment);	
			} else if (tableName.equals(Scheme.CARBO_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int grams = c.getInt(c.getColumnIndexOrThrow("gram"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new CarbRecord(applicationDate, grams, comment);	
			}  else if (tableName.equals(Scheme.CALORIES_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int grams = c.getInt(c.getColumnIndexOrThrow("kcal"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new CaloriesRecord(applicationDate, grams, comment);	
			}  else if (tableName.equals(Scheme.CONTINUOUS_ACTIVITY_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new ContinuousActivityRecord(applicationDate, minutes, comment);	
			}  else if (tableName.equals(Scheme.ACTIVITY_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new ActivityRecord(applicationDate, minutes, comment);	
			}  else if (tableName.equals(Scheme.WEIGHT_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int grams = c.getInt(c.getColumnIndexOrThrow("weightvalue"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new WeightRecord(applicationDate, grams, comment);	
			}  else if (tableName.equals(Scheme.MEDICATION_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int count = c.getInt(c.getColumnIndexOrThrow("medcount"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new MedicationRecord(applicationDate, count, comment);	
			} else if (tableName.equals(Scheme.STEPS_RECORDS_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				byte[] minuteSteps = c.getBlob(c.getColumnIndexOrThrow("minuteSteps"));
				ret = new StepsRecord(applicationDate, minutes, minuteSteps, comment);
			} else if (tableName.equals(Scheme.WEIGHT_TABLE.getName())) {
				String comment = c.getString(c.getColumnIndexOrThrow("comments"));
				int metric_weight_value = c.getInt(c.getColumnIndexOrThrow("weightvalue"));
				int applicationDate = c.getInt(c.getColumnIndexOrThrow("date"));
				ret = new WeightRecord(applicationDate, metric_weight_value, comment);	
			} else {
				throw new DBException.TypeUnhandledException();
			}
			ret.setMarkedAsDeleted(c.getInt(c.getColumnIndexOrThrow("markedDeleted")) == 1);
			ret.setValueReadOnly(c.getInt(c.getColumnIndexOrThrow("valueReadOnly")) == 1);
			return ret;
		} catch (IllegalArgumentException e) {
			throw new DBException.CursorInvalidException("Cursor is missing a column");
		}
	}
	
}
