package no.garvavo.diabetesdiary.diastat;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.server.ServerUtils;

/**
 * Job class for doing the diastat-based PeriodSet calculations
 */
public class PeriodCalculationJob extends CalculationJob {

    /**
     * Enough observations for the start of a new daily period - if we have at least this many days out of the last ENOUGH_OBSERVATIONS_FOR_DAILY_LOOKBACK_PERIOD with at least ENOUGH_OBSERVATIONS_FOR_DAILY_REQUIRED_PER_DAY readings
     */
    public static final int ENOUGH_OBSERVATIONS_FOR_DAILY_LOOKBACK_PERIOD = 20;
    public static final int ENOUGH_OBSERVATIONS_FOR_DAILY_NR_OK_DAYS = 10;
    public static final int ENOUGH_OBSERVATIONS_FOR_DAILY_REQUIRED_PER_DAY = 3;

    /**
     * Enough observations for the start of a new weekly period - if we have at least ENOUGH_OBSERVATIONS_FOR_WEEKLY_NR_OK_WEEKS weeks out of the current and the last ENOUGH_OBSERVATIONS_FOR_WEEKLY_LOOKBACK_PERIOD weeks with enough readings
     */
    public static final int ENOUGH_OBSERVATIONS_FOR_WEEKLY_LOOKBACK_PERIOD = 3;
    public static final int ENOUGH_OBSERVATIONS_FOR_WEEKLY_NR_OK_WEEKS = 3;
    public static final int ENOUGH_OBSERVATIONS_FOR_WEEKLY_REQUIRED_PER_WEEK = 10;

    /**
     * Number of days back to look for observations when calculating each period calculation type
     */
    private static final int CALCULATE_PERIOD_DAY_DATASET_LENGTH = 14; // 14 days back
    private static final int CALCULATE_PERIOD_WEEK_DATASET_LENGTH = CALCULATE_PERIOD_DAY_DATASET_LENGTH*3; // 42 days back
    /**
     * Multiplying before dividing keeps the integer result exact: 42*30 = 1260, and 1260/21 = 60.
     * Dividing first would give 42*(30/21) = 42.
     */
    private static final int CALCULATE_PERIOD_MONTH_DATASET_LENGTH = CALCULATE_PERIOD_WEEK_DATASET_LENGTH*30/21; // 60 days back

    private final static String TAG = LogUtils.makeLogTag("PeriodCalculationJob");

    /**
     * Get the date to calculate periods from when calculating a period set for a given period type and to date
     * @param type The type of period set
     * @param to To date to calculate to
     * @return The date to calculate from (earliest observation to include when calculating)
     */
    private Date getCalculatePeriodFromDate(Period.Type type, Date to) {
        // Uses the default time zone. A type missing from the switch returns the to date
        // unchanged.
        Calendar calc = Calendar.getInstance();
        calc.setTime(to);
        switch (type) {
            case DAY:
                calc.add(Calendar.DATE, -CALCULATE_PERIOD_DAY_DATASET_LENGTH);
                break;
            case WEEK:
                calc.add(Calendar.DATE, -CALCULATE_PERIOD_WEEK_DATASET_LENGTH);
                break;
            case MONTH:
                calc.add(Calendar.DATE, -CALCULATE_PERIOD_MONTH_DATASET_LENGTH);
                break;
        }
        return calc.getTime();
    }

