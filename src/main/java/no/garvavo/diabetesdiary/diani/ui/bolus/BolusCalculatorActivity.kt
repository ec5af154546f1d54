/*
 * Hosts the bolus calculator screen. It builds the view model from a database session and the
 * application, binds it to the layout, and reacts to two navigation flags. One flag returns the
 * computed bolus total to the caller as the activity result and closes the screen. The other opens
 * a dialog that leads to the settings screen. Preferences are reloaded on every start, so values
 * changed in settings show up on return.
 */
package no.garvavo.diabetesdiary.diani.ui.bolus

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import no.garvavo.diabetesdiary.DiabetesDiaryApplication
import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.database.SyncDBSession
import no.garvavo.diabetesdiary.databinding.DianiActivityBolusCalculatorBinding

class BolusCalculatorActivity : AppCompatActivity() {

    private lateinit var viewModel: BolusCalculatorViewModel
    private lateinit var binding: DianiActivityBolusCalculatorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.diani_activity_bolus_calculator)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The factory wraps the application's database instance in a SyncDBSession, and
        // ViewModelProvider keeps the same view model across configuration changes.
        val dao = (application as DiabetesDiaryApplication).dbInstance
        val viewModelFactory = BolusCalculatorViewModelFactory(
            SyncDBSession(dao), application
        )

        viewModel = ViewModelProvider(
            this, viewModelFactory).get(BolusCalculatorViewModel::class.java)
        binding.viewModel = viewModel
        // Setting the lifecycle owner lets the binding observe the view model's live data and
        // update the layout.
        binding.lifecycleOwner = this

        // Navigate back to RecordListActivity
        viewModel.navigateToRecordListActivity.observe(this, Observer {
            if (it == true) {
                // The bolus total is converted to Float and sent under "insulin_value" with
                // RESULT_OK for the caller to read.
                val i = Intent().putExtra("insulin_value", viewModel.bolusTotal.get().toFloat())
                setResult(RESULT_OK, i)
                finish()
                // Called after each handled flag; both observers act only when the value is true.
                viewModel.doneNavigating()
            }
        })

        // Navigate to Settings
        viewModel.navigateToBolusCalcSettingsActivity.observe(this, Observer {
            if (it == true) {
                // open alert dialog to redirect user to Bolus Calculator Settings Page
                parametersNotSetDialog().show()
                viewModel.doneNavigating()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.diani_menu_bolus_calc, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.diani_menu_bolus_calc_settings -> {
                val intent = Intent(this, BolusCalculatorSettingsActivity::class.java)
                startActivity(intent)
                true
            }
            android.R.id.home -> {
                // The Up button returns RESULT_CANCELED, so the caller receives no insulin value.
                setResult(RESULT_CANCELED)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * onStart also runs when coming back from the settings activity, so edited parameters are
     * picked up here.
     */
    override fun onStart() {
        super.onStart()
        // Reload the bolus calculator preference values
        viewModel.getPreferenceValues()
    }

    private fun parametersNotSetDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setTitle(getString(R.string.bolus_parameters_dialog_title))
            .setMessage(getString(R.string.bolus_parameters_dialog_message))
            .setPositiveButton(
                getString(R.string.bolus_parameters_dialog_setup_button)
            ) { dialog, _ ->
                val intent = Intent(this, BolusCalculatorSettingsActivity::class.java)
                dialog.dismiss()
                startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                // Cancelling closes the calculator altogether, and setCancelable(false) means back
                // or an outside tap cannot dismiss the dialog without a choice.
                finish()
            }
            .setCancelable(false)
            .create()
    }

}
