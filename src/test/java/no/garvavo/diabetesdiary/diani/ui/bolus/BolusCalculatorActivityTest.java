/*
 * Exercises BolusCalculatorActivity through its view model and views. Settings go into the default
 * shared preferences as strings, and a glucose and a carb record go into the database. After each
 * input the main looper is idled before values and error states are read. One test opens the
 * calculator from a RecordListActivity edit row and carries the saved total back into that row.
 * Worked numbers use target 6 mmol/L, 10 g per unit and 2 mmol/L per unit.
 */
package no.garvavo.diabetesdiary.diani.ui.bolus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.RecordListActivityTest;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;

/**
 * The bolus calculator opened from the insulin entry: carb bolus, correction and total from the
 * settings and the last hour's records, the limits it checks, and the total going back into the
 * insulin record.
 */
@RunWith(RobolectricTestRunner.class)
public class BolusCalculatorActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks RecordListActivity's tutorial as done, because the first test opens that list.
        no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.setTutorialActivityDone(app, RecordListActivity.class.getName(), true);
    }

    /**
     * Writes all four calculator settings in one commit. An empty string is stored as it is, which
     * anEmptySettingLeadsToTheSettingsDialog relies on.
     */
    private void settings(String target, String icr, String is, String maxBolus) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_bolus_calc_target", target).putString("pref_bolus_calc_icr", icr)
                .putString("pref_bolus_calc_is", is).putString("pref_bolus_calc_max_bolus_value", maxBolus).commit();
    }

    private void records(int glucoseMgdl, int carbs) throws Exception {
        long now = System.currentTimeMillis();
        // Record times here are local seconds: the zone offset at this instant is added before
        // dividing. With UTC+1, 1000000000000 ms becomes 1000003600 secs.
        int localSecs = (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000);
        SyncDBSession session = new SyncDBSession(((DiabetesDiaryApplication) app).getDBInstance());
        // Glucose 10 minutes old and carbs 5 minutes old, so both fall within the last hour. 216
        // mg/dL is what the view model shows as about 12 mmol/L (216 / 18).
        session.addRecord(new GlucoseRecord(localSecs - 600, glucoseMgdl));
        session.addRecord(new CarbRecord(localSecs - 300, carbs, "lunch"));
        session.close();
    }

    /**
     * Runs all work queued on the main looper, so values loaded or recalculated after a change are
     * in place before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the calculator and lets it load its settings and records. */
    private static BolusCalculatorActivity openCalculator() {
        // Idling right after setup lets the settings and records load before a test reads the
        // model or the dialogs.
        BolusCalculatorActivity calculator = Robolectric.buildActivity(BolusCalculatorActivity.class).setup().get();
        idle();
        return calculator;
    }

    @Test
    public void insulinEntryGetsTheCalculatedTotal() throws Exception {
        settings("6", "10", "2", "15");
        records(216, 60);
        // Opens the list in edit mode for type 5. Clicking the edit row's icon starts the
        // calculator for a result, and that same intent builds the calculator so its extras reach
        // it.
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class,
                new Intent(app, RecordListActivity.class).putExtra("editmode", true).putExtra("editmodetype", 5))
                .setup().visible().get();
        View row = RecordListActivityTest.editRow(list.findViewById(R.id.list));
        row.findViewById(R.id.list_record_icon).performClick();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BolusCalculatorActivity.class.getName(), open.getComponent().getClassName());

        BolusCalculatorActivity calculator = Robolectric.buildActivity(BolusCalculatorActivity.class, open).setup().get();
        idle();
        BolusCalculatorViewModel model = new ViewModelProvider(calculator).get(BolusCalculatorViewModel.class);
        assertEquals(12.0, model.getActualGlucose().get(), 0.1);
        assertEquals(6.0, model.getBolusCarbs().get(), 0.001);
        assertEquals(3.0, model.getBolusCorrection().get(), 0.1);
        assertEquals(9.0, model.getBolusTotal().get(), 0.1);

        // Fewer carbs typed in: the carb bolus and the total follow.
        ((EditText) calculator.findViewById(R.id.added_carbs_et)).setText("40");
        idle();
        assertEquals(4.0, model.getBolusCarbs().get(), 0.001);
        assertEquals(7.0, model.getBolusTotal().get(), 0.1);

        calculator.findViewById(R.id.saveFab).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(calculator).getResultCode());
        Intent result = shadowOf(calculator).getResultIntent();
        assertEquals(7.0f, result.getFloatExtra("insulin_value", 0f), 0.1f);

        // Delivers the calculator's result to the list the way the system would on return. The
        // edit row must show the value with one decimal under Locale.ROOT, for example 7.0.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(String.format(java.util.Locale.ROOT, "%.1f", result.getFloatExtra("insulin_value", 0f)),
                ((EditText) row.findViewById(R.id.list_value)).getText().toString());
    }

    @Test
    public void valuesOutsideTheLimitsAreMarked() throws Exception {
        settings("6", "10", "2", "5");
        records(216, 30);
        BolusCalculatorActivity calculator = openCalculator();
        BolusCalculatorViewModel model = new ViewModelProvider(calculator).get(BolusCalculatorViewModel.class);

        // 70 g at 10 g/U is 7 U, more than the maximum bolus of 5 U.
        ((EditText) calculator.findViewById(R.id.added_carbs_et)).setText("70");
        idle();
        assertEquals(ValueErrorType.ValueTooHigh, model.getBolusCarbsError().getValue());
        assertEquals(ValueErrorType.ValueTooHigh, model.getBolusTotalError().getValue());
        assertEquals(calculator.getString(R.string.value_high),
                ((TextInputLayout) calculator.findViewById(R.id.bolus_total_layout)).getError());

        ((EditText) calculator.findViewById(R.id.added_carbs_et)).setText("400");
        idle();
        assertEquals(ValueErrorType.ValueTooHigh, model.getAddedCarbsError().getValue());
        ((EditText) calculator.findViewById(R.id.actual_glucose_et)).setText("0.5");
        idle();
        assertEquals(ValueErrorType.ValueTooLow, model.getActualGlucoseError().getValue());
        assertEquals(calculator.getString(R.string.value_low),
                ((TextInputLayout) calculator.findViewById(R.id.actual_glucose_layout)).getError());
    }

    @Test
    public void loadedValuesAboveTheMaximumAreMarkedOnOpening() throws Exception {
        settings("6", "10", "2", "5");
        // 70 g at 10 g/U is 7 U, and 12 mmol/L against 6 gives 3 U more: both above 5 U.
        records(216, 70);
        BolusCalculatorActivity calculator = openCalculator();
        BolusCalculatorViewModel model = new ViewModelProvider(calculator).get(BolusCalculatorViewModel.class);
        assertEquals(10.0, model.getBolusTotal().get(), 0.1);
        assertEquals(ValueErrorType.ValueTooHigh, model.getBolusCarbsError().getValue());
        assertEquals(ValueErrorType.ValueTooHigh, model.getBolusTotalError().getValue());
        assertEquals(calculator.getString(R.string.value_high),
                ((TextInputLayout) calculator.findViewById(R.id.bolus_total_layout)).getError());
    }

    @Test
    public void aGlucoseAtTheTargetLeavesTheCarbBolusAsTheTotal() throws Exception {
        settings("6", "10", "2", "15");
        records(216, 60);
        BolusCalculatorActivity calculator = openCalculator();
        BolusCalculatorViewModel model = new ViewModelProvider(calculator).get(BolusCalculatorViewModel.class);
        ((EditText) calculator.findViewById(R.id.actual_glucose_et)).setText("6");
        idle();
        assertEquals(0.0, model.getBolusCorrection().get(), 0.001);
        assertEquals(6.0, model.getBolusTotal().get(), 0.001);
        assertNull(model.getBolusTotalError().getValue());
    }

    @Test
    public void anEmptySettingLeadsToTheSettingsDialog() {
        settings("6", "", "2", "5");
        BolusCalculatorActivity calculator = openCalculator();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the settings dialog is shown", dialog != null && dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BolusCalculatorSettingsActivity.class.getName(),
                shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingSettingsLeadToTheSettingsScreen() {
        BolusCalculatorActivity calculator = openCalculator();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BolusCalculatorSettingsActivity.class.getName(),
                shadowOf(calculator).getNextStartedActivity().getComponent().getClassName());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("pref_bolus_calc_icr", null));
    }
}
