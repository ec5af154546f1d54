/*
 * Lets ViewModelProvider build InsulinNotificationViewModel with the preferences and database
 * session it needs, since that class has no no-argument constructor.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.listInsulin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import no.garvavo.diabetesdiary.database.SyncDBSession
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences

class InsulinNotificationViewModelFactory(
    private val sharedPrefsHelper: DianiSharedPreferences,
    private val syncDBSession: SyncDBSession
): ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(InsulinNotificationViewModel::class.java))
            return InsulinNotificationViewModel(sharedPrefsHelper, syncDBSession) as T

        // Any other requested class, one not assignable from InsulinNotificationViewModel, is
        // rejected here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
