/*
 * One measured value belonging to a record. The value itself is an untyped Object whose expected
 * type is set by valueType, alongside fields for its row, comment and server sync state. When
 * parcelled, the plain fields go first and the value goes last, encoded by a switch on valueType.
 * Only the types with a case there carry their value, so period and trend values arrive with a
 * null value. Numbers are coerced through their string form before writing. The class is also
 * Serializable, for use with RecordValueSerializer.
 */
package no.garvavo.diabetesdiary.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

public class RecordValue implements Parcelable, Serializable{
	/**
	 * Kept fixed so Java serialization can still read bytes written earlier; changing it makes
	 * ObjectInputStream reject them.
	 */
	private static final long serialVersionUID = 7754616850084371782L;

	private long id;
	private long recordId;
	private String comments;
	private int valueType;
	/**
	 * Holds an Integer, Float, Long or byte[] depending on valueType, as the constant docs below
	 * describe; nothing here enforces that.
	 */
	private Object value;
	private boolean sentToServer = false;
	private String serverKey;
	private String externalID;
	
	public boolean isSentToServer() {
		return sentToServer;
	}

	public void setSentToServer(boolean sentToServer) {
		this.sentToServer = sentToServer;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public long getId() {
		return id;
	}

	public String getComments() {
		return comments;
	}

	public Object getValue() {
		return value;
	}

	public int getValueType() {
		return valueType;
	}

	public long getRecordId() {
		return recordId;
	}

	public String getExternalID() {
		return externalID;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	/**
	 * Value:	Minutes (integer)
	 * Connection: Record ( TYPE_ACTIVITY )
	 */
	public static final int VALUE_TYPE_MINUTES = 1;
	
	public static final int VALUE_TYPE_MGDL = 2;
	
	/**
	 * Value:	Grams
	 * Connection: Record ( TYPE_CARBO )
	 */
	public static final int VALUE_TYPE_GRAM = 3;
	
	/**
	 * Value:	Insulin Units (float)
	 * Connection: Record ( TYPE_INSULIN )
	 */
	public static final int VALUE_TYPE_INSULIN = 4;
	
	
	/**
	 * Value:	Type (Integer)
	 * Connection: Record ( TYPE_PERIODS )
	 */
	public static final int VALUE_TYPE_PERIOD_TYPE = 5;
	
	/**
	 * Value:	Time/date of period (Long)
	 * Connection: Record ( TYPE_PERIODS )
	 */
	public static final int VALUE_TYPE_PERIOD_DATA_TIME = 6;

	/**
	 * Value:	Value of period (Integer)
	 * Connection: Record ( TYPE_PERIODS )
	 */
	public static final int VALUE_TYPE_PERIOD_DATA_VALUE = 7;
	
	/**
	 * Value:	Variance of period (Float)
	 * Connection: Record ( TYPE_PERIODS )
	 */
	public static final int VALUE_TYPE_PERIOD_DATA_VARIANCE = 8;
	
	/**
	 * Value:	Value for period (Integer)
	 * Connection: Record ( TYPE_PERIODS )
	 */
	public static final int VALUE_TYPE_PERIOD_VALUE = 9;

	
	/**
	 * Value:	Calculated date (Long)
	 * Connection: Record ( TYPE_TRENDS )
	 */
	public static final int VALUE_TYPE_TREND_CALCULATED_DATE = 10;

	/**
	 * Value:	Value for trend (Integer)
	 * Connection: Record ( TYPE_TRENDS )
	 */
	public static final int VALUE_TYPE_TREND_VALUE = 11;
	
	/**
	 * Value:	Derivate for trend (Float)
	 * Connection: Record ( TYPE_TRENDS )
	 */
	public static final int VALUE_TYPE_TREND_DERIV = 12;
	

	/**
	 * Value:	Trend length (Integer)
	 * Connection: Record ( TYPE_TRENDS )
	 */
	public static final int VALUE_TYPE_TREND_ENGHT = 13;
	
	
	/**
	 * Value:	Amount of steps (int)
	 * Connection: Record  (TYPE_STEPS)
	 */
	public static final int VALUE_TYPE_STEPS = 14;
	
	/**
	 * Value:	Pedometer resolution (byte[])
	 * Connection: Record ( TYPE_STEPS )
	 */
	public static final int VALUE_TYPE_STEPS_ARRAY_RESOLUTION = 15;
	
	
	/**
	 * Value	kJ
	 * Connection: Record( TYPE_CALORIES);
	 */
	public static final int VALUE_TYPE_UNIT  = 16;
	
	/**
	 * Value	kcal
	 * Connection: Record( TYPE_CALORIES);
	 */
	public static final int VALUE_TYPE_KCAL = 17;
	
	public RecordValue(){};
	
	/**
	 * Parses the string form of value, so an Integer 12 or a String "12" gives 12, while a Float
	 * 5.5 ("5.5") fails. A null value or a failed parse is logged and gives -1, which looks the
	 * same as a stored -1.
	 */
	private int getInt(){
		try{
			return Integer.valueOf(value.toString());
		}catch(Exception e){
			Log.e("RecordValue","Integer value expected but was not. Value was: " + (value == null? "null":"'" + value.toString() + "'"));
			return -1;
		}
	}
	
	/**
	 * Same approach for floats: an Integer 3 becomes "3" and then 3.0. Null or unparsable values
	 * give -1.
	 */
	private float getFLoat(){
		try{
			return Float.valueOf(value.toString());
		}catch(Exception e){
			Log.e("RecordValue","Float value expected but was not. Value was: " + (value == null? "null":"'" + value.toString() + "'"));
			return -1;
		}
	}
	
	// PARCELABLES	
	@Override
	public int describeContents() {
		return 0;
	}

	public RecordValue(Parcel in) {
		id = in.readLong();
		comments = in.readString();
		// valueType is read before the value because it selects how the value was encoded.
		valueType = in.readInt();
		// Written as 1 or 0; any other int reads as false.
		sentToServer = in.readInt() == 1 ? true : false;
		serverKey = in.readString();
		externalID  = in.readString();

		// Must mirror the switch in writeToParcel case by case. recordId is not in the parcel, so
		// it comes back as 0. If reading fails, the error is logged and value stays null.
		try{
			switch(valueType){
			case VALUE_TYPE_MINUTES:
				value = in.readInt();
				break;
			case VALUE_TYPE_MGDL:
				value = in.readInt();
				break;
			case VALUE_TYPE_GRAM:
				value = in.readInt();
				break;
			case VALUE_TYPE_INSULIN:
				value = in.readFloat();
				break;				
			case VALUE_TYPE_STEPS:
				value = in.readInt();
				break;
				
			case VALUE_TYPE_STEPS_ARRAY_RESOLUTION:
				// Reads the length and bytes written by writeByteArray; a null array written there
				// reads back as null.
				value = in.createByteArray();
				break;
			case VALUE_TYPE_KCAL:
				value = in.readInt();
				break;
			case VALUE_TYPE_UNIT:
				value = in.readInt();
				break;
				
		}	
		}catch(Exception e){
			Log.e("RecordValue","Error when reading parcel in: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {		
		out.writeLong(id);
		out.writeString(comments);
		out.writeInt(valueType);
		out.writeInt(sentToServer ? 1 : 0);
		out.writeString(serverKey);
		out.writeString(externalID);
		// Types without a case write nothing for the value, which matches the reader skipping
		// them.
		switch(valueType){
			case VALUE_TYPE_MINUTES:
				// getInt turns an unparsable value into -1 rather than failing the parcel.
				out.writeInt(getInt());
				break;
		
			case VALUE_TYPE_MGDL:
				out.writeInt(getInt());
				break;
			case VALUE_TYPE_GRAM:
				out.writeInt(getInt());
				break;
			case VALUE_TYPE_INSULIN:
				out.writeFloat(getFLoat());
				break;				
			case VALUE_TYPE_STEPS:
				out.writeInt(getInt());
				break;
			case VALUE_TYPE_STEPS_ARRAY_RESOLUTION:
				// Here value must be a byte[] or null; any other type throws ClassCastException
				// out of writeToParcel.
				out.writeByteArray((byte[])value);
				break;
			case VALUE_TYPE_KCAL:
				out.writeInt(getInt());
				break;
			case VALUE_TYPE_UNIT:
				out.writeInt(getInt());
				break;
			}	
	}

	public static final Parcelable.Creator<RecordValue> CREATOR = new Parcelable.Creator<RecordValue>() {
		public RecordValue createFromParcel(Parcel in) {
			return new RecordValue(in); 
		}

		public RecordValue[] newArray(int size) {
			return new RecordValue[size];
		}
	};
	
}
