package no.garvavo.diabetesdiary.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * X values are unix seconds. Date labels are drawn in UTC, with a format and step chosen from the
 * visible range unless a LabelFormat is set. The superclass then draws its own labels.
 */
public class DateLabeledCombinedXYChart extends CombinedXYChart {

    private static final String TAG = LogUtils.makeLogTag("GlucoseCombinedXYChart");
    // Thresholds in unix seconds for deciding what kind of date format should
    // be used when drawing the date labels.
    public static int X_AXIS_TIME_INTERVAL_DAY = 4 * 24 * 60 * 60; // days
    /**
     * 14 days = 1,209,600 s. The 180-day limit is 15,552,000 s, which still fits in an int.
     */
    public static int X_AXIS_TIME_INTERVAL_WEEK = 14 * 24 * 60 * 60; // weeks
    public static int X_AXIS_TIME_INTERVAL_MONTH = 180 * 24 * 60 * 60; // months

    /**
     * When null, drawXLabels picks the format from the visible range.
     */
    private LabelFormat mLabelFormat;

    public static class LabelFormat {
        // Specifies the formatting string for labels and formatting
        // string for the first label of each interval.
        public String formatString;
        public String formatStringFirst;
        // Specified in seconds.
        public int labelInterval;
        // Specifies which Calendar field that should be changed between
        // firstLabel and subsequent labels.
        public int calFieldForFirstInterval;
    }

    public DateLabeledCombinedXYChart(XYMultipleSeriesDataset dataset,
                                      XYMultipleSeriesRenderer renderer, String[] types) {
        super(dataset, renderer, types);
    }

