/*
 * Dialog that loads the data manager's lower and upper glucose limits into two text fields and
 * writes them back on OK. Cancel only dismisses the dialog.
 */
package no.garvavo.diabetesdiary.diani.ui.settings

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.diani.App

/**
 * Edits the lower and upper glucose limits (mmol/L) kept by the data manager.
 */
class GlucoseLimitsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The root is null because the AlertDialog supplies the parent once setView is called.
        val view = requireActivity().layoutInflater.inflate(R.layout.diani_dialog_glucose_limits, null)
        val lower = view.findViewById<EditText>(R.id.glucose_limits_lower)
        val upper = view.findViewById<EditText>(R.id.glucose_limits_upper)
        val dataManager = App.getDataManager()
        // The limits are doubles, so the fields show them in Double.toString form, for example
        // 4.0.
        lower.setText(dataManager.lowerLimit.toString())
        upper.setText(dataManager.upperLimit.toString())

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.glucose_limits_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // A field that does not hold a number keeps its stored limit.
                lower.text.toString().toDoubleOrNull()?.let { dataManager.lowerLimit = it }
                // Each field is parsed and stored on its own. With lower "abc" and upper "10.5",
                // only the upper limit changes, to 10.5.
                upper.text.toString().toDoubleOrNull()?.let { dataManager.upperLimit = it }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
