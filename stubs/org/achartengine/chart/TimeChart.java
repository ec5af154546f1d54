/* Stand-in: part of a small replacement for the AChartEngine chart library, which no registry serves. */
package org.achartengine.chart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A line chart whose X values are milliseconds, labelled as
 * dates.
 */
public class TimeChart extends LineChart {
    private static final long serialVersionUID = 1L;

    private String mDateFormat;

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    public void setDateFormat(String format) {
        mDateFormat = format;
    }

    @Override
    protected String getXLabel(double x) {
        return new SimpleDateFormat(mDateFormat, Locale.getDefault()).format(new Date((long) x));
    }

    @Override
    public String getChartType() {
        return "Time";
    }
}
