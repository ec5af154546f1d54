/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.Serializable;

/**
 * A chart that draws itself into a rectangle of a canvas.
 */
public abstract class AbstractChart implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** Joins the points (x0, y0, x1, y1, ...) with lines; circular closes the path. */
    protected void drawPath(Canvas canvas, float[] points, Paint paint, boolean circular) {
        if (points.length < 4) {
            return;
        }
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i + 1 < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (circular) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    /** Draws text that may hold several lines, turned by angle degrees around (x, y). */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (angle != 0) {
            canvas.save();
            canvas.rotate(angle, x, y);
        }
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + i * paint.getTextSize(), paint);
        }
        if (angle != 0) {
            canvas.restore();
        }
    }
}
