/*
 * Holds a notification interval and a from/to time window, plus up to two error texts that
 * getError joins for display. setFrom and setTo recheck the window and set or clear the past-time
 * error from a string resource. The constructor and setInterval check nothing, and the
 * interference error is only ever set from outside.
 */
package no.garvavo.diabetesdiary.diani.data.notification;

import android.text.TextUtils;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;

import org.threeten.bp.LocalTime;

public class NotificationTime {

    private int interval;
    private LocalTime from;
    private LocalTime to;
    private String pastTimeError;
    private String interferenceError;

    /**
     * The window is not validated here, so getError stays empty until setFrom or setTo runs or an
     * error is set directly.
     */
    public NotificationTime(int interval, LocalTime from, LocalTime to) {
        this.interval = interval;
        this.from = from;
        this.to = to;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public LocalTime getFrom() {
        return from;
    }

    public void setFrom(LocalTime from) {
        this.from = from;
        validate();
    }

    public LocalTime getTo() {
        return to;
    }

    public void setTo(LocalTime to) {
        this.to = to;
        validate();
    }

    public void setPastTimeError(String pastTimeError) {
        this.pastTimeError = pastTimeError;
    }

    public void setInterferenceError(String interferenceError) {
        this.interferenceError = interferenceError;
    }

    /**
     * Adds a newline only when both errors are present: "A" and "B" give "A\nB", one error alone
     * gives just its text, and no errors give an empty string.
     */
    public String getError() {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(pastTimeError)) {
            builder.append(pastTimeError);
        }
        if (!TextUtils.isEmpty(interferenceError)) {
            if (!TextUtils.isEmpty(pastTimeError)) {
                builder.append("\n");
            }

            builder.append(interferenceError);
        }

        return builder.toString();
    }

    /**
     * Needs both from and to to be non-null, because it calls isBefore on from with to as the
     * argument.
     */
    private void validate() {
        // Any from that is not before to is flagged, including equal times, so from must be
        // strictly before to. For example, 08:00 to 08:00 is an error.
        if (!from.isBefore(to)) {
            pastTimeError = App.getBaseApplication().getString(R.string.notification_carbs_time_interval_error);
        } else {
            pastTimeError = null;
        }
    }

    @Override
    public String toString() {
        return "NotificationTime{" +
                "interval=" + interval +
                ", from=" + from +
                ", to=" + to +
                ", error='" + getError() + '\'' +
                '}';
    }
}
