/*
 * Drives the goal editor as a user would, and checks how GoalsManager judges each goal against
 * diary records added straight through SyncDBSession. setUp clears the GoalsManager singleton by
 * reflection and fixes now in epoch seconds, and records are placed whole days before now so they
 * fall inside or outside a goal's period. Helpers find views by walking the editor's view tree
 * from R.id.main: answer types into its EditTexts in tree order, choosePeriod sets the first
 * Spinner, and press clicks buttons by their text. After each UI step the main looper is idled so
 * the editor's work runs before the goal is read back through getGoal and getStatus.
 */
package no.garvavo.diabetesdiary.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.WeightRecord;

@RunWith(RobolectricTestRunner.class)
public class GoalsEditorActivityTest {

    private static final int DAY = 86400;
    private DiabetesDiaryApplication app;
    private int now;

    @Before
    public void setUp() throws Exception {
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // GoalsManager is a singleton bound to the application; each test has a new application.
        Field instance = GoalsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // now is read once per test, so every record time in a test is relative to the same
        // instant.
        now = (int) (System.currentTimeMillis() / 1000);
    }

    private void add(Record... records) {
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        try {
            // All records go in through one session, which is closed even if an add fails.
            for (Record r : records) session.addRecord(r);
        } finally {
            session.close();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after setup lets posted work finish before the test touches the views.
     */
    private GoalsEditorActivity edit(Intent intent) {
        GoalsEditorActivity editor = Robolectric.buildActivity(GoalsEditorActivity.class, intent).setup().visible().get();
        idle();
        return editor;
    }

    private GoalsEditorActivity edit(String goalId) {
        return edit(new Intent(app, GoalsEditorActivity.class).putExtra("goal_id", goalId));
    }

    private static <T extends View> List<T> all(View root, Class<T> kind) {
        List<T> found = new ArrayList<>();
        // The walk is pre-order: a parent is listed before its children, and children come in
        // index order, which fixes the field order answer() relies on.
        if (kind.isInstance(root)) found.add(kind.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), kind));
        return found;
    }

