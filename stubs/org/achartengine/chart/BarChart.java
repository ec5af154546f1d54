/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A bar from the value 0 to each point, centred on its x and
 * the renderer's bar width (in X units) wide.
 */
public class BarChart extends XYChart {
    private static final long serialVersionUID = 1L;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        float half = getBarHalfWidth(seriesIndex);
        for (int i = 0; i + 1 < points.length; i += 2) {
            canvas.drawRect(points[i] - half, Math.min(points[i + 1], yAxisValue),
                    points[i] + half, Math.max(points[i + 1], yAxisValue), paint);
        }
    }

    float getBarHalfWidth(int seriesIndex) {
        double units = mRenderer.getBarWidthInUnits() > 0 ? mRenderer.getBarWidthInUnits() : 1;
        return (float) (units * mXPixelsPerUnit[mDataset.getSeriesAt(seriesIndex).getScaleNumber()] / 2);
    }

    @Override
    public String getChartType() {
        return "Bar";
    }
}
