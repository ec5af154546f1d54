/*
 * Stores per-minute step counts from an external source as step records, reads them back as totals
 * or minute-by-minute series over a time window, and turns sustained walking into continuous
 * activity records. updateStepsRecords first tops up the newest steps record and then appends new
 * ones. extractActivities builds a series from the last segmentation point, which is kept in
 * shared preferences for each datasource. It splits that series into segments with the two
 * threshold searches, sums each segment through fetchStepsSummary, and records the segments whose
 * totals exceed the configured limit. Every database call opens its own SyncDBSession and closes
 * it in finally. SQLite and DB exceptions are swallowed, so failures show up as empty lists or
 * null.
 */
package no.garvavo.diabetesdiary.extdatasource;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.StepsRecord;

abstract public class ExternalActivityDatasource extends ExternalDatasource implements StepsDatasource {

    /**
     * The datasource's qualified name is appended to this prefix, so each datasource keeps its own
     * last segmentation time.
     */
    static private final String PREF_NAME_LAST_SEGMENTATION_TIME = "extactivitydatasrc_last_segmentation_";

    /**
     * Used when the steps limit preference is absent. A segment needs more steps than the limit to
     * become an activity record, and the limit also drives the start threshold in
     * extractActivities.
     */
    static final public int DEFAULT_STEPS_LIMIT = 500;
    static final public int DEFAULT_STEPS_LIMIT_MIN = 50;
    static final public int DEFAULT_STEPS_LIMIT_INCREASE_STEP = 50;

    protected ExternalActivityDatasource(Context context, String datasourcename) {
        super(context, datasourcename);
        mRecordType = ActivityRecord.class;
    }

    /**
     * The datamapping string is the key that deleteActivityRecord later passes to
     * removeRecordWithDataMapping. Backup records are marked value read-only. Always returns true.
     */
    protected boolean addActivityRecord(int secs, int value, String activity, String datamapping, boolean isBackup) {
        ActivityRecord record = new ActivityRecord(secs, value, activity);
        record.setValueReadOnly(isBackup);
        addRecordWithMapping(record, datamapping, false);
        notifyUpdatedRecordsFromExternalDatasource();
        return true;
    }

    /**
     * Here minutes is the segment length in minutes, and intensity receives the steps comment
     * built in extractActivities. The record is stored with an empty mapping string.
     */
    protected boolean addContinuousActivityRecord(int secs, int minutes, String intensity, boolean isBackup) {
        ContinuousActivityRecord record = new ContinuousActivityRecord(secs, minutes, intensity);
        record.setValueReadOnly(isBackup);
        addRecordWithMapping(record, "", true);
        notifyUpdatedRecordsFromExternalDatasource();
        return true;
    }

    protected boolean deleteActivityRecord(String datamapping) {
        return removeRecordWithDataMapping(datamapping);
    }

