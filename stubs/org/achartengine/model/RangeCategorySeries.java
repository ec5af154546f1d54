/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of (min, max) ranges, one per category index.
 */
public class RangeCategorySeries implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mTitle;
    private final List<double[]> mRanges = new ArrayList<double[]>();

    public RangeCategorySeries(String title) {
        mTitle = title;
    }

    public void add(double minValue, double maxValue) {
        mRanges.add(new double[] {minValue, maxValue});
    }

    /** Range i becomes the two points (i, min) and (i, max), in that order. */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(mTitle);
        for (int i = 0; i < mRanges.size(); i++) {
            series.add(i, mRanges.get(i)[0]);
            series.add(i, mRanges.get(i)[1]);
        }
        return series;
    }
}
