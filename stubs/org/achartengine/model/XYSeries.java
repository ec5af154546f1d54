/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of (x, y) points kept in the order they were added, drawn on one Y scale.
 */
public class XYSeries implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mTitle;
    private final int mScaleNumber;
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public synchronized void add(double x, double y) {
        mPoints.add(new double[] {x, y});
    }

    public synchronized int getItemCount() {
        return mPoints.size();
    }

    public synchronized double getX(int index) {
        return mPoints.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mPoints.get(index)[1];
    }

    /** An empty series has min Double.MAX_VALUE and max -Double.MAX_VALUE. */
    public double getMinX() {
        return extreme(0, true);
    }

    public double getMaxX() {
        return extreme(0, false);
    }

    public double getMinY() {
        return extreme(1, true);
    }

    public double getMaxY() {
        return extreme(1, false);
    }

    private synchronized double extreme(int axis, boolean min) {
        double result = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (double[] point : mPoints) {
            result = min ? Math.min(result, point[axis]) : Math.max(result, point[axis]);
        }
        return result;
    }
}
