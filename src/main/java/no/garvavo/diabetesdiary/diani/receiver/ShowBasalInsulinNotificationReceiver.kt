/*
 * Posts a basal insulin reminder when its broadcast arrives. It reads the notification id from the
 * intent, looks up the matching insulin notification, makes sure the basal channel exists, and
 * shows the notification under that same id. It then hands the same notification back to the
 * scheduler.
 */
package no.garvavo.diabetesdiary.diani.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.diani.util.DianiUtilsKotlin
import no.garvavo.diabetesdiary.diani.util.NotificationUtils
import no.garvavo.diabetesdiary.diani.util.createNotificationChannel

class ShowBasalInsulinNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // When the "basalInsulinId" extra is absent, -1 is used, and it is still passed to the
        // lookup and to notify.
        val notificationId = intent.getIntExtra("basalInsulinId", -1)
        val insulinNotification = DianiUtilsKotlin.getInsulinNotification(notificationId)

        val notificationManager = ContextCompat.getSystemService(
                context,
                NotificationManager::class.java
        ) as NotificationManager

        // Create Notification Channel
        val channelId = context.getString(R.string.diani_notification_channel_id_basal)
        val channelName = context.getString(R.string.diani_notification_channel_name_basal)
        // The channel is created before notify so the notification has a channel to post to; this
        // is the imported extension that takes the id, name and importance.
        notificationManager.createNotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH,
        )

        notificationManager.notify(
                notificationId,
                NotificationUtils.createBasalNotification(context, insulinNotification),
        )

        // Scheduling runs after posting and reuses the same notification object that was just
        // shown.
        NotificationUtils.scheduleInsulinNotification(context, insulinNotification)
    }
}
