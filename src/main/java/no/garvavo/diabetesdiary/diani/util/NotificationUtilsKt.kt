@file:JvmName("NotificationUtilsKt")

package no.garvavo.diabetesdiary.diani.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

/**
 * Extension function to simplify creating notification channels.
 */
fun NotificationManager.createNotificationChannel(
    channelId: String,
    channelName: String,
    importance: Int,
    description: String? = null)
{
    // Only call this on Android O (API level 26) or higher.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // NotificationChannel exists only from API 26, so older versions create no channel.
        val channel = NotificationChannel(
            channelId,
            channelName,
            importance
        )
        channel.importance = importance
        channel.description = description
        channel.enableVibration(true)
        channel.enableLights(true)

        // Creating a channel that already exists would update its name and description. The check
        // leaves existing channels as they are, so edits here reach only new installs.
        if (getNotificationChannel(channelId) == null) {
            createNotificationChannel(channel)
        }
    }
}

/**
 *  Request code for the add-carbs PendingIntent.
 */
const val REQUEST_CODE_ADD_CARBS = 3

/**
 * Alarm type passed to the AlarmManager when scheduling notifications.
 */
const val FLAGS = 0

/**
 * This constant is used as a key for the Extra in the notification intent.
 */
const val EXTRA_BASAL_INSULIN_ID = "basalInsulinId"
