/*
 * Drives the bolus calculator screen: it reads the calculator settings from default shared
 * preferences, prefills glucose and carbs from the newest records of the last hour, and derives a
 * carb bolus, a correction bolus and their total. Each value is an ObservableDouble whose change
 * callback validates it, publishes an error state and helper text through LiveData, and recomputes
 * the bolus parts that depend on it, so one edit ripples down to the total. The callbacks are
 * attached only after the first full calculation. When a setting is missing, it sets a flag that
 * asks the screen to open the settings activity instead.
 */
package no.garvavo.diabetesdiary.diani.ui.bolus

import android.app.Application

import androidx.databinding.Observable
import androidx.databinding.Observable.OnPropertyChangedCallback
import androidx.databinding.ObservableDouble
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager

import java.util.TimeZone

import no.garvavo.diabetesdiary.R
import no.garvavo.diabetesdiary.UnitTools.bgValOut
import no.garvavo.diabetesdiary.UnitTools.getBgUnit
import no.garvavo.diabetesdiary.database.FieldName
import no.garvavo.diabetesdiary.database.Query.limit
import no.garvavo.diabetesdiary.database.Query.orderby
import no.garvavo.diabetesdiary.database.Query.where
import no.garvavo.diabetesdiary.database.SyncDBSession
import no.garvavo.diabetesdiary.diani.ui.bolus.ValueErrorType.*
import no.garvavo.diabetesdiary.record.CarbRecord
import no.garvavo.diabetesdiary.record.GlucoseRecord

/**
 * Holds the database session for record lookups and the application for preferences, strings and
 * bgValOut conversions.
 */
