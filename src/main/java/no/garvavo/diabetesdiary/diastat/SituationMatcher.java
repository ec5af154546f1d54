/*
 * Ranks past records of one chosen type by how closely the state just before each record resembles
 * the state at a requested moment. getValues walks the history from oldest to newest and builds a
 * state vector for every matching record and for the requested moment. getScales rescales those
 * vectors by the root-mean-square of each quantity across all of them. getWeights favours
 * quantities whose last event was recent. getDistances combines scaled values and weights into one
 * number per record, and match sorts the records by it, nearest first.
 */
package no.garvavo.diabetesdiary.diastat;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;

/**
 * Finds situations in the past that resemble the situation at a given date, using the
 * blood glucose observation history and the recorded insulin, carbohydrate and activity events.
 * 
 * For each past record of the requested type a vector of state variables is built, and the
 * records are ranked by their weighted distance to the state at the given date.
 */
public class SituationMatcher {

	/**
	 * Length of every state vector; half of it, 5, is also the minimum count of glucose, insulin
	 * and carb records required before any vector is built.
	 */
	private static final int NR_ITEMS = 10;
	
	/**
	 * Slot indexes into a state vector; the elapsed-time slots only feed the weights and are never
	 * compared directly.
	 */
	private static final int TIME_OF_DAY_SLOT = 0;
	private static final int GLUCOSE_SLOT = 1;
	private static final int GLUCOSE_TIME_SLOT = 2;
	private static final int INSULIN_SLOT = 3;
	private static final int INSULIN_TIME_SLOT = 4;
	private static final int INSULIN2_SLOT = 5;
	private static final int INSULIN2_TIME_SLOT = 6;
	private static final int ACTIVITY_SLOT = 7;
	private static final int CARB_SLOT = 8;
	private static final int CARB_TIME_SLOT = 9;
	
	/**
	 * 7200 seconds, so a quantity's weight halves for every two hours since its last event.
	 */
	private static final double GLUCOSE_HALF_LIFE_SECS = 60*60*2;
	private static final double CARB_HALF_LIFE_SECS = 60*60*2;
	private static final double INSULIN2_HALF_LIFE_SECS = 60*60*2;
	private static final double INSULIN_HALF_LIFE_SECS = 60*60*2;
	
	/**
	 * 900 seconds; carb records older than this, measured from the newest kept carb record, are
	 * dropped from the running window.
	 */
	private static final int CARB_RECORDS_LIMIT = 60*15;

	/**
	 * Reduces epoch seconds to seconds since midnight in UTC, for example 90061 gives 3661
	 * (01:01:01).
	 */
	private int getSecondsSinceMidnight(int secs) {
		TimeZone now = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(now);
		cal.setTimeInMillis(((long) secs)*1000);
		return (cal.get(Calendar.HOUR_OF_DAY) * 3600) +
				 	  (cal.get(Calendar.MINUTE) * 60) +
					  (cal.get(Calendar.SECOND));
	}
	
	/**
	 * Activity records are not required; only glucose, insulin and carb counts must each reach 5.
	 */
	private boolean isEnoughObservations(Map<Class<? extends Record>, Integer> observations) {
		if (observations.containsKey(GlucoseRecord.class) &&
				observations.get(GlucoseRecord.class) >= (NR_ITEMS / 2) &&
				observations.containsKey(InsulinRecord.class) &&
				observations.get(InsulinRecord.class) >= (NR_ITEMS / 2) &&
				observations.containsKey(CarbRecord.class) &&
				observations.get(CarbRecord.class) >= (NR_ITEMS / 2)) {
			return true;
		} else {
			return false;
		}			
	}
	
