/*
 * Shows the account preference fragment full screen with an up button that closes the activity.
 * The companion gives preferences a shared change listener. The listener copies each new value
 * into the preference summary, and it is also called once at bind time so the stored value shows
 * right away.
 */
package no.garvavo.diabetesdiary.diani.ui.settings

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences

/**
 * Hosts the account screen (DianiPreferenceFragment).
 */
class DianiSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On recreation the fragment manager restores the earlier fragment itself. Adding one here
        // again would replace it with a fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, DianiPreferenceFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * One listener instance serves every bound preference. Returning true lets each change be
         * saved, and a null value clears the summary.
         */
        private val bindPreferenceSummaryToValueListener =
            Preference.OnPreferenceChangeListener { preference, value ->
                preference.summary = value?.toString()
                true
            }

        /**
         * Shows the preference's value, as stored in the DianiPreferences file, as its summary and
         * keeps it shown when it changes.
         */
        @JvmStatic
        fun bindPreferenceSummaryToValue(preference: Preference) {
            preference.onPreferenceChangeListener = bindPreferenceSummaryToValueListener
            // The value is read from the DianiPreferences file, not the default preferences. A key
            // that was never stored reads as "", so the summary starts empty.
            val value = preference.context
                .getSharedPreferences(DianiSharedPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(preference.key, "")
            // The listener is called directly, so the summary matches the stored value at once.
            // Nothing is written back to the preferences.
            bindPreferenceSummaryToValueListener.onPreferenceChange(preference, value)
        }
    }
}
