/*
 * Opens the chart that plots two record types together and reads the plotted values back out of
 * the chart object inside the view, using reflection. One day's glucose and carbohydrate records
 * are stored first, and the two types are passed as intent extras. The activity does its chart
 * work on its executor and hands results to the main thread, so settle must run after every change
 * and before any inspection. Choosing the second item of the right-axis spinner changes the
 * carbohydrate series to one sum per day, and the graph area must still hold a single chart.
 */
package no.garvavo.diabetesdiary.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;

@RunWith(RobolectricTestRunner.class)
public class GlobalChartActivityTest {

    /**
     * Glucose on the left axis, in the user's unit (mmol/L by default), and carbohydrates on the
     * right; "sum per day" for the carbohydrates adds up each day's records.
     */
    @Test
    public void plotsTwoRecordTypesAndSumsPerDay() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // Rounds the current time down to UTC midnight and goes back 12 hours, to noon of the
        // previous UTC day. For example, 1,000,000,000 s becomes 999,993,600 and then 999,950,400.
        // The record at secs + 600 is then still on the same day.
        int secs = (int) (System.currentTimeMillis() / 1000) / 86400 * 86400 - 12 * 3600;
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        // The assertion below expects 180 and 90 to appear as 10.0 and 5.0, which is the default
        // unit dividing by 18.
        session.addRecord(new GlucoseRecord(secs, 180));
        session.addRecord(new GlucoseRecord(secs + 60, 90));
        session.addRecord(new CarbRecord(secs, 30, ""));
        session.addRecord(new CarbRecord(secs + 600, 45, ""));
        session.close();

        // The assertions show type A plotted as series 0 with the glucose values and type B as
        // series 1 with the carbohydrate values.
        Intent intent = new Intent(app, GlobalChartActivity.class)
                .putExtra(GlobalChartActivity.EXTRA_RECORD_TYPE_A, 2).putExtra(GlobalChartActivity.EXTRA_RECORD_TYPE_B, 3);
        GlobalChartActivity activity = Robolectric.buildActivity(GlobalChartActivity.class, intent).setup().visible().get();
        settle(activity);
        assertSeries(activity, 0, 5.0, 10.0);
        // No per-day calculation is chosen yet, so each carbohydrate record is its own point.
        assertSeries(activity, 1, 30, 45);
        GlucoseChartActivityTest.draw(activity);

        ((Spinner) activity.findViewById(R.id.spinnerserierightcalc)).setSelection(1);
        settle(activity);
        // 30 + 45 = 75: both carbohydrate records fall on the same day, so the sum gives a single
        // point.
        assertSeries(activity, 1, 75);
        // A redraw must replace the previous chart rather than add a second GraphicalView.
        assertEquals("chart views in the graph area after a redraw", 1, chartViews(activity));
    }

    /** Waits for the chart worker and the main thread to finish what they have been given. */
    private static void settle(GlobalChartActivity activity) throws Exception {
        // Reads the activity's private executor field by name, so renaming that field breaks this
        // helper.
        Field executor = GlobalChartActivity.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // Each round runs pending main-thread messages and then waits, for up to 10 s, until an
        // empty task queued after the earlier work has run. Three rounds let work pass back and
        // forth between the two threads.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ((ExecutorService) executor.get(activity)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        // One last idle delivers anything the final worker task posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many charts the graph area holds. */
    private static int chartViews(GlobalChartActivity activity) {
        LinearLayout graph = activity.findViewById(R.id.graph);
        int charts = 0;
        for (int i = 0; i < graph.getChildCount(); i++) {
            if (graph.getChildAt(i) instanceof GraphicalView) charts++;
        }
        return charts;
    }

    /** The values of a series of the newest chart (put first in the graph area), in rising order. */
    private static void assertSeries(GlobalChartActivity activity, int index, double... values) throws Exception {
        // The newest chart is inserted at index 0 of the graph area.
        GraphicalView view = (GraphicalView) ((LinearLayout) activity.findViewById(R.id.graph)).getChildAt(0);
        // The chart is held in a private achartengine field, read here by name.
        Field chart = GraphicalView.class.getDeclaredField("mChart");
        chart.setAccessible(true);
        XYSeries series = ((XYChart) chart.get(view)).getDataset().getSeriesAt(index);
        double[] ys = new double[series.getItemCount()];
        for (int i = 0; i < ys.length; i++) {
            ys[i] = series.getY(i);
        }
        // Sorting makes the check independent of the order in which points were added.
        Arrays.sort(ys);
        assertArrayEquals(values, ys, 1e-9);
    }
}
