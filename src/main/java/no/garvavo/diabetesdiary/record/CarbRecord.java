/*
 * Represents one carbohydrate intake in whole grams, tied to the base record's time and comment.
 * Equality and hashing use the time, grams, comment and the base deleted and read-only flags, and
 * the text output shows the time in UTC.
 */
package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.UnitTools;

/**
 * Record class for a carbohydrate event.
 *
 */
public class CarbRecord extends Record {
	private int mGram;
	
	public CarbRecord(int secs, int grams, String comment) {
		super(secs, comment);
		this.setValue(grams);
	}

	public CarbRecord(long secs, double grams, String comment) {
		// Grams given as a double are rounded half-up to int, so 12.5 becomes 13 and 12.49 becomes
		// 12.
		this((int) secs, (int) Math.round(grams), comment);
	}
	
	public CarbRecord(Calendar c, int grams) {
		super(c);
		this.setValue(grams);
	}
	
	public void setValue(int grams) { mGram = grams; }
	public int getValue()	{ return mGram;	}

	@Override
	public CarbRecord copyOf() {
		// Only the time, grams, comment and ID reach the copy; the last-modified time, the flags
		// and the server key stay at their defaults.
		CarbRecord copy = new CarbRecord(this.secs, this.mGram, this.comments);
		copy.setID(this.getID());
		return copy;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CarbRecord)) {
			return false;
		}
		final CarbRecord other = (CarbRecord) o;
		return (secs == other.secs)
				&& (mGram == other.mGram)
				&& (this.getMarkedAsDeleted() == other.getMarkedAsDeleted())
				&& (this.getValueReadOnly() == other.getValueReadOnly())
				&& (comments.equals(other.comments));
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + secs;
		result = prime * result + (this.getMarkedAsDeleted() ? 1 : 0);
		result = prime * result + (this.getValueReadOnly() ? 1 : 0);
		result = prime * result + comments.hashCode();
		result = prime * result + mGram;
		return result;
	}

	@Override
	public String toString() {
		// The date-time format uses the default locale's style but is pinned to UTC, matching how
		// secs is stored.
		java.text.DateFormat f = java.text.DateFormat.getDateTimeInstance(); // Default format
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date((long)secs*1000);
		return "CarbRecord, " + UnitTools.formatValueShort(this) + ", " + f.format(d);
	}
}
