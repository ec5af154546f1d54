/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Each series drawn by its own chart type, types[i] for
 * series i: "Line", "Scatter", "Bar", "RangeBar" or "TrendLine" (TrendLineChart).
 */
public class CombinedXYChart extends XYChart {
    private static final long serialVersionUID = 1L;

    private final XYChart[] mCharts;

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        super(dataset, renderer);
        mCharts = new XYChart[types.length];
        for (int i = 0; i < types.length; i++) {
            mCharts[i] = createChart(types[i]);
        }
    }

    private XYChart createChart(String type) {
        if ("Line".equals(type)) {
            return new LineChart(mDataset, mRenderer);
        } else if ("Scatter".equals(type)) {
            return new ScatterChart(mDataset, mRenderer);
        } else if ("Bar".equals(type)) {
            return new BarChart(mDataset, mRenderer);
        } else if ("RangeBar".equals(type)) {
            return new RangeBarChart(mDataset, mRenderer);
        } else if (TrendLineChart.TYPE.equals(type)) {
            return new TrendLineChart(mDataset, mRenderer);
        }
        // Only these five names are accepted, and "TrendLine" is a type AChartEngine lacks.
        // AChartEngine's combined chart also takes its time, cubic line, bubble and range stacked
        // bar types, which throw here.
        throw new IllegalArgumentException("Unknown chart type " + type);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex) {
        XYChart chart = mCharts[seriesIndex];
        chart.mXPixelsPerUnit = mXPixelsPerUnit;
        chart.drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, seriesIndex, startIndex);
    }

    @Override
    public String getChartType() {
        return "Combined";
    }
}
