/*
 * Handles the Add action of a basal insulin reminder. It looks up the reminder by the id in the
 * intent and saves its dose as a basal insulin record stamped with local time. It then announces
 * that records changed and removes the notification. The same id serves both for the lookup and
 * for cancelling the notification.
 */
package no.garvavo.diabetesdiary.diani.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.TimeZone
import no.garvavo.diabetesdiary.Actions
import no.garvavo.diabetesdiary.DiabetesDiaryApplication
import no.garvavo.diabetesdiary.database.SyncDBSession
import no.garvavo.diabetesdiary.diani.util.DianiUtilsKotlin
import no.garvavo.diabetesdiary.diani.util.EXTRA_BASAL_INSULIN_ID
import no.garvavo.diabetesdiary.record.InsulinRecord

/**
 * The Add action of a basal insulin reminder: saves the reminder's dose as a basal insulin record
 * at the current local time and closes the notification.
 */
class AddBasalInsulinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra(EXTRA_BASAL_INSULIN_ID, -1)
        val insulinNotification = DianiUtilsKotlin.getInsulinNotification(notificationId)

        val now = System.currentTimeMillis()
        // Records keep local time in seconds.
        val secs = ((now + TimeZone.getDefault().getOffset(now)) / 1000).toInt()
        val record = InsulinRecord(secs, insulinNotification.value.toFloat(), insulinNotification.comment ?: "")
        record.isBasal = true
        // The offset is stored in minutes, so 3 600 000 ms becomes 60. Together with the local
        // seconds, this keeps the UTC moment recoverable.
        record.offsetMinutes = TimeZone.getDefault().getOffset(now) / 60000

        val session = SyncDBSession((context.applicationContext as DiabetesDiaryApplication).dbInstance)
        // The session is closed even if addRecord throws; the exception still leaves onReceive.
        try {
            session.addRecord(record)
        } finally {
            session.close()
        }
        // Sent only after the write has finished and the session is closed.
        Actions.broadcastUpdatedRecordsManually(context)

        ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancel(notificationId)
    }
}
