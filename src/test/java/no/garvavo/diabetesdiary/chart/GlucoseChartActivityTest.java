/*
 * Tests the glucose chart screens with the unit preference forced to mg/dL in setUp, so the header
 * averages are plain mg/dL values. The first test passes its records through the RecordsCache, as
 * the home screen does, and stores a trend set. It then checks the mean, drags the chart back a
 * day, toggles the trends and steps the interval. The second test stores labelled records in the
 * database and opens the fasting variant. draw lays the window out at a fixed size and renders it,
 * so layout and drawing code run as they would on a screen.
 */
package no.garvavo.diabetesdiary.chart;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

@RunWith(RobolectricTestRunner.class)
public class GlucoseChartActivityTest {
    static final int HOUR = 3600;
    private DiabetesDiaryApplication app;
    /**
     * Taken once in setUp, in seconds, so every offset in a test is relative to the same instant.
     */
    private int now;

    @Before
    public void setUp() {
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the unit is in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.blood_glucose_unit_pref_key), "MGDL").commit();
        now = (int) (System.currentTimeMillis() / 1000);
    }

    /** Lays the screen out at 480 x 800 and draws it. */
    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 480 x 800 whatever size the layout asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Drawing into an offscreen bitmap runs the chart's drawing code without a real display.
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * As the home screen starts it: the glucose records in the RecordsCache and the trend toggle
     * in the intent. The header shows the mean of the visible readings; the interval button steps
     * day, week, month, all.
     */
    @Test
    public void opensWithCachedRecordsDrawsTrendsAndStepsIntervals() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("diastat", true).commit();
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        // One trend starting an hour ago at 100, falling by 100/(3 x 3600) per second over three
        // hours, which is a drop of 100 in total.
        session.addTrendSet(new TrendSet().setCalculatedForDate(new java.util.Date(now * 1000L))
                .setTrends(Arrays.asList(new Trend(now - HOUR, 100, -100.0 / (3 * HOUR), 3 * HOUR))));
        session.close();
        // Besides two recent readings, there is one 40 days old, outside the day window, and one
        // LO reading stored with Integer.MIN_VALUE.
        List<Record> records = new ArrayList<Record>(Arrays.asList(
                new GlucoseRecord(now - HOUR, 100), new GlucoseRecord(now - 2 * HOUR, 200),
                new GlucoseRecord(now - 40 * 24 * HOUR, 300), new GlucoseRecord(now - 3 * HOUR, Integer.MIN_VALUE, "", "LO")));
        app.getRecordsCache().putRecordsFor(GlucoseChartActivity.class, records);

        Intent intent = new Intent(app, GlucoseChartActivity.class).putExtra("trend_toggle", true);
        GlucoseChartActivity activity = Robolectric.buildActivity(GlucoseChartActivity.class, intent)
                .setup().visible().get();
        draw(activity);
        // (100 + 200) / 2 = 150: the LO reading does not count, and the 40-day-old reading lies
        // outside the one-day window.
        assertEquals("150.0", text(activity, R.id.average_glucose_view));
        assertEquals("1 day", text(activity, R.id.glucose_interval_view));
        // Dragging right by the chart's width shows the day before, which has no readings.
        View chart = ((ViewGroup) activity.findViewById(R.id.chart_gluc_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // The pointer moves from x = 10 to x = 470, which is 460 px on a 480 px-wide chart, so the
        // view shifts back by about one interval.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 470, 300, 0));
        assertEquals("--", text(activity, R.id.average_glucose_view));
        // Clicked only so that the trend toggle path runs; nothing about it is asserted.
        activity.findViewById(R.id.gluc_chart_trend_btn).performClick();

        activity.findViewById(R.id.gluc_chart_interval_btn).performClick();
        assertEquals(">1 week", text(activity, R.id.glucose_interval_view));
        activity.findViewById(R.id.gluc_chart_interval_btn).performClick();
        activity.findViewById(R.id.gluc_chart_interval_btn).performClick();
        assertEquals(">1 month", text(activity, R.id.glucose_interval_view));
        assertEquals("200.0", text(activity, R.id.average_glucose_view));
        // Redraws so that rendering also runs with the interval and trend state reached above.
        draw(activity);
    }

    /** Fasting readings are the glucose records labelled before breakfast. */
    @Test
    public void fastingChartShowsBeforeBreakfastReadings() {
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        for (int day = 1; day <= 3; day++) {
            // The fasting readings are 100, 110 and 120 on the three previous days, so their mean
            // is 110.
            GlucoseRecord fasting = new GlucoseRecord(now - day * 24 * HOUR, 90 + 10 * day);
            fasting.setLabel(no.garvavo.diabetesdiary.TimeLabel.BEFORE_BREAKFAST);
            session.addRecord(fasting);
            // An unlabelled 250 an hour later each day; it must not change the fasting mean.
            session.addRecord(new GlucoseRecord(now - day * 24 * HOUR + HOUR, 250));
        }
        session.close();
        FastingGlucoseChartActivity activity = Robolectric.buildActivity(FastingGlucoseChartActivity.class)
                .setup().visible().get();
        draw(activity);
        assertEquals(">1 week", text(activity, R.id.glucose_interval_view));
        assertEquals("110.0", text(activity, R.id.average_glucose_view));
        // The fasting chart hides the trend button.
        assertEquals(View.GONE, activity.findViewById(R.id.gluc_chart_trend_btn).getVisibility());
    }
}
