/*
 * Holds one periodicity result: period type, parallel time, value and variance arrays, and a
 * p-value, plus a last-modified stamp and a server key. Setters for the result fields return this
 * so they can be chained, while the two bookkeeping setters return nothing. The array setters
 * store copies.
 */
package no.garvavo.diabetesdiary.diastat;

public class Period
{
    public static enum Type {
        DAY,
        WEEK,
        MONTH
    }
    /**
     * Shorthand constants for the three enum values.
     */
    final static public Type DAY = Type.DAY;
    final static public Type WEEK = Type.WEEK;
    final static public Type MONTH = Type.MONTH;

    public Type type;
    public double[] time;
    public double[] value;
    public double[] variance;
    public double pValue;

    private int mLastModified;
    private String mServerKey;

    public Period() {}

    public Period setType(Type periodType) {
        type = periodType;
        return this;
    }

    public Period setPValue(double pValue) {
        this.pValue = pValue;
        return this;
    }

    public Period setTime(double[] time) {
        // Copying means later changes to the caller's array do not alter this Period; a null
        // argument throws NullPointerException.
        this.time = new double[time.length];
        System.arraycopy(time,0,this.time,0, time.length);
        return this;
    }

    public Period setValue(double[] value) {
        this.value = new double[value.length];
        System.arraycopy(value,0,this.value,0, value.length);
        return this;
    }

    public Period setVariance(double[] variance) {
        this.variance = new double[variance.length];
        System.arraycopy(variance,0,this.variance,0, variance.length);
        return this;
    }

    public int getLastModified() {
        return mLastModified;
    }

    public void setLastModified(int lastModified) {
        mLastModified = lastModified;
    }

    public String getServerKey() {
        return mServerKey;
    }

    public void setServerKey(String serverKey) {
        mServerKey = serverKey;
    }
}
