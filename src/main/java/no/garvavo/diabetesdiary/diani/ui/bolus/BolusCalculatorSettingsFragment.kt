/*
 * Shows the bolus calculator preferences from an XML resource and adjusts four of its edit-text
 * entries. Each entry gets its unit appended to the dialog title and a decimal number keyboard for
 * input. The options menu is enabled so that the home button can close the host activity.
 */
package no.garvavo.diabetesdiary.diani.ui.bolus

import android.os.Bundle
import android.text.InputType
import android.view.MenuItem

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.UnitTools

class BolusCalculatorSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.bolus_calc_preferences, rootKey)

        // set that the fragment should show the options menu and onOptionsItemSelected should be implemented
        setHasOptionsMenu(true)

        // Target and sensitivity use the current glucose unit from UnitTools, carb ratio uses
        // grams, and max bolus uses insulin units; a key missing from the XML is skipped by the
        // safe call.
        findPreference<EditTextPreference>("pref_bolus_calc_target")?.let { preference ->
            preference.dialogTitle = "${preference.dialogTitle} [${UnitTools.getBgUnit(preference.context)}]"
            // The listener runs each time the dialog's EditText is bound, giving a numeric
            // keyboard that allows a decimal point but no minus sign.
            preference.setOnBindEditTextListener { editText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        }

        findPreference<EditTextPreference>("pref_bolus_calc_icr")?.let { preference ->
            preference.dialogTitle = "${preference.dialogTitle} [g]"
            preference.setOnBindEditTextListener { editText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        }

        findPreference<EditTextPreference>("pref_bolus_calc_is")?.let { preference ->
            preference.dialogTitle = "${preference.dialogTitle} [${UnitTools.getBgUnit(preference.context)}]"
            preference.setOnBindEditTextListener { editText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        }

        findPreference<EditTextPreference>("pref_bolus_calc_max_bolus_value")?.let { preference ->
            preference.dialogTitle = "${preference.dialogTitle} [${getString(R.string.insulin_units)}]"
            preference.setOnBindEditTextListener { editText ->
                editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Home finishes the whole host activity instead of popping a fragment back stack.
            android.R.id.home -> {
                // back button pressed
                requireActivity().finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
