/*
 * Holds one activity entry as a whole number of minutes, added to the base record's time and
 * comment. Equality and hashing both use the time, minutes, comment and the base deleted and
 * read-only flags, so records with the same fields collide in hash sets.
 */
package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.UnitTools;

public class ActivityRecord extends Record {
	protected int mMinutes; // Number of minutes of activity
	
	public ActivityRecord(int secs, int minutes, String comment) {
		super(secs, comment);
		this.setValue(minutes);
	}

	public ActivityRecord(long secs, double minutes, String comment) {
		// The long time is narrowed to int and the minutes are rounded half-up to a whole number,
		// so 29.5 becomes 30 and 29.4 becomes 29.
		this((int) secs, (int) Math.round(minutes), comment);
	}
	
	public ActivityRecord(Calendar c, int minutes) {
		super(c);
		this.setValue(minutes);
	}
	
	public void setValue(int minutes) {
		mMinutes = minutes;
	}
	
	public int getValue() {
		return mMinutes;
	}

	@Override
	public ActivityRecord copyOf() {
		// The copy carries the time, minutes, comment and ID; all other base-class state starts at
		// its defaults.
		ActivityRecord copy = new ActivityRecord(this.secs, this.mMinutes, this.comments);
		copy.setID(this.getID());
		return copy;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ActivityRecord)) {
			return false;
		}
		final ActivityRecord other = (ActivityRecord) o;
		return (secs == other.secs)
				&& (mMinutes == other.mMinutes)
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
		result = prime * result + mMinutes;
		return result;
	}
	
	@Override
	public String toString() {
		java.text.DateFormat f = java.text.DateFormat.getDateTimeInstance(); // Default format
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Widening secs to long before multiplying keeps the millisecond value from overflowing
		// int.
		Date d = new Date((long)secs*1000);
		return "ActivityRecord, " + UnitTools.formatValueShort(this) + ", " + f.format(d);
	}
}