    /**
     * Gets the newest non-deleted record of the given type by ordering on secs descending with
     * limit 1. Returns null when there is none or when the query throws.
     */
    public Record getLatestRecord(Class<? extends Record> recordType) {
        List<Record> records = new ArrayList<Record>();
        SyncDBSession session = null;
        try {
            session = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());
            records.addAll(session
                    .queryRecords(recordType, Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)), Query.orderby(FieldName.RECORD_SECS + " DESC"), Query.limit(1)));
        } catch (SQLiteException ignored) {
        } catch (DBException ignored) {
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return (records.size() != 0 ? records.get(0) : null);
    }

    @Override
    public void updateStepsRecord(Record record) {
        SyncDBSession session = null;
        try {
            session = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());
            session.updateRecord(record);
        } catch (SQLiteException ignored) {
        } catch (DBException ignored) {
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public void insertStepsRecord(Record stepsRecord) {
        addRecordWithMapping(stepsRecord, "", true);
    }

    /**
     * The lower bound is moved back 3600 seconds so that a record starting up to an hour before
     * the window, but overlapping it, is included. For example, secs_start 36000 queries secs >
     * 32400 and secs < secs_end, in ascending order.
     */
    public List<Record> fetchStepsRecords(int secs_start, int secs_end) {
        List<Record> records = new ArrayList<Record>();
        SyncDBSession session = null;
        try {
            session = new SyncDBSession(((DiabetesDiaryApplication) mContext.getApplicationContext()).getDBInstance());
            records.addAll(
                    session.queryRecords(StepsRecord.class,
                            Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false) + " AND " +
                                    FieldName.RECORD_SECS + ">" + (secs_start - 3600) + " AND " +
                                    FieldName.RECORD_SECS + "<" + secs_end),
                            Query.orderby(FieldName.RECORD_SECS + " ASC")));
        } catch (SQLiteException ignored) {
        } catch (DBException ignored) {
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return records;
    }

    @Override
    public boolean updateStepsRecords(int secs, byte[] steps) {
        if (steps == null) {
            return false;
        }

        StepsRecord last_record = (StepsRecord) getLatestRecord(StepsRecord.class);
        int written_bytes = 0;

        // Fill up a non full record.
        if (last_record != null && (last_record.getValue() < 60) && (last_record.secs <= secs)) {
            written_bytes = last_record.addSteps(secs, steps);
            if (written_bytes > 0) {
                updateStepsRecord(last_record);
                // If we have inserted all steps, no need to continue.
                if (written_bytes >= steps.length) {
                    return true;
                }
                steps = Arrays.copyOfRange(steps, written_bytes, steps.length);
                secs += (written_bytes * 60);
            }
        }

        // New records are created until every remaining byte has been consumed, and each is stored
        // through insertStepsRecord.
        while (steps.length != 0) {
            StepsRecord record = new StepsRecord(secs, 0, null, null);
            written_bytes = record.addSteps(secs, steps);
            insertStepsRecord(record);

            if (written_bytes >= steps.length) {
                break;
            }
            steps = Arrays.copyOfRange(steps, written_bytes, steps.length);
            secs += (written_bytes * 60);
        }

        return true;
    }

    public int fetchStepsSummary(Calendar day_start, Calendar day_end) {
        return fetchStepsSummary((int) (day_start.getTimeInMillis() / 1000L), (int) (day_end.getTimeInMillis() / 1000L));
    }

    /**
     * Sums per-minute steps, clipped to the window. For a record at 36000 with secs_start 36300, i
     * starts at 5. If the record runs past secs_end 37200, e becomes 20, otherwise 60.
     */
    public int fetchStepsSummary(int secs_start, int secs_end) {
        List<Record> records = fetchStepsRecords(secs_start, secs_end);

        if (records.isEmpty()) {
            return 0;
        }

        int total_steps = 0;
        for (StepsRecord record : (List<StepsRecord>) (List) records) {
            int[] steps = record.getIntMinuteSteps();
            int i = (record.secs < secs_start ? ((secs_start - record.secs) / 60) : 0);
            int e = (record.secs + record.mMinutes * 60 > secs_end ? ((secs_end - record.secs) / 60) : 60);
            for (; i < e; i++) {
                total_steps += steps[i];
            }
        }
        return total_steps;
    }

    public int[] fetchStepsSerie(Calendar day_start, Calendar day_end) {
        return fetchStepsSerie((int) (day_start.getTimeInMillis() / 1000L), (int) (day_end.getTimeInMillis() / 1000L));
    }

    /**
     * Returns one slot per minute, including both ends, so 0 to 600 seconds gives 11 slots.
     * Returns null when the end precedes the start. Slots that no record covers stay 0.
     */
    public int[] fetchStepsSerie(int secs_start, int secs_end) {
        int[] serie;
        if (secs_end < secs_start) {
            return null;
        }
        List<Record> records = fetchStepsRecords(secs_start, secs_end);
        serie = new int[((secs_end - secs_start) / 60) + 1];

        if (records.isEmpty()) {
            Arrays.fill(serie, 0);
            return serie;
        }

        // serie_minute_index is the next slot to write, and last_written_record_end is the second
        // up to which the series is already filled.
        int serie_minute_index = 0;
        int last_written_record_end = secs_start;
        for (StepsRecord record : (List<StepsRecord>) (List) records) {

            // Check if the dates is withing the scope, the start could be out of scope but completing the current records at the beginning.
            if (record.secs < last_written_record_end && ((serie_minute_index * 60) + secs_start) > last_written_record_end) {
                continue;
            }
            int[] stepsInMinutes = record.getIntMinuteSteps();
            int serie_index = 0;
            int record_index = record.mMinutes;

            // If there is a gap before this record, move the serie index to the start of the record.
            if (last_written_record_end < record.secs) {
                serie_minute_index = Math.max((int) Math.ceil((record.secs - secs_start) / 60), 0);
                last_written_record_end = record.secs;
            }

            // This skips the record minutes that are already covered. A record at 36000 with
            // coverage up to 36300 starts copying at its minute 5.
            if (record.secs < last_written_record_end) {
                serie_index = (int) Math.ceil((last_written_record_end - record.secs) / 60);
            }
            // Copying stops at the minute in which secs_end falls, when the record reaches past
            // it.
            if (record.secs + record.mMinutes * 60 > secs_end) {
                record_index = (int) Math.ceil((secs_end - record.secs) / 60);
            }

            while (serie_index < record_index) {
                serie[serie_minute_index] = stepsInMinutes[serie_index];
                serie_index++;
                serie_minute_index++;
            }

            last_written_record_end = record.secs + record.mMinutes * 60;
        }

        // Fill up with empty steps if necessary.
        if (last_written_record_end < secs_end) {
            int i = 0;
            int i_e = (secs_end - last_written_record_end) / 60;
            while (i < i_e && serie_minute_index < serie.length) {
                serie[serie_minute_index] = 0;
                serie_minute_index++;
                i++;
            }
        }
        return serie;
    }

    /**
     * The start point is chosen as follows. With no saved time and no activity, it is the local
     * midnight of today. With only a saved time, it is also midnight. With only an activity, it is
     * that activity's end. With both, the activity's end is used when the saved time is earlier
     * than the activity's start, and the saved time is kept otherwise. The activity value counts
     * as minutes.
     */
    protected void extractActivities(boolean force) {
        ContinuousActivityRecord last_activity = (ContinuousActivityRecord) getLatestRecord(ContinuousActivityRecord.class);
        StepsRecord latest = (StepsRecord) getLatestRecord(StepsRecord.class);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Integer stepslimit = sharedPref.getInt("PEBBLE_DATASOURCE_STEPS_LIMIT", ExternalActivityDatasource.DEFAULT_STEPS_LIMIT);

        String pref_id = PREF_NAME_LAST_SEGMENTATION_TIME + mDatasourceQName;
        int last_segmented = sharedPref.getInt(pref_id, 0);
        // The UTC calendar is shifted by the local offset, so its fields read as local wall-clock
        // time and trimming gives local midnight in those shifted seconds.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        cal.setTimeInMillis(now + (TimeZone.getDefault().getOffset(now)));
        cal = Utils.trimToMidnight(cal);

        if (last_segmented == 0 && last_activity == null) {
            last_segmented = (int) (cal.getTimeInMillis() / 1000L);
        }
        else if (last_segmented == 0 || last_activity == null) {
            if (last_segmented != 0) {
                last_segmented = (int) (cal.getTimeInMillis() / 1000L);
            }
            else {
                last_segmented = last_activity.secs + (last_activity.getValue() * 60);
            }
        }
        else if (last_segmented < last_activity.secs) {
            last_segmented = last_activity.secs + (last_activity.getValue() * 60);
        }

        // Without any steps record there is nothing to segment.
        if (latest == null) {
            return;
        }

        // Slot i of the series is the minute starting at last_segmented + i * 60.
        int serie[] = fetchStepsSerie(last_segmented, latest.secs + (latest.getValue() * 60));

        if (serie == null || serie.length == 0) {
            return;
        }

        // For example, a limit of 500 gives 50, which is capped to 40. A limit of 150 gives 15,
        // and a limit of 50 gives 5, which is raised to 10.
        int threshold = Math.min(40, (stepslimit / 10));
        // Don't allow the threshold to be set to low. It would make the result nonsense.
        threshold = Math.max(threshold, 10);
        int span = 5;
        // A segment starts at the first run of 5 minutes that are all at or above the threshold.
        // It ends at the first run of 5 minutes, searched from 5 slots after the start, that are
        // all at or below 10 steps.
        int serie_index = getIndexOfReversedThresholdedSerie(serie, threshold, span, 0);

        int last_span = 0;
        int last_segment_start = 0;

        int serie_index_end = getIndexOfThresholdedSerie(serie, 10, span, serie_index + span);
        while (serie_index != -1 && serie_index_end != -1) {

            // This uses the same local shift as the midnight start point.
            int now_secs = (int) ((now + (TimeZone.getDefault().getOffset(now))) / 1000L);
            // A segment reaching within 300 seconds of local now is left for a later run. With
            // force set, such a segment is segmented as well.
            if (((serie_index_end - serie_index) * 60) + last_segmented > now_secs - 300 && !force) {
                break;
            }
            last_segment_start = (serie_index * 60) + last_segmented;
            // Steps are summed over the segment's own time range. Only totals above the limit
            // create an activity, lasting serie_index_end - serie_index minutes.
            int steps = fetchStepsSummary((serie_index * 60) + last_segmented, (serie_index_end * 60) + last_segmented);
            String comment = buildActivityComment(steps);
            if (steps > stepslimit) {
                addContinuousActivityRecord((serie_index * 60) + last_segmented, serie_index_end - serie_index, comment, false);
            }

            last_span = serie_index_end - serie_index;
            // The next start is searched from the previous end, so segments never overlap.
            serie_index = getIndexOfReversedThresholdedSerie(serie, threshold, span, serie_index_end);
            if (serie_index != -1) {
                serie_index_end = getIndexOfThresholdedSerie(serie, 10, span, serie_index + span);
            }
        }

        // The end of the last processed segment is saved, including segments below the limit, so
        // the next run resumes there. Nothing is saved when no segment was processed.
        if (last_segment_start != 0) {
            SharedPreferences.Editor szEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            szEditor.putInt(pref_id, last_segment_start + (last_span * 60));
            szEditor.commit();
        }
    }

    /**
     * The result is the step count, a space, and the localized steps description.
     */
    private String buildActivityComment(int steps) {
        return String.valueOf(steps) + " " + mContext.getResources().getString(R.string.pebble_description_steps);
    }

    /**
     * Returns the first index from start_index where span consecutive values are all at or above
     * the threshold, or -1. The scan stops before serie.length - span. With threshold 40 and span
     * 5, the series 0,45,50,60,41,44 gives 1.
     */
    protected int getIndexOfReversedThresholdedSerie(int[] serie, int threshold, int span, int start_index) {
        int minute_index = start_index;
        boolean found = false;
        while (minute_index < serie.length - span) {
            if (serie[minute_index] >= threshold) {
                found = true;
                for (int i = 0; i < span; i++) {
                    if (serie[minute_index + i] < threshold) {
                        found = false;
                    }
                }
            }
            if (found) {
                break;
            }
            minute_index++;
        }
        return found ? minute_index : -1;
    }

    /**
     * This mirrors the search above but requires span consecutive values all at or below the
     * threshold. For example, 30,5,0,2,8,10 with threshold 10 gives 1.
     */
    protected int getIndexOfThresholdedSerie(int[] serie, int threshold, int span, int start_index) {
        int minute_index = start_index;
        boolean found = false;
        while (minute_index < serie.length - span) {
            if (serie[minute_index] <= threshold) {
                found = true;
                for (int i = 0; i < span; i++) {
                    if (serie[minute_index + i] > threshold) {
                        found = false;
                    }
                }
            }
            if (found) {
                break;
            }
            minute_index++;
        }
        return found ? minute_index : -1;
    }
}
