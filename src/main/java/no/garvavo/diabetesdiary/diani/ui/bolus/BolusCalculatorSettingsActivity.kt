/*
 * Shows the bolus calculator settings fragment full screen, under a titled action bar with an Up
 * arrow.
 */
package no.garvavo.diabetesdiary.diani.ui.bolus

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import no.garvavo.diabetesdiary.R

/**
 * Hosts the bolus calculator settings; the fragment closes it on Up.
 */
class BolusCalculatorSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.bolus_calculator_settings_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment, and replacing it would throw away the restored fragment's state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BolusCalculatorSettingsFragment())
                .commit()
        }
    }
}