	/**
	 * Expects records sorted newest first and returns vectors keyed by list index, with key -1 for
	 * the requested moment.
	 */
	private SparseArray<double[]> getValues(List<Record> records, Class<? extends Record> type, int secs) {
		SparseArray<double[]> valuesList = new SparseArray<double[]>();
		
		Map<Class<? extends Record>, Integer> observations = 
				new HashMap<Class<? extends Record>, Integer>();
		
		InsulinRecord lastInsulin = null;
		InsulinRecord lastInsulin2 = null;
		GlucoseRecord lastGlucose = null;
		
		List<CarbRecord> carbRecords = new ArrayList<CarbRecord>();
		List<ActivityRecord> activityRecords = new ArrayList<ActivityRecord>();
		
		boolean enoughObservations = false;
		
		// Walking from the highest index to 0 visits records oldest to newest, so the "last"
		// variables always hold the most recent earlier events.
		for (int i = records.size() - 1; i >= -1; i--) {		// index -1 stands for the situation at the requested time
			
			int today;
			boolean calculateDist = false;
			if (i >= 0) {
				Record record = records.get(i);
				today = record.secs;
				
				calculateDist = type.equals(record.getClass());
				
				// Counting stops once the threshold is met, because the flag never turns false
				// again.
				if (enoughObservations == false) {			
					if (observations.containsKey(record.getClass()) == false) {
						observations.put(record.getClass(), 1);
					} else {
						observations.put(record.getClass(),
								observations.get(record.getClass()) + 1);						
					}
					
					enoughObservations = isEnoughObservations(observations);					
				}
			} else {
				calculateDist = true;
				today = secs;
			}
			
			// Drops activity records more than 24 hours older than the current point.
			while (activityRecords.size() > 0 && activityRecords.get(0).secs < today - 60*60*24) {
				activityRecords.remove(0);
			}			

			// With carbs at 1000, 1500 and 2000 seconds, 1000 < 2000 - 900 is removed and 1500 and
			// 2000 are summed.
			while (carbRecords.size() > 1 && carbRecords.get(0).secs < 
					(carbRecords.get(carbRecords.size() - 1).secs - CARB_RECORDS_LIMIT)) {
				carbRecords.remove(0);
			}
			
			// Vectors start only after the minimum counts are met, which is what keeps the
			// dereferences below from meeting null state.
			if (calculateDist && enoughObservations) {
				double[] values = new double[NR_ITEMS]; 
				valuesList.put(i, values);
				
				values[TIME_OF_DAY_SLOT] = getSecondsSinceMidnight(today);
				
				values[GLUCOSE_SLOT] = lastGlucose.getValue();
				values[GLUCOSE_TIME_SLOT] = (today - lastGlucose.secs);
				values[INSULIN_SLOT] = lastInsulin.units;
				values[INSULIN_TIME_SLOT] = (today - lastInsulin.secs);
				values[INSULIN2_SLOT] = lastInsulin2.units;
				values[INSULIN2_TIME_SLOT] = (today - lastInsulin2.secs);
				
				// only take last 15 mins
				values[CARB_SLOT] = 0;
				for (CarbRecord carbRecord : carbRecords) {
					values[CARB_SLOT] += carbRecord.getValue();
				}
				values[CARB_TIME_SLOT] = (today - carbRecords.get(carbRecords.size() - 1).secs);		
				
				// only take last 24hours
				values[ACTIVITY_SLOT] = 0;
				for (ActivityRecord activityRecord : activityRecords) {
					values[ACTIVITY_SLOT] += activityRecord.getValue();
				}
			}
			
			// The state is updated after the vector is built, so a record's vector describes the
			// situation just before it and excludes the record itself.
			if (i >= 0) {
				Record record = records.get(i);
				if (record instanceof GlucoseRecord) {
					lastGlucose = (GlucoseRecord) record;
				} else if (record instanceof InsulinRecord) {
					// The previous latest insulin becomes the second latest, keeping the two most
					// recent doses.
					lastInsulin2 = lastInsulin;
					lastInsulin = (InsulinRecord) record;
				} else if (record instanceof CarbRecord) {
					carbRecords.add((CarbRecord) record);
				} else if (record instanceof ActivityRecord) {
					activityRecords.add((ActivityRecord) record);
				}
			}
		}
		return valuesList;
	}
	