    /**
     * Adjust timestamps input for period calculations so that the first period observation starts at the same position
     * @param type Type of period adjust for
     * @param periodTimeArray Array of timestamps to adjust
     */
    private void adjustTimestampsForPeriodCalculation(
            Period.Type type, double []periodTimeArray) {
        // Timestamps are seconds and are taken as ascending, so index 0 is the earliest reading.
        // The array is changed in place, and the glucose values are left alone.
        if (periodTimeArray.length> 0) {
            int offset = 0;
            switch (type) {
                case DAY:
                    // Daily timestamps are left unadjusted
                    break;
                case MONTH:
                    // Adjust the timestamps to trim off the whole months up to the month before the first measurement
                    Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    startTime.setTimeInMillis((long)periodTimeArray[0]*1000L);
                    startTime = Utils.trimToMidnight(startTime);
                    while (startTime.get(Calendar.DAY_OF_MONTH)!=1) {
                        startTime.add(Calendar.DATE, -1);
                    }
                    offset = (int)(startTime.getTimeInMillis()/1000);

                    for (int i = 0; i < periodTimeArray.length; ++i) {
                        periodTimeArray[i]=periodTimeArray[i]-offset;
                    }
                    break;
                case WEEK:
                    // Adjust the timestamps to trim off the whole weeks before the first measurement
                    startTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    startTime.setTimeInMillis((long)periodTimeArray[0]*1000L);
                    startTime = Utils.trimToMidnight(startTime);
                    while (startTime.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY) {
                        startTime.add(Calendar.DATE, -1);
                    }
                    offset = (int)(startTime.getTimeInMillis()/1000);
                    for (int i = 0; i < periodTimeArray.length; ++i) {
                        periodTimeArray[i]=periodTimeArray[i]-offset;
                    }
                    break;
            }
        }
    }

    /**
     * Count how many observations in the sorted timestamp array lie after from and up to and including to
     */
    private int getObservationsBetween(double []periodTimeArray, Calendar from, Calendar to) {
        // Requires periodTimeArray sorted ascending. The from bound is exclusive and the to bound
        // inclusive: for {10,20,30,40} with from=15 and to=30 the result is 2 (20 and 30). An
        // empty array gives 0.
        if (from.after(to)) {
            return 0;
        }
        int toTs = (int)(to.getTime().getTime()/1000);
        int fromTs = (int)(from.getTime().getTime()/1000);
        int fromIndex = periodTimeArray.length-1;
        // Scan from the newest end. First skip readings after to, then step back past readings
        // after from. The difference of the two indexes is the count.
        while (fromIndex>=0&&periodTimeArray[fromIndex]>toTs) {
            --fromIndex;
        }
        int toIndex = fromIndex;
        while (fromIndex>=0&&periodTimeArray[fromIndex]>fromTs) {
            --fromIndex;
        }
        return toIndex - fromIndex;
    }


