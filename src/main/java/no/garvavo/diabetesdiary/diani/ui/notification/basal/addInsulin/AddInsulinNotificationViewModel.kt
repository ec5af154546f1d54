/*
 * Holds the notification being edited and keeps it in step with the list stored in
 * DianiSharedPreferences and with its scheduled alarm. On creation it loads the entry whose id
 * matches or builds a default one. Saving replaces or appends by id, writes the list back and
 * schedules the reminder. Removing cancels the alarm, drops the entry and sets the value to null
 * to signal the screen.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.addInsulin

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification
import no.garvavo.diabetesdiary.diani.receiver.ShowBasalInsulinNotificationReceiver
import no.garvavo.diabetesdiary.diani.util.NotificationUtils
import org.threeten.bp.LocalTime

class AddInsulinNotificationViewModel(
    private val app: Application,
    private val sharedPreferences: DianiSharedPreferences,
    private val insulinNotificationId: Int
) :
    AndroidViewModel(app) {

    /**
     * Null only after removeItem.
     */
    var insulinNotification = MutableLiveData<InsulinNotification?>()

    init {
        initializeInsulinNotification()
    }

    fun saveToSharedPrefs() {
        val list = sharedPreferences.insulinNotificationsList

        // Matching by id makes saving an existing entry an in-place update; a new id is appended
        // once, and a later save replaces it instead of adding a duplicate.
        val indexOfFoundInsulinNotification =
            list.indexOfFirst { listItem -> listItem.id == insulinNotification.value?.id }

        if (indexOfFoundInsulinNotification != -1) {
            list[indexOfFoundInsulinNotification] = insulinNotification.value!!
        } else {
            list.add(insulinNotification.value!!)
        }
        sharedPreferences.setInsulinNotificationsList(list)

        NotificationUtils.scheduleInsulinNotification(app, insulinNotification.value!!)
    }

    fun removeItem() {
        // Runs before the value is cleared, because the cancel step reads the notification's id.
        cancelScheduledNotification()

        val list = sharedPreferences.insulinNotificationsList
        val indexOfFoundInsulinNotification =
            list.indexOfFirst { listItem -> listItem.id == insulinNotification.value?.id }

        if (indexOfFoundInsulinNotification != -1) {
            list.removeAt(indexOfFoundInsulinNotification)
        }

        sharedPreferences.setInsulinNotificationsList(list)
        insulinNotification.value = null
    }

    private fun cancelScheduledNotification() {
        val alarmManager = ContextCompat.getSystemService(
            app,
            AlarmManager::class.java
        )!!

        val notifyIntent = Intent(app, ShowBasalInsulinNotificationReceiver::class.java)
        notifyIntent.putExtra("basalInsulinId", insulinNotification.value?.id)

        // Only look up an existing pending intent; none is created here
        val notifyPendingIntent = PendingIntent.getBroadcast(
            app,
            insulinNotificationId,
            notifyIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )

        if (notifyPendingIntent != null) {
            alarmManager.cancel(notifyPendingIntent)
        }
    }

    private fun initializeInsulinNotification() {
        // A new entry gets the value 10.0, the current time and no comment.
        insulinNotification.value = sharedPreferences.insulinNotificationsList.firstOrNull { it.id == insulinNotificationId }
            ?: InsulinNotification(insulinNotificationId, 10.0, LocalTime.now(), comment = null)
    }
}
