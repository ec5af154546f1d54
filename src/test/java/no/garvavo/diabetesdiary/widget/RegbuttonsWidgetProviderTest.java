/*
 * Creates the registration-buttons home screen widget through Robolectric's AppWidgetManager
 * shadow and checks that it shows a glucose value stored ten minutes earlier, formatted by
 * UnitTools. It clicks each of its four areas and expects RecordListActivity to be started with a
 * matching edit mode type. Last, it opens the list from the activity area's intent and checks the
 * unit shown in the edit row.
 */
package no.garvavo.diabetesdiary.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.RecordListActivityTest;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class RegbuttonsWidgetProviderTest {

    @Test
    public void showsTheLatestValueAndItsButtonsOpenTheEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The seconds are the current UTC milliseconds plus the default time zone's offset,
        // divided by 1000, minus 600. For example, an offset of 3600000 ms adds 3600 s, and the
        // record lands ten minutes before local wall-clock time.
        GlucoseRecord glucose = new GlucoseRecord((int) ((now + TimeZone.getDefault().getOffset(now)) / 1000) - 600, 126);
        SyncDBSession db = new SyncDBSession(((DiabetesDiaryApplication) app).getDBInstance());
        db.addRecord(glucose);
        db.close();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // as a launcher that re-inflates the widget from its last full update
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The view is the one inflated from the widget layout after the provider's update.
        View widget = widgets.getViewFor(widgets.createWidget(RegbuttonsWidgetProvider.class, R.layout.widget_regbuttons));
        assertEquals(UnitTools.formatValueShort(app, glucose),
            ((TextView) widget.findViewById(R.id.home_screen_recent_bg_value)).getText().toString());

        int[] areas = {R.id.home_screen_bg_area, R.id.home_screen_ie_area, R.id.home_screen_carb_area, R.id.home_screen_act_area};
        // Expected edit mode types, by index, for the glucose, insulin, carb and activity areas.
        int[] types = {2, 5, 3, 1};
        Intent opened = null;
        for (int i = 0; i < areas.length; i++) {
            widget.findViewById(areas[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is
            // checked on its own; the last one, for the activity area, is kept in opened.
            opened = shadowOf(app).getNextStartedActivity();
            assertEquals(RecordListActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(types[i], opened.getIntExtra(RecordListActivity.EXTRA_EDIT_MODE_TYPE, 0));
        }

        // The list's tutorial is marked done before the list is opened from the activity area's
        // intent.
        PreferenceManager.setTutorialActivityDone(app, RecordListActivity.class.getName(), true);
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class, opened).setup().visible().get();
        ListView lv = list.findViewById(R.id.list);
        View row = RecordListActivityTest.editRow(lv);
        // The edit row for the activity type must show the activity unit.
        assertEquals(app.getString(R.string.activity_units), ((TextView) row.findViewById(R.id.list_unit)).getText().toString());
    }
}
