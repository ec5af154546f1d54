/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Draws the series of a dataset on X/Y axes. Each series is
 * mapped to screen coordinates and handed to drawSeries; labels go through drawXLabels, so
 * subclasses can draw both their own way. Axis bounds not set in the renderer come from the data.
 */
public abstract class XYChart extends AbstractChart {
    private static final long serialVersionUID = 1L;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    /** Per scale, from the last draw: minX, maxX, minY, maxY and the pixels per X unit. */
    private double[][] mCalcRange;
    double[] mXPixelsPerUnit;
    private Rect mScreen;

    protected XYChart() {
    }

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    public abstract String getChartType();

    /**
     * points holds x, y screen pairs of the series at seriesIndex; yAxisValue is the screen y of
     * the value 0, kept inside the chart.
     */
    public abstract void drawSeries(Canvas canvas, Paint paint, float[] points,
            SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex);

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        paint.setAntiAlias(r.isAntialiasing());
        int[] margins = r.getMargins();
        boolean hasTitle = r.getChartTitle() != null && r.getChartTitle().length() > 0;
        // room for the title above the chart, two lines of X labels and the legend below it
        int left = x + margins[1];
        int top = y + margins[0] + (hasTitle ? (int) (r.getChartTitleTextSize() * 4 / 3) : 0);
        int right = x + width - margins[3];
        int bottom = y + height - margins[2] - (int) (r.getLabelsTextSize() * 7 / 3)
                - (r.isShowLegend() ? (int) (r.getLegendTextSize() * 4 / 3) : 0);
        paint.setStyle(Style.FILL);
        paint.setColor(r.getMarginsColor());
        canvas.drawRect(x, y, x + width, y + height, paint);
        if (right <= left || bottom <= top) {
            return;
        }
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        int scales = r.getScalesCount();
        double[][] range = new double[scales][];
        double[] xPixelsPerUnit = new double[scales];
        for (int s = 0; s < scales; s++) {
            range[s] = getRange(s);
            xPixelsPerUnit[s] = (right - left) / (range[s][1] - range[s][0]);
        }
        mCalcRange = range;
        mXPixelsPerUnit = xPixelsPerUnit;
        mScreen = new Rect(left, top, right, bottom);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // These colour zones behind and over the plot have no counterpart in AChartEngine's
        // XYChart. Each y zone here is read as low value, high value (both on scale 0) and colour.
        for (double[] zone : r.getYBackgroundColorZones()) {
            paint.setColor((int) zone[2]);
            float zoneTop = Math.max(top, toScreenY(zone[1], 0));
            float zoneBottom = Math.min(bottom, toScreenY(zone[0], 0));
            if (zoneTop < zoneBottom) {
                canvas.drawRect(left, zoneTop, right, zoneBottom, paint);
            }
        }
        canvas.restore();

