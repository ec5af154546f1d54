package no.garvavo.diabetesdiary.demodatabase;

import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.backup.DatabaseImporter;
import no.garvavo.diabetesdiary.backup.DestinationProvider;
import no.garvavo.diabetesdiary.backup.SQLite3ImporterExporter;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;

/**
 * Wraps SQLite3ImporterExporter and, after a plain import, shifts every date so the newest
 * record's day becomes the given day, then deletes anything later than that moment.
 */
public class AdjustingSQLite3Importer implements DatabaseImporter {

	private final SQLite3ImporterExporter mSqliteImporter;
	private final DBManager mDestDBManager;

	public AdjustingSQLite3Importer(DestinationProvider srcdatabase, DBManager destdbm) {
		if (srcdatabase == null || destdbm == null) throw new NullPointerException();

		mDestDBManager = destdbm;
		mSqliteImporter = new SQLite3ImporterExporter(mDestDBManager, srcdatabase);
	}

	/**
	 * Adjust the timestamp of all records so that the day of the most recent record becomes the day of now.
	 * This is a pure convenience feature for testing/demo data.
	 * All records will be marked as modified.
	 * 
	 * Pre-condition: No records can be dated <b>after</b> the timestamp of the destination database.
	 * It is a good idea to ensure this.
	 * 
	 * @param now must not be null.
	 */
	public void adjustDestinationTimestampsFor(Calendar now) {
		int offset = getDiffFor(now);
		adjustDestinationTimestamps(offset);
	}

	public int getDiffFor(Calendar now) {
		// Cloned because trimToMidnight below changes the calendar in place; otherwise the
		// caller's value would become midnight, and importDatabase would delete future data
		// against midnight instead of the given time.
		now = (Calendar) now.clone();

		SyncDBSession db = null;
		int offset = 0;
		try  {
			// The latest date is read from the importer's exported file, not from the destination.
			db = new SyncDBSession(new DBManager(mSqliteImporter.getExportedFile()));

			// Use the latest event record if there are any, otherwise the latest calculated set
			Cursor cursor = db.rawQuery("select sum(c) from (select count() as c from bloodglucose union all select count() as c from insulin union all select count() as c from activity union all select count() as c from carbo)");
	
			Cursor latestrecs;
			// Event tables are used when they hold any row at all; otherwise the newest calculated
			// trend or period set sets the reference day.
			if(cursor.moveToFirst() && cursor.getInt(0) > 0 ){ 
				cursor.close();
				latestrecs = db.rawQuery("select max(date) from (select date from bloodglucose union all select date from insulin union all select date from activity union all select date from carbo)");
			} else {
				cursor.close();
				latestrecs = db.rawQuery("select max(date) from (select calculated_date as date from trend_sets union all select calculated_date as date from period_sets)");
			}
				
			// max() returns one row even over no rows, so this check does not detect an empty
			// database.
			if (latestrecs.moveToFirst() ) {
				Utils.trimToMidnight(now);
				Calendar lastRec = Calendar.getInstance();
				lastRec.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Dates are stored as seconds since the epoch and read as int.
				lastRec.setTimeInMillis(((long)latestrecs.getInt(0))*1000);
				Utils.trimToMidnight(lastRec);
				// Both sides are at UTC midnight, so this is whole days in seconds. For example, a
				// last record on day 10 and now on day 13 give 3 * 86400 = 259200.
				offset = (int) ((now.getTimeInMillis() - lastRec.getTimeInMillis())/1000);
			}
			latestrecs.close();
		} finally {
			if(db != null) db.close();
		}
		return offset;
	}

	/**
	 * Adds offset seconds to every date column and stamps lastModified with the current time in
	 * seconds, so the rows count as modified. The set tables get no lastModified, and periods only
	 * get lastModified.
	 */
	public void adjustDestinationTimestamps(int offset) {
		SyncDBSession db = null;
		try {
			long now = System.currentTimeMillis();
			db = new SyncDBSession(mDestDBManager);

			// A negative offset gives "date +-86400", which SQLite still reads as subtraction.
			db.execSQL("UPDATE activity set date=date +"+offset+", lastModified="+(int)(now/1000));
			db.execSQL("UPDATE bloodglucose set date=date +"+offset+", lastModified="+(int)(now/1000));
			db.execSQL("UPDATE carbo set date=date +"+offset+", lastModified="+(int)(now/1000));
			db.execSQL("UPDATE insulin set date=date +"+offset+", lastModified="+(int)(now/1000));

			db.execSQL("UPDATE trend_sets set calculated_date=calculated_date+"+offset);
			db.execSQL("UPDATE trends set calculated_date=calculated_date+"+offset+", lastModified="+(int)(now/1000));
			db.execSQL("UPDATE period_sets set calculated_date=calculated_date+"+offset);
			db.execSQL("UPDATE periods set lastModified="+(int)(now/1000));
		} finally {
			if(db != null) db.close();
		}
	}

	/**
	 * Remove all data with timstamps <b>after</b> timestamp
	 * 
	 * @param timestamp must not be null.
	 */
	public void removeDestinationFutureData(Calendar timestamp) {
		SyncDBSession db = null;
		// A cutoff in seconds, matching the stored date columns.
		int sec = (int) (timestamp.getTimeInMillis()/1000);
		try {
			db = new SyncDBSession(mDestDBManager);

			db.execSQL("DELETE from activity where date > "+sec);
			db.execSQL("DELETE from bloodglucose where date > "+sec);
			db.execSQL("DELETE from carbo where date > "+sec);
			db.execSQL("DELETE from insulin where date > "+sec);

			db.deletePeriodSets(Query.where(FieldName.PERIODSET_CALCULATED_DATE +">"+ sec));
			db.deleteTrendSets(Query.where(FieldName.TRENDSET_CALCULATED_DATE +">"+ sec));
		} finally {
			if(db != null) db.close();
		}
	}

	@Override
	public void validateExportedCopy() {
		mSqliteImporter.validateExportedCopy();
	}
	
	@Override
	public int[] getRecordsInfo() {
		return mSqliteImporter.getRecordsInfo();
	}

	@Override
	public void importDatabase() {
		// The demo database is created with UTC offset 0.
		// The current time must therefore be adjusted.
		Date d = new Date();
		// Shifts the instant by the local UTC offset so that UTC fields show local wall-clock
		// time. For example, 10:00 UTC in a UTC+2 zone becomes 12:00 "UTC". The day trimming then
		// lands on the local day.
		d.setTime(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()));
		importDatabase(d);
	}

	public void importDatabase(Date asCurrentDate) {
		Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		nowCal.setTime(asCurrentDate);
		
		// The order matters. Dates are shifted only after the copy, and the removal runs after the
		// shift, because later hours on the newest day can move past now.
		mSqliteImporter.importDatabase();
		adjustDestinationTimestampsFor(nowCal);
		removeDestinationFutureData(nowCal);
	}

	@Override
	public String getName() {
		return "Demo database";
	}
}
