/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * The settings of an XY chart, with the app's additions (colour zones, minimum label distance,
 * bar width in X units). Axis bounds are kept per Y scale; a bound never set is NaN and the chart
 * then takes it from the data. The first value set for each bound is kept as the initial range.
 */
public class XYMultipleSeriesRenderer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private final int mScales;
    /** Per scale: minX, maxX, minY, maxY. */
    private final double[][] mRange;
    private final double[][] mInitialRange;
    private double[] mPanLimits;
    private final int[] mYLabelsColor;
    private final Align[] mYLabelsAlign;
    private final Align[] mYAxisAlign;

    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private float mAxisTitleTextSize = 12;
    private String mXTitle = "";
    private String mYTitle = "";
    private float mLegendTextSize = 12;
    private boolean mShowLegend = true;
    private boolean mFitLegend;
    private float mLabelsTextSize = 10;
    private String mTypefaceName = "sans_serif";
    private int mTypefaceStyle;
    private int mMarginsColor = Color.TRANSPARENT;
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int mAxesColor = Color.LTGRAY;
    private int mLabelsColor = Color.LTGRAY;
    private int mXLabelsColor = Color.LTGRAY;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private int[] mMargins = new int[] {20, 30, 10, 20};
    private int mXLabels = 5;
    private int mYLabels = 5;
    private float mXLabelsAngle;
    private Align mXLabelsAlign = Align.CENTER;
    private double mMinLabelDistance;
    private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private boolean mShowGridX;
    private boolean mShowGridY;
    private boolean mShowCustomTextGrid;
    private float mPointSize = 3;
    private double mBarSpacing;
    private double mBarWidthInUnits = -1;
    private final List<double[]> mYBackgroundColorZones = new ArrayList<double[]>();
    private final List<double[]> mXForegroundColorZones = new ArrayList<double[]>();
    private boolean mInScroll;
    private boolean mClickEnabled;
    private int mSelectableBuffer = 15;
    private boolean mAntialiasing = true;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        mScales = scaleNumber;
        mRange = new double[scaleNumber][4];
        mInitialRange = new double[scaleNumber][4];
        mYLabelsColor = new int[scaleNumber];
        mYLabelsAlign = new Align[scaleNumber];
        mYAxisAlign = new Align[scaleNumber];
        for (int i = 0; i < scaleNumber; i++) {
            Arrays.fill(mRange[i], Double.NaN);
            Arrays.fill(mInitialRange[i], Double.NaN);
            mYLabelsColor[i] = Color.LTGRAY;
            mYLabelsAlign[i] = Align.RIGHT;
            mYAxisAlign[i] = Align.LEFT;
        }
    }

    public int getScalesCount() {
        return mScales;
    }

    // series renderers

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public SimpleSeriesRenderer[] getSeriesRenderers() {
        return mRenderers.toArray(new SimpleSeriesRenderer[0]);
    }

    // axis bounds

    private void setBound(int scale, int which, double value) {
        mRange[scale][which] = value;
        if (Double.isNaN(mInitialRange[scale][which])) {
            mInitialRange[scale][which] = value;
        }
    }

    public void setXAxisMin(double min) {
        setXAxisMin(min, 0);
    }

    public void setXAxisMin(double min, int scale) {
        setBound(scale, 0, min);
    }

    public void setXAxisMax(double max) {
        setXAxisMax(max, 0);
    }

    public void setXAxisMax(double max, int scale) {
        setBound(scale, 1, max);
    }

    public void setYAxisMin(double min) {
        setYAxisMin(min, 0);
    }

    public void setYAxisMin(double min, int scale) {
        setBound(scale, 2, min);
    }

    public void setYAxisMax(double max) {
        setYAxisMax(max, 0);
    }

    public void setYAxisMax(double max, int scale) {
        setBound(scale, 3, max);
    }

    public double getXAxisMin() {
        return getXAxisMin(0);
    }

    public double getXAxisMin(int scale) {
        return mRange[scale][0];
    }

    public double getXAxisMax() {
        return getXAxisMax(0);
    }

    public double getXAxisMax(int scale) {
        return mRange[scale][1];
    }

    public double getYAxisMin() {
        return getYAxisMin(0);
    }

    public double getYAxisMin(int scale) {
        return mRange[scale][2];
    }

    public double getYAxisMax() {
        return getYAxisMax(0);
    }

    public double getYAxisMax(int scale) {
        return mRange[scale][3];
    }

    /** range: minX, maxX, minY, maxY. */
    public void setRange(double[] range) {
        for (int i = 0; i < 4; i++) {
            setBound(0, i, range[i]);
        }
    }

    public double[] getInitialRange() {
        return mInitialRange[0].clone();
    }

    /** limits: minX, maxX, minY, maxY; panning keeps the visible range inside them. */
    public void setPanLimits(double[] limits) {
        mPanLimits = limits;
    }

    public double[] getPanLimits() {
        return mPanLimits;
    }

    // titles, legend and text

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    /**
     * Only stored: this stub has no getAxisTitleTextSize, as AChartEngine does, so the size never
     * reaches drawing.
     */
    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    /**
     * Only stored: with no getXTitle here, the X axis title is never read back, unlike in
     * AChartEngine, where the chart draws it.
     */
    public void setXTitle(String title) {
        mXTitle = title;
    }

    /**
     * Only stored: with no getYTitle here, the Y axis title is never read back, unlike in
     * AChartEngine, where the chart draws it.
     */
    public void setYTitle(String title) {
        mYTitle = title;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float size) {
        mLegendTextSize = size;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    /**
     * Only stored: this stub has no isFitLegend, as AChartEngine does, so the flag has no effect
     * on the legend.
     */
    public void setFitLegend(boolean fit) {
        mFitLegend = fit;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public void setTextTypeface(String name, int style) {
        mTypefaceName = name;
        mTypefaceStyle = style;
    }

    public String getTextTypefaceName() {
        return mTypefaceName;
    }

    public int getTextTypefaceStyle() {
        return mTypefaceStyle;
    }

    // colours

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    // margins and labels

    /** top, left, bottom, right in pixels; the array itself is returned. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public float getXLabelsAngle() {
        return mXLabelsAngle;
    }

    public void setXLabelsAngle(float angle) {
        mXLabelsAngle = angle;
    }

    public Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Align align) {
        mXLabelsAlign = align;
    }

    public Align getYLabelsAlign(int scale) {
        return mYLabelsAlign[scale];
    }

    public void setYLabelsAlign(Align align) {
        setYLabelsAlign(align, 0);
    }

    public void setYLabelsAlign(Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    public Align getYAxisAlign(int scale) {
        return mYAxisAlign[scale];
    }

    public void setYAxisAlign(Align align, int scale) {
        mYAxisAlign[scale] = align;
    }

    /** In pixels: the least distance between two X labels. */
    public double getMinLabelDistance() {
        return mMinLabelDistance;
    }

    public void setMinLabelDistance(double distance) {
        mMinLabelDistance = distance;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public void clearXTextLabels() {
        mXTextLabels.clear();
    }

    public Double[] getXTextLabelLocations() {
        return mXTextLabels.keySet().toArray(new Double[0]);
    }

    public String getXTextLabel(Double x) {
        return mXTextLabels.get(x);
    }

    // grid

    public void setShowGrid(boolean show) {
        mShowGridX = show;
        mShowGridY = show;
    }

    public void setShowGridX(boolean show) {
        mShowGridX = show;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    public void setShowGridY(boolean show) {
        mShowGridY = show;
    }

    public boolean isShowGridY() {
        return mShowGridY;
    }

    public boolean isShowCustomTextGrid() {
        return mShowCustomTextGrid;
    }

    public void setShowCustomTextGrid(boolean show) {
        mShowCustomTextGrid = show;
    }

    // points and bars

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    /**
     * Only stored: with no getBarSpacing here, the spacing never reaches bar drawing, unlike in
     * AChartEngine, which reads it back.
     */
    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    /** Bar width in X units; not positive means one X unit. */
    public double getBarWidthInUnits() {
        return mBarWidthInUnits;
    }

    public void setBarWidthInUnits(double width) {
        mBarWidthInUnits = width;
    }

    // colour zones

    /** A band behind the series from Y value bottom to top: {bottom, top, color}. */
    public void addYBackgroundColorZone(double bottom, double top, int color) {
        mYBackgroundColorZones.add(new double[] {bottom, top, color});
    }

    public List<double[]> getYBackgroundColorZones() {
        return mYBackgroundColorZones;
    }

    /**
     * A vertical band over the series at a fixed place on screen: {position, width, color, x}.
     * Position and width are percent of the chart width; each draw stores the band's centre in
     * screen pixels as x.
     */
    public void addXForegroundColorZone(double position, double width, int color) {
        mXForegroundColorZones.add(new double[] {position, width, color, 0});
    }

    public List<double[]> getXForegroundColorZones() {
        return mXForegroundColorZones;
    }

    // interaction

    public boolean isInScroll() {
        return mInScroll;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }

    public boolean isClickEnabled() {
        return mClickEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    /**
     * Only stored: this stub has no getSelectableBuffer, as AChartEngine does, so the buffer plays
     * no part in picking points.
     */
    public void setSelectableBuffer(int buffer) {
        mSelectableBuffer = buffer;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public void setZoomEnabled(boolean enabled) {
        // The one-argument form sets both the X and the Y flag here; in AChartEngine it sets a
        // separate overall zoom flag, read by isZoomEnabled, which this stub lacks.
        setZoomEnabled(enabled, enabled);
    }

    public void setZoomEnabled(boolean x, boolean y) {
        mZoomXEnabled = x;
        mZoomYEnabled = y;
    }

    public boolean isZoomXEnabled() {
        return mZoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return mZoomYEnabled;
    }

    public void setPanEnabled(boolean enabled) {
        // The one-argument form sets both the X and the Y flag here; in AChartEngine it sets a
        // separate overall pan flag, read by isPanEnabled, which this stub lacks.
        setPanEnabled(enabled, enabled);
    }

    public void setPanEnabled(boolean x, boolean y) {
        mPanXEnabled = x;
        mPanYEnabled = y;
    }

    public boolean isPanXEnabled() {
        return mPanXEnabled;
    }

    public boolean isPanYEnabled() {
        return mPanYEnabled;
    }
}
