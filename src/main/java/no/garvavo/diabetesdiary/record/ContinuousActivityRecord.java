/*
 * Minute-based activity record that reuses all of ActivityRecord's storage and comparison; because
 * that equals is final and tests instanceof ActivityRecord, it can equal a plain ActivityRecord
 * with the same fields.
 */
package no.garvavo.diabetesdiary.record;

import java.util.Calendar;

public class ContinuousActivityRecord extends ActivityRecord {

	public ContinuousActivityRecord(int secs, int units, String comment) {
		super(secs, units, comment);
	}

	public ContinuousActivityRecord(long secs, double units, String comment) {
		this((int) secs, (int) Math.round(units), comment);
	}
	
	public ContinuousActivityRecord(Calendar c, int minutes) {
		super(c, minutes);
	}

	@Override
	public ContinuousActivityRecord copyOf() {
		ContinuousActivityRecord copy = new ContinuousActivityRecord(this.secs, this.mMinutes, this.comments);
		copy.setID(this.getID());
		return copy;
	}
}
