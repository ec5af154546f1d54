/*
 * Robolectric tests for the record list. Each test opens a fresh list and starts an entry by
 * delivering a new edit intent to the same activity. It then fills the edit row and reads back the
 * records the adapter lists. The edit row is the adapter position with the last view type and is
 * rebuilt with getView on each lookup, so tests fetch it again after every action that changes the
 * list. Records are found by their comment text, which each test keeps unique.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.WeightRecord;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {

    private Context app;
    private ActivityController<RecordListActivity> controller;
    private RecordListActivity activity;
    private ListView list;

    @Before
    public void openList() {
        app = RuntimeEnvironment.getApplication();
        // The tutorial flag for this activity is set before it is built, so every test starts from
        // the list itself.
        PreferenceManager.setTutorialActivityDone(app, RecordListActivity.class.getName(), true);
        // One activity per test; visible() attaches its window for clicks and menu lookups.
        controller = Robolectric.buildActivity(RecordListActivity.class).setup().visible();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
    }

    private static Intent editIntent(Context context, int type) {
        return new Intent(context, RecordListActivity.class)
            .putExtra(RecordListActivity.EXTRA_EDIT_MODE, true)
            .putExtra(RecordListActivity.EXTRA_EDIT_MODE_TYPE, type);
    }

    /** The edit row of the list: it has the last view type of the list's adapter. */
    public static View editRow(ListView list) {
        // Idles first, so list changes posted by the last action are in the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list.getAdapter();
        // getView with a null convert view builds a new row on each call; null comes back when no
        // position has the edit view type, meaning editing has ended.
        for (int p = 0; p < adapter.getCount(); p++)
            if (adapter.getItemViewType(p) == adapter.getViewTypeCount() - 1)
                return adapter.getView(p, null, list);
        return null;
    }

    private View startNew(int type) {
        // newIntent hands the edit intent to the running activity through onNewIntent, as opening
        // the list again would.
        controller.newIntent(editIntent(app, type));
        return editRow(list);
    }

    private static void type(View row, int id, String text) {
        ((EditText) row.findViewById(id)).getText().append(text);
    }

    private void register(int type, String value, String comment) {
        View row = startNew(type);
        type(row, R.id.list_value, value);
        type(row, R.id.list_comment, comment);
        row.findViewById(R.id.list_done).performClick();
    }

    private int position(String comment) {
        // Finds the first listed record whose comment equals the text exactly, or -1 when none
        // does.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object o = list.getAdapter().getItem(p);
            if (o instanceof Record && ((Record) o).comments.equals(comment))
                return p;
        }
        return -1;
    }

    private Record listed(String comment) {
        int p = position(comment);
        return p < 0 ? null : (Record) list.getAdapter().getItem(p);
    }

    private String listedValue(String comment) {
        View row = list.getAdapter().getView(position(comment), null, list);
        return ((TextView) row.findViewById(R.id.list_value)).getText().toString();
    }

    private void tap(String comment) {
        int p = position(comment);
        // Passes the adapter's item id, so the click reaches the list's item listener the way a
        // real tap would.
        list.performItemClick(null, p, list.getAdapter().getItemId(p));
    }

    @Test
    public void registersEachKindFromTheEditRow() {
        // Each edit type code is paired by index with the record class it should create, e.g. 2
        // with GlucoseRecord and 11 with CaloriesRecord.
        int[] types = {2, 5, 3, 1, 10, 9, 11};
        Class<?>[] kinds = {GlucoseRecord.class, InsulinRecord.class, CarbRecord.class, ActivityRecord.class,
            WeightRecord.class, MedicationRecord.class, CaloriesRecord.class};
        for (int i = 0; i < types.length; i++)
            register(types[i], "12", "kind " + i);
        for (int i = 0; i < types.length; i++) {
            assertEquals(kinds[i], listed("kind " + i).getClass());
            // startsWith allows a unit after the value; the displayed text is also the failure
            // message.
            assertTrue(listedValue("kind " + i), listedValue("kind " + i).startsWith("12"));
        }
        // After the last done, no edit row is left open.
        assertNull(editRow(list));
    }

    @Test
    public void insulinRowAddsACarbRecordAfterIt() {
        View row = startNew(RecordListActivity.EXTRA_EDIT_INSULIN_TYPE);
        type(row, R.id.list_value, "4");
        type(row, R.id.list_comment, "bolus");
        // The add-another button saves the insulin dose and opens a new edit row, here for carbs,
        // which the test fills next.
        row.findViewById(R.id.list_add_another_btn).performClick();
        row = editRow(list);
        type(row, R.id.list_value, "60");
        type(row, R.id.list_comment, "dinner");
        row.findViewById(R.id.list_done).performClick();

        assertEquals(4f, ((InsulinRecord) listed("bolus")).units, 0f);
        assertEquals(60, ((CarbRecord) listed("dinner")).getValue());
        // The carb record is timed one second after the insulin dose.
        assertEquals(listed("bolus").secs + 1, listed("dinner").secs);
    }

    @Test
    public void editsARecordInPlace() {
        register(3, "30", "toast");
        tap("toast");
        // Tapping an existing record opens the edit row filled with its value.
        EditText value = editRow(list).findViewById(R.id.list_value);
        assertEquals("30", value.getText().toString());
        value.getText().replace(0, value.length(), "45");
        // The done button comes from a freshly built row, so the saved value is 45 only if the
        // list kept the edit typed into the earlier view.
        editRow(list).findViewById(R.id.list_done).performClick();

        assertEquals(45, ((CarbRecord) listed("toast")).getValue());
        int carbs = 0;
        for (int p = 0; p < list.getAdapter().getCount(); p++)
            if (list.getAdapter().getItem(p) instanceof CarbRecord) carbs++;
        // A single carb record shows the edit changed the record instead of adding a second one.
        assertEquals(1, carbs);
    }

    @Test
    public void deleteIsUndoneByTappingTheRow() throws Exception {
        register(2, "7", "before run");
        tap("before run");
        // Delete only marks the record: it stays listed and is drawn with the list_item_orig view,
        // while the database holds no live glucose record.
        editRow(list).findViewById(R.id.list_delete_item_btn).performClick();
        assertTrue(listed("before run").getMarkedAsDeleted());
        assertNotNull(list.getAdapter().getView(position("before run"), null, list).findViewById(R.id.list_item_orig));
        assertEquals(0, liveGlucoseRecords());

        // Tapping the marked row restores it, bringing the live count back to one.
        tap("before run");
        assertFalse(listed("before run").getMarkedAsDeleted());
        assertEquals(1, liveGlucoseRecords());
    }

    private int liveGlucoseRecords() throws Exception {
        SyncDBSession db = new SyncDBSession(((DiabetesDiaryApplication) app).getDBInstance());
        try {
            return db.queryRecords(GlucoseRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false))).size();
        } finally {
            db.close();
        }
    }

    @Test
    public void searchFindsCommentsInTurn() {
        register(3, "80", "pizza");
        register(3, "20", "salad");
        register(3, "90", "Pizza night");
        shadowOf(activity).clickMenuItem(R.id.menu_commentsearch);
        TextView search = activity.findViewById(R.id.search_textview);

        // The match ignores case: "Pizza" finds both pizza comments, and the first marked is
        // "Pizza night", the one registered last.
        search.setText("Pizza");
        assertEquals("pizza night", markedComment().toLowerCase());
        // Each next press moves to the following match; after "pizza" no match is left, so a toast
        // reports the last item.
        activity.findViewById(R.id.search_button_next).performClick();
        assertEquals("pizza", markedComment());
        activity.findViewById(R.id.search_button_next).performClick();
        assertEquals(app.getString(R.string.search_last_item), ShadowToast.getTextOfLatestToast());
        // A term with no match is reported by toast at once, without a next press.
        search.setText("sushi");
        assertEquals(app.getString(R.string.search_no_item_found), ShadowToast.getTextOfLatestToast());
    }

    private String markedComment() {
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are rebuilt with getView; the marked one is recognised by its marked_list_item_orig
        // view.
        for (int p = 0; p < list.getAdapter().getCount(); p++)
            if (list.getAdapter().getView(p, null, list).findViewById(R.id.marked_list_item_orig) != null)
                return ((Record) list.getAdapter().getItem(p)).comments;
        return null;
    }

    @Test
    public void carbCommentTakesAFoodTableItem() throws Exception {
        View row = startNew(RecordListActivity.EXTRA_EDIT_CARB_TYPE);
        type(row, R.id.list_value, "50");
        type(row, R.id.list_comment, "Lunch");
        AutoCompleteTextView food = row.findViewById(R.id.edit_item_food);
        food.setText("rice boiled");
        FoodTableAdapter foods = (FoodTableAdapter) food.getAdapter();
        // The food lookup filters in the background, so this polls up to 250 times, 20 ms apart
        // (about 5 seconds), until exactly one food matches. It then picks that food by calling
        // the item listener at position 0 directly.
        for (int i = 0; i < 250 && foods.getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        food.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The food button adds the picked food to the comment, giving the combined comment the
        // record is found by below, while the value stays 50.
        row.findViewById(R.id.edit_item_food_button).performClick();
        row.findViewById(R.id.list_done).performClick();

        assertEquals(50, ((CarbRecord) listed("Lunch, Rice, white, boiled (28.0g/100g)")).getValue());
    }

    @Test
    public void glucoseMealLabelFollowsTheTime() {
        // Times are paired by index with the label the spinner should switch to, e.g. 13:00 gives
        // AFTER_LUNCH.
        int[][] times = {{7, 30}, {13, 0}, {2, 0}, {21, 30}};
        TimeLabel[] labels = {TimeLabel.BEFORE_BREAKFAST, TimeLabel.AFTER_LUNCH, TimeLabel.NIGHT, TimeLabel.EVENING};
        View row = startNew(RecordListActivity.EXTRA_EDIT_BLOOD_GLUCOSE_TYPE);
        type(row, R.id.list_comment, "label");
        for (int i = 0; i < times.length; i++) {
            row.findViewById(R.id.list_time).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(times[i][0], times[i][1]);
            // onClick with the positive button applies the picked time, as pressing OK would.
            picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
            // Fetched again after each change, because getView builds a new view each time.
            row = editRow(list);
            assertEquals(labels[i].getLocalizedString(app),
                ((Spinner) row.findViewById(R.id.time_label_spinner)).getSelectedItem());
        }
        row.findViewById(R.id.list_done).performClick();
        // The saved label is the one for the last time set, 21:30.
        assertEquals(TimeLabel.EVENING, ((GlucoseRecord) listed("label")).getLabel());
    }

    @Test
    public void insulinValueTakesOneCommaAsDecimalSeparator() {
        // "2,,5", with a doubled comma, is still read as 2.5 units.
        register(RecordListActivity.EXTRA_EDIT_INSULIN_TYPE, "2,,5", "comma");
        assertEquals(2.5f, ((InsulinRecord) listed("comma")).units, 0f);
    }
}
