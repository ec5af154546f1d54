/*
 * Shows the settings screen stored in the shared preferences file "DianiPreferences". It loads the
 * preference XML, sets the host's action bar title, and passes several entries to
 * DianiSettingsActivity.bindPreferenceSummaryToValue. It also sets a fixed version summary and
 * opens the privacy policy and terms links in a Custom Tab when they are tapped.
 */
package no.garvavo.diabetesdiary.diani.ui.settings

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import no.garvavo.diabetesdiary.R

class DianiPreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name must be set before addPreferencesFromResource, so the inflated preferences
        // read and write "DianiPreferences" rather than the default shared preferences file.
        preferenceManager.sharedPreferencesName = "DianiPreferences"
        // Load the root preferences from the XML resource
        addPreferencesFromResource(R.xml.diani_preferences)
        // setActionBar dereferences the activity with !!, so it is called only while the fragment
        // is attached.
        if (activity != null) {
            setActionBar()
        }

        // The !! makes this key, like each key bound below, a precondition: if the XML lacks it,
        // onCreatePreferences throws NullPointerException.
        findPreference<Preference>("USER_NAME")!!.also {
            DianiSettingsActivity.bindPreferenceSummaryToValue(
                it
            )
        }

        findPreference<Preference>("BOX_NUMBER_DDBK")!!.also {
            DianiSettingsActivity.bindPreferenceSummaryToValue(
                it
            )
        }

        findPreference<Preference>("DEPCONF_DEPLOYMENT_NAME")!!.also {
            DianiSettingsActivity.bindPreferenceSummaryToValue(
                it
            )
        }

        findPreference<Preference>("DEPCONF_DEPLOYMENT_CODE")!!.also {
            DianiSettingsActivity.bindPreferenceSummaryToValue(
                it
            )
        }

        findPreference<Preference>("PREF_APP_VERSION")!!.apply { summary = "1.9.220328 (da8c8d42)" }

        findPreference<Preference>("LAST_SYNC_OFFSET_DATETIME")!!.also {
            DianiSettingsActivity.bindPreferenceSummaryToValue(
                it
            )
        }

        // The safe call means a missing link entry just gets no listener instead of crashing.
        // Returning true marks the click as handled.
        findPreference<Preference>("PREF_PRIVACY_POLICY")?.setOnPreferenceClickListener {
            val privacyPolicy = resources.getString(R.string.link_privacy_policy)
            openLink(privacyPolicy)
            true
        }

        findPreference<Preference>("PREF_TERMS_CONDITIONS")?.setOnPreferenceClickListener {
            val termsAndConditions = resources.getString(R.string.link_terms_and_conditions)
            openLink(termsAndConditions)
            true
        }
    }

    private fun setActionBar() {
        // Get ActionBar and set title
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        // supportActionBar is null when the activity's theme has no action bar, so the title is
        // then skipped.
        actionBar?.setTitle(R.string.pref_header_diani)
    }

    private fun openLink(link: String) {
        // Build a CustomTabsIntent and launch its URL
        val builder = CustomTabsIntent.Builder()
        val intent = builder.build()
        // requireContext throws IllegalStateException if the fragment is detached when the link is
        // tapped.
        intent.launchUrl(requireContext(), Uri.parse(link))
    }
}