class BolusCalculatorViewModel(
    private val syncDBSession: SyncDBSession,
    private val application: Application
) : ViewModel() {

    /**
     * Single-shot navigation signals: true asks the observer to navigate, and doneNavigating
     * resets them to null so the event is not handled twice.
     */
    private val _navigateToRecordListActivity = MutableLiveData<Boolean?>()
    val navigateToRecordListActivity: LiveData<Boolean?>
        get() = _navigateToRecordListActivity

    private val _navigateToBolusCalcSettingsActivity = MutableLiveData<Boolean?>()
    val navigateToBolusCalcSettingsActivity: LiveData<Boolean?>
        get() = _navigateToBolusCalcSettingsActivity

    /**
     * Per-field error state for the layout: null means the value is in range, NoResult means an
     * input it depends on is zero, and Default is set briefly while a result is recomputed.
     */
    val actualGlucoseError = MutableLiveData<ValueErrorType?>()
    val addedCarbsError = MutableLiveData<ValueErrorType?>()
    val targetGlucoseError = MutableLiveData<ValueErrorType?>()
    val bolusCarbsError = MutableLiveData<ValueErrorType?>()
    val bolusCorrectionError = MutableLiveData<ValueErrorType?>()
    val bolusTotalError = MutableLiveData<ValueErrorType?>()

    /**
     * Tells whether an input came from records or preferences or was edited by the user, and is an
     * empty string when nothing was loaded.
     */
    val actualGlucoseHelperText = MutableLiveData<String>()
    val addedCarbsHelperText = MutableLiveData<String>()
    val targetGlucoseHelperText = MutableLiveData<String>()

    /**
     * Settings read from preferences, where 0.0 marks a missing or unparseable setting.
     */
    var ratio = ObservableDouble(0.0)
    var sensitivity = ObservableDouble(0.0)
    var maxBolusValue = ObservableDouble(0.0)
    var targetGlucoseParam = ObservableDouble(0.0)

    /**
     * Inputs that calculate prefills and the user can edit.
     */
    var actualGlucose = ObservableDouble(0.0)
    var addedCarbs = ObservableDouble(0.0)
    var targetGlucose = ObservableDouble(0.0)

    /**
     * Derived doses, each written only by its matching setup method.
     */
    var bolusCarbs = ObservableDouble(0.0)
    var bolusCorrection = ObservableDouble(0.0) // Can be negative
    var bolusTotal = ObservableDouble(0.0)

    // getPreferenceValues runs again on every onStart; the callbacks are added only once.
    private var callbacksAdded = false

    init {
        getPreferenceValues()
    }

    /**
     * Wires the dependency chain: glucose edits recompute the correction, carb edits recompute the
     * carb bolus, either bolus part recomputes the total, and the total only validates itself, so
     * the chain has no cycle.
     */
    private fun setupPropertyCallbacks() {
        if (callbacksAdded) return
        callbacksAdded = true
        actualGlucose.addOnPropertyChangedCallback(object : OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                actualGlucoseError.value = validateGlucose(sender)
                actualGlucoseHelperText.value = application.getString(R.string.diani_bolus_user_edit)
                setupBolusCorrection()
            }
        })
        addedCarbs.addOnPropertyChangedCallback(object : OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                addedCarbsError.value = validateCarbs(sender)
                addedCarbsHelperText.value = application.getString(R.string.diani_bolus_user_edit)
                setupBolusCarbs()
            }
        })
        targetGlucose.addOnPropertyChangedCallback(object : OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                targetGlucoseError.value = validateGlucose(sender)
                targetGlucoseHelperText.value = application.getString(R.string.diani_bolus_user_edit)
                setupBolusCorrection()
            }
        })
        bolusCarbs.addOnPropertyChangedCallback(object : OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                bolusCarbsError.value = validateBolus(sender)
                setupBolusTotal()
            }
        })
        bolusCorrection.addOnPropertyChangedCallback(object : OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                bolusCorrectionError.value = validateBolus(sender)
                setupBolusTotal()
            }
        })
        bolusTotal.addOnPropertyChangedCallback(object : OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                bolusTotalError.value = validateBolus(sender)
            }
        })
    }

    private fun validateGlucose(sender: Observable?): ValueErrorType? {
        // The sender is always one of this class's ObservableDouble fields, passed either by its
        // own callback or directly by a setup method.
        val value = (sender as ObservableDouble).get()
        // Glucose limits go through the same bgValOut conversion as loaded readings, so the range
        // matches the displayed values.
        return validateValueInRange(
            value,
            bgValOut(application, MIN_GLUCOSE),
            bgValOut(application, MAX_GLUCOSE)
        )
    }

    private fun validateCarbs(sender: Observable?): ValueErrorType? {
        val value = (sender as ObservableDouble).get()
        return validateValueInRange(value, MIN_CARBS.toDouble(), MAX_CARBS.toDouble())
    }

    private fun validateBolus(sender: Observable?): ValueErrorType? {
        val value = (sender as ObservableDouble).get()
        // The upper bound follows the current maxBolusValue setting, and any dose under MIN_BOLUS,
        // including a negative correction, is ValueTooLow.
        return validateValueInRange(value, MIN_BOLUS, maxBolusValue.get())
    }

    /**
     * Bounds are inclusive: with min 0.1 and max 10.0, both 0.1 and 10.0 pass, 0.05 gives
     * ValueTooLow and 12.0 gives ValueTooHigh.
     */
    private fun validateValueInRange(value: Double, min: Double, max: Double): ValueErrorType? =
        when {
            value < min -> ValueTooLow
            value > max -> ValueTooHigh
            else -> null
        }

    fun getPreferenceValues() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)

        // A missing key and text that is not a number both become 0.0, which the check below
        // treats as not configured; targetGlucose is reset to the saved target on each call, which
        // drops any user edit.
        targetGlucoseParam.set(prefs.getString("pref_bolus_calc_target", "0")?.toDoubleOrNull() ?: 0.0)
        targetGlucose.set(targetGlucoseParam.get())

        ratio.set(prefs.getString("pref_bolus_calc_icr", "0")?.toDoubleOrNull() ?: 0.0)
        sensitivity.set(prefs.getString("pref_bolus_calc_is", "0")?.toDoubleOrNull() ?: 0.0)
        maxBolusValue.set(
            prefs.getString(
                "pref_bolus_calc_max_bolus_value",
                "0"
            )?.toDoubleOrNull() ?: 0.0
        )

        // Calculation needs all four settings to be non-zero; otherwise the screen is sent to
        // settings and calculate, with its callback setup, is skipped.
        if (targetGlucoseParam.get() != 0.0 && ratio.get() != 0.0 && sensitivity.get() != 0.0 && maxBolusValue.get() != 0.0) {
            calculate()
        } else {
            _navigateToBolusCalcSettingsActivity.value = true
        }

        // This is written last so that on later runs it replaces the user-edit text that the
        // targetGlucose callback has just set.
        targetGlucoseHelperText.value = application.getString(R.string.diani_bolus_loaded)
    }

    /**
     * Order matters: inputs load first, then the two parts, then the total that sums them, and the
     * callbacks come last so these first sets do not mark fields as user-edited.
     */
    private fun calculate() {
        setupActualGlucose()
        setupActualCarbs()
        setupBolusCarbs()
        setupBolusCorrection()
        setupBolusTotal()

        setupPropertyCallbacks()
    }

    private fun setupActualGlucose() {
        val lastGlucoseRecord = getLastGlucoseRecord()

        if (lastGlucoseRecord != null) {
            actualGlucose.set(bgValOut(application, lastGlucoseRecord.value))
            actualGlucoseError.value = validateGlucose(actualGlucose)
            actualGlucoseHelperText.value = application.getString(R.string.diani_bolus_loaded)
        } else {
            // Without a record from the last hour, actualGlucose keeps its previous value, 0.0 at
            // first, which makes the correction NoResult.
            actualGlucoseHelperText.value = ""
        }
    }

    private fun setupActualCarbs() {
        val lastCarbRecord = getLastCarbRecord()

        if (lastCarbRecord != null) {
            addedCarbs.set(lastCarbRecord.value.toDouble())
            addedCarbsError.value = validateCarbs(addedCarbs)
            addedCarbsHelperText.value = application.getString(R.string.diani_bolus_loaded)
        } else {
            // As with glucose, addedCarbs keeps its previous value, so a zero leaves the carb
            // bolus at NoResult.
            addedCarbsHelperText.value = ""
        }
    }

    private fun setupBolusCarbs() {
        // Example: 60 carbs with ratio 10 gives a carb bolus of 6.0; zero carbs or a zero ratio
        // gives NoResult and bolusCarbs keeps its previous value.
        if (addedCarbs.get() == 0.0 || ratio.get() == 0.0) {
            bolusCarbsError.value = NoResult
        } else {
            // Default is set first; once listeners exist, set() fires validateBolus, which
            // replaces it. ObservableDouble only notifies on a changed value, so the result is
            // also validated directly after it is set.
            bolusCarbsError.value = Default
            bolusCarbs.set(addedCarbs.get() / ratio.get())
            bolusCarbsError.value = validateBolus(bolusCarbs)
        }
    }

    private fun setupBolusCorrection() {
        // Example: actual 180, target 120 and sensitivity 40 give (180 - 120) / 40 = 1.5, while an
        // actual of 90 gives -0.75, which validateBolus reports as ValueTooLow.
        if (actualGlucose.get() == 0.0 || targetGlucose.get() == 0.0 || sensitivity.get() == 0.0) {
            bolusCorrectionError.value = NoResult
        } else {
            bolusCorrectionError.value = Default
            bolusCorrection.set((actualGlucose.get() - targetGlucose.get()) / sensitivity.get())
            bolusCorrectionError.value = validateBolus(bolusCorrection)
        }
    }

    private fun setupBolusTotal() {
        // With one part 0 (actual equals target, or no carbs) the total is the other part alone.
        if (bolusCorrection.get() == 0.0 && bolusCarbs.get() == 0.0) {
            bolusTotalError.value = NoResult
        } else {
            bolusTotalError.value = Default
            // Example: a correction of 1.5 plus a carb bolus of 6.0 gives 7.5, which is then
            // checked against maxBolusValue; a negative correction lowers the total.
            bolusTotal.set(bolusCorrection.get() + bolusCarbs.get())
            bolusTotalError.value = validateBolus(bolusTotal)
        }
    }

    fun getGlucoseUnits(): String =
        getBgUnit(application)

    private fun getLastGlucoseRecord(): GlucoseRecord? {
        // Only records from one hour before now or later count, deleted ones are excluded, the
        // newest wins by descending RECORD_SECS, and null is returned when none match.
        val thresholdTime = currentDdbkTime() - BOLUS_TIME_LIMIT_SECS
        return syncDBSession.queryRecords(
            GlucoseRecord::class.java,
            where("${FieldName.RECORD_SECS} >= $thresholdTime AND ${FieldName.RECORD_DELETED} == 0"),
            orderby("${FieldName.RECORD_SECS} DESC"),
            limit(1)
        ).firstOrNull() as GlucoseRecord?
    }

    private fun getLastCarbRecord(): CarbRecord? {
        // Uses the same one-hour window and ordering as getLastGlucoseRecord, applied to carb
        // records.
        val thresholdTime = currentDdbkTime() - BOLUS_TIME_LIMIT_SECS
        return syncDBSession.queryRecords(
            CarbRecord::class.java,
            where("${FieldName.RECORD_SECS} >= $thresholdTime AND ${FieldName.RECORD_DELETED} == 0"),
            orderby("${FieldName.RECORD_SECS} DESC"),
            limit(1)
        ).firstOrNull() as CarbRecord?
    }

    // Current local time in seconds
    private fun currentDdbkTime(): Int {
        val t = System.currentTimeMillis()
        // The offset is the one for this instant, daylight saving included, so at UTC+1 it adds
        // 3,600,000 ms, that is 3600 seconds; integer division drops the milliseconds.
        return ((t + TimeZone.getDefault().getOffset(t)) / 1000).toInt()
    }

    fun navigateBack() {
        // This only raises the signal: the observer navigates and then calls doneNavigating.
        _navigateToRecordListActivity.value = true
    }

    fun doneNavigating() {
        _navigateToRecordListActivity.value = null
        _navigateToBolusCalcSettingsActivity.value = null
    }

    /**
     * The glucose bounds pass through bgValOut before use, and BOLUS_TIME_LIMIT_SECS is the
     * one-hour look-back for prefilled inputs.
     */
    companion object {
        private const val MIN_GLUCOSE = 20
        private const val MAX_GLUCOSE = 600
        private const val MIN_CARBS = 1
        private const val MAX_CARBS = 300
        private const val MIN_BOLUS = 0.1
        private const val BOLUS_TIME_LIMIT_SECS = 3600
    }
}
