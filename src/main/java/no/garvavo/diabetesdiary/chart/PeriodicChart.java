/*
 * Builds a combined chart for one statistical period profile (day, week or month). It draws a
 * black line of values, a translucent range bar of value ± variance, and an invisible rising line
 * from 0 to 450 that sets the limits when there is no data. getPeriodicDataFromDB reads the latest
 * PeriodSet, and completePeriodList returns one Period per type. Builder.build adds the series in
 * a fixed order, value at 0, variance at 1 and span at 2, which getLimits and hasData index
 * directly. It then computes axis limits, places x-labels and sets the range and pan limits.
 */
package no.garvavo.diabetesdiary.chart;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.PeriodSet;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.RangeCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PeriodicChart {
    /**
     * Get periodic data from the data store
     *
     * @param context       Application context to use
     * @return list of latest calculations.
     */
    public static List<Period> getPeriodicDataFromDB(Context context) {
        // An empty default means a failed or empty query still yields three placeholder periods.
        List<Period> periods = new ArrayList<>();
        SyncDBSession dbSession = null;
        try {
            // The cast needs the application context to be a DiabetesDiaryApplication; a
            // ClassCastException here is not caught.
            dbSession = new SyncDBSession(((DiabetesDiaryApplication) context.getApplicationContext())
                    .getDBInstance());
            // Get latest PeriodSet from DB
            List<PeriodSet> periodSets = dbSession.queryPeriodSets(
                    SyncDBSession.GET_LATEST_PERIODSET);

            // Only the first returned set is used.
            if (periodSets.size() >= 1) {
                PeriodSet periodSet = periodSets.get(0);
                if (periodSet != null) {
                    periods = periodSet.getPeriods();
                }
            }
        }
        catch (SQLiteException | DBException e) {
            // Ignored; missing periods are filled with empty ones below
        }
        finally {
            // Close the session
            if(dbSession != null) dbSession.close();
        }
        // The result always holds exactly three periods, in the order day, week, month.
        return completePeriodList(periods);
    }

    /**
     * Completes a list of periods with empty default periods for all missing period types.
     *
     * @param original original list.
     * @return new list with periods for all period types.
     */
    private static List<Period> completePeriodList(List<Period> original) {
        // When several periods share a type, the last one in the list wins; other type values fall
        // through the switch unused.
        Period d = null, w = null, m = null;
        for (Period p : original) {
            switch (p.type) {
                case DAY:
                    d = p;
                    break;
                case WEEK:
                    w = p;
                    break;
                case MONTH:
                    m = p;
                    break;
            }
        }
        // Placeholders have empty arrays, so a chart can still be built with no points;
        // Arrays.asList gives a fixed-size list.
        return Arrays.asList(
                d != null ? d : new Period().setType(Period.DAY).setValue(new double[0]).setTime(new double[0]).setVariance(new double[0]),
                w != null ? w : new Period().setType(Period.WEEK).setValue(new double[0]).setTime(new double[0]).setVariance(new double[0]),
                m != null ? m : new Period().setType(Period.MONTH).setValue(new double[0]).setTime(new double[0]).setVariance(new double[0])
        );
    }

    /**
     * Helper class for building new {@link PeriodicChart}s.
     */
    public static class Builder {
        /**
         * Sentinels meaning no clipping: Math.min or Math.max against them never changes a bound.
         */
        public static final double VARIANCE_CLIP_TO_NOT_SET = Double.MAX_VALUE;
        public static final double VARIANCE_CLIP_BOTTOM_NOT_SET = -Double.MAX_VALUE;
        /**
         * The span series covers x 0..299 and y 0..450 in stored units before conversion by
         * bgValOut.
         */
        private static final int DEFAULT_MIN_X = 0;
        private static final int DEFAULT_MAX_X = 300;
        private static final int DEFAULT_MIN_Y = 0;
        private static final int DEFAULT_MAX_Y = 450;
        /**
         * Padding is in output units, since it is added to limits taken from converted series.
         */
        private static final int DEFAULT_PADDING_Y = 4; // The padding to add above and below min/max val
        private static final int DEFAULT_MARGIN_TOP = 0; // Padding at top for chart
        private static final int DEFAULT_MARGIN_RIGHT = 30; // Padding at right for the chart
        private static final int DEFAULT_MARGIN_BOTTOM = 30;
        private static final int DEFAULT_TITLE_TEXT_SIZE = 38; // Title text size in pixels
        private final Context mContext;
        private double mVarianceClipTop = VARIANCE_CLIP_TO_NOT_SET;
        private double mVarianceClipBottom = VARIANCE_CLIP_BOTTOM_NOT_SET;
        /**
         * Null keeps the margins from getDefaultMargins.
         */
        private int[] mMargins = null;
        private Period mPeriod; // Data for this chart
        private int mPaddingY = DEFAULT_PADDING_Y;
        private LabelFormat mLabelFormat = LabelFormat.LONG;

        public Builder(Context context) {
            mContext = context;
            // A default empty day period lets build run without setPeriod.
            mPeriod = new Period().setType(Period.DAY).setValue(new double[0]).setTime(new double[0]).setVariance(new double[0]);
        }

        public Builder setPeriod(Period period) {
            mPeriod = period;
            return this;
        }

        /**
         * Extra space added to the maximum and minimum Y values of the chart
         *
         * @param paddingY Amount to add below min- and above max values.
         * @return This builder instance.
         */
        public Builder setPaddingY(int paddingY) {
            // Negative padding is clamped to 0.
            mPaddingY = Math.max(0, paddingY);
            return this;
        }

        /**
         * Set the format to use for labels. Defaults to {@link LabelFormat#LONG}.
         *
         * @param labelFormat Label format to use.
         * @return This builder instance.
         */
        public Builder setLabelFormat(LabelFormat labelFormat) {
            mLabelFormat = labelFormat;
            return this;
        }

        /**
         * Clip values are in stored units, because they are applied before bgValOut.
         */
        public Builder setVarianceClipTop(double varianceClipTop) {
            mVarianceClipTop = varianceClipTop;
            return this;
        }

        /**
         * The array is stored as given and passed to the renderer in build, replacing the default
         * margins.
         */
        public Builder setMargins(int[] margins) {
            mMargins = margins;
            return this;
        }

        public Builder setVarianceClipBottom(double varianceClipBottom) {
            mVarianceClipBottom = varianceClipBottom;
            return this;
        }

        public PeriodicChart build() {
            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            XYMultipleSeriesRenderer renderer = getMainRenderer();
            List<String> renderType = new ArrayList<>();
            // The call order fixes series indexes 0, 1 and 2, and the series renderers and
            // render-type names are appended at the same positions.
            addValue(dataset, renderer, renderType);
            addVariance(dataset, renderer, renderType);
            addSpan(dataset, renderer, renderType); // Invisible span, used for the limits when there is no data
            if (mMargins != null) {
                renderer.setMargins(mMargins);
            }
            Map<String, Double> limits = getLimits(dataset);
            makeLabels(renderer, limits);
            setLimits(renderer, limits);
            return new PeriodicChart(mContext, dataset, renderer, renderType.toArray(new String[0]), mPeriod.type);
        }

        private void addValue(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, List<String> renderTypes) {
            XYSeries series = new XYSeries("periodic", 0);
            // x is the array index, so points run 0..length-1; the period's time array is not
            // used.
            for (int i = 0; i < mPeriod.value.length; i++) {
                series.add(i, UnitTools.bgValOut(mContext, mPeriod.value[i]));
            }
            dataset.addSeries(series);
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(Color.BLACK);
            r.setLineWidth(3.0f);
            r.setStroke(BasicStroke.SOLID);
            renderer.addSeriesRenderer(r);
            renderTypes.add("Line");
        }

        private void addVariance(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, List<String> renderTypes) {
            RangeCategorySeries series = new RangeCategorySeries("variance");
            // variance is read with value's indexes, so it must be at least as long. For example,
            // value 100, variance 30 and clip top 120 give a bar from 70 to 120.
            for (int i = 0; i < mPeriod.value.length; i++) {
                series.add(
                        UnitTools.bgValOut(mContext, Math.max(mVarianceClipBottom, mPeriod.value[i] - mPeriod.variance[i])),
                        UnitTools.bgValOut(mContext, Math.min(mVarianceClipTop, mPeriod.value[i] + mPeriod.variance[i]))
                );
            }
            dataset.addSeries(series.toXYSeries());
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(ChartBuilder.COLOR_CHART_VARIANCE_TRANSPARENT);
            renderer.addSeriesRenderer(r);
            renderTypes.add("RangeBar");
        }

        private void addSpan(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, List<String> renderTypes) {
            XYSeries series = new XYSeries("Span", 0);
            for (int i = DEFAULT_MIN_X; i < DEFAULT_MAX_X; i++) {
                // Each point's y is i/300 of 450: i=150 gives 225, and the last point, i=299,
                // gives 448.5.
                Double currentRatio = Double.valueOf(i - DEFAULT_MIN_X) / Double.valueOf(DEFAULT_MAX_X);
                Double currentValue = currentRatio * Double.valueOf(DEFAULT_MAX_Y) + DEFAULT_MIN_Y;
                series.add(i, UnitTools.bgValOut(mContext, currentValue));
            }
            dataset.addSeries(series);

            XYSeriesRenderer r = new XYSeriesRenderer();
            // Fully transparent, so the series is invisible but still supplies fallback limits.
            r.setColor(Color.argb(0, 0, 0, 0));
            renderer.addSeriesRenderer(r);
            renderTypes.add("Line");
        }

        private XYMultipleSeriesRenderer getMainRenderer() {
            XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
            renderer.setAntialiasing(true);
            ChartBuilder.setupCommonRendererAttributes(mContext, renderer);
            renderer.setChartTitleTextSize(DEFAULT_TITLE_TEXT_SIZE);
            renderer.setMargins(getDefaultMargins(renderer));
            renderer.setZoomEnabled(false);
            renderer.setPanEnabled(false);
            // Zero turns off automatic x labels; makeLabels adds text labels instead.
            renderer.setXLabels(0); //Ensure that no default labels are shown
            renderer.setShowCustomTextGrid(true);
            renderer.setInScroll(true);
            return renderer;
        }

        private int[] getDefaultMargins(XYMultipleSeriesRenderer renderer) {
            Paint p = new Paint();
            p.setTypeface(Typeface.create(renderer.getTextTypefaceName(), renderer.getTextTypefaceStyle()));
            p.setTextSize(renderer.getLabelsTextSize());
            // The left margin is the measured width of 999 converted to the output unit, plus 10
            // pixels.
            int leftPadding = (int) p.measureText(String.valueOf((int) UnitTools.bgValOut(mContext, 999))) +
                    10; // + padding of 10
            // Both branches return the same array; only leftPadding depends on the unit, through
            // the measured text.
            if (UnitTools.isBgUnit(mContext, "MGDL")) {
                return new int[]{DEFAULT_MARGIN_TOP, leftPadding, DEFAULT_MARGIN_BOTTOM, DEFAULT_MARGIN_RIGHT};
            }
            else {
                return new int[]{DEFAULT_MARGIN_TOP, leftPadding, DEFAULT_MARGIN_BOTTOM, DEFAULT_MARGIN_RIGHT};
            }
        }

        private Map<String, Double> getLimits(XYMultipleSeriesDataset dataset) {
            Map<String, Double> limits = new HashMap<>();
            // Get value
            XYSeries s = dataset.getSeriesAt(0);
            // Clamping to int bounds turns any extreme beyond the int range into the exact
            // sentinel tested below, so that limit falls back to the span series.
            double minX = Math.min(Integer.MAX_VALUE, s.getMinX());
            double maxX = Math.max(Integer.MIN_VALUE, s.getMaxX());
            double minY = Math.min(Integer.MAX_VALUE, s.getMinY());
            double maxY = Math.max(Integer.MIN_VALUE, s.getMaxY());
            // Get span
            s = dataset.getSeriesAt(2);
            // Each limit falls back separately to the span series (index 2).
            minX = minX == Integer.MAX_VALUE ? s.getMinX() : minX;
            maxX = maxX == Integer.MIN_VALUE ? s.getMaxX() : maxX;
            minY = minY == Integer.MAX_VALUE ? s.getMinY() : minY;
            maxY = maxY == Integer.MIN_VALUE ? s.getMaxY() : maxY;
            // Include some padding over and under the chart, to avoid cutting values off at min/max
            minY = Math.min(minY, Math.max(DEFAULT_MIN_Y, minY - mPaddingY)); // Allow 0, but don't pad below zero
            maxY += mPaddingY; // Put some padding above
            limits.put("maxX", maxX);
            limits.put("minX", minX);
            limits.put("maxY", maxY);
            limits.put("minY", minY);
            return limits;
        }

        /**
         * Label positions are measured from x = 0, not from minX.
         */
        private void makeLabels(XYMultipleSeriesRenderer r, Map<String, Double> limits) {
            r.clearXTextLabels();
            double minX = limits.get("minX");
            double maxX = limits.get("maxX");
            double rangeX = maxX - minX;
            switch (mPeriod.type) {
                case DAY:
                    // Five labels split the range into quarters, with hour text 00, 06, 12, 18 and
                    // 24; a range of 287 gives a step of 71.75.
                    double stepDay = rangeX / 4.0;
                    for (int i = 0; i < 5; i++) {
                        String value = "";
                        if (mLabelFormat == LabelFormat.SHORT) {
                            value = String.format("%02d", i * 6);
                        }
                        else if (mLabelFormat == LabelFormat.LONG) {
                            value = String.format("%02d.00", i * 6);
                        }
                        r.addXTextLabel(i * stepDay, value);
                    }
                    break;

                case WEEK:
                    double stepWeek = rangeX / 7.0;
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    // getWeekdays is indexed by Calendar constants (1 = Sunday). (i+1)%7+1 maps
                    // i=0 to Monday and i=6 to Sunday, so the week starts on Monday.
                    String[] weekdays = dfs.getWeekdays();
                    for (int i = 0; i < 7; i++) {
                        String value = "";
                        if (mLabelFormat == LabelFormat.SHORT) {
                            value = String.format("%s", weekdays[(i * 1 + 1) % 7 + 1]);
                            // SHORT keeps at most the first two characters of the weekday name.
                            value = value.substring(0, Math.min(2, value.length()));
                        }
                        else if (mLabelFormat == LabelFormat.LONG) {
                            value = String.format("%s", weekdays[(i * 1 + 1) % 7 + 1]);
                        }
                        r.addXTextLabel(i * stepWeek, value);
                    }
                    break;

                case MONTH:
                    // Ten labels show day-of-month text 01., 04., up to 28., for both label
                    // formats.
                    double stepMonth = rangeX / 10.0;
                    for (int i = 0; i < 10; i++) {
                        String value = String.format("%02d.", 1 + (i * 3));
                        r.addXTextLabel(i * stepMonth, value);
                    }
                    break;

                default:
                    // For other types, the label text is the running value i and its position is i
                    // times the step.
                    double defaultStep = rangeX / 10.0;
                    for (int i = 0; i < rangeX; i += Math.floor(defaultStep)) {
                        String value = String.format("%02d.00", i);
                        r.addXTextLabel(i * defaultStep, value);
                    }
                    break;
            }
        }

        /**
         * Range and pan limits are identical, so the view is fixed to the computed bounds.
         */
        private void setLimits(XYMultipleSeriesRenderer renderer, Map<String, Double> limits) {
            renderer.setRange(new double[]{
                    limits.get("minX"),
                    limits.get("maxX"),
                    limits.get("minY"),
                    limits.get("maxY")});
            renderer.setPanLimits(new double[]{
                    limits.get("minX"),
                    limits.get("maxX"),
                    limits.get("minY"),
                    limits.get("maxY")});
        }

        /**
         * SHORT drops the ".00" from hour labels and cuts weekday names to two letters; LONG keeps
         * both in full.
         */
        public enum LabelFormat {
            SHORT, LONG
        }
    }

    private final Context mContext;
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final String[] mRendererTypes;
    private final Period.Type mPeriodType;

    public PeriodicChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] rendererTypes, Period.Type periodType) {
        mContext = context;
        mDataset = dataset;
        mRenderer = renderer;
        mRendererTypes = rendererTypes;
        mPeriodType = periodType;
    }

    public GraphicalView getView() {
        // Render-type names are matched by index to the dataset's series.
        return ChartFactory.getCombinedXYChartView(mContext, mDataset, mRenderer, mRendererTypes);
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    public boolean hasData() {
        // Only the value and variance series are checked; the span series always has 300 points.
        return mDataset.getSeriesAt(0).getItemCount() > 0 || mDataset.getSeriesAt(1).getItemCount() > 0;
    }

    public void setClickEnabled(boolean clickEnabled) {
        mRenderer.setClickEnabled(clickEnabled);
    }

    public Period.Type getPeriodType() {
        return mPeriodType;
    }
}
