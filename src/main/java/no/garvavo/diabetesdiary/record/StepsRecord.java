/*
 * Holds a step count for each minute of a span of at most 60 minutes after the record's start
 * time, in a fixed 60-byte array read as unsigned values. A constructor copies the first minutes
 * entries of the caller's array. addSteps then appends later data, and only after the minutes
 * already filled. The getters, copyOf, equals and hashCode all work on that array and on mMinutes.
 */
package no.garvavo.diabetesdiary.record;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.UnitTools;

/**
 * Record of steps taken, stored as steps per minute.
 */
public class StepsRecord extends Record {

    // Settings
    public static final int MAX_DEFAULT_LENGTH = 60;

    /**
     * Always 60 bytes long. Each byte is an unsigned count, 0 to 255, for one minute.
     */
    private byte[] mMinuteSteps;
    /**
     * Number of leading minutes that hold data. addSteps appends only at or after this index.
     */
    public int mMinutes;

    /**
     * Creates a new StepsRecord.
     *
     * @param secondsSinceEpoch Time of recording.
     * @param minutes           Number of minutes with step data.
     * @param minuteSteps       Steps measured during the minutes specified.
     */
    public StepsRecord(int secondsSinceEpoch, int minutes, byte[] minuteSteps, String comment) {
        super(secondsSinceEpoch, comment);
        mMinutes = minutes;
        mMinuteSteps = new byte[MAX_DEFAULT_LENGTH];
        // On a negative or oversized count, or a null array, the buffer stays all zero while
        // mMinutes keeps the given count.
        if (mMinutes < 0 || minuteSteps == null || minutes > MAX_DEFAULT_LENGTH || minutes > minuteSteps.length) {
            return;
        }
        // Copies into a buffer this record owns, so later edits to the caller's array do not
        // change it.
        System.arraycopy(minuteSteps, 0, mMinuteSteps, 0, minutes);
    }

    public StepsRecord(long secondsSinceEpoch, double minutes, byte[] minuteSteps, String comment) {
        // Rounds the minutes, so 12.6 becomes 13. The seconds are cut to int.
        this((int) secondsSinceEpoch, (int) Math.round(minutes), minuteSteps, comment);
    }

    public StepsRecord(Calendar timestamp, int minutes, byte[] minuteSteps) {
        super(timestamp);
        mMinutes = minutes;
        mMinuteSteps = new byte[MAX_DEFAULT_LENGTH];
        if (mMinutes < 0 || minuteSteps == null || minutes > MAX_DEFAULT_LENGTH || minutes > minuteSteps.length) {
            return;
        }
        System.arraycopy(minuteSteps, 0, mMinuteSteps, 0, minutes);
    }

    /**
     * @param secondsSinceEpoch The minute steps array start.
     * @param minuteSteps A byte array with up to 60 elements.
     * @return Number of minutes added.
     */
    public int addSteps(int secondsSinceEpoch, byte[] minuteSteps) {
        if (this.secs + MAX_DEFAULT_LENGTH * 60 < secondsSinceEpoch) // Start lies beyond this record's time span.
            return 0;
        if (minuteSteps.length == 0)
            return 0;
        // Minute offset of the new data from the record start, e.g. (600 - 0) / 60 = 10.
        int start = (secondsSinceEpoch - this.secs) / 60;
        int length = 0;
        // Example: mMinutes=10, start=10 and 80 bytes gives length=min(80, 60-10)=50. Minutes 10
        // to 59 are filled, mMinutes becomes 60, and 50 is returned. If start is below mMinutes,
        // nothing is written.
        if (start >= mMinutes)
            length = Math.min(minuteSteps.length, MAX_DEFAULT_LENGTH - start);
        if (length > 0) {
            System.arraycopy(minuteSteps, 0, mMinuteSteps, start, length);
            mMinutes = start + length;
            return length;
        }
        return 0;
    }

    /**
     * Get the steps array as int array.
     *
     * @see #getByteMinuteSteps()
     */
    public int[] getIntMinuteSteps() {
        int[] intArray = new int[mMinuteSteps.length];
        for (int i = 0; i < mMinuteSteps.length; i++) {
            // Masks the byte so it is read as unsigned: a byte of -56 becomes 200.
            intArray[i] = mMinuteSteps[i] & 0xFF;
        }
        return intArray;
    }

    /**
     * Get the steps array as byte array.
     *
     * @see #getIntMinuteSteps()
     */
    public byte[] getByteMinuteSteps() {
        // Returns the internal array itself, so writes to it change this record.
        return mMinuteSteps;
    }

    public int getValue() {
        return mMinutes;
    }

    public int getNumberOfStepsInsertions() {
        return mMinutes;
    }

    /**
     * Get total number of steps taken in time span.
     */
    public int getNumberOfSteps() {
        int steps = 0;
        // Sums all 60 slots. Slots past mMinutes are normally zero.
        for (int i = 0; i < mMinuteSteps.length; i++) {
            steps += mMinuteSteps[i] & 0xFF;
        }
        return steps;
    }

    @Override
    public StepsRecord copyOf() {
        // The constructor copies the first mMinutes bytes into a new array for the copy. The ID is
        // then carried over separately.
        StepsRecord copy = new StepsRecord(this.secs, this.mMinutes, this.mMinuteSteps, this.comments);
        copy.setID(this.getID());
        return copy;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StepsRecord)) return false;

        StepsRecord r = (StepsRecord) o;
        // The ID is not compared. Two records with different IDs but equal data are equal.
        return this.secs == r.secs &&
                this.mMinutes == r.mMinutes &&
                this.getMarkedAsDeleted() == r.getMarkedAsDeleted() &&
                this.getValueReadOnly() == r.getValueReadOnly() &&
                Arrays.equals(this.mMinuteSteps, r.mMinuteSteps) &&
                this.comments.equals(r.comments);
    }

    @Override
    public final int hashCode() {
        int result = 17;
        result = 15 * result + this.secs;
        result = 15 * result + (this.getMarkedAsDeleted() ? 1 : 0);
        result = 15 * result + (this.getValueReadOnly() ? 1 : 0);
        result = 15 * result + this.comments.hashCode();
        result = 15 * result + this.mMinutes;
        result = 15 * result + Arrays.hashCode(this.mMinuteSteps);
        return result;
    }

    @Override
    public String toString() {
        DateFormat dfrmt = DateFormat.getDateTimeInstance();
        dfrmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The seconds are widened to long before multiplying, so the milliseconds value cannot
        // overflow an int.
        Date date = new Date(Long.valueOf(this.secs) * 1000);
        return "StepsRecord, " + UnitTools.formatValueShort(this) + ", " + dfrmt.format(date);
    }
}
