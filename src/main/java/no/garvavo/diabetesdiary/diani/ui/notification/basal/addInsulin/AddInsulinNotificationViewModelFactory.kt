/*
 * Builds AddInsulinNotificationViewModel with the application, the preferences and the
 * notification id, which ViewModelProvider cannot pass to a constructor by itself.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.addInsulin

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences

class AddInsulinNotificationViewModelFactory(
    private val application: Application,
    private val sharedPreferences: DianiSharedPreferences,
    private val insulinNotification: Int
) : ViewModelProvider.Factory {
    @Suppress("unchecked_cast")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast is backed by this class check; any other requested class throws.
        if (modelClass.isAssignableFrom(AddInsulinNotificationViewModel::class.java)) {
            return AddInsulinNotificationViewModel(
                application,
                sharedPreferences,
                insulinNotification
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
