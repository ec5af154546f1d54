package no.garvavo.diabetesdiary.diastat;

import java.util.Date;

/**
 * This class holds info about a newly calculated period set or trend set.
 */
public class CalculationResult {
	private Date mCalculatedForDate;
	private boolean mValid;

	public Date getCalculatedForDate() {
		return mCalculatedForDate;
	}

	public CalculationResult setCalculatedForDate(Date calculatedForDate) {
		// Copied so later changes to the caller's Date do not alter this result. A null argument
		// throws.
		mCalculatedForDate = new Date(calculatedForDate.getTime());
		return this;
	}

	public boolean getValid() {
		return mValid;
	}

	public CalculationResult setValid(boolean valid) {
		mValid = valid;
		return this;
	}
}
