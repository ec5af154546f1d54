package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Weight is kept as whole grams. The kg and lbs values are derived from it on each call.
 */
public class WeightRecord extends Record {
    protected int mGrams;

    /**
     * Creates a new weight record.
     *
     * @param secondsSinceEpoch Time of recording.
     * @param grams             Weight in grams.
     */
    public WeightRecord(int secondsSinceEpoch, int grams, String comment) {
        super(secondsSinceEpoch, comment);
        setValue(grams);
    }

    public WeightRecord(long secondsSinceEpoch, double grams, String comment) {
        this((int) secondsSinceEpoch, (int) Math.round(grams), comment);
    }

    /**
     * {@link #WeightRecord(int, int, String)}
     *
     * @param calendar Time of recording.
     * @param grams    Weight in grams.
     */
    public WeightRecord(Calendar calendar, int grams) {
        super(calendar);
        setValue(grams);
    }

    /**
     * Sets the value in grams.
     *
     * @param grams The new value in grams.
     */
    public void setValue(int grams) {
        mGrams = grams;
    }

    /**
     * Sets the value in kg.
     *
     * @param kg The new value in kg.
     */
    public void setValueKg(float kg) {
        // The cast truncates toward zero. For example, 70.5 kg gives 70500 g, and any fraction of
        // a gram is dropped.
        mGrams = (int) (kg * 1000);
    }

    /**
     * Sets the value in lbs.
     */
    public void setValueLbs(float lbs) {
        // Uses 2.2 lbs per kg, so 220 lbs gives about 100000 g. Float rounding plus truncation can
        // lose a gram.
        mGrams = (int) (lbs / 2.2f * 1000.0f);
    }

    /**
     * The value in grams.
     *
     * @return The value.
     */
    public int getValue() {
        return mGrams;
    }

    /**
     * The value in kg.
     *
     * @return The value
     */
    public float getValueKg() {
        return mGrams / 1000.0f;
    }

    /**
     * The value in lbs.
     *
     * @return The value
     */
    public float getValueLbs() {
        // Uses the same 2.2 factor as setValueLbs, so a round trip returns about the value that
        // was set.
        return getValueKg() * 2.2f;
    }

    @Override
    public WeightRecord copyOf() {
        // Passes the grams directly so no unit conversion rounding occurs. The ID is copied
        // afterwards.
        WeightRecord copy = new WeightRecord(this.secs, this.mGrams, this.comments);
        copy.setID(this.getID());
        return copy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeightRecord)) return false;

        WeightRecord r = (WeightRecord) o;
        // The ID is not part of equality. hashCode combines the same fields.
        return this.secs == r.secs &&
                this.mGrams == r.mGrams &&
                this.getMarkedAsDeleted() == r.getMarkedAsDeleted() &&
                this.getValueReadOnly() == r.getValueReadOnly() &&
                this.comments.equals(r.comments);
    }

    @Override
    public final int hashCode() {
        int result = 17;
        result = 31 * result + this.secs;
        result = 31 * result + (this.getMarkedAsDeleted() ? 1 : 0);
        result = 31 * result + (this.getValueReadOnly() ? 1 : 0);
        result = 31 * result + this.comments.hashCode();
        result = 31 * result + this.mGrams;
        return result;
    }

    @Override
    public String toString() {
        DateFormat dfrmt = DateFormat.getDateTimeInstance();
        dfrmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Long multiplication avoids int overflow when converting seconds to milliseconds.
        Date date = new Date(Long.valueOf(this.secs) * 1000);
        return "WeightRecord, " + this.mGrams + ", " + dfrmt.format(date);
    }
}