    @Override
    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabelLocations,
                               Canvas canvas, Paint paint, int left, int top, int bottom,
                               double xPixelsPerUnit, double minX, double maxX) {

        // Today's UTC midnight is the anchor; every label sits at the anchor plus a whole number
        // of steps.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Sets the clock to midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        String stringFormat;
        String stringFormatFirst;
        int calFieldToChangeForFirstLabel = Calendar.DATE;
        int labelIntervalSeconds = 24 * 60 * 60;
        // Specifies the range in seconds shown on the chart.
        long chartLengthSec = (long) Math.abs(mRenderer.getXAxisMax() - mRenderer.getXAxisMin());

        // A set LabelFormat replaces every range-based choice, including the step. Its
        // labelInterval must be positive because it is used as a divisor.
        if (getLabelFormat() != null) {
            stringFormat = getLabelFormat().formatString;
            stringFormatFirst = getLabelFormat().formatStringFirst;
            calFieldToChangeForFirstLabel = getLabelFormat().calFieldForFirstInterval;
            labelIntervalSeconds = getLabelFormat().labelInterval;
        } else if (chartLengthSec < X_AXIS_TIME_INTERVAL_DAY) {
            stringFormatFirst = "HH:mm\nEEE dd";
            stringFormat = "HH:mm";
            calFieldToChangeForFirstLabel = Calendar.DATE; // Calendar value for default format
            labelIntervalSeconds = 7200;
        } else if (chartLengthSec < X_AXIS_TIME_INTERVAL_WEEK) {
            stringFormat = "dd\nEEE";
            stringFormatFirst = "dd.MM\n'" + DiabetesDiaryApplication.getBaseApplication().getString(R.string.week) + "' ww";
            calFieldToChangeForFirstLabel = Calendar.WEEK_OF_YEAR; // Calendar value for default format
            // Set the date to mark beginning of range that is being drawn.
            cal.set(Calendar.DAY_OF_WEEK, 0);
        } else if (chartLengthSec < X_AXIS_TIME_INTERVAL_MONTH) {
            stringFormat = "dd";
            stringFormatFirst = "dd\nMMM";
            calFieldToChangeForFirstLabel = Calendar.MONTH; // Calendar value for default format
            // A lenient Calendar treats day 0 as the last day of the previous month. This only
            // shifts the anchor, so labels stay on day boundaries.
            cal.set(Calendar.DAY_OF_MONTH, 0);
        } else {
            stringFormat = "MMM";
            stringFormatFirst = "MMM\nyyyy";
            calFieldToChangeForFirstLabel = Calendar.YEAR;
            // Over 180 days the base step is 3 days; the first label of each new year adds the
            // year.
            labelIntervalSeconds = 3 * 24 * 60 * 60;
            cal.set(Calendar.DAY_OF_YEAR, 0);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(stringFormat, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormatFirst = new SimpleDateFormat(stringFormatFirst, Locale.getDefault());
        simpleDateFormatFirst.setTimeZone(TimeZone.getTimeZone("UTC"));

        double xLabelSpaceNeeded = mRenderer.getMinLabelDistance() / xPixelsPerUnit;
        // Rounds the step up to a whole multiple of the base so labels are at least
        // minLabelDistance apart. Example: 100 px at 0.001 px/s needs 100,000 s; with a base of
        // 86,400 s, ceil(1.16) = 2 gives 172,800 s.
        labelIntervalSeconds = ((int) Math.ceil(xLabelSpaceNeeded / labelIntervalSeconds)) * labelIntervalSeconds;

        long startChartSeconds = cal.getTimeInMillis() / 1000L;
        long intervalInitial;

        // Sets intervalInitial to the label position closest to the left edge
        // of the visible range.
        if (startChartSeconds < minX) {
            // Both branches give the last grid point at or left of minX. Example: anchor 0, step
            // 7200, minX 10,000 gives floor(1.39) = 1, so 7200; the first drawn label is 14,400.
            long dateNum = (long) Math.floor((minX - startChartSeconds) / (double) labelIntervalSeconds);
            intervalInitial = startChartSeconds + (labelIntervalSeconds * dateNum);
        } else {
            long dateNum = (long) Math.ceil((startChartSeconds - minX) / (double) labelIntervalSeconds);
            intervalInitial = startChartSeconds - (labelIntervalSeconds * dateNum);
        }

        // Sets up the object that will be used to determine first label for
        // a new interval
        Calendar lastLabelCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastLabelCal.setTimeInMillis(intervalInitial * 1000L);
        // Saves the reference value of the calendar field that should change when
        // the first date label of a range is to be rendered differently.
        int lastLabelCalField = lastLabelCal.get(calFieldToChangeForFirstLabel);

        boolean showGrid = mRenderer.isShowCustomTextGrid();
        // Reuse this object to reduce amount of allocations during execution
        Calendar mainCalObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // The loop stops before maxX, so a label exactly at maxX is never drawn. Points left of
        // minX are skipped by the check below.
        for (long seconds = intervalInitial; seconds < maxX; seconds += labelIntervalSeconds) {
            if (minX <= seconds && maxX >= seconds) {
                mainCalObject.setTimeInMillis(seconds * 1000L);
                String dateLabelStr;
                if (mainCalObject.get(calFieldToChangeForFirstLabel) != lastLabelCalField) {
                    lastLabelCalField = mainCalObject.get(calFieldToChangeForFirstLabel);
                    dateLabelStr = simpleDateFormatFirst.format(mainCalObject.getTime());
                } else {
                    dateLabelStr = simpleDateFormat.format(mainCalObject.getTime());
                }

                float x = (float) (left + xPixelsPerUnit * (seconds - minX));

                // Draw label and tick
                paint.setColor(mRenderer.getXLabelsColor());
                // The tick is a third of the label text size long; the text sits 4/3 of that size
                // below the axis.
                canvas.drawLine(x, bottom, x, (float) (bottom + mRenderer.getLabelsTextSize() / 3f), paint);
                drawText(canvas, dateLabelStr, x, (float) (bottom + (4 * mRenderer.getLabelsTextSize()) / 3f),
                        paint, mRenderer.getXLabelsAngle());
                // Draw grid
                if (showGrid) {
                    paint.setColor(mRenderer.getGridColor());
                    canvas.drawLine(x, bottom, x, top, paint);
                }
            }
        }

        super.drawXLabels(xLabels, xTextLabelLocations, canvas, paint, left, top, bottom, xPixelsPerUnit, minX, maxX);
    }



    /**
     * Passing null returns to the range-based formats.
     */
    public void setLabelFormat(LabelFormat labelFormat) {
        this.mLabelFormat = labelFormat;
    }

    public LabelFormat getLabelFormat() {
        return mLabelFormat;
    }

}