	/**
	 * Returns scaled copies of the vectors under the same keys; the elapsed-time slots stay 0 in
	 * the copies.
	 */
	private SparseArray<double[]> getScales(SparseArray<double[]> valuesList) {
		SparseArray<double[]> scalesList = new SparseArray<double[]>();
		
		double[] scales = new double[NR_ITEMS];
		double[] sqrSums = new double[NR_ITEMS];

		// find root-mean-square of all variables
		// exclude the time slots
		for (int i = 0; i < valuesList.size(); i++) {
			for (Integer idx : Arrays.asList(TIME_OF_DAY_SLOT, 
					GLUCOSE_SLOT, INSULIN_SLOT, INSULIN2_SLOT, CARB_SLOT, ACTIVITY_SLOT)) {
				sqrSums[idx] += Math.pow(valuesList.valueAt(i)[idx], 2);			
			}
		}
		
		for (Integer idx : Arrays.asList(TIME_OF_DAY_SLOT, 
				GLUCOSE_SLOT, INSULIN_SLOT, INSULIN2_SLOT, CARB_SLOT, ACTIVITY_SLOT)) {			
			// Uses n - 1 as divisor: glucose values 3 and 4 give sqrt((9 + 16) / 1) = 5, scaled to
			// 0.6 and 0.8.
			scales[idx] = Math.sqrt(sqrSums[idx] / (valuesList.size() - 1));
		}
				
		// normalize variables
		for (int i = 0; i < valuesList.size(); i++) {
			double[] scaledValues = new double[NR_ITEMS];
			scalesList.put(valuesList.keyAt(i), scaledValues);
			
			for (Integer idx : Arrays.asList(TIME_OF_DAY_SLOT, 
					GLUCOSE_SLOT, INSULIN_SLOT, INSULIN2_SLOT, CARB_SLOT, ACTIVITY_SLOT)) {
				// A quantity that is 0 in every situation has scale 0; it stays 0 and adds nothing.
				scaledValues[idx] = scales[idx] == 0 ? 0 : valuesList.valueAt(i)[idx] / scales[idx];
			}			
		}
				
		return scalesList;
	}
			
	/**
	 * Builds a weight vector per key from that key's own elapsed times.
	 */
	private SparseArray<double[]> getWeights(SparseArray<double[]> valuesList) {
		SparseArray<double[]> weightsList = new SparseArray<double[]>();

		for (int i = 0; i < valuesList.size(); i++) {
			double[] weights = new double[NR_ITEMS];
			weightsList.put(valuesList.keyAt(i), weights);
			
			double[] values = valuesList.valueAt(i);		
			
			weights[TIME_OF_DAY_SLOT] = 0.5;
			// A glucose reading 2 hours old weighs 0.5, one 4 hours old 0.25.
			weights[GLUCOSE_SLOT] = Math.pow(2, -values[GLUCOSE_TIME_SLOT] / GLUCOSE_HALF_LIFE_SECS);
			weights[INSULIN_SLOT] = Math.pow(2, -values[INSULIN_TIME_SLOT] / INSULIN_HALF_LIFE_SECS);
			weights[INSULIN2_SLOT] = Math.pow(2, -values[INSULIN2_TIME_SLOT] / INSULIN2_HALF_LIFE_SECS);
			weights[CARB_SLOT] = Math.pow(2, -values[CARB_TIME_SLOT] / CARB_HALF_LIFE_SECS);
			weights[ACTIVITY_SLOT] = 0.5;
			
			double weightSum = 0;
			for (Integer idx : Arrays.asList(TIME_OF_DAY_SLOT, 
					GLUCOSE_SLOT, INSULIN_SLOT, INSULIN2_SLOT, CARB_SLOT, ACTIVITY_SLOT)) {				
				weightSum += weights[idx];
			}
			for (Integer idx : Arrays.asList(TIME_OF_DAY_SLOT, 
					GLUCOSE_SLOT, INSULIN_SLOT, INSULIN2_SLOT, CARB_SLOT, ACTIVITY_SLOT)) {			
				// Weights are normalised to sum to 1: with every elapsed time 0 the raw weights
				// 0.5, 1, 1, 1, 1, 0.5 become 0.1, 0.2, 0.2, 0.2, 0.2, 0.1.
				weights[idx] /= weightSum;
			}
		}
		
		return weightsList;
	}
	
