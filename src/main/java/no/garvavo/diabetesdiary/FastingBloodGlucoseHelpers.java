/*
 * Classifies fasting glucose values against a fixed target range and loads fasting glucose
 * records. The public loaders differ only in the start time they compute. They funnel into the
 * Calendar overload, which opens a SyncDBSession, runs the query and closes the session in
 * finally. A record counts as fasting when its time label is before_breakfast.
 */
package no.garvavo.diabetesdiary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

public class FastingBloodGlucoseHelpers {
		
	public static final int BACKGROUND_COLOR_GOOD = 0x6453C047;
	public static final int BACKGROUND_COLOR_LOW = 0x64EF4F4F;
	public static final int BACKGROUND_COLOR_MEDIUM_HIGH = 0x64FFC600;
	public static final int BACKGROUND_COLOR_HIGH = 0x64E65100;

	/**
	 * Bounds are built with UnitTools.MmolToMgdl, so callers must pass glucose values in the unit
	 * that method returns.
	 */
	public static final double FASTING_BLOOD_GLUCOSE_TARGET_RANGE_LOW = UnitTools.MmolToMgdl(4.0);
	public static final double FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH = UnitTools.MmolToMgdl(6.0);
	public static final double FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH_2 = UnitTools.MmolToMgdl(8.0);
	public static final double FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH_3 = UnitTools.MmolToMgdl(10.0);

	private static final String FASTING_TIME_INTERVAL_START = "05:00";
	private static final String FASTING_TIME_INTERVAL_STOP = "09:00";

	/**
	 * Both bounds are inclusive, and the two checks below are strict. For any value exactly one of
	 * the three methods returns true.
	 */
	public static boolean isFastingGlucoseInTargetRange(int currentGlucose) {
		return currentGlucose >= FASTING_BLOOD_GLUCOSE_TARGET_RANGE_LOW && currentGlucose <= FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH;
	}
	
	public static boolean isFastingGlucoseBelowTargetRange(int currentGlucose) {
		return currentGlucose < FASTING_BLOOD_GLUCOSE_TARGET_RANGE_LOW;
	}
	
	public static boolean isFastingGlucoseAboveTargetRange(int currentGlucose) {
		return currentGlucose > FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH;
	}
	
	/**
	 * Starting at the epoch lets the query return every matching record.
	 */
	public static List<Record> getFastingBloodGlucose(DBManager dbMgr) {
		Calendar beginTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		beginTime.setTimeInMillis(0);
		return getFastingBloodGlucose(dbMgr, beginTime);
	}

	/**
	 * After trimming to UTC midnight, the start moves back previousDays - 1 days. previousDays = 7
	 * starts six days back, covering seven calendar days including today. previousDays = 1 starts
	 * today.
	 */
	public static List<Record> getFastingBloodGlucose(DBManager dbMgr, int previousDays) {
		Calendar beginTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		Utils.trimToMidnight(beginTime);
		beginTime.add(Calendar.DAY_OF_MONTH, -previousDays +1);
		return getFastingBloodGlucose(dbMgr, beginTime);
	}

	public static List<Record> getFastingBloodGlucose(DBManager dbMgr, Calendar beginTime) {
		SyncDBSession dbSession = null;
		
		try {
			dbSession = new SyncDBSession(dbMgr);
			return getFastingBloodGlucose(dbSession, beginTime);
			
		} finally  {
			// The session is closed even when the query throws.
			dbSession.close();
		}
	}

	private static List<Record> getFastingBloodGlucose(SyncDBSession dbSession, Calendar beginTime) {
		
		/* Use labels that the user possibly had set on blood glucose records */
		return getFastingBloodGlucoseUsingLabels(dbSession, beginTime);
		
	}

	private static List<Record> getFastingBloodGlucoseUsingLabels(SyncDBSession dbSession, Calendar beginTime) {
		
		// The filter compares the record's seconds with the begin time in whole seconds and skips
		// deleted records. Results come oldest first.
		return dbSession.queryRecords(GlucoseRecord.class, 
						Query.where("time_label=\"before_breakfast\" AND " 
								+ FieldName.RECORD_SECS + ">=" + (int)(beginTime.getTimeInMillis()/1000) 
								+ " AND " + FieldName.RECORD_DELETED + "=" + Query.value(false)),
						Query.orderby(FieldName.RECORD_SECS + " ASC"));
	}

	private static List<Record> getFastingBloodGlucoseUsingHeuristics(SyncDBSession dbSession, Calendar beginTime) {
		
				List<Record>records = dbSession.queryRecords(GlucoseRecord.class, 
						Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)  
								+ " AND " + FieldName.RECORD_SECS + ">=" + (int)(beginTime.getTimeInMillis()/1000)
								+ " AND time(" + FieldName.RECORD_SECS + ", \"unixepoch\") BETWEEN \'"
								+ FASTING_TIME_INTERVAL_START + "\' AND \'" +  FASTING_TIME_INTERVAL_STOP +"\'"),
						Query.orderby(FieldName.RECORD_SECS + " ASC"));
				
				List<Record> returnList = new ArrayList<Record>();
				Calendar currentCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				Calendar oldCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				oldCal.setTimeInMillis(0);
				
				for( Record r : records) {
					currentCal.setTimeInMillis(Long.valueOf(r.secs)*1000);
					if(currentCal.compareTo(oldCal) >= 0) {
						returnList.add(r);
						oldCal.setTimeInMillis(currentCal.getTimeInMillis());
						Utils.trimToMidnight(oldCal);	// Trim old calendar to midnight and add one day to it
						oldCal.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
				return returnList;
	}

}
