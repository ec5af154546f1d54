/*
 * Holds aggregate record counts: the total and the counts for the previous year, month and week.
 * It also holds a first-saving time, a query time and per-record-type breakdowns keyed by record
 * type. generateTotalNumberFromType rebuilds the four totals by summing the per-type entries, so
 * the map should be filled before it is called. As a Parcelable, writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package no.garvavo.diabetesdiary.db.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Statistics implements Parcelable {
	

	private int numberOfRecords;

	private int numberOfRecordsPreviousYear;
	private int numberOfRecordsPreviousMonth;
	private int numberOfRecordsPreviousWeek;

	
	private long firstRecordSavingDate;
	
	private long queryTimeInMillis;
	
	/**
	 * Keyed by each entry's getRecordType(). The map is created lazily by the getter and by the
	 * add method, so it can be null until first used.
	 */
	private HashMap<Integer, StatisticsPerTypeOfRecord> statsPerRecordType;


	public Statistics(){
	}

	
	public int getNumberOfRecords() {
		return numberOfRecords;
	}


	public void setNumberOfRecords(int aNumberOfRecords) {
		this.numberOfRecords = aNumberOfRecords;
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
	
	

	public long getFirstRecordSavingDate() {
		return firstRecordSavingDate;
	}



	public void setFirstRecordSavingDate(long firstRecordSavingDate) {
		this.firstRecordSavingDate = firstRecordSavingDate;
	}



	public long getQueryTimeInMillis() {
		return queryTimeInMillis;
	}



	public void setQueryTimeInMillis(long queryTimeInMillis) {
		this.queryTimeInMillis = queryTimeInMillis;
	}



	/**
	 * Returns the statistics per record type, creating the map if needed.
	 */
	public HashMap<Integer, StatisticsPerTypeOfRecord> getStatsPerRecordType() {
		// Lazy creation means callers always get a live map they can add to, never null.
		if(statsPerRecordType == null)
			statsPerRecordType = new HashMap<Integer, StatisticsPerTypeOfRecord>();
		return statsPerRecordType;
	}


	public void setStatsPerRecordType(HashMap<Integer, StatisticsPerTypeOfRecord> statsPerRecordType) {
		this.statsPerRecordType = statsPerRecordType;
	}
	
	public void addStatsPerRecordType(StatisticsPerTypeOfRecord statParam) {
		if(statParam == null)
			return;
		
		if(statsPerRecordType == null)
			statsPerRecordType = new HashMap<Integer, StatisticsPerTypeOfRecord>();
		// Entries are put by record type, so adding a second entry for the same type replaces the
		// first.
		statsPerRecordType.put(statParam.getRecordType(), statParam);
	}
	
	public void removeStatsPerRecordType(StatisticsPerTypeOfRecord statParam) {
		if(statParam == null || statsPerRecordType == null || statsPerRecordType.size()<1)
			return;
		
		// Removal goes by record type alone, so the entry stored under that type is removed even
		// if it is a different object.
		statsPerRecordType.remove(statParam.getRecordType());
	}
	
	/**
	 * Sums the per-type statistics into the totals.
	 */
	public void generateTotalNumberFromType() {
		// The totals are zeroed first so that repeated calls do not double-count. For example,
		// types with totals 3 and 5 give numberOfRecords 8. firstRecordSavingDate and
		// queryTimeInMillis are left untouched.
		setNumberOfRecords(0);
		setNumberOfRecordsPreviousYear(0);
		setNumberOfRecordsPreviousMonth(0);
		setNumberOfRecordsPreviousWeek(0);
		// getStatsPerRecordType() creates the map when it is absent, so this check always passes
		// and an empty map leaves every total at 0.
		if (getStatsPerRecordType() != null) {
			for (Map.Entry<Integer, StatisticsPerTypeOfRecord> entry : getStatsPerRecordType().entrySet()) {
				StatisticsPerTypeOfRecord value = entry.getValue();
				
				if(value == null) 
					continue;
				
				setNumberOfRecords(getNumberOfRecords()+value.getTotalNumberOfRecords());
				setNumberOfRecordsPreviousYear(getNumberOfRecordsPreviousYear()+value.getNumberOfRecordsPreviousYear());
				setNumberOfRecordsPreviousMonth(getNumberOfRecordsPreviousMonth()+value.getNumberOfRecordsPreviousMonth());
				setNumberOfRecordsPreviousWeek(getNumberOfRecordsPreviousWeek()+value.getNumberOfRecordsPreviousWeek());
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	  public static final Parcelable.Creator<Statistics> CREATOR
	    = new Parcelable.Creator<Statistics>() {
	  	// Parcelable requires this static CREATOR so Android can rebuild instances through the
	  	// Parcel constructor.
	  	public Statistics createFromParcel(Parcel in) {
	  		return new Statistics(in);
	  	}
	  	
	  	public Statistics[] newArray(int size) {
	  		return new Statistics[size];
	  	}

		
	};

	

	
	
	  
		/**
		 * Reads the fields in exactly the order writeToParcel writes them: four ints, two longs,
		 * then the map. Changing one side without the other shifts every later field.
		 */
		public Statistics(Parcel in) {
			numberOfRecords = in.readInt();
	        numberOfRecordsPreviousYear = in.readInt();
	        numberOfRecordsPreviousMonth = in.readInt();
	        numberOfRecordsPreviousWeek = in.readInt();
	        
	        firstRecordSavingDate = in.readLong();
	        queryTimeInMillis = in.readLong();
	        
	        // A fresh map is always created, so an unparceled Statistics never has a null map.
	        statsPerRecordType = new HashMap<Integer, StatisticsPerTypeOfRecord>();
	        // The class loader lets the map's StatisticsPerTypeOfRecord values be found and
	        // rebuilt while reading.
	        in.readMap(statsPerRecordType, Statistics.class.getClassLoader());
		}
	
	
	

		/**
		 * Returns 0 because the parcel holds no file descriptors.
		 */
		public int describeContents() {
			return 0;
		}


		public void writeToParcel(Parcel dest, int flags) {
			
			dest.writeInt(numberOfRecords);
			dest.writeInt(numberOfRecordsPreviousYear);
			dest.writeInt(numberOfRecordsPreviousMonth);
			dest.writeInt(numberOfRecordsPreviousWeek);
			 
			dest.writeLong(firstRecordSavingDate);
			dest.writeLong(queryTimeInMillis);
			 
		    dest.writeMap(statsPerRecordType);
		}
}
