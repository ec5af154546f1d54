/*
 * Holds the record counts for one record type: the total and the counts for the previous year,
 * month and week. Statistics stores it in its per-type map under recordType and sums these counts
 * into its own totals. As a Parcelable, it writes and reads five ints in one fixed order.
 */
package no.garvavo.diabetesdiary.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class StatisticsPerTypeOfRecord implements Parcelable {
	
	/**
	 * Statistics uses this as the key when storing and removing the entry, so two entries with the
	 * same type replace each other there.
	 */
	private int recordType;

	private int totalNumberOfRecords;
	private int numberOfRecordsPreviousYear;
	private int numberOfRecordsPreviousMonth;
	private int numberOfRecordsPreviousWeek;
	
	
	
	
	public StatisticsPerTypeOfRecord() {
		super();
	}

	
	
	
	public int getRecordType() {
		return recordType;
	}
	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}
	public int getTotalNumberOfRecords() {
		return totalNumberOfRecords;
	}


	public void setTotalNumberOfRecords(int aNumberOfRecords) {
		this.totalNumberOfRecords = aNumberOfRecords;
	}


	public int getNumberOfRecordsPreviousYear() {
		return numberOfRecordsPreviousYear;
	}


	public void setNumberOfRecordsPreviousYear(int numberOfRecordsPreviousYear) {
		this.numberOfRecordsPreviousYear = numberOfRecordsPreviousYear;
	}


	public int getNumberOfRecordsPreviousMonth() {
		return numberOfRecordsPreviousMonth;
	}


	public void setNumberOfRecordsPreviousMonth(int numberOfRecordsPreviousMonth) {
		this.numberOfRecordsPreviousMonth = numberOfRecordsPreviousMonth;
	}


	public int getNumberOfRecordsPreviousWeek() {
		return numberOfRecordsPreviousWeek;
	}


	public void setNumberOfRecordsPreviousWeek(int numberOfRecordsPreviousWeek) {
		this.numberOfRecordsPreviousWeek = numberOfRecordsPreviousWeek;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	  public static final Parcelable.Creator<StatisticsPerTypeOfRecord> CREATOR
	    = new Parcelable.Creator<StatisticsPerTypeOfRecord>() {
	  	// Parcelable requires this static CREATOR so Android can rebuild instances through the
	  	// Parcel constructor.
	  	public StatisticsPerTypeOfRecord createFromParcel(Parcel in) {
	  		return new StatisticsPerTypeOfRecord(in);
	  	}
	  	
	  	public StatisticsPerTypeOfRecord[] newArray(int size) {
	  		return new StatisticsPerTypeOfRecord[size];
	  	}
		
	};

	

	
	
	  
		/**
		 * Reads the five ints in the same order that writeToParcel writes them; reordering either
		 * side shifts every field that follows.
		 */
		public StatisticsPerTypeOfRecord(Parcel in) {
	        recordType = in.readInt();
			totalNumberOfRecords = in.readInt();
	        numberOfRecordsPreviousYear = in.readInt();
	        numberOfRecordsPreviousMonth = in.readInt();
	        numberOfRecordsPreviousWeek = in.readInt();
		}
	
	
	

		/**
		 * Returns 0 because the parcel holds no file descriptors.
		 */
		public int describeContents() {
			return 0;
		}


		public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordType);
		dest.writeInt(totalNumberOfRecords);
		dest.writeInt(numberOfRecordsPreviousYear);
		dest.writeInt(numberOfRecordsPreviousMonth);
		dest.writeInt(numberOfRecordsPreviousWeek);
		}

}
