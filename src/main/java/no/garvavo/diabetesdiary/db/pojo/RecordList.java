/*
 * Wraps a list of Records so it can be sent as one Parcelable. The list is written with
 * Parcel.writeList and rebuilt by appending into the field's list.
 */
package no.garvavo.diabetesdiary.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RecordList implements Parcelable {
	/**
	 * Starts non-null so the Parcel constructor has a list to read into.
	 */
	private List<Record> recordList = new ArrayList<Record>();

	public RecordList(){ }

	public void setRecordList(List<Record> recordList) {
		this.recordList = recordList;
	}

	public List<Record> getRecordList() {
		return recordList;
	}
	
	// PARCELABLES	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public RecordList(Parcel in) {
		try{
			// Any failure while reading is swallowed. Records added before the failure stay in the
			// list and the rest are dropped.
			in.readList(recordList, RecordList.class.getClassLoader());
		}catch(Exception e){}
		setRecordList(recordList);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeList(recordList);
	}

	public static final Parcelable.Creator<RecordList> CREATOR = new Parcelable.Creator<RecordList>() {
		public RecordList createFromParcel(Parcel in) {
			return new RecordList(in); 
		}

		public RecordList[] newArray(int size) {
			return new RecordList[size];
		}
	};
	
	
}
