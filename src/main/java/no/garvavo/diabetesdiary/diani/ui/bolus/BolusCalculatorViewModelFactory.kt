/*
 * Builds BolusCalculatorViewModel for ViewModelProvider from the session and application it holds;
 * a request for any class that the view model cannot be assigned to throws
 * IllegalArgumentException.
 */
package no.garvavo.diabetesdiary.diani.ui.bolus

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import no.garvavo.diabetesdiary.database.SyncDBSession

class BolusCalculatorViewModelFactory(
    val syncDBSession: SyncDBSession,
    val application: Application
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(BolusCalculatorViewModel::class.java)) {
            return BolusCalculatorViewModel(syncDBSession, application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
