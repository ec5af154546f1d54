/*
 * Holds an insulin dose as a float number of units, plus a basal flag and a sub type code.
 * Equality, hashing and copying use only the time, units, comment and the base deleted and
 * read-only flags. The basal flag and sub type therefore neither affect equality nor carry into a
 * copy.
 */
package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.UnitTools;

public class InsulinRecord extends Record {	
	public float units;

	/**
	 * Long-acting (basal) insulin, and the insulin brand code of the Diani server (-1 when unknown).
	 */
	private boolean mBasal = false;
	private Integer mValueSubType = -1;
	
	public InsulinRecord(int secs, float units) {
		this(secs, units, "");
	}

	public InsulinRecord(Calendar c, float units) {
		super(c);
		this.units = units;
	}

	public InsulinRecord(int secs, float units, String comment) {
		super(secs, comment);
		this.units = units;
	}

	public InsulinRecord(long secs, double units, String comment) {
		// Units are narrowed from double to float and are not rounded to whole numbers, unlike the
		// other record types.
		this((int) secs, (float) units, comment);
	}

	public boolean isBasal() { return mBasal; }

	public void setBasal(boolean basal) { mBasal = basal; }

	public Integer getValueSubType() { return mValueSubType; }

	public void setValueSubType(Integer valueSubType) { mValueSubType = valueSubType; }
	
	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof InsulinRecord)) {
			return false;
		}
		final InsulinRecord other = (InsulinRecord) o;
		return (secs == other.secs)
				&& (units == other.units)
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
		// Comments are guarded against null here because the field is public and can be reassigned
		// after construction.
		result = prime * result + (comments == null ? 0 : comments.hashCode());
		// Adding 0.0f turns -0.0f into +0.0f, so both zeros, which equals treats as the same, give
		// the same bits and hash.
		result = prime * result + Float.floatToIntBits(units + 0.0f);
		return result;
	}
	
	@Override
	public String toString() {
		java.text.DateFormat f = java.text.DateFormat.getDateTimeInstance();
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date((long)secs*1000);
		return "InsulinRecord, " + UnitTools.formatValueShort(this) + ", " + f.format(d);
	}

	@Override
	public InsulinRecord copyOf() {
		InsulinRecord copy = new InsulinRecord(this.secs, this.units, this.comments);
		copy.setID(this.getID());
		return copy;
	}

	/**
	 * Example: 2.5 against 4.0 gives -1; if either value is NaN, both tests fail and the result is
	 * 1.
	 */
	public int compareToIE(InsulinRecord other) {
		int ret;
		if(units == other.units) {
			ret = 0;
		} else if(units < other.units) {
			ret = -1;
		} else {
			ret = 1;
		}
		return ret;
	}
}
