/*
 * Holds small helpers: a time formatter that follows the device's 12/24-hour setting, hiding the
 * soft keyboard, looking up a stored insulin notification by id, the clock in whole seconds, and a
 * check that schedules a carb reminder. The lookup and reminder read lists from
 * App.getDianiSharedPreferences(). The reminder hands the chosen time to
 * DianiUtils.scheduleNotificationJob. @JvmStatic lets Java callers use those methods as statics.
 */
package no.garvavo.diabetesdiary.diani.util

import android.app.Activity
import android.content.Context
import android.text.format.DateFormat
import android.view.inputmethod.InputMethodManager
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import no.garvavo.diabetesdiary.diani.App
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification
import no.garvavo.diabetesdiary.record.InsulinRecord
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

object DianiUtilsKotlin {

    fun timeFormatter(context: Context): DateTimeFormatter {
        // With 24-hour time on, 14:05 formats as "14:05". Otherwise it formats as "02:05 PM", with
        // the AM/PM marker taken from the locale.
        return if (DateFormat.is24HourFormat(context))
            DateTimeFormatter.ofPattern("HH:mm")
        else DateTimeFormatter.ofPattern("hh:mm a")
    }

    fun hideKeyboard(activity: Activity) {
        val currentFocus = activity.currentFocus
        // The window token comes from the focused view, so nothing happens when no view has focus.
        if (currentFocus != null) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    @JvmStatic
    fun getInsulinNotification(insulinNotificationId: Int): InsulinNotification {
        // first throws NoSuchElementException when no stored notification has this id. If ids
        // repeat, the earliest one in the list wins.
        return App.getDianiSharedPreferences().insulinNotificationsList.first { it.id == insulinNotificationId }
    }

    @JvmStatic
    fun currentTimeSecs(): Int = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toInt()

    @JvmStatic
    fun setupCarbNotification(insulinRecord: InsulinRecord) {
        val notificationTimes = App.getDianiSharedPreferences().notificationList
        if (notificationTimes.isEmpty()) return
        val carbDateTime = DianiUtils.getOffsetDateTime(insulinRecord.secs, insulinRecord.offsetMinutes)
        val now = OffsetDateTime.now()
        // Only records dated today, by the local date, can schedule a reminder.
        if (!carbDateTime.toLocalDate().isEqual(now.toLocalDate())) return
        for (notificationTime in notificationTimes) {
            // Both window bounds are exclusive and the interval is in minutes. For example, a
            // window of 06:00–10:00 with interval 120, a record at 08:30 and the time now 09:00
            // gives 08:30+120 = 10:30, which is after 09:00, so a job is scheduled. A record at
            // exactly 06:00 would not match.
            if (carbDateTime.toLocalTime().isAfter(notificationTime.from) &&
                carbDateTime.toLocalTime().isBefore(notificationTime.to) &&
                carbDateTime.plusMinutes(notificationTime.interval.toLong()).isAfter(now)
            ) {
                // Only the first matching window in list order schedules a job, so overlapping
                // windows never produce two jobs.
                DianiUtils.scheduleNotificationJob(carbDateTime, notificationTime.interval)
                // Break out of loop as soon as job has been scheduled
                break
            }
        }
    }
}
