/*
 * Converts between the older per-kind record classes and the database Record, which holds a
 * numeric record type plus RecordValue entries each tagged with a value type. It also packs
 * statistics Trend and Period objects into that same Record form. Both directions must agree on
 * fixed code pairs: activity 1/1, glucose 2/2, carbs 3/3, continuous activity 4/1, insulin 5/4,
 * steps 6 with values 1, 14 and 15, trend 7 with 10–13, period 8 with 5–9, medication 9/16, weight
 * 10/3 and calories 11/17. The list helpers loop over the single-item converters, and no state is
 * kept between calls.
 */
package no.garvavo.diabetesdiary.db.pojo;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.PeriodSet;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.RecordID;
import no.garvavo.diabetesdiary.record.StepsRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;

public class RecordsConverter {

	
	//********** Converter - Old Records <-> New Records  ************************************

	/**
	 * Converts a list of old records to a list of new records.
	 */
	public static List<Record> convertOldRecordsToNewRecords(List<no.garvavo.diabetesdiary.record.Record> records) {
		// A fresh list is returned even for null or empty input, so callers never receive null
		// here.
		List<Record> newRecords = new ArrayList<Record>();
		
		if (records == null || records.size() == 0)
			return newRecords;
			
		for (no.garvavo.diabetesdiary.record.Record record : records) {
			Record newRecord = convertOldRecordToNewRecord(record);
			// convertOldRecordToNewRecord returns null only for a null input, so null entries in
			// the list are skipped and the result can be shorter than the input.
			if (newRecord != null)
				newRecords.add(newRecord);
		}
		
		return newRecords;
	}

	
	/**
	 * Converts the old way of representing a record to the new way
	 */
	public static Record convertOldRecordToNewRecord(no.garvavo.diabetesdiary.record.Record recordToConvert) {
		if (recordToConvert == null)
			return null;

		// Each conversion produces one Record whose main RecordValue is added last. The steps
		// branch adds two extra values before it.
		Record recordConverted = new Record();
		RecordValue recordValue = new RecordValue();
		
		//Get common info from recordToConvert
		RecordID id = recordToConvert.getID();
		// The id is copied only when the old record carries a LongRecordID; any other RecordID
		// kind leaves the new record's id unset.
		if (id != null && id instanceof RecordsConverter.LongRecordID)
			recordConverted.setId( ((RecordsConverter.LongRecordID)id).getID());
		recordConverted.setDate(recordToConvert.secs);
		recordConverted.setLastModified(recordToConvert.getLastModified());
		recordConverted.setComments(recordToConvert.comments);
		// The server key travels on the main value rather than on the Record, and
		// convertRecordToOldRecord reads it back from that value.
		recordValue.setServerKey(recordToConvert.getServerKey());
			
		// The if/else chain stops at the first matching class. A record that matches none is still
		// returned, with no record type set and a main value that holds only the server key.
		if (recordToConvert instanceof ActivityRecord) {
			recordConverted.setRecordType(1);
			
			recordValue.setValue(((ActivityRecord)recordToConvert).getValue());
			recordValue.setValueType(1);
		}
		else if (recordToConvert instanceof CarbRecord) {
			recordConverted.setRecordType(3);
			
			recordValue.setValue(((CarbRecord)recordToConvert).getValue());
			recordValue.setValueType(3);
		}
		else if (recordToConvert instanceof CaloriesRecord) {
			recordConverted.setRecordType(11);
			
			recordValue.setValue(((CaloriesRecord)recordToConvert).getValue());
			recordValue.setValueType(17);
		}
		else if ((recordToConvert instanceof ContinuousActivityRecord)) {
			// Continuous activity reuses value type 1, the same as plain activity, so only record
			// type 4 tells the two apart.
			recordConverted.setRecordType(4);
			
			recordValue.setValue(((ContinuousActivityRecord)recordToConvert).getValue());
			recordValue.setValueType(1);
		}
		else if (recordToConvert instanceof GlucoseRecord) {
			recordConverted.setRecordType(2);
			
			recordValue.setValue(((GlucoseRecord)recordToConvert).getValue());
			recordValue.setValueType(2);
		}
		else if (recordToConvert instanceof InsulinRecord) {
			recordConverted.setRecordType(5);
			
			recordValue.setValue(((InsulinRecord)recordToConvert).units);
			recordValue.setValueType(4);
		}
		else if (recordToConvert instanceof WeightRecord) {
			// Weight is stored under value type 3, the same value type as carbs. The reverse
			// conversion still finds it because it switches on record type 10 first.
			recordConverted.setRecordType(10);
			
			recordValue.setValue(((WeightRecord)recordToConvert).getValue());
			recordValue.setValueType(3);
		}
		else if (recordToConvert instanceof MedicationRecord) {
			recordConverted.setRecordType(9);
			
			recordValue.setValue(((MedicationRecord)recordToConvert).getValue());
			recordValue.setValueType(16);
		}
		else if (recordToConvert instanceof StepsRecord) {
			// Steps keep three values: the step value under type 1, the step count under type 14
			// and the per-minute step bytes under type 15.
			recordConverted.setRecordType(6);
			
			StepsRecord stepRecord = (StepsRecord)recordToConvert;
			recordValue.setValue(stepRecord.getValue());
			recordValue.setValueType(1);
			
			RecordValue numberOfSteps = new RecordValue();
			numberOfSteps.setValue(stepRecord.getNumberOfSteps());
			numberOfSteps.setValueType(14);
			recordConverted.addRecordValue(numberOfSteps);
			
			RecordValue bytes = new RecordValue();
			bytes.setValue(stepRecord.getByteMinuteSteps());
			bytes.setValueType(15);
			recordConverted.addRecordValue(bytes);
		}
		

		// The main value is added after the branch, so every converted record ends up with it,
		// including records of unsupported kinds.
		recordConverted.addRecordValue(recordValue);
		
		return recordConverted;
	}
	
	
	public static List<no.garvavo.diabetesdiary.record.Record> convertRecordsToOldRecords(List<Record> records) {
		// Never returns null. Records of an unsupported type, or missing their expected value,
		// convert to null and are dropped from the result.
		List<no.garvavo.diabetesdiary.record.Record> recordsConverted = new ArrayList<no.garvavo.diabetesdiary.record.Record>();
		
		if (records == null || records.size() == 0)
			return recordsConverted;
			
		for (Record record : records) {
			no.garvavo.diabetesdiary.record.Record recordOld = convertRecordToOldRecord(record);
			if (recordOld != null)
				recordsConverted.add(recordOld);
		}
		
		return recordsConverted;
	}

	
	
