/*
 * Builds the glucose chart bundle directly with GlucoseChartBuilder, with the unit set to mg/dL.
 * It inspects the series types, the points, the per-day trend bars, where the trend lines start
 * and the background zone. It then drives the controller and the renderer from the bundle, which
 * act on the same series indices, with trend lines at indices 3 to 5. A stored trend set and a
 * mixed record list go into build. The result comes back under the keys GLUCCHARTTYPES,
 * GLUCDATASET, GLUCRENDERER and GLUCOSECHARTCONTROLLER.
 */
package no.garvavo.diabetesdiary.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

@RunWith(RobolectricTestRunner.class)
public class GlucoseChartBuilderTest {
    private static final int DAY = 24 * 3600;
    /** Midday of two UTC days, 2023-11-14 and 2023-11-15. */
    private static final int DAY1 = 1699963200, DAY2 = DAY1 + DAY;

    /**
     * Readings become a scatter of values and a scatter of meter markers (low markers on odd,
     * high markers on even seconds); with statistics on, the stored trends add a bar of trends per
     * day (count x 18 mg/dL) and one trend line each, drawn from value - length x deriv.
     */
    @Test
    public void buildsSeriesZonesAndTrendsFromRecords() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.blood_glucose_unit_pref_key), "MGDL").commit();
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        // Two trends belong to DAY1 and one to DAY2, which gives the per-day bar heights and line
        // counts checked below.
        session.addTrendSet(new TrendSet().setCalculatedForDate(new Date(DAY2 * 1000L)).setTrends(Arrays.asList(
                new Trend(DAY1, 150, 0.01, 3600), new Trend(DAY1, 150, 0.005, 7200), new Trend(DAY2, 90, -0.01, 3600))));
        session.close();
        // A deleted reading of 400 must appear in no series.
        GlucoseRecord deleted = new GlucoseRecord(DAY1 - 60, 400);
        deleted.setMarkedAsDeleted(true);
        // The insulin record is not glucose and adds no point. LO at DAY1 + 10 and HI at DAY1 + 11
        // become markers.
        Record[] records = {new GlucoseRecord(DAY1, 100), new GlucoseRecord(DAY2, 120), deleted,
                new InsulinRecord(DAY1, 4f), new GlucoseRecord(DAY1 + 10, Integer.MIN_VALUE, "", "LO"),
                new GlucoseRecord(DAY1 + 11, -Integer.MAX_VALUE, "", "HI")};

        // Only built, not set up: the activity serves as a host for the builder.
        GlucoseChartActivity host = Robolectric.buildActivity(GlucoseChartActivity.class).get();
        Bundle bundle = new GlucoseChartBuilder(host).setEnableStatistics(true)
                .addBackgroundColorZone(new BackgroundColorZone(0, 72, Color.RED))
                .build(Arrays.asList(records));

        assertArrayEquals(new String[] {"Scatter", "Scatter", "Bar", "TrendLine", "TrendLine", "TrendLine"},
                (String[]) bundle.getSerializable("GLUCCHARTTYPES"));
        XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) bundle.getSerializable("GLUCDATASET");
        // Only the two plain readings, newest first; deleted, LO and HI records are left out.
        assertPoints(dataset.getSeriesAt(0), DAY2, 120, DAY1, 100);
        // DAY1 is even, so HI at DAY1 + 11 moves to the even DAY1 + 12 and LO at DAY1 + 10 moves
        // to the odd DAY1 + 11.
        assertEquals(DAY1 + 12, dataset.getSeriesAt(1).getX(0), 0);
        assertEquals(DAY1 + 11, dataset.getSeriesAt(1).getX(1), 0);
        XYSeries perDay = dataset.getSeriesAt(2);
        for (int i = 0; i < perDay.getItemCount(); i++) {
            // bars centred on the calculation day, which ends 3 hours after midnight
            boolean first = perDay.getX(i) < DAY2;
            assertEquals(first ? DAY1 + 3 * 3600 : DAY2 + 3 * 3600, perDay.getX(i), 0);
            // DAY1 has two trends, giving 2 x 18 = 36; DAY2 has one, giving 18.
            assertEquals(first ? 36 : 18, perDay.getY(i), 0);
        }
        String[] starts = new String[3]; // time and value where each trend line starts
        for (int i = 0; i < 3; i++) {
            XYSeries line = dataset.getSeriesAt(3 + i);
            starts[i] = (long) line.getX(0) + "=" + Math.round(line.getY(0));
        }
        // Sorting removes any dependence on the order of the trend series.
        Arrays.sort(starts);
        // Each line starts at time - length and at value - length x deriv. That gives 150 - 3600 x
        // 0.01 = 114, then 150 - 7200 x 0.005 = 114, then 90 - 3600 x (-0.01) = 126.
        assertArrayEquals(new String[] {(DAY1 - 7200) + "=114", (DAY1 - 3600) + "=114", (DAY2 - 3600) + "=126"}, starts);

        GlucChartRenderer renderer = (GlucChartRenderer) bundle.getSerializable("GLUCRENDERER");
        // Each zone is stored as {from, to, colour}.
        assertArrayEquals(new double[] {0, 72, Color.RED}, renderer.getYBackgroundColorZones().get(0), 0);

        // The scan line picks the calculation day under it: only that day's trend lines turn black.
        GlucoseChartController controller = (GlucoseChartController) bundle.getSerializable("GLUCOSECHARTCONTROLLER");
        // DAY1 + 6 h is 18:00 on DAY1's UTC day, inside DAY1's calculation day, so both DAY1 trend
        // lines turn black.
        controller.showOnlyTrendsFor(DAY1 + 6 * 3600);
        assertEquals(2, blackTrendLines(renderer));
        // DAY2 + 14 h is 02:00 of the next UTC day, still before that calculation day's end at
        // 03:00, so only DAY2's line turns black.
        controller.showOnlyTrendsFor(DAY2 + 14 * 3600);
        assertEquals(1, blackTrendLines(renderer));
        // Trends off: the scan line and the bars vanish, the readings turn black, no line is shown.
        renderer.toggleTrendDisplay(false);
        controller.showOnlyTrendsFor(DAY2);
        // Foreground zone 0 is the scan line; index 2 holds its colour.
        assertEquals(ChartBuilder.COLOR_TRANSPARENT, renderer.getXForegroundColorZones().get(0)[2], 0);
        assertEquals(ChartBuilder.COLOR_TRANSPARENT, renderer.getSeriesRendererAt(GlucChartRenderer.TREND_PER_DAY).getColor());
        assertEquals(Color.BLACK, renderer.getSeriesRendererAt(GlucChartRenderer.BLOOD).getColor());
        assertEquals(0, blackTrendLines(renderer));
    }

    private static int blackTrendLines(GlucChartRenderer renderer) {
        int black = 0;
        // Series 3 to 5 are the trend lines, as the chart types above show.
        for (int i = 3; i < 6; i++) {
            if (renderer.getSeriesRendererAt(i).getColor() == Color.BLACK) black++;
        }
        return black;
    }

    /**
     * Takes alternating x, y values, and the point count must match exactly.
     */
    private static void assertPoints(XYSeries series, double... xy) {
        assertEquals(xy.length / 2, series.getItemCount());
        for (int i = 0; i < xy.length; i += 2) {
            assertEquals(xy[i], series.getX(i / 2), 0);
            assertEquals(xy[i + 1], series.getY(i / 2), 0);
        }
    }
}
