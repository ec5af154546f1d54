/*
 * Supplies the list screen with the basal insulin notifications saved in preferences. Once, at
 * construction, it also supplies the brand of the most recent basal insulin record. The
 * notification list is read again from preferences on each access. The brand is queried
 * synchronously from the database in init and published through LiveData.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.listInsulin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import no.garvavo.diabetesdiary.database.FieldName
import no.garvavo.diabetesdiary.database.Query
import no.garvavo.diabetesdiary.database.SyncDBSession
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences
import no.garvavo.diabetesdiary.diani.data.notification.InsulinBrand
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification
import no.garvavo.diabetesdiary.record.InsulinRecord
import no.garvavo.diabetesdiary.record.Record

class InsulinNotificationViewModel(
    private val sharedPreferences: DianiSharedPreferences,
    private val syncDBSession: SyncDBSession
): ViewModel() {

    private val _lastBasalInsulinBrand: MutableLiveData<InsulinBrand> = MutableLiveData()
    val lastBasalInsulinBrand: LiveData<InsulinBrand>
        get() = _lastBasalInsulinBrand

    /**
     * This block runs after _lastBasalInsulinBrand is initialized because declarations run in
     * order, and moving it above that field would hit a null value.
     */
    init {
        getLastKnownBasalInsulinBrand()
    }

    val insulinNotifications: List<InsulinNotification>
        get() {
            var notifications = sharedPreferences.insulinNotificationsList

            // A null or an empty list both yield a new empty list.
            if (notifications == null || notifications.isEmpty()) {
                notifications = ArrayList()
            }

            return notifications
    }

    private fun getLastKnownBasalInsulinBrand() {
        // Selects the newest non-deleted basal record with a positive subtype, at most one row.
        val listInsulin: List<Record> = syncDBSession.queryRecords(InsulinRecord::class.java,
            Query.where(FieldName.RECORD_DELETED.toString() + "=" + Query.value(false) + " AND " + FieldName.RECORD_VALUE_SUBTYPE + ">0 AND " + FieldName.RECORD_IS_BASAL + "=" + Query.value(true)),
            Query.orderby(FieldName.RECORD_SECS.toString() + " DESC"),
            Query.limit(1))

        // This value is passed on as -1 when no record matches.
        var lastBasalInsulin = -1

        if (listInsulin.isNotEmpty()) {
            lastBasalInsulin = (listInsulin[0] as InsulinRecord).valueSubType
        }

        _lastBasalInsulinBrand.value = InsulinBrand.getBrandByValue(lastBasalInsulin)
    }
}

const val PREF_INSULIN_NOTIFICATION = "INSULIN_NOTIFICATIONS"
