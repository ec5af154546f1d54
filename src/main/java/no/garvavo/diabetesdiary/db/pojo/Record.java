/*
 * Holds one diary entry: a timestamp, a type code, a comment, a modification time and its measured
 * values. The values sit in a map keyed by each RecordValue's value type, so a record holds at
 * most one value per type. Records travel between processes as Parcelables, so writeToParcel and
 * the Parcel constructor must handle the same fields in the same order. The value map goes through
 * Parcel's generic map support, which writes each RecordValue with its own Parcelable methods.
 */
package no.garvavo.diabetesdiary.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class Record implements Parcelable {
	private long id;
	
	private long date;
	private String comments;
	
	private int recordType;
	private long lastModified;
	
	private HashMap<Integer, RecordValue> recordValues;

	/**
	 * Type codes stored in recordType. They are not the same numbers as the RECORD_* codes in
	 * RecordIPCConstants (blood glucose is 2 here and 1 there), so a type passed between the two
	 * needs mapping.
	 */
	public static final int TYPE_ACTIVITY = 1;
	public static final int TYPE_BLOOD_GLUCOSE = 2;
	public static final int TYPE_CARBO = 3;
	public static final int TYPE_CONTINUOUS_ACTIVITY = 4;
	public static final int TYPE_INSULIN = 5;
	public static final int TYPE_STEPS = 6;
	public static final int TYPE_TRENDS = 7;
	public static final int TYPE_PERIODS = 8;
	public static final int TYPE_MEDICATION = 9;
	public static final int TYPE_WEIGHT = 10;
	public static final int TYPE_CALORIES = 11;
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}


	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getRecordType() {
		return recordType;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * When no map has been set, a new empty map is returned but not stored, so entries put into it
	 * are lost; addRecordValue keeps them.
	 */
	public HashMap<Integer,RecordValue> getRecordValues() {
		if(recordValues == null) return new HashMap<Integer,RecordValue>();
		return recordValues;
	}
	
	public void setRecordValues(HashMap<Integer,RecordValue> recordValues) {
		this.recordValues = recordValues;
	}
	
	
	public void addRecordValue(RecordValue rv){
		if(rv == null) return;
		if(recordValues == null){
			recordValues = new HashMap<Integer,RecordValue>();
		}
		// deleteRecordValue uses the same key, so adding a second value of one type replaces the
		// first; two VALUE_TYPE_GRAM values leave only the last.
		recordValues.put(rv.getValueType(),rv);
	}

	public void deleteRecordValue(RecordValue rv){
		if(recordValues != null && recordValues.size() >= 1 && rv != null){
			// Removes whichever value holds this type, even if it is a different object from rv.
			recordValues.remove(rv.getValueType());
		}
	}
	
	
	// PARCELABLES	
	@Override
	public int describeContents() {
		return 0;
	}

	public Record(){
	}
	
	public Record(Parcel in) {
		id = in.readLong();
		date = in.readLong();
		comments = in.readString();
		recordType = in.readInt();
		lastModified = in.readLong();
		recordValues = new HashMap<Integer, RecordValue>();
		// The class loader lets the map's RecordValue entries be rebuilt from the parcel.
		recordValues = in.readHashMap(Record.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeLong(id);
		dest.writeLong(date);
		dest.writeString(comments);
		dest.writeInt(recordType);
		dest.writeLong(lastModified);
		dest.writeMap(recordValues);
	}

	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		public Record createFromParcel(Parcel in) {
			return new Record(in); 
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
	
	/**
	 * Takes a Record rather than an Object, so it is used only where the argument is typed as
	 * Record. Comments and lastModified play no part. A null map and an empty map compare equal.
	 * Values match only when they are the same objects, as RecordValue does not override equals.
	 */
	public boolean equals(Record rec) {
		if (rec == null)
			return false;
		
		return (rec.getDate() == getDate()
				&& rec.getRecordType() == getRecordType()
				&& rec.getId() == getId() 
				&& rec.getRecordValues().equals(getRecordValues()));
	}
}
