/*
 * Holds the trends computed for one date, plus the inherited date and validity flag; a new set
 * starts valid. setTrends stores a copy of the list, while getTrends returns that copy itself, or
 * null before it is set. The overrides narrow the return type for chaining.
 */
package no.garvavo.diabetesdiary.diastat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrendSet extends CalculationResult {

	private List<Trend> mTrends;
	
	public TrendSet() {
		super();
		setValid(true);	// default
	}

	public List<Trend> getTrends() {
		return mTrends;
	}

	public TrendSet setTrends(List<Trend> trends) {
		this.mTrends = new ArrayList<Trend>(trends);
		return this;
	}

	/**
	 * Indicate whether result is valid/up to date or not.
	 */
	@Override
	public TrendSet setValid(boolean valid) {
		return (TrendSet) super.setValid(valid);
	}
	
	@Override
	public TrendSet setCalculatedForDate(Date calculatedForDate) {
		return (TrendSet) super.setCalculatedForDate(calculatedForDate);
	}	
}