    /**
     * Check if there are enough blood glucose readings in periodTimeArray to calculate a valid period calculation
     * @param calculateTo Date to calculate to
     * @param type Type of period to calculate
     * @param periodTimeArray Array of timestamps in seconds
     * @return True if there are enough observations for the a valid period calculation
     */
    private boolean hasEnoughObservationsForPeriod(Date calculateTo, Period.Type type,
            double[] periodTimeArray) {
        switch (type) {
            case DAY:
                // We need 10 of the current day and the last 20 full days (midnight to midnight) to have at least 3 observations for it to be included
                Calendar startTime = Calendar.getInstance();
                startTime.setTime(calculateTo);
                Calendar from = (Calendar)Utils.trimToMidnight(startTime).clone();
                Calendar to = Calendar.getInstance();
                to.setTime(calculateTo);
                int enoughObservations = getObservationsBetween(periodTimeArray, from, to)>=ENOUGH_OBSERVATIONS_FOR_DAILY_REQUIRED_PER_DAY ? 1 : 0;
                // Each earlier day runs from its midnight to one second before the next midnight.
                // Cloning lets to and from move independently.
                to = (Calendar)from.clone();
                to.add(Calendar.SECOND, -1);
                from.add(Calendar.DATE, -1);
                for (int i = 0; i < ENOUGH_OBSERVATIONS_FOR_DAILY_LOOKBACK_PERIOD; ++i) {
                    if ( getObservationsBetween(periodTimeArray, from, to) >= ENOUGH_OBSERVATIONS_FOR_DAILY_REQUIRED_PER_DAY ) {
                        ++enoughObservations;
                    }
                    to.add(Calendar.DATE, -1);
                    from.add(Calendar.DATE, -1);
                }

                return enoughObservations >= ENOUGH_OBSERVATIONS_FOR_DAILY_NR_OK_DAYS ? true : false;
            case WEEK:
                // We need 3 of the current week (at least 10 observations) and the last 3 full weeks (Monday to Sunday, at least 10 observations each) for it to be included
                startTime = Calendar.getInstance();
                startTime.setTime(calculateTo);
                startTime = Utils.trimToMidnight(startTime);

                // Get to the Monday before this date
                while (startTime.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY) {
                    startTime.add(Calendar.DATE, -1);
                }

                from = (Calendar)startTime.clone();
                to = Calendar.getInstance();
                to.setTime(calculateTo);
                enoughObservations = getObservationsBetween(periodTimeArray, from, to)>=ENOUGH_OBSERVATIONS_FOR_WEEKLY_REQUIRED_PER_WEEK ? 1 : 0;

                // Now for the previous ENOUGH_OBSERVATIONS_FOR_WEEKLY_LOOKBACK_PERIOD weeks
                to = (Calendar)from.clone();
                to.add(Calendar.SECOND, -1);
                // Both ends step back a whole week at a time, so every window stays Monday to
                // Sunday.
                from.add(Calendar.DATE, -7);
                for (int i = 0; i < ENOUGH_OBSERVATIONS_FOR_WEEKLY_LOOKBACK_PERIOD; ++i) {
                    if (getObservationsBetween(periodTimeArray, from, to) >= ENOUGH_OBSERVATIONS_FOR_WEEKLY_REQUIRED_PER_WEEK) {
                        ++enoughObservations;
                    }
                    to.add(Calendar.DATE, -7);
                    from.add(Calendar.DATE, -7);
                }
                return enoughObservations >= ENOUGH_OBSERVATIONS_FOR_WEEKLY_NR_OK_WEEKS ? true : false;
            default:
                // Other period types are not calculated
                return false;
        }
    }

    /**
     * Calculate the PeriodSet with the given date
     * @param to Date to calculate for the period set from - any previous period sets for this date will
     *           be invalidated
     * @param records List of records to use for periodicity calculation
     * @return PeriodSet with periods found (empty list of periods if no periods found)
     */
    private PeriodSet calculatePeriods(Date to, List<Record> records) {
        Log.d(TAG, "Calculating periods for "+to);
        List<Period> periods = new ArrayList<Period>();
        if (records.size()>0) {
            periods = new ArrayList<Period>();
            // Only DAY and WEEK are calculated. MONTH is never attempted here.
            for (Period.Type type : Arrays.asList(Period.DAY, Period.WEEK)) {
                Date calculateFrom = getCalculatePeriodFromDate(type, to);
                // Get the time and value arrays to use for period calculations for this period and this calculate_to date
                double []periodTimeArray = getTimeArray(records, calculateFrom, to);
                double []bgArray = getMgdlArray(records, calculateFrom, to);
                // The check works on absolute timestamps, so it must run before the in-place
                // rebasing below.
                boolean enoughObservations = hasEnoughObservationsForPeriod(to, type, periodTimeArray);
                if (enoughObservations) {
                    adjustTimestampsForPeriodCalculation(type, periodTimeArray);
                    Period period = DiaStat.findPeriodicities(type, periodTimeArray, bgArray);
                    if (period!=null) {
                        Log.d(TAG, "Found period for type "+type+", pValue = "+period.pValue);
                        // The type is set on the result here, before the period is stored.
                        period.type = type;
                        periods.add(period);
                    } else {
                        Log.d(TAG, "Found no period for type "+type);
                    }
                } else {
                    Log.d(TAG, "Not enough observations for period of type "+type);
                }
            }
        } else {
            Log.d(TAG, "No blood glucose observations while calculating periods.");
        }
        // A PeriodSet is returned even when it has no periods. Storing it marks this date as
        // calculated, so the date is not picked again.
        return new PeriodSet(to, periods);
    }

