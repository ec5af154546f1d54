package no.garvavo.diabetesdiary.diastat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;

/**
 * Subclasses implement the calculation step and its prediction. This class supplies non-deleted
 * glucose records sorted oldest first and slices them by inclusive date range.
 */
public abstract class CalculationJob {

	/**
	 * Does calculate out data set if needed, using all valid glucose records.
	 * 
	 * @param session a SyncDBSession that is used for calculation.
	 * @param upTo compute up to, and include this date.
	 * @param fromDate no trends earlier than fromDate will be calculated.
	 * @return true if some calculation was performed, false otherwise.
	 */
	public boolean doNextCalculation(SyncDBSession session, Calendar upTo, Calendar fromDate) {
		// All records are fetched again on every call.
		List<Record> records = fetchAllValidGlucoseRecords(session);
		
		return doNextCalculation(session, records, upTo, fromDate);
	}
	
	/**
	 * Does calculate out data set if needed, starting from the epoch.
	 * 
	 * @param session a SyncDBSession that is used for calculation.
	 * @param upTo compute up to, and include this date.
	 * @return true if some calculation was performed, false otherwise.
	 */
	public boolean doNextCalculation(SyncDBSession session, Calendar upTo) {
		// Equivalent to setting fromDate to the epoch
		Calendar fromDate = Calendar.getInstance(upTo.getTimeZone());
		// Epoch start in the same time zone as upTo.
		fromDate.setTimeInMillis(0);
		return doNextCalculation(session, upTo, fromDate);
	}
	
	/**
	 * Does the heavy math.
	 * @param session a SyncDBSession that is used for calculation.
	 * @param allRecords All records that can be used for calculation
	 * @param upTo highest date that can be calculated (inclusive)
	 * @param fromDate lowest date that can be calculated (inclusive)
	 * @return true if calculations done, false otherwise.
	 */
	protected abstract boolean doNextCalculation(SyncDBSession session, List<Record> allRecords, Calendar upTo, Calendar fromDate);
	
	/**
	 * Predicts whether computation is needed (without actually doing the computation).
	 * 
	 * @param session {@link SyncDBSession} to use for computation
	 * @param upTo highest date that can be computed (inclusive)
	 * @param fromDate lowest date that can be computed (inclusive)
	 * @return true if computation is pending.
	 */
	public abstract boolean hasPendingCalculation(SyncDBSession session, Calendar upTo, Calendar fromDate);
	
	/**
	 * See documentation of {@link #hasPendingCalculation(SyncDBSession, Calendar, Calendar)}.
	 * 
	 * @param session a SyncDBSession that is used for calculation.
	 * @param upTo compute up to, and include this date.
	 * @return true if computation is pending.
	 */	
	public boolean hasPendingCalculation(SyncDBSession session, Calendar upTo) {
		// Equivalent to setting fromDate to the epoch
		Calendar fromDate = Calendar.getInstance(upTo.getTimeZone());
		fromDate.setTimeInMillis(0);
				
		return hasPendingCalculation(session, upTo, fromDate);
	}
	
	private List<Record> fetchAllValidGlucoseRecords(SyncDBSession session) {
		// Fetch all valid records
		List<Record> allRecords = session.queryRecords(GlucoseRecord.class,
				Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)));
		
		// Sorted ascending so that getOldestRecordDate can stop at the first glucose record.
		Collections.sort(allRecords, RecordDateComparator.OLDEST_FIRST);
		
		return allRecords;
	}
	
	/**
	 * @param allRecords a ascending sorted list of records containing at least one glucose record.
	 * @return a date with the UTC time of the oldest glucose record.
	 */
	protected Date getOldestRecordDate(List<Record> allRecords) {
		Date rv = null;
		for (Record record : allRecords) {
			// Returns null when the list holds no glucose record.
			if ( record instanceof GlucoseRecord ) {
				// First record, ie. oldest record
				rv = new Date(Long.valueOf(record.secs)*1000);
				break;
			}
		}
		
		return rv;
	}

	/**
	 * @param session a SyncDBSession that is used for calculation.
	 * @return a date with the UTC time of the oldest glucose record.
	 */
	protected Date getOldestRecordDate(SyncDBSession session) {
		// Fetch the oldest valid record
		List<Record> allRecords = session.queryRecords(GlucoseRecord.class,
				Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
				Query.orderby(FieldName.RECORD_SECS + " ASC"),
				Query.limit(1));
		
		// At most one record is queried, ordered by secs ascending, so the result is null when
		// none exist.
		return getOldestRecordDate(allRecords);
	}
	
	/**
	 * @param allRecords a ascending sorted list of records containing at least one glucose record.
	 * @param fromDate the result will start at this date (inclusive)
	 * @param upTo the result will end at this date (inclusive)
	 * @return a double array with glucose readings
	 */
	protected double[] getMgdlArray(List<Record> allRecords, Date fromDate, Date upTo) {
		// Sized for every record, then trimmed to the count in range. Both bounds are inclusive,
		// in milliseconds.
		double mgdl[] = new double[allRecords.size()];
		int i = 0;
		for (Record record : allRecords) {
			long recordDateMillis = Long.valueOf(record.secs)*1000;
			if ( recordDateMillis >= fromDate.getTime() && recordDateMillis <= upTo.getTime() ) {
				// Every record is cast to GlucoseRecord, so any other record type throws
				// ClassCastException.
				mgdl[i++] = ((GlucoseRecord)record).getValue();
			}
		}
		
		// Empty when no record falls in range.
		double[] rv = new double[i];
		System.arraycopy(mgdl, 0, rv, 0, i);
		
		return rv;
	}
	
	/**
	 * @param allRecords a ascending sorted list of records containing at least one glucose record.
	 * @param fromDate the result will start at this date (inclusive)
	 * @param upTo the result will end at this date (inclusive)
	 * @return a double array with times (Unixtimestamp UTC) (in secs) for a array of glucose readings
	 */
	protected double[] getTimeArray(List<Record> allRecords, Date fromDate, Date upTo) {
		double timestamps[] = new double[allRecords.size()];
		int i = 0;
		for (Record record : allRecords) {
			long recordDateMillis = Long.valueOf(record.secs)*1000;
			if ( recordDateMillis >= fromDate.getTime() && recordDateMillis <= upTo.getTime() ) {
				// Uses the same filter as getMgdlArray, so index k in both arrays refers to the
				// same record.
				timestamps[i++] = ((GlucoseRecord)record).secs;
			}
		}
		
		double[] rv = new double[i];
		System.arraycopy(timestamps, 0, rv, 0, i);
		
		return rv;
	}
}
