/*
 * Re-schedules every insulin notification stored in the app's shared preferences each time a
 * broadcast it is registered for arrives, so reminders are rebuilt from saved state.
 */
package no.garvavo.diabetesdiary.diani.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import no.garvavo.diabetesdiary.diani.App
import no.garvavo.diabetesdiary.diani.util.NotificationUtils

class DianiAutoStartReceiver : BroadcastReceiver() {

    /**
     * The intent is ignored, so every delivery re-schedules the whole list.
     */
    override fun onReceive(context: Context, intent: Intent) {
        restartBasalNotifications(context)
    }

    private fun restartBasalNotifications(context: Context) {
        val sharedPreferences = App.getDianiSharedPreferences()
        val notificationsList = sharedPreferences.insulinNotificationsList

        for (notification in notificationsList) {
            NotificationUtils.scheduleInsulinNotification(context, notification)
        }
    }
}
