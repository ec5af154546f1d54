package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.TimeLabel;
import no.garvavo.diabetesdiary.UnitTools;

/**
 * Record class for a glucose measurement.
 *
 * Note that the setValue functions take arguments as mg/dl to avoid stupid/bad rounding, or
 * truncating of some insane number. Round it once, and once only. :-)
 */
public class GlucoseRecord extends Record {
	private int mgdl; // mg/dl
	/**
	 * The label is left out of equals, hashCode and copyOf, so a copy reverts to NONE.
	 */
	private TimeLabel mLabel = TimeLabel.NONE;
	/**
	 * The two lowest ints are reserved as special values. Each needs a non-empty display text and
	 * must be set through setValue(int, String).
	 */
	public static final int LOW_VALUE = Integer.MIN_VALUE;
	public static final int HIGH_VALUE = (Integer.MIN_VALUE+1);

	/**
	 * Must stay non-null, because equals and hashCode call methods on it. Normal values store "".
	 */
	private String mSpecialValueDisplayText;
	
	public GlucoseRecord(int secs, int mgdl) {
		this(secs, mgdl, "");
	}
	
	/**
	 * Passing LOW_VALUE or HIGH_VALUE here throws.
	 */
	public GlucoseRecord(Calendar c, int mgdl) {
		super(c);
		this.setValue(mgdl);
	}
	
	public GlucoseRecord(int secs, int mgdl, String comment) {
		this(secs, mgdl, comment, "");
	}

	/**
	 * For values from the sync server and the meters: secs and mg/dL as they come, rounded to whole mg/dL.
	 */
	public GlucoseRecord(long secs, double mgdl, String comment) {
		this((int) secs, (int) Math.round(mgdl), comment);
	}

    /**
     * Create a new GlucoseRecord with a special value.
     *
     * This is a kind of "hack"-constructor, to get past the rules inside {@link #setValue(int)}.
     */
    public GlucoseRecord( int secs, int mgdl, String comment, String specialValueText ) {
        super(secs, comment);
        // null is turned into "" so equals and hashCode can dereference it. A special value with
        // null text is then still rejected.
        specialValueText = specialValueText == null ? "" : specialValueText;
        this.setValue(mgdl, specialValueText);
    }

	public int getValue()	{ return mgdl;	}
	public double getValueMmol()	{
		return UnitTools.MgdlToMmol(mgdl);
	}
	
	public void setValue(int mgdl) {
		// Integer.MIN_VALUE is LOW_VALUE.
		if (mgdl == Integer.MIN_VALUE || mgdl == HIGH_VALUE) {
			throw new RuntimeException("You need to use setValue(int, String) when setting a special value!");
		} else {
			setValue(mgdl, "");
		}
	}
	
	public void setValue(int mgdl, String displayText) {
        // Normal values accept any text, including null. Special values need non-empty text.
        if( (mgdl == Integer.MIN_VALUE || mgdl == HIGH_VALUE)
                && (displayText == null || displayText.equals("")) ) {
			throw new RuntimeException("You need to supply a displayText for this value!");
		}
		this.mgdl = mgdl;
		mSpecialValueDisplayText = displayText == null ? "" : displayText;
	}
	
	public String getSpecialValueText() {
		return mSpecialValueDisplayText;
	}

	/**
	 * Associate a measurement with a time/diet category
	 * @param label type of mealtime this record corresponds to. 
	 */
	public void setLabel(TimeLabel label) {
		mLabel = label;
	}
	
	/**
	 * 
	 * @return category of meal-time as a TimeLabel
	 */
	public TimeLabel getLabel() {
		return mLabel;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GlucoseRecord)) {
			return false;
		}
		final GlucoseRecord other = (GlucoseRecord) o;
		return (this.secs == other.secs)
				&& (this.mgdl == other.mgdl)
				&& (this.getMarkedAsDeleted() == other.getMarkedAsDeleted())
				&& (this.getValueReadOnly() == other.getValueReadOnly())
				&& (this.getSpecialValueText().equals(other.getSpecialValueText()))
				&& (this.comments.equals(other.comments));
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + this.secs;
		result = prime * result + (this.getMarkedAsDeleted() ? 1 : 0);
		result = prime * result + (this.getValueReadOnly() ? 1 : 0);
		result = prime * result + this.comments.hashCode();
		result = prime * result + this.getSpecialValueText().hashCode();
		result = prime * result + mgdl;
		return result;
	}
	
	@Override
	public String toString() {
		java.text.DateFormat f = java.text.DateFormat.getDateTimeInstance();
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date((long)secs*1000);
		return "GlucoseRecord, " + UnitTools.formatValueShort(this) + ", " + f.format(d);
	}

	@Override
	public GlucoseRecord copyOf() {
		// Keeps the special text so a special value survives copying. Label, flags, last-modified
		// and server key do not carry over.
		GlucoseRecord copy = new GlucoseRecord(this.secs, this.mgdl, this.comments, this.getSpecialValueText());
		copy.setID(this.getID());
		return copy;
	}

	/**
	 * Compare the mg/dl value of this record with another GlucoseRecord.
	 *
	 * @param other glucose reading to compare with.
	 * @return -1 this mg/dl value is lower than other.
	 *         0 this and other mg/dl values are equal.
	 *         1 this mg/dl value is higher than other.
	 */
	public int compareToMgdl(GlucoseRecord other) {
		int ret;
		// Both special values sort below every real reading, with HIGH_VALUE just above LOW_VALUE.
		if(mgdl == other.mgdl) {
			ret = 0;
		} else if(mgdl < other.mgdl) {
			ret = -1;
		} else {
			ret = 1;
		}
		return ret;
	}
}