        paint.setTextSize(r.getLabelsTextSize());
        for (int s = 0; s < scales; s++) {
            boolean rightAxis = r.getYAxisAlign(s) == Align.RIGHT;
            paint.setTextAlign(r.getYLabelsAlign(s));
            for (double label : getLabels(range[s][2], range[s][3], r.getYLabels())) {
                float labelY = toScreenY(label, s);
                if (r.isShowGridY() && s == 0) {
                    paint.setColor(r.getGridColor());
                    canvas.drawLine(left, labelY, right, labelY, paint);
                }
                paint.setColor(r.getYLabelsColor(s));
                canvas.drawText(getLabel(label), rightAxis ? right + 4 : left - 4, labelY + r.getLabelsTextSize() / 3, paint);
            }
        }
        paint.setTextAlign(r.getXLabelsAlign());
        drawXLabels(getLabels(range[0][0], range[0][1], r.getXLabels()), r.getXTextLabelLocations(),
                canvas, paint, left, top, bottom, xPixelsPerUnit[0], range[0][0], range[0][1]);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < mDataset.getSeriesCount() && i < r.getSeriesRendererCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            int s = series.getScaleNumber();
            float[] points = new float[series.getItemCount() * 2];
            for (int k = 0; k < series.getItemCount(); k++) {
                points[2 * k] = toScreenX(series.getX(k), s);
                points[2 * k + 1] = toScreenY(series.getY(k), s);
            }
            if (points.length > 0) {
                float yAxisValue = Math.max(top, Math.min(bottom, toScreenY(0, s)));
                SimpleSeriesRenderer seriesRenderer = r.getSeriesRendererAt(i);
                // Every point of the series is handed over and startIndex is always 0, whereas
                // AChartEngine passes only the points near the visible X range together with the
                // index of the first of them. The clip set above hides the rest.
                drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, i, 0);
                if (seriesRenderer.isDisplayChartValues()) {
                    paint.setStyle(Style.FILL);
                    paint.setTextSize(seriesRenderer.getChartValuesTextSize());
                    paint.setTextAlign(Align.CENTER);
                    for (int k = 0; k < series.getItemCount(); k++) {
                        canvas.drawText(getLabel(series.getY(k)), points[2 * k], points[2 * k + 1] - 4, paint);
                    }
                }
            }
        }
        canvas.restore();

        paint.setStyle(Style.FILL);
        // Each x zone is placed by percent of the plot width: zone[0] is its centre and zone[1]
        // its width, at least one pixel. Its screen centre is written back into zone[3], in the
        // renderer's own array. For example, {50, 10, colour, 0} on a 400 px wide plot fills 180
        // to 220 px from left.
        for (double[] zone : r.getXForegroundColorZones()) {
            float centre = (float) (left + zone[0] / 100 * (right - left));
            float half = (float) Math.max(0.5, zone[1] / 200 * (right - left));
            paint.setColor((int) zone[2]);
            canvas.drawRect(centre - half, top, centre + half, bottom, paint);
            zone[3] = centre;
        }

        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setColor(r.getLabelsColor());
        paint.setTextAlign(Align.CENTER);
        if (hasTitle) {
            paint.setTextSize(r.getChartTitleTextSize());
            canvas.drawText(r.getChartTitle(), x + width / 2f, y + margins[0] + r.getChartTitleTextSize(), paint);
        }
        if (r.isShowLegend()) {
            paint.setTextSize(r.getLegendTextSize());
            paint.setTextAlign(Align.LEFT);
            float legendX = left;
            for (int i = 0; i < mDataset.getSeriesCount() && i < r.getSeriesRendererCount(); i++) {
                String title = mDataset.getSeriesAt(i).getTitle();
                paint.setColor(r.getSeriesRendererAt(i).getColor());
                canvas.drawRect(legendX, y + height - r.getLegendTextSize(), legendX + r.getLegendTextSize() / 2, y + height - 4, paint);
                canvas.drawText(title, legendX + r.getLegendTextSize(), y + height - 4, paint);
                legendX += paint.measureText(title) + 2 * r.getLegendTextSize();
            }
        }
    }

    /**
     * Draws a numeric label at each xLabels value and the renderer's text labels at their
     * locations, with ticks and (when the renderer says so) grid lines.
     */
    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabelLocations, Canvas canvas,
            Paint paint, int left, int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        paint.setTextSize(mRenderer.getLabelsTextSize());
        float textY = bottom + mRenderer.getLabelsTextSize() * 4 / 3;
        for (double label : xLabels) {
            float x = (float) (left + xPixelsPerUnit * (label - minX));
            paint.setColor(mRenderer.getXLabelsColor());
            canvas.drawLine(x, bottom, x, bottom + mRenderer.getLabelsTextSize() / 3, paint);
            drawText(canvas, getXLabel(label), x, textY, paint, mRenderer.getXLabelsAngle());
            if (mRenderer.isShowGridX()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(x, bottom, x, top, paint);
            }
        }
        for (Double location : xTextLabelLocations) {
            if (location < minX || location > maxX) {
                continue;
            }
            float x = (float) (left + xPixelsPerUnit * (location - minX));
            paint.setColor(mRenderer.getXLabelsColor());
            drawText(canvas, mRenderer.getXTextLabel(location), x, textY, paint, mRenderer.getXLabelsAngle());
            if (mRenderer.isShowCustomTextGrid()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(x, bottom, x, top, paint);
            }
        }
    }

    protected String getXLabel(double x) {
        return getLabel(x);
    }

    protected String getLabel(double value) {
        // Values that are not whole get one decimal, formatted in the default locale. For example,
        // 1.25 gives "1.3" (or "1,3"), whereas AChartEngine prints the whole double.
        return value == Math.rint(value) ? Long.toString((long) value) : String.format("%.1f", value);
    }

    /** The screen point (x, y) as chart values of the given scale; NaN before the first draw. */
    public double[] toRealPoint(float screenX, float screenY, int scale) {
        if (mScreen == null) {
            return new double[] {Double.NaN, Double.NaN};
        }
        double[] range = mCalcRange[scale];
        return new double[] {
                range[0] + (screenX - mScreen.left) * (range[1] - range[0]) / mScreen.width(),
                range[2] + (mScreen.bottom - screenY) * (range[3] - range[2]) / mScreen.height()};
    }

    /** minX, maxX, minY, maxY of the given scale as last drawn, or null before the first draw. */
    public double[] getVisibleRange(int scale) {
        return mCalcRange == null ? null : mCalcRange[scale].clone();
    }

    private float toScreenX(double x, int scale) {
        return (float) (mScreen.left + (x - mCalcRange[scale][0]) * mXPixelsPerUnit[scale]);
    }

    private float toScreenY(double y, int scale) {
        double[] range = mCalcRange[scale];
        return (float) (mScreen.bottom - (y - range[2]) * mScreen.height() / (range[3] - range[2]));
    }

    /** The renderer's bounds for the scale, each unset one taken from the series of that scale. */
    private double[] getRange(int scale) {
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (XYSeries series : mDataset.getSeries()) {
            if (series.getScaleNumber() == scale && series.getItemCount() > 0) {
                data[0] = Math.min(data[0], series.getMinX());
                data[1] = Math.max(data[1], series.getMaxX());
                data[2] = Math.min(data[2], series.getMinY());
                data[3] = Math.max(data[3], series.getMaxY());
            }
        }
        double[] set = {mRenderer.getXAxisMin(scale), mRenderer.getXAxisMax(scale),
                mRenderer.getYAxisMin(scale), mRenderer.getYAxisMax(scale)};
        double[] range = new double[4];
        for (int i = 0; i < 4; i++) {
            range[i] = !Double.isNaN(set[i]) ? set[i] : data[i] != Double.MAX_VALUE && data[i] != -Double.MAX_VALUE ? data[i] : i % 2;
        }
        for (int i = 0; i < 4; i += 2) {
            if (!(range[i + 1] > range[i])) {
                range[i + 1] = range[i] + 1;
            }
        }
        return range;
    }

    /** About count evenly spaced round values from min to max; none when count is 0. */
    private static List<Double> getLabels(double min, double max, int count) {
        List<Double> labels = new ArrayList<Double>();
        if (count <= 0) {
            return labels;
        }
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double step = (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * magnitude;
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
            labels.add(v);
        }
        return labels;
    }
}
