/*
 * Holds the shared chart colors and two static helpers for achartengine charts.
 * setupCommonRendererAttributes applies the common look (text sizes, margins, label layout, grid)
 * to a multi-series renderer. addXYSeries turns parallel x/y arrays into XYSeries and appends them
 * to a dataset. Colors are packed ARGB ints, so the top byte is the alpha.
 */
package no.garvavo.diabetesdiary.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.Utils;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartBuilder {
    public static final String TAG = LogUtils.makeLogTag("ChartBuilder");

    public static final int LIMIT_HIGH_GLUCOSE_COLOR = 180; //mg/dl
    public static final int LIMIT_LOW_GLUCOSE_COLOR = 72; //mg/dl

    /**
     * The 0x64 alpha (100 of 255) keeps these row colors partly see-through.
     */
    public static int ROW_COLOR_NORMAL = 0x6453C047;
    public static int ROW_COLOR_WARN_LOW = 0x64EF4F4F;
    public static int ROW_COLOR_WARN_HIGH = 0x64FFC600;

    public static final int COLOR_AXES = Color.argb(255, 30, 30, 30);
    public static final int COLOR_AXES_LABELS = Color.argb(255, 30, 30, 30);
    public static final int COLOR_CHART_1 = Color.argb(255, 30, 30, 30);
    /**
     * Alpha 0 makes this color fully transparent despite its RGB part.
     */
    public static final int COLOR_TREND = Color.argb(0, 0, 128, 255);
    public static final int COLOR_CHART_ERRONEOUS_MEASURES = Color.argb(255, 255, 30, 30);
    public static final int COLOR_CHART_BACKGROUND = Color.argb(0, 180, 180, 180); // This should be transparent to see background.
    public static final int COLOR_CHART_MARGINS = Color.argb(0, 200, 200, 200); // This should be transparent to see background.

    public static final int COLOR_CHART_TREND = Color.BLACK;

    public static int COLOR_CHART_XLABELS = Color.argb(255, 40, 40, 40);
    public static int COLOR_CHART_YLABELS = Color.argb(255, 40, 40, 40);
    public static int COLOR_CHART_GRIDLINES = Color.argb(50, 40, 40, 40);
    /**
     * These zone colors are copied from the row colors when the class initializes, so later
     * reassigning a ROW_COLOR_* field leaves them unchanged.
     */
    public static int COLOR_CHART_BACKGROUNDZONE_YELLOW = ROW_COLOR_WARN_HIGH;
    public static int COLOR_CHART_BACKGROUNDZONE_GREEN = ROW_COLOR_NORMAL;
    public static int COLOR_CHART_BACKGROUNDZONE_RED = ROW_COLOR_WARN_LOW;

    public static final int COLOR_CHART_VARIANCE_TRANSPARENT = Color.argb(50, 30, 30, 30);

    public static final int COLOR_TRANSPARENT = Color.argb(0, 0, 0, 0);

    public static final int COLOR_TREND_SCAN_LINE = Color.argb(200, 100, 100, 100);


    /**
     * Sets only appearance; data, axis ranges and series renderers come from the caller.
     */
    protected static void setupCommonRendererAttributes(Context context, XYMultipleSeriesRenderer renderer) {
        renderer.setAxisTitleTextSize(26f);
        renderer.setChartTitleTextSize(28f);
        renderer.setLegendTextSize(20.0f);
        renderer.setPointSize(5f);
        renderer.setMarginsColor(COLOR_CHART_MARGINS);
        // The array is top, left, bottom, right; FastingGlucoseChartActivity later overwrites the
        // bottom and right entries.
        renderer.setMargins(new int[]{40, 40, 30, 30});
        renderer.setShowLegend(false);
        renderer.setBackgroundColor(COLOR_CHART_BACKGROUND);
        renderer.setApplyBackgroundColor(true);

        renderer.setChartTitle(context.getString(R.string.diabetes_chart_view_title));
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setXLabels(0); // Ignore automatic label generation
        // Asks for about seven Y labels, while X labels are drawn by DateLabeledCombinedXYChart.
        renderer.setYLabels(7);
        renderer.setXLabelsAngle(10f);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setXLabelsColor(COLOR_CHART_XLABELS);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsColor(0, COLOR_CHART_YLABELS);
        renderer.setLabelsTextSize(Utils.dpToPx(11));
        // DateLabeledCombinedXYChart divides this pixel distance by pixels per unit and rounds its
        // label interval up to a whole multiple, so date labels never crowd closer than this.
        renderer.setMinLabelDistance(Utils.dpToPx(38));
        renderer.setTextTypeface(Typeface.DEFAULT.toString(), 1);

        renderer.setAxesColor(COLOR_AXES);
        renderer.setLabelsColor(COLOR_AXES_LABELS);
        renderer.setPointSize(5f);

        renderer.setShowGrid(true);
        renderer.setShowGridX(true);
        renderer.setShowGridY(true);
        renderer.setGridColor(COLOR_CHART_GRIDLINES);
    }

    /**
     * Builds one series per xValues entry. If there are fewer titles than series, the extra ones
     * are named "Title"; for example, three arrays and two titles make the third series "Title".
     * Each yValues array must be at least as long as its x array, or the array index fails.
     * scaleNumber picks the Y scale that all these series share.
     */
    public static void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<double[]> xValues,
                                   List<double[]> yValues, int scaleNumber) {
        String title;
        double[] xV;
        double[] yV;
        int seriesLength = xValues.size();
        for (int i = 0; i < seriesLength; i++) {
            title = (i < titles.length) ? titles[i] : "Title";
            XYSeries series = new XYSeries(title, scaleNumber);
            xV = xValues.get(i);
            yV = yValues.get(i);
            int seriesSize = xV.length;
            for (int k = 0; k < seriesSize; k++) {
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
    }
}