	public static no.garvavo.diabetesdiary.record.Record convertRecordToOldRecord(Record recordToConvert) {
		if (recordToConvert == null)
			return null;

		// This stays null unless a case builds a record, so unsupported types and cases whose
		// value is missing return null.
		no.garvavo.diabetesdiary.record.Record recordConverted = null;
		
		//Get common info from recordToConvert
		int secs = (int) recordToConvert.getDate();
		// A LongRecordID is always wrapped, even if the Record never had an id set.
		LongRecordID id = new LongRecordID(recordToConvert.getId());
		HashMap<Integer, RecordValue> values = recordToConvert.getRecordValues();
		RecordValue recordValue;
		
		// Record values are looked up by their value type
		switch (recordToConvert.getRecordType()) {
		case 1: // activity
			// Each case reads only the value type that its forward branch wrote, and any other
			// values in the map are ignored.
			recordValue = values.get(1);
			if(recordValue != null){
				int valueType = (recordValue == null)? 0 : Integer.valueOf(recordValue.getValue().toString());
	
				recordConverted = new ActivityRecord(secs, valueType, recordToConvert.getComments());
				((ActivityRecord) recordConverted).setID(id);
				((ActivityRecord) recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((ActivityRecord) recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		case 3: // carbs
			recordValue = values.get(3);
			if(recordValue != null){
				// The value is parsed from its string form, so it must look like an int: "120"
				// gives 120, while "5.5" throws NumberFormatException out of this method.
				int valueType = Integer.valueOf(recordValue.getValue().toString());
	
				// Comments come from the record's own comments, as in the activity and steps cases.
				recordConverted = new CarbRecord(secs, valueType, recordToConvert.getComments());
				((CarbRecord) recordConverted).setID(id);
				((CarbRecord) recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((CarbRecord) recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		case 11: // calories
			recordValue = values.get(17);
			if(recordValue != null){
				int valueType = Integer.valueOf(recordValue.getValue().toString());
	
				recordConverted = new CaloriesRecord(secs, valueType, recordToConvert.getComments());
				((CaloriesRecord) recordConverted).setID(id);
				((CaloriesRecord) recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((CaloriesRecord) recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		case 4: // continuous activity
			recordValue = values.get(1);
			if(recordValue != null){
				int valueType = Integer.valueOf(recordValue.getValue().toString());
	
				recordConverted = new ContinuousActivityRecord(secs, valueType, recordToConvert.getComments());
				((ContinuousActivityRecord) recordConverted).setID(id);
				((ContinuousActivityRecord)recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((ContinuousActivityRecord)recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		case 2: // blood glucose
			recordValue = values.get(2);
			if(recordValue != null){
				int valueType = Integer.valueOf(recordValue.getValue().toString());
	
				recordConverted = new GlucoseRecord(secs, valueType, recordToConvert.getComments());
				((GlucoseRecord) recordConverted).setID(id);
				((GlucoseRecord)recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((GlucoseRecord)recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		case 5: // insulin
			recordValue = values.get(4);
			if(recordValue != null){
				// Insulin alone is parsed as a float, so fractional doses survive: "4.5" becomes
				// 4.5f.
				float valueType = Float.valueOf(recordValue.getValue().toString());
	
				recordConverted = new InsulinRecord(secs, valueType, recordToConvert.getComments());
				((InsulinRecord) recordConverted).setID(id);
				((InsulinRecord) recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((InsulinRecord)recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		case 9: // medication
			recordValue = values.get(16);
			if(recordValue != null){
				int valueType = Integer.valueOf(recordValue.getValue().toString());
	
				recordConverted = new MedicationRecord(secs, valueType, recordToConvert.getComments());
				((MedicationRecord) recordConverted).setID(id);
				((MedicationRecord)recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((MedicationRecord)recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		case 6: // steps
			recordValue = values.get(1);
			// A steps record is built even with no values present. A missing type-1 value gives 0
			// steps, and a missing type-15 value gives null minute bytes.
			int valueValue = (recordValue == null)? 0 : Integer.valueOf(recordValue.getValue().toString());
			recordValue = values.get(15);
			byte[] minutes;
			try {
				// The stored minute object is serialized back to bytes. If that throws
				// IOException, the record is still built, with null bytes.
				minutes = (recordValue == null)? null : RecordValueSerializer.getValueSerialized(recordValue.getValue());
			} catch (IOException e) {
				minutes = null;
				e.printStackTrace();
			}
			
			recordConverted = new StepsRecord(secs, valueValue, minutes, recordToConvert.getComments());
			((StepsRecord) recordConverted).setID(id);
			((StepsRecord) recordConverted).setLastModified((int)recordToConvert.getLastModified());
			// The server key is taken from the type-1 value, where the forward conversion put it;
			// with no type-1 value the key is left unset.
			if (values.get(1) != null)
				((StepsRecord) recordConverted).setServerKey(values.get(1).getServerKey());
			break;
		case 10: // weight
			recordValue = values.get(3);
			if(recordValue != null){
				int valueType = Integer.valueOf(recordValue.getValue().toString());
	
				recordConverted = new WeightRecord(secs, valueType, recordToConvert.getComments());
				((WeightRecord) recordConverted).setID(id);
				((WeightRecord)recordConverted).setLastModified((int)recordToConvert.getLastModified());
				((WeightRecord)recordConverted).setServerKey(recordValue.getServerKey());
			}
			break;
		default:
			// Unsupported types, including trend 7 and period 8, are logged at info level, and the
			// method returns null for them.
			Log.i("RecordsConverterToOld", "Record not supported for conversion. Type:"+ recordToConvert.getRecordType());
		}

		return recordConverted;
	}

	/********* converter - long <-> LongRecordID ************************************/
	public static class LongRecordID extends RecordID {
		
		/**
		 * Explicit Java serialization version ID; changing it makes previously serialized
		 * LongRecordID data unreadable.
		 */
		private static final long serialVersionUID = 5919162731395605759L;
		
		private long id;
		
		public LongRecordID(long id) {
			this.id = id;
		}
		
		public long getID() {
			return id;
		}
	}
	
	public static LongRecordID convertIDToLongRecordID(long id) {
		return new LongRecordID(id);
	}

	public static long convertLongRecordIDToID(LongRecordID recordId) {
		// A null id converts to 0, so a result of 0 does not distinguish a missing id from an id
		// of 0.
		return (recordId == null)? 0 : recordId.getID();
	}

	
	
	/********* converter - Trend <-> Record ************************************/
	/**
	 * Converts a trend into records using the DB structure
	 */
	public static Record convertTrendToRecord(Trend trend) {
		Record record = new Record();
		// The last-modified time is the current time in whole seconds, for example 5,123 ms gives
		// 5. Date and id are left unset.
		record.setLastModified(System.currentTimeMillis() / 1000);
		record.setRecordType(7);
		
		RecordValue rvEnd = new RecordValue();
		rvEnd.setValue(trend.end);
		rvEnd.setValueType(10);

		RecordValue rvValue = new RecordValue();
		rvValue.setValue(trend.value);
		rvValue.setValueType(11);

		RecordValue rvDeriv = new RecordValue();
		rvDeriv.setValue(trend.deriv);
		rvDeriv.setValueType(12);

		RecordValue rvLength = new RecordValue();
		rvLength.setValue(trend.length);
		rvLength.setValueType(13);

		record.addRecordValue(rvEnd);
		record.addRecordValue(rvValue);
		record.addRecordValue(rvDeriv);
		record.addRecordValue(rvLength);
		
		return record;
	}
	
	public static Trend convertRecordToTrend(Record record) {
		if (record == null)
			return null;

		double end = 0.0;
		double value = 0.0;
		double deriv = 0.0;
		double length = 0.0;

		// Values are matched by their value type, not by the map key. Unknown types are skipped
		// and any missing field stays 0.0, so a record holding only type 11 = "2.5" gives Trend(0,
		// 2.5, 0, 0).
		for (Map.Entry<Integer, RecordValue> recordValueMapEntry : record.getRecordValues().entrySet()) {
			RecordValue recordValue = recordValueMapEntry.getValue();
			if (recordValue == null)
				continue;
			
			switch (recordValue.getValueType()) {
			case 10: // end
				// Parsing goes through toString, so the stored object can be anything whose string
				// form is a decimal number.
				end = new Double(recordValue.getValue().toString());
				break;
			case 11: // value
				value = new Double(recordValue.getValue().toString());
				break;
			case 12: // derivative
				deriv = new Double(recordValue.getValue().toString());
				break;
			case 13: // length
				length = new Double(recordValue.getValue().toString());
				break;
			}
		}
		
		Trend trend = new Trend(end, value, deriv, length);
		
		return trend;
	}

	public static TrendSet convertRecordsToTrendSet(List<Record> recordList) {
		if (recordList == null)
			return null;
		
		TrendSet trendSet = new TrendSet();
		
		List<Trend> trendList = new ArrayList<Trend>();
		for (Record record : recordList) {
			// A null record becomes a null Trend entry in the list; it is not skipped.
			trendList.add(convertRecordToTrend(record));
		}
		trendSet.setTrends(trendList);
		
		return trendSet;
	}
	
	public static List<Record> convertTrendSetToRecords(TrendSet trendSet) {
		if (trendSet == null)
			return null;
		
		List<Record> recordList = new ArrayList<Record>();
		List<Trend> trends = trendSet.getTrends();
		
		// getTrends() must return a non-null list for this loop.
		for (Trend trend : trends) {
			recordList.add(convertTrendToRecord(trend));
		}
		
		return recordList;
	}
	
	

	/********* converter - Period <-> Record ************************************/
	/**
	 * 
	 * @param period Period to turn to a Record
	 * @return Record
	 */
	public static Record convertPeriodToRecord(Period period) {
		Record record = new Record();
		// Unlike a trend, a period keeps its own last-modified time instead of taking the current
		// time.
		record.setLastModified(period.getLastModified());
		record.setRecordType(8);
		
		//Add record values from period
		RecordValue rvTime = new RecordValue();
		rvTime.setValue(period.time);
		rvTime.setValueType(6);

		RecordValue rvValue = new RecordValue();
		rvValue.setValue(period.value);
		rvValue.setValueType(9);

		RecordValue rvType = new RecordValue();
		rvType.setValue(period.type);
		rvType.setValueType(5);

		RecordValue rvVariance = new RecordValue();
		rvVariance.setValue(period.variance);
		rvVariance.setValueType(8);

		RecordValue rvPvalue = new RecordValue();
		rvPvalue.setValue(period.pValue);
		rvPvalue.setValueType(7);

		record.addRecordValue(rvTime);
		record.addRecordValue(rvValue);
		record.addRecordValue(rvType);
		record.addRecordValue(rvVariance);
		record.addRecordValue(rvPvalue);
		
		return record;
	}
	
	public static Period convertRecordToPeriod(Record record) {
		if (record == null)
			return null;

		Period.Type periodType = null;
		double[] time = null;
		double[] value = null;
		double[] variance = null;
		double pValue = 0.0;

		// Values are matched by value type. Missing ones leave the type and the array fields null
		// and pValue at 0.0, and the record's lastModified is not carried into the Period.
		for (Map.Entry<Integer, RecordValue> recordValueMapEntry : record.getRecordValues().entrySet()) {
			RecordValue recordValue = recordValueMapEntry.getValue();
			if (recordValue == null)
				continue;
			
			switch (recordValue.getValueType()) {
			case 5: // type
				// These direct casts need the stored objects to be a Period.Type and double
				// arrays. Any other runtime type throws ClassCastException.
				periodType = (Period.Type) recordValue.getValue();
				break;
			case 6: // time
				time = (double[]) recordValue.getValue();
				break;
			case 7: // p-value
				// pValue alone goes through its string form, so either a number or a numeric
				// string works.
				pValue = new Double(recordValue.getValue().toString());
				break;
			case 8: // variance
				variance = (double[]) recordValue.getValue();
				break;
			case 9: // value
				value = (double[]) recordValue.getValue();
				break;
			}
		}
		
		Period period = new Period();
		period.pValue = pValue;
		period.time = time;
		period.type = periodType;
		period.value = value;
		period.variance = variance;
		
		return period;
	}

	public static PeriodSet convertRecordsToPeriodSet(List<Record> recordList) {
		if (recordList == null)
			return null;
		
		List<Period> periodList = new ArrayList<Period>();
		for (Record record : recordList) {
			// A null record becomes a null Period entry in the list.
			periodList.add(convertRecordToPeriod(record));
		}
		
		// The set is stamped with the current time, not with a time taken from the records.
		Date date = new Date(System.currentTimeMillis());
		PeriodSet periodSet = new PeriodSet(date, periodList);
		
		return periodSet;
	}

	public static List<Record> convertPeriodSetToRecords(PeriodSet periodSet) {
		if (periodSet == null)
			return null;
		
		List<Record> recordList = new ArrayList<Record>();
		List<Period> periods = periodSet.getPeriods();
		
		// getPeriods() must return a non-null list for this loop.
		for (Period period : periods) {
			recordList.add(convertPeriodToRecord(period));
		}
		
		return recordList;
	}

}
