package no.garvavo.diabetesdiary.diastat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Simple class to store data about a result from the period calculation
 */
public class PeriodSet extends CalculationResult {

    /**
     * List of periods calculated for the given data
     */
    private List<Period> mPeriods;

    /**
     * A new set always starts out valid. It is invalidated only through setValid.
     */
    public PeriodSet(Date to, List<Period> periods) {
        setCalculatedForDate(to);
        setValid(true);
        setPeriods(periods);
    }

    /**
     * Set the list of periods
     * @param periods The periods
     */
    public PeriodSet setPeriods(List<Period> periods) {
        // Copies the list so later changes to the caller's list do not affect this set. A null
        // list throws.
        mPeriods = new ArrayList<>(periods);
        return this;
    }

    /**
     * Get the list of periods
     * @return The list of periods
     */
    public List<Period> getPeriods() {
        // Returns the internal list itself, so changes made through it change this set.
        return mPeriods;
    }

    /**
     * Set whether this PeriodSet should be considered valid
     * @param valid Valid or not
     */
    @Override
    public PeriodSet setValid(boolean valid) {
        // Narrows the return type so calls can be chained on a PeriodSet.
        return (PeriodSet)super.setValid(valid);
    }

    /**
     * Set the date this period set has been calculated for
     * @param calculatedForDate The calculated for date
     */
    @Override
    public PeriodSet setCalculatedForDate(Date calculatedForDate) {
        return (PeriodSet)super.setCalculatedForDate(calculatedForDate);
    }
}
