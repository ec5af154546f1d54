/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A marker at each point.
 */
public class ScatterChart extends XYChart {
    private static final long serialVersionUID = 1L;

    public ScatterChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
            float yAxisValue, int seriesIndex, int startIndex) {
        XYSeriesRenderer renderer = (XYSeriesRenderer) seriesRenderer;
        paint.setColor(renderer.getColor());
        paint.setStrokeWidth(renderer.getLineWidth());
        paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        for (int i = 0; i + 1 < points.length; i += 2) {
            drawPoint(canvas, paint, renderer.getPointStyle(), points[i], points[i + 1], mRenderer.getPointSize());
        }
    }

    /**
     * Draws only the four styles of this stub's PointStyle. AChartEngine's PointStyle also has X
     * and TRIANGLE markers, which cannot be chosen here.
     */
    static void drawPoint(Canvas canvas, Paint paint, PointStyle style, float x, float y, float size) {
        switch (style) {
            case CIRCLE:
                canvas.drawCircle(x, y, size, paint);
                break;
            case SQUARE:
                canvas.drawRect(x - size, y - size, x + size, y + size, paint);
                break;
            case DIAMOND:
                Path path = new Path();
                path.moveTo(x, y - size);
                path.lineTo(x + size, y);
                path.lineTo(x, y + size);
                path.lineTo(x - size, y);
                path.close();
                canvas.drawPath(path, paint);
                break;
            default:
                canvas.drawPoint(x, y, paint);
                break;
        }
    }

    @Override
    public String getChartType() {
        return "Scatter";
    }
}
