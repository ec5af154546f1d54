package no.garvavo.diabetesdiary;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Meal-time label of a glucose record. The label ids are the rows of the time_labels table
 * (database/Scheme.java).
 */
public enum TimeLabel {
    BEFORE_BREAKFAST("before_breakfast", R.string.time_label_before_breakfast),
    AFTER_BREAKFAST("after_breakfast", R.string.time_label_after_breakfast),
    BEFORE_LUNCH("before_lunch", R.string.time_label_before_lunch),
    AFTER_LUNCH("after_lunch", R.string.time_label_after_lunch),
    BEFORE_DINNER("before_dinner", R.string.time_label_before_dinner),
    AFTER_DINNER("after_dinner", R.string.time_label_after_dinner),
    EVENING("evening", R.string.time_label_evening),
    NIGHT("night", R.string.time_label_night),
    NONE("none", R.string.time_label_none);

    private final String mLabelId;
    private final int mStringId;

    TimeLabel(String labelId, int stringId) {
        mLabelId = labelId;
        mStringId = stringId;
    }

    public String getLabelId() {
        return mLabelId;
    }

    public String getLocalizedString(Context context) {
        return context.getString(mStringId);
    }

    /** A null or unknown label id gives NONE. */
    public static TimeLabel createFromLabelId(String labelIdOrNull) {
        for (TimeLabel label : values()) {
            if (label.mLabelId.equals(labelIdOrNull)) {
                return label;
            }
        }
        return NONE;
    }

    public static List<TimeLabel> getAllTimeLabels() {
        return Arrays.asList(values());
    }

    public static TimeLabel getDefaultTimeLabelForNewRecord() {
        return NONE;
    }

    /**
     * The meal slot of a record time. Record seconds hold local wall-clock time, so the hour is
     * read in UTC.
     */
    public static TimeLabel getTimeLabel(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (minutes < 5 * 60) {
            return NIGHT;
        } else if (minutes < 8 * 60) {
            return BEFORE_BREAKFAST;
        } else if (minutes < 11 * 60) {
            return AFTER_BREAKFAST;
        } else if (minutes < 12 * 60) {
            return BEFORE_LUNCH;
        } else if (minutes < 16 * 60) {
            return AFTER_LUNCH;
        } else if (minutes < 17 * 60) {
            return BEFORE_DINNER;
        } else if (minutes < 20 * 60) {
            return AFTER_DINNER;
        } else if (minutes < 23 * 60) {
            return EVENING;
        }
        return NIGHT;
    }
}
