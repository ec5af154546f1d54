/*
 * Schedules and builds the daily basal insulin reminder. scheduleInsulinNotification sets an exact
 * alarm for the next time the notification's time of day comes round, and the alarm broadcasts to
 * ShowBasalInsulinNotificationReceiver. createBasalNotification builds the notification itself.
 * Its add action broadcasts to AddBasalInsulinReceiver, and tapping it or choosing edit opens
 * RecordListActivity in basal input mode on top of HomeScreenActivity. Every PendingIntent here
 * uses the insulin notification id as its request code and carries that id under
 * EXTRA_BASAL_INSULIN_ID.
 */
package no.garvavo.diabetesdiary.diani.util

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import no.garvavo.diabetesdiary.HomeScreenActivity
import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.RecordListActivity
import no.garvavo.diabetesdiary.Utils
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification
import no.garvavo.diabetesdiary.diani.receiver.AddBasalInsulinReceiver
import no.garvavo.diabetesdiary.diani.receiver.ShowBasalInsulinNotificationReceiver
import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

object NotificationUtils {

    fun scheduleInsulinNotification(context: Context, insulinNotification: InsulinNotification) {

        val scheduledTimeToday = insulinNotification.time.atDate(LocalDate.now())
        val currentTime = LocalDateTime.now()
        // This is the delay until the next occurrence. With a time of 08:00 and now 09:30, today's
        // 08:00 has passed, so the target is 08:00 tomorrow: 22 h 30 min, or 81,000,000 ms. If now
        // is exactly 08:00, the delay is 0 and the alarm fires at once.
        var timeInMillis: Long = currentTime.let {
            if (scheduledTimeToday.isBefore(it)) {
                it.let { Duration.between(it, scheduledTimeToday.plusDays(1)).toMillis() }
            } else {
                it.let { Duration.between(it, scheduledTimeToday).toMillis() }
            }
        }


        // The !! throws if the AlarmManager system service is unavailable.
        val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)!!
        val notifyIntent = Intent(context, ShowBasalInsulinNotificationReceiver::class.java)
        notifyIntent.putExtra(EXTRA_BASAL_INSULIN_ID, insulinNotification.id)
        // AlarmManager matches alarms by intent and request code. Scheduling the same id again
        // therefore replaces its earlier alarm, while each different id keeps its own alarm.
        val notifyPendingIntent = PendingIntent.getBroadcast(
            context,
            insulinNotification.id, notifyIntent, PendingIntent.FLAG_IMMUTABLE
        )

        // setExactAndAllowWhileIdle exists only from API 23. It also fires while the device is in
        // Doze, which plain setExact does not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(
                FLAGS,
                System.currentTimeMillis() + timeInMillis,
                notifyPendingIntent
            )
        } else {
            alarmManager.setExactAndAllowWhileIdle(
                FLAGS,
                System.currentTimeMillis() + timeInMillis,
                notifyPendingIntent
            )
        }
    }

    fun createBasalNotification(context: Context, basalInsulin: InsulinNotification): Notification {
        // Action buttons
        val addIntent =
            Intent(context, AddBasalInsulinReceiver::class.java)
        addIntent.putExtra(EXTRA_BASAL_INSULIN_ID, basalInsulin.id)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same id.
        // A mutability flag is required on Android 12 and later.
        val addPendingIntent: PendingIntent =
            PendingIntent.getBroadcast(
                context, basalInsulin.id, addIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        val homeScreenIntent = Intent(context, HomeScreenActivity::class.java)
        val editIntent = Intent(context, RecordListActivity::class.java)
        // These extras tell RecordListActivity to open in basal input mode for this insulin
        // notification. The id key has the same text as EXTRA_BASAL_INSULIN_ID.
        editIntent.putExtra("inputBasalMode", true)
        editIntent.putExtra("basalInsulinId", basalInsulin.id)
        // getActivities starts HomeScreenActivity beneath RecordListActivity, so Back from the
        // list returns to the home screen. It shares its request code with the add intent without
        // clashing, because one targets activities and the other a broadcast.
        val editPendingIntent: PendingIntent =
            PendingIntent.getActivities(
                context, basalInsulin.id,
                arrayOf(homeScreenIntent, editIntent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // On Android O and later, this channel id must match a channel that has already been
        // created, for example with the createNotificationChannel extension in this package.
        // PRIORITY_HIGH only affects versions below O, where channels do not exist. Auto-cancel
        // dismisses the notification when its content is tapped.
        val builder = NotificationCompat.Builder(context, context.getString(R.string.diani_notification_channel_id_basal))
            .setSmallIcon(Utils.getNotificationIcon())
            .setContentTitle(context.getString(R.string.diani_notification_title_basal))
            .setContentText(context.getString(R.string.diani_notification_message_basal, basalInsulin.value))
            .setContentIntent(editPendingIntent)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .addAction(
                Utils.getNotificationIcon(),
                context.getString(R.string.diani_notification_action_basal_add),
                addPendingIntent
            )
            .addAction(
                Utils.getNotificationIcon(),
                context.getString(R.string.diani_notification_action_basal_edit),
                editPendingIntent
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // The Notification is only built here, and the caller must post it.
        return builder.build()
    }
}
