/*
 * Records a generic medication dose as a whole-number count, attached to the base record's time
 * and comment. Equality and hashing use the time, count, comment and the base deleted and
 * read-only flags, and the count is stored as given, with no range check.
 */
package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Record generic medication, with a count/unit.
 *
 */
public class MedicationRecord extends Record {
	protected int mCount;
	
	public MedicationRecord(int secs, int count, String comment) {
		super(secs, comment);
		this.setValue(count);
	}

	public MedicationRecord(long secs, double count, String comment) {
		// The long time is cast to int and the count is rounded half-up, so 1.5 doses become 2.
		this((int) secs, (int) Math.round(count), comment);
	}
	
	public MedicationRecord(Calendar c, int count) {
		super(c);
		this.setValue(count);
	}
	
	public void setValue( int value ) {
		mCount = value;
	}
	
	public int getValue() {
		return mCount;
	}

	@Override
	public MedicationRecord copyOf() {
		// The copy keeps the time, count, comment and ID, and leaves the last-modified time, the
		// flags and the server key at their defaults.
		MedicationRecord copy = new MedicationRecord(this.secs, this.mCount, this.comments);
		copy.setID(this.getID());
		return copy;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MedicationRecord)) {
			return false;
		}
		final MedicationRecord other = (MedicationRecord) o;
		return (secs == other.secs)
				&& (mCount == other.mCount)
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
		result = prime * result + mCount;
		return result;
	}

	@Override
	public String toString() {
		java.text.DateFormat f = java.text.DateFormat.getDateTimeInstance(); // Default format
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date((long)secs*1000);
		// The count is printed as a raw number, without unit formatting.
		return "MedicationRecord, " + mCount + ", " + f.format(d);
	}
}
