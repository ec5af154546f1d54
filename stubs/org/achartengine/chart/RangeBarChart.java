/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A bar from the first to the second point of each pair
 * (see RangeCategorySeries.toXYSeries).
 */
public class RangeBarChart extends BarChart {
    private static final long serialVersionUID = 1L;

    public RangeBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        float half = getBarHalfWidth(seriesIndex);
        for (int i = 0; i + 3 < points.length; i += 4) {
            canvas.drawRect(points[i] - half, Math.min(points[i + 1], points[i + 3]),
                    points[i] + half, Math.max(points[i + 1], points[i + 3]), paint);
        }
    }

    @Override
    public String getChartType() {
        return "RangeBar";
    }
}
