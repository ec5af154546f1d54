/*
 * Lets ViewModelProvider build a PdfViewModel with the repository and application it needs. Any
 * other requested class gets IllegalArgumentException, and the unchecked cast holds because the
 * requested class accepts a PdfViewModel.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PdfViewModelFactory(
    val pdfRepository: PdfRepository,
    val application: Application
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(PdfViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PdfViewModel(pdfRepository,application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