	/**
	 * The first argument receives scaled values and the second weights, both keyed as in
	 * getValues, and both must contain key -1.
	 */
	private SparseArray<Double> getDistances(SparseArray<double[]> observations, 
			SparseArray<double[]> scales) {
		
		SparseArray<Double> distances = new SparseArray<Double>();
		
		for (int i = 0; i < observations.size(); i++) {
			double distance = 0;
			
			for (Integer idx : Arrays.asList(TIME_OF_DAY_SLOT, 
					GLUCOSE_SLOT, INSULIN_SLOT, INSULIN2_SLOT, CARB_SLOT, ACTIVITY_SLOT)) {
				// Each slot adds the record's weight times the reference's weight times the
				// squared difference of scaled values, so the entry for key -1 gets distance 0.
				distance += scales.get(observations.keyAt(i))[idx] *
						scales.get(-1)[idx] *
						Math.pow(observations.get(-1)[idx] - observations.valueAt(i)[idx], 2);
			}
			
			distances.put(observations.keyAt(i), distance);	
		}		
		
		return distances;
	}
	
	/**
	 * One ranked match: a past record and its distance to the requested situation.
	 */
	public static class MatchResult {
		public double distance;
		public Record record;
				
		public MatchResult(double distance, Record record) {
			super();
			this.distance = distance;
			this.record = record;
		}		
	}
		
	/**
	 * Works on a sorted copy, so the caller's list is left in its own order.
	 */
	public List<MatchResult> match(Date date, Class<? extends Record> typeClass,
			List<Record> records) {
		
		List<Record> recordList = new ArrayList<Record>(records);		
		Collections.sort(recordList, RecordDateComparator.NEWEST_FIRST);

		// Records at or after the requested second are the future relative to the date and are
		// removed from the front of the newest-first list.
		while (recordList.size() > 0 && recordList.get(0).secs >= date.getTime() / 1000) {
			recordList.remove(0);
		}
						
		// Seconds are narrowed to int, matching the int secs used throughout the vectors.
		SparseArray<double[]> valuesList = getValues(recordList, typeClass, 
				(int) (date.getTime() / 1000));
		
		SparseArray<double[]> scalesList = getScales(valuesList);
		SparseArray<double[]> weightsList = getWeights(valuesList);
			
		SparseArray<Double> distList = getDistances(scalesList, weightsList);
				
		// distances to -1 is invalid, since that is the record to be predicted
		distList.remove(-1);
		
		List<MatchResult> result = new ArrayList<MatchResult>();
		
		for (int i = 0; i < distList.size(); i++) {			
			// The SparseArray key is the record's index in the sorted copy, which maps each
			// distance back to its record.
			result.add(new MatchResult(distList.get(distList.keyAt(i)), 
					recordList.get(distList.keyAt(i))));			
		}
		
		// sort by lowest distance first
		Collections.sort(result, new Comparator<MatchResult>() {
			// Equal distances return 0; Collections.sort is stable, so ties keep the lower index,
			// which is the newer record.
			@Override
			public int compare(MatchResult lhs, MatchResult rhs) {
				if (lhs.distance < rhs.distance) {
					return -1;
				} else if (lhs.distance > rhs.distance) {
					return 1;
				} else {
					return 0;
				}				
			}			
		});
		
		return result;
	}	
}
