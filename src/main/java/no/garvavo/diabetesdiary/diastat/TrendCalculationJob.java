/*
 * Computes one day's glucose trends at a time and stores them as a trend set through a database
 * session. getNextTrendsCalculationDate walks backwards from calcToday to the first date whose set
 * is missing or marked invalid. doNextCalculation computes that date's trends with DiaStat,
 * deletes any stored set for the date, assigns server keys and adds the new set.
 * hasPendingCalculation runs the same search without computing.
 */
package no.garvavo.diabetesdiary.diastat;

import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.server.ServerUtils;

public class TrendCalculationJob extends CalculationJob {

    private static final String TAG = LogUtils.makeLogTag("TrendCalculationJob");

	/**
	 * Calculates trends using DiaStat.
	 */
	private TrendSet calculateTrends(Date date, List<Record> bgRecords) {

		// Builds DiaStat's time and mg/dL arrays from all records between the epoch and the date.
		Log.d(TAG, "Calculating trends for " + date);

		// Stays empty when there are no records, so a set with no trends is still returned.
		Trend trends[] = new Trend[]{};
		
		long startTime, endTime = System.currentTimeMillis();
				
		if (bgRecords.size() > 0) {
			long long_endTime = date.getTime() / 1000;
			double diaStat_timeArray[] = getTimeArray(bgRecords, new Date(0), date);
			double diaStat_mgdlArray[] = getMgdlArray(bgRecords, new Date(0), date);
			// The end is clamped to the last time in the array when the newest record is earlier
			// than the requested date.
			long diaStat_endTime = Math.min(long_endTime, (long) diaStat_timeArray[diaStat_timeArray.length - 1]);
			
			startTime = System.currentTimeMillis();
			trends = DiaStat.findTrends((double) diaStat_endTime, diaStat_timeArray, diaStat_mgdlArray);
			endTime = System.currentTimeMillis();
			
			Log.d(TAG, "Time spent: " + (endTime - startTime) + " ms");
			
			for (Trend trend: trends) {
				// Every trend gets the same end, the clamped end second.
				trend.end = (double) diaStat_endTime;
			}
	
			Log.d(TAG, "Found " + trends.length + " resulting trend(s)");
		} else {
			Log.d(TAG, "No blood glucose observations while calculating trends.");			
		}
		
		return new TrendSet()
				.setCalculatedForDate(date)
				.setTrends(Arrays.asList(trends));
	}

	/**
	 * Returns the first date needing work, or null when there are no records or every day back to
	 * the start is covered.
	 */
	private Calendar getNextTrendsCalculationDate(SyncDBSession session, Date oldestRecordDate,
			Calendar calcToday, Calendar today) {

		Date nextTrendsCalcDate = today.getTime();
		
		// Not earlier than when records begin
		if (oldestRecordDate != null && nextTrendsCalcDate.before(oldestRecordDate)) {
			// Starts from today, but moves the start forward to the oldest record date when today
			// is earlier.
			nextTrendsCalcDate = oldestRecordDate;
		}

		// ...but not after calcToday
		if (oldestRecordDate == null || nextTrendsCalcDate.after(calcToday.getTime())) {
			return null;
		}

		TrendSetCollection allTrendSets = session.queryTrendSets();

		// Iterate backwards from calcToday to find which statistics are not up to date.
		Calendar gregCal = Calendar.getInstance(calcToday.getTimeZone());
		gregCal.setTimeInMillis(calcToday.getTimeInMillis());

		List<TrendSet> sortedTrendSets = allTrendSets.asList();
		Collections.sort(sortedTrendSets, TrendSetComparator.NEWEST_FIRST);
		TrendSet currentTrendSets = null;
		
		int iterSets = 0;
		// The cursor moves back from calcToday until it passes the start date.
		while (!nextTrendsCalcDate.after(gregCal.getTime())) {
			TrendSet existingSet = allTrendSets.get(gregCal.getTime());
			if (existingSet == null) {
				// There are no sets for this day
				return gregCal;
			}
			
			if (!existingSet.getValid()) {
				// The set was marked invalid
				gregCal.setTime(existingSet.getCalculatedForDate());
				// An invalid set is recalculated at its own stored date.
				return gregCal;
			}
			
			// Iterate over sorted sets to see when the previous set has a match 
			if (iterSets < sortedTrendSets.size()) {
				currentTrendSets = sortedTrendSets.get(iterSets);
				while (iterSets < sortedTrendSets.size() && 
						!currentTrendSets.getCalculatedForDate().before(gregCal.getTime())) {
					currentTrendSets = sortedTrendSets.get(iterSets++);
				}

				gregCal.add(Calendar.DATE, -1);
				// After the usual one-day step, the cursor jumps to a newer stored set's date when
				// one lies after the new position.
				if (iterSets < sortedTrendSets.size() &&
						currentTrendSets.getCalculatedForDate().after(gregCal.getTime())) {
					gregCal.setTime(currentTrendSets.getCalculatedForDate());
					iterSets++;
				}
			} else {
				gregCal.add(Calendar.DATE, -1);		// no previous set - go to previous day
			} 			
		}

		return null; // Everything's calculated up to date.
	}

	@Override
	public boolean hasPendingCalculation(SyncDBSession session,
			Calendar calcToday, Calendar today) {
		// Uses the same search as doNextCalculation, with the oldest date taken from the session
		// instead of a record list.
		return getNextTrendsCalculationDate(session,
				getOldestRecordDate(session), calcToday, today) != null;
	}

	@Override
	public boolean doNextCalculation(SyncDBSession session, List<Record> records, Calendar calcToday, Calendar today) {
		boolean result = false;

		Calendar nextTrendCalc = getNextTrendsCalculationDate(session,
				getOldestRecordDate(records), calcToday, today);

		if (nextTrendCalc != null) {
			TrendSet trendSet = calculateTrends(nextTrendCalc.getTime(), records);
			// calculateTrends never returns null, so the result is true whenever a date was
			// pending, even if storing fails below.
			result = trendSet != null;

			// Delete old trendSet and add new trendSet
			try {
				TrendSetCollection allTrendSets = session.queryTrendSets();
				if (allTrendSets != null) {
					TrendSet oldSet = allTrendSets.get(nextTrendCalc.getTime());
					if (oldSet != null) {						
						// The old set is deleted before the new one is added, so one set remains
						// per date.
						session.deleteTrendSet(FieldName.TRENDSET_CALCULATED_DATE,
								oldSet.getCalculatedForDate());
					}
				}
				
				for (Trend trend: trendSet.getTrends()) {
					// Keys are generated after each trend's end has been set.
					trend.setServerKey(ServerUtils.generateServerKey(trend));
				}

				session.addTrendSet(trendSet);
			} catch (DBException e) {
				Log.e(TAG, "Failed to store trend set", e);
			}
		}

		return result;
	}
}