    /** Types each answer into the editor's fields in order, each closed with the keyboard's Done. */
    private static void answer(GoalsEditorActivity editor, String... answers) {
        List<EditText> fields = all(editor.findViewById(R.id.main), EditText.class);
        for (int i = 0; i < answers.length; i++) {
            fields.get(i).setText(answers[i]);
            // Done is sent after the text is set, so the editor's action handler sees the answer
            // just as it would from the keyboard.
            fields.get(i).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
    }

    private static void choosePeriod(GoalsEditorActivity editor, int position) {
        // The period is taken to be the first Spinner in the tree.
        all(editor.findViewById(R.id.main), Spinner.class).get(0).setSelection(position);
        idle();
    }

    private static void press(GoalsEditorActivity editor, int textId) {
        // Every button whose label equals the string is clicked; buttons are matched by text
        // because they are found by walking the tree, not by id.
        for (Button b : all(editor.findViewById(R.id.main), Button.class))
            if (b.getText().toString().equals(editor.getString(textId))) b.performClick();
        idle();
    }

    private static Goal goal(String id) {
        return GoalsManager.getInstance().getGoal(id);
    }

    private static int completion(String id) {
        // getStatus() is null for a goal with no data, as the weight test shows, so this helper is
        // called only once records exist.
        return goal(id).getStatus().getGlobalCompletion();
    }

    @Test
    public void weightGoalFromTheGoalsScreenShowsItsProgress() {
        GoalsActivity goals = Robolectric.buildActivity(GoalsActivity.class).setup().visible().get();
        goals.findViewById(R.id.fab_add_goal).performClick();
        goals.getSupportFragmentManager().executePendingTransactions();
        // The weight button lives in the dialog opened by the add button, and
        // executePendingTransactions makes that fragment findable by tag.
        DialogFragment choose = (DialogFragment) goals.getSupportFragmentManager().findFragmentByTag("add_new_activity_goal");
        choose.getDialog().findViewById(R.id.weight).performClick();
        // The editor is opened with the intent the goals screen started, so the goal id is
        // whatever that screen put in it.
        GoalsEditorActivity editor = edit(shadowOf(goals).getNextStartedActivity());
        assertEquals(goal("goal_weight").getGoalTitle(), editor.getSupportActionBar().getTitle());

        // 90 and 80 fill the first two fields, and the completions asserted below fit 90 as the
        // start and 80 as the target.
        answer(editor, "90", "80");
        press(editor, R.string.menu_done);
        assertTrue(editor.isFinishing());
        assertTrue(goal("goal_weight").getIsCorrect());
        assertNull(goal("goal_weight").getStatus()); // no weight recorded yet

        // The asserted 50 fits 85000 standing for 85, halfway from 90 to 80.
        add(new WeightRecord(now - 2 * DAY, 85000, ""));
        assertEquals(50, completion("goal_weight"));
        assertEquals(app.getString(R.string.goal_motivation_high_progress), goal("goal_weight").getFeedback().getFeedback());
        assertEquals(R.drawable.trophy_silver, goal("goal_weight").getFeedback().getTrophyToDisplay());
        add(new WeightRecord(now - DAY, 79500, ""));
        // 79500 is past the target of 80 and gives the full 100.
        assertEquals(100, completion("goal_weight"));

        // Back on the goals screen the goal is listed with its completion.
        goals = Robolectric.buildActivity(GoalsActivity.class).setup().visible().get();
        // The goals screen is built anew, so it lists the stored goal with its current completion.
        ViewGroup list = goals.findViewById(R.id.linearlayoutgoals);
        assertEquals(1, list.getChildCount());
        assertEquals("100%", ((TextView) list.getChildAt(0).findViewById(R.id.completionresult)).getText().toString());
    }

    @Test
    public void activityGoalsCountSessionsInTheirPeriodAndAboveTheMinutes() {
        GoalsEditorActivity editor = edit("goal_activity_freq");
        answer(editor, "3");
        choosePeriod(editor, 2); // a week
        press(editor, R.string.menu_done);
        assertTrue(goal("goal_activity_freq").getIsCorrect());
        assertEquals(0, completion("goal_activity_freq")); // not met

        editor = edit("goal_activity_time");
        answer(editor, "30");
        press(editor, R.string.menu_done);

        // Two sessions fall in the last week, one of them a ContinuousActivityRecord that counts
        // as a session too; the 10-day-old one lies outside.
        add(new ActivityRecord(now - 2 * DAY, 45, ""), new ContinuousActivityRecord(now - DAY, 30, ""),
                new ActivityRecord(now - 10 * DAY, 60, ""));
        assertEquals(66, completion("goal_activity_freq")); // 2 of 3 in the last 7 days
        assertEquals(50, completion("goal_activity_time")); // 30 minutes is not above 30

        // A 40-minute session an hour ago brings frequency to 3 of 3 = 100. Duration now has 2 of
        // 3 sessions above 30 minutes (45 and 40), and 200 / 3 truncates to 66.
        add(new ActivityRecord(now - 3600, 40, ""));
        assertEquals(100, completion("goal_activity_freq"));
        assertEquals(66, completion("goal_activity_time"));
    }

    @Test
    public void glucoseGoalsUseTheDisplayUnitAndTheirPeriods() {
        UnitTools.setPreferredUnit(app, UnitTools.BLOOD_GLUCOSE_UNIT_MMOL);
        GoalsEditorActivity editor = edit("goal_bg_range");
        // The lower bound is typed with a decimal comma and the upper with a point; the
        // description assertion expects them read as 4.0 and 8.0.
        answer(editor, "4,0", "8.0");
        press(editor, R.string.menu_done);
        assertEquals(app.getString(R.string.goal_blood_glucose_level_objective, 4.0f, 8.0f, UnitTools.getBgUnit(app)),
                goal("goal_bg_range").getGoalDescription());

        editor = edit("goal_bg_check");
        answer(editor, "2");
        choosePeriod(editor, 1); // a day
        press(editor, R.string.menu_done);

        // 144 mg/dl is just under 8.0 mmol/l and counts as in range.
        add(new GlucoseRecord(now - 3600, 144), new GlucoseRecord(now - 2 * DAY, 200),
                new GlucoseRecord(now - 3 * DAY, 60), new GlucoseRecord(now - 8 * DAY, 100));
        // Of the three readings in the range's period, only 144 is in range (200 is above, 60
        // below), giving 1 of 3 = 33. For the check goal, one reading today against 2 a day gives
        // 50.
        assertEquals(33, completion("goal_bg_range"));
        assertEquals(50, completion("goal_bg_check"));
    }

    @Test
    public void carbsAreJudgedPerDayAndGoalsShowOnTheHomeScreenUntilDeleted() {
        GoalsEditorActivity editor = edit("goal_carbs");
        answer(editor, "100", "200");
        press(editor, R.string.menu_done);
        editor = edit("goal_long_term");
        answer(editor, "Run a marathon");
        press(editor, R.string.menu_done);

        // Noon UTC today keeps the two records, an hour apart, on the same UTC day whatever hour
        // the test runs.
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        noon.set(Calendar.HOUR_OF_DAY, 12);
        int twoDaysAgo = (int) (noon.getTimeInMillis() / 1000) - 2 * DAY;
        // Two days ago adds up to 80 + 70 = 150 g, and four days ago to 250 g.
        add(new CarbRecord(twoDaysAgo, 80, ""), new CarbRecord(twoDaysAgo + 3600, 70, ""),
                new CarbRecord(twoDaysAgo - 2 * DAY, 250, ""));
        assertEquals(50, completion("goal_carbs")); // one day of two within 100-200 g

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().visible().get();
        ViewGroup cards = home.findViewById(R.id.goalslayout);
        // The goals layout is expected to hold a single card, and the long-term goal's text is
        // shown after its title.
        assertEquals(1, cards.getChildCount());
        assertEquals(app.getString(R.string.goal_long_term_title) + ": Run a marathon",
                ((TextView) home.findViewById(R.id.goallongtermview)).getText().toString());

        editor = edit("goal_carbs");
        press(editor, R.string.goal_delete_goal);
        // Deleting asks for confirmation, and the positive button of the latest dialog gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After deletion the goal is no longer set and has no status.
        assertFalse(goal("goal_carbs").getIsCorrect());
        assertNull(goal("goal_carbs").getStatus());
    }
}
