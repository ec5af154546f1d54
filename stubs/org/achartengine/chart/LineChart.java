/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The points joined by a line, with markers unless the
 * point style is POINT.
 */
public class LineChart extends XYChart {
    private static final long serialVersionUID = 1L;

    LineChart() {
    }

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex) {
        XYSeriesRenderer renderer = (XYSeriesRenderer) seriesRenderer;
        float lineWidth = paint.getStrokeWidth();
        paint.setColor(renderer.getColor());
        paint.setStrokeWidth(renderer.getLineWidth());
        paint.setStyle(Paint.Style.STROKE);
        // Only the line and its markers are drawn. AChartEngine's LineChart can also fill the area
        // below or above the line, which this stub never does.
        drawPath(canvas, points, paint, false);
        if (renderer.getPointStyle() != PointStyle.POINT) {
            paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int i = 0; i + 1 < points.length; i += 2) {
                ScatterChart.drawPoint(canvas, paint, renderer.getPointStyle(), points[i], points[i + 1], mRenderer.getPointSize());
            }
        }
        paint.setStrokeWidth(lineWidth);
    }

    @Override
    public String getChartType() {
        return "Line";
    }
}
