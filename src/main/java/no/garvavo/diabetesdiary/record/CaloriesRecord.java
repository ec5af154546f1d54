/*
 * Stores an energy intake as whole kilocalories, added to the base record's time and comment.
 * Construction, copying, equality, hashing and text output follow the same pattern as the other
 * record types, and equality and the hash draw on the same fields.
 */
package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.UnitTools;

public class CaloriesRecord extends Record {
	private int mKCal;
	
	public CaloriesRecord(int secs, int units, String comment) {
		super(secs, comment);
		this.setValue(units);
	}

	public CaloriesRecord(long secs, double units, String comment) {
		// Narrows the long time to int and rounds the kilocalories half-up through Math.round, so
		// 249.5 gives 250.
		this((int) secs, (int) Math.round(units), comment);
	}
	
	public CaloriesRecord(Calendar c, int units) {
		super(c);
		this.setValue(units);
	}
	
	public void setValue(int kcal) { mKCal = kcal; }
	public int getValue()	{ return mKCal;	}

	@Override
	public CaloriesRecord copyOf() {
		CaloriesRecord copy = new CaloriesRecord(this.secs, this.mKCal, this.comments);
		copy.setID(this.getID());
		// Besides the time, value, comment and ID, the copy takes the last-modified time, the
		// deleted and read-only flags and the server key, so it passes equals against its source.
		copy.setLastModified(this.getLastModified());
		copy.setMarkedAsDeleted(this.getMarkedAsDeleted());
		copy.setValue(this.getValue());
		copy.setValueReadOnly(this.getValueReadOnly());
		copy.setServerKey(this.getServerKey());
		return copy;
	}
	
	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CaloriesRecord)) {
			return false;
		}
		final CaloriesRecord other = (CaloriesRecord) o;
		return (secs == other.secs)
				&& (mKCal == other.mKCal)
				&& (this.getMarkedAsDeleted() == other.getMarkedAsDeleted())
				&& (this.getValueReadOnly() == other.getValueReadOnly())
				&& (comments.equals(other.comments));
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 17;
		// Each field is folded in as result times 31 plus the field, starting from 17, over
		// exactly the fields equals compares, so equal records hash alike.
		result = prime * result + secs;
		result = prime * result + (this.getMarkedAsDeleted() ? 1 : 0);
		result = prime * result + (this.getValueReadOnly() ? 1 : 0);
		result = prime * result + comments.hashCode();
		result = prime * result + mKCal;
		return result;
	}

    @Override
    public String toString() {
        java.text.DateFormat f = java.text.DateFormat.getDateTimeInstance(); // Default format
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date((long)secs*1000);
        return "CaloriesRecord, " + UnitTools.formatValueShort(this) + ", " + f.format(d);
    }
}
