/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one XY series is drawn (point style, line width).
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private static final long serialVersionUID = 1L;

    private boolean mFillPoints;
    private PointStyle mPointStyle = PointStyle.POINT;
    private float mLineWidth = 1;

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }
}