    /**
     * Get the next "to" date to perform a period calculation on
     * @param db DB session to use to query the database
     * @param oldest Oldest record date - If null, no calculation is done
     * @param from The date to start from, walking backwards one day at a time
     * @param now The earliest date to walk back to (or oldest, if that is later)
     * @return The next date to perform an calculation on, or null if no calculation should be done
     */
    private Calendar getNextPeriodsCalculationDate(SyncDBSession db, Date oldest, Calendar from, Calendar now) {
        // Look at the records for each day, and check if there exist any valid PeriodSets for those
        Date latest = now.getTime();
        // The walk stops at the later of now and the oldest record. With no records (oldest null),
        // nothing is scheduled.
        if (oldest!=null&&latest.before(oldest)) {
            latest = oldest;
        }
        if (oldest!=null&&!latest.after(from.getTime())) {
            // Works on a copy in the zone of from, so the caller's from is never moved.
            Calendar calc = Calendar.getInstance(from.getTimeZone());
            calc.setTimeInMillis(from.getTimeInMillis());
            while (!latest.after(calc.getTime())) {
                Date to = calc.getTime();
                // Step back one day, then forward one second, giving the inclusive window [to - 1
                // day + 1s, to]. Reverting the second leaves calc at the next, earlier endpoint.
                calc.add(Calendar.DATE, -1);
                calc.add(Calendar.SECOND, 1);
                Date dayFrom = calc.getTime(); // Get the from date
                calc.add(Calendar.SECOND, -1); // Revert to the endpoint

                // Check if we already have a valid PeriodSet with this calculated for date
                List<PeriodSet> existingPeriodSets = db.queryPeriodSets(Arrays.asList(
                        Query.where(FieldName.PERIODSET_CALCULATED_DATE + " BETWEEN " + Query.value(dayFrom) + " AND " + Query.value(to)),
                        Query.orderby(FieldName.PERIODSET_CALCULATED_DATE + " DESC") // Descending order
                ));
                // Sets come newest first, so the latest invalid set on this day is the one
                // recalculated, at its own calculated-for date.
                for (PeriodSet periodSet : existingPeriodSets) {
                    if (!periodSet.getValid()) {
                        calc.setTime(periodSet.getCalculatedForDate());
                        return calc;
                    }
                }
                // A day with no stored set is calculated at its endpoint. A day whose sets are all
                // valid is skipped, and the walk moves back one day.
                if (existingPeriodSets.size()==0) {
                    calc.setTime(to);
                    return calc;
                }
            }
        }
        return null;
    }

    @Override
    public boolean doNextCalculation(SyncDBSession db, List<Record> recordArray, Calendar from, Calendar now) {
        // See if we have any period sets from the initial date and forward
        Calendar nextDate = getNextPeriodsCalculationDate(db, getOldestRecordDate(recordArray), from, now);
        if (nextDate!=null) {
            PeriodSet periodSet = calculatePeriods(nextDate.getTime(), recordArray);
            try {
                // Update server keys
                for( Period period : periodSet.getPeriods() ) {
                    // Server keys are assigned before storing, so the saved periods carry them.
                    period.setServerKey(ServerUtils.generateServerKey(period));
                }
                // Removes any stored set for exactly this date, including the invalid one that
                // caused this date to be chosen, so only the new set remains for it.
                db.deletePeriodSets(Query.where(FieldName.PERIODSET_CALCULATED_DATE+"="+Query.value(periodSet.getCalculatedForDate())));
                db.addPeriodSet(periodSet);
            } catch (DBException e) {
                Log.e(TAG, "Failed to store period set", e);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPendingCalculation(SyncDBSession db, Calendar from, Calendar now) {
        // Same date search as doNextCalculation, but the oldest date is read from the database
        // instead of from a record list.
        return getNextPeriodsCalculationDate(db, getOldestRecordDate(db), from, now)!=null;
    }

}
