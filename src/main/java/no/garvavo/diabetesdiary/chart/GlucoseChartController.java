/*
 * Keeps one chart dataset and its GlucChartRenderer, and moves the visible x-range, in seconds
 * since the epoch, between day, week, month and all-data windows. Series 0 holds glucose readings
 * and series 1 holds measure errors. findErrorMeasureSeries must run before onNewGlucFrame, which
 * pins each error point to the top or bottom edge of the current y-range. updateDataset keeps the
 * same dataset object and only swaps its series. calcAvgGlucose averages series 0 over fixed
 * windows and over the visible range.
 */
package no.garvavo.diabetesdiary.chart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Controller for the glucose chart.
 */
public class GlucoseChartController implements Serializable {
	private static final long serialVersionUID = 2654414533520639429L;
		
	/**
	 * Interval codes; toggleCurrentInterval cycles them in this order and wraps from all back to
	 * day.
	 */
	protected static final int INTERVAL_DAY = 0;
	protected static final int INTERVAL_WEEK = 1;
	protected static final int INTERVAL_MONTH = 2;
	protected static final int INTERVAL_ALL = 3;
	
	/**
	 * Starts at day, but the renderer range changes only when setCurrentInterval is called.
	 */
	protected int mCurrentInterval = INTERVAL_DAY;
	
	public XYSeries mErrorMeasureSeries;
	/**
	 * Neither map is written in this class; showOnlyTrendsFor hands the index map and offset to
	 * the renderer.
	 */
	public Map<Date,Integer> mTrendCountByDate = new HashMap<Date, Integer>();
	public Map<Date, ArrayList<Integer>> mRendererIndexesByDate = new HashMap<Date, ArrayList<Integer>>();
	protected int mRendererIndexOffset = 0;
	
	private final XYMultipleSeriesDataset mDataset;
	private final GlucChartRenderer mRenderer;
	private final String[] mTypes;

	public GlucoseChartController(final XYMultipleSeriesDataset dataset,
			final GlucChartRenderer renderer,
			final String[] types) {
		mDataset = dataset;
		mRenderer = renderer;
		// The caller's array is copied, but getTypes returns this copy itself, so callers can
		// change it.
		mTypes = new String[types.length];
		System.arraycopy(types, 0, mTypes, 0, types.length);
	}

	public void showOnlyTrendsFor(double val) {
		mRenderer.showOnlyTrendsFor(val, mRendererIndexesByDate, mRendererIndexOffset);
	}
	
	public void findErrorMeasureSeries() {
		// When the dataset lacks a series 1, the new series is not added to it, so onNewGlucFrame
		// finds no items and replaces nothing.
		if(mDataset.getSeriesCount() > 1) {
			mErrorMeasureSeries = mDataset.getSeriesAt(1);
		}
		else {
			mErrorMeasureSeries = new XYSeries("Measure errors");
		}
	}
	
	public void updateDataset(final XYMultipleSeriesDataset newDataset) {
		int seriesNum = mDataset.getSeriesCount();
		// The count is read once before the loop because each removal at index 0 shifts the rest
		// down and shrinks getSeriesCount.
		for(int i = 0; i < seriesNum; i++) {
			mDataset.removeSeries(0);
		}
		
		final XYSeries[] newSeries = newDataset.getSeries();
		for(XYSeries series : newSeries)
			mDataset.addSeries(series);
	}
	
	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}
	
	public GlucChartRenderer getRenderer() {
		return mRenderer;
	}
	
	public String[] getTypes() {
		return mTypes;
	}
	
	public void toggleCurrentInterval() {
		switch(mCurrentInterval) {
		case INTERVAL_DAY:
			setCurrentInterval(INTERVAL_WEEK);
			break; 
		case INTERVAL_WEEK:
			setCurrentInterval(INTERVAL_MONTH);
			break;
		case INTERVAL_MONTH:
			setCurrentInterval(INTERVAL_ALL);
			break;
		case INTERVAL_ALL:
			setCurrentInterval(INTERVAL_DAY);
			break;
		}
	}
	
	public int getCurrentInterval() {
		return mCurrentInterval;
	}
	
	public void onNewGlucFrame() {
		// Shift the y-range up so that it starts at zero
		if(mRenderer.getYAxisMin() < 0.0)
			mRenderer.setRange(new double[] {mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mRenderer.getYAxisMin()-mRenderer.getYAxisMin(), mRenderer.getYAxisMax() - mRenderer.getYAxisMin()});
		
		if(mErrorMeasureSeries.getItemCount() > 0) {
			XYSeries tempSeries = new XYSeries("Measure errors");
	
			// measure errors with an even x go to the top, those with an odd x to the bottom
			for(int i = 0; i < mErrorMeasureSeries.getItemCount(); i++) {
				// An x with a fraction, or a negative odd x (remainder -1), matches neither branch
				// and is dropped.
				if(mErrorMeasureSeries.getX(i)%2 == 0)
					tempSeries.add(mErrorMeasureSeries.getX(i), mRenderer.getYAxisMax() - 0);
				else
					if(mErrorMeasureSeries.getX(i)%2 == 1)
						tempSeries.add(mErrorMeasureSeries.getX(i), mRenderer.getYAxisMin() + 0);
			}
			
			// Replacing at index 1 keeps the series order that the renderers pair with; the
			// dataset needs at least two series here.
			mDataset.removeSeries(1);
			mDataset.addSeries(1,tempSeries);
		}
	}
	
	public void setCurrentInterval(int interval) {
		// Right edge is now, in whole seconds, because the integer division drops milliseconds.
		double rightX = (double) (System.currentTimeMillis() / 1000);
		mCurrentInterval = interval;
		switch(mCurrentInterval) {
		case INTERVAL_DAY:
			setChartViewRange(mRenderer, rightX, 24 * 3600);
			break;
		case INTERVAL_WEEK: 
			setChartViewRange(mRenderer, rightX, (24 * 3600) * 7);
			break;
		case INTERVAL_MONTH:
			setChartViewRange(mRenderer, rightX, 30 * (24 * 3600));
			break;
		case INTERVAL_ALL:
			// Right edge becomes the latest point of series 0 or 1 unless both are empty. The span
			// is at least 45 days, so data spanning 10 days still shows 45.
			double lastX = Math.max(mDataset.getSeriesAt(0).getMaxX(), mDataset.getSeriesAt(1).getMaxX());
			double span = lastX - Math.min(mDataset.getSeriesAt(0).getMinX(), mDataset.getSeriesAt(1).getMinX());
			if(!(mDataset.getSeriesAt(0).getItemCount() == 0 && mDataset.getSeriesAt(1).getItemCount() == 0)) 
				rightX = lastX;
			span = Math.max(span, 45 * (24 * 3600));
			setChartViewRange(mRenderer, rightX, span);
			break;
		}
	}

	/**
	 * Adds 10% of the span on each side: a day span of 86400 gives offset 8640, so left is rightX
	 * - 95040 and right is rightX + 8640. The y-range is reset to the initial range.
	 */
	private void setChartViewRange(final XYMultipleSeriesRenderer renderer, final double rightX, final double span) {
		double[] initialRange = renderer.getInitialRange();
		double offset = span * 0.10;
		double left = rightX - span - offset;
		double right = rightX + offset;
		double bottom = initialRange[2];
		double top = initialRange[3];
		
		renderer.setRange(new double[] { left, right, bottom, top });
	}
	
	/**
	 * Same as setChartViewRange but without the 10% margins.
	 */
	public void setExactChartViewPeriod(final XYMultipleSeriesRenderer renderer, final double rightX, final double span) {
		double[] initialRange = renderer.getInitialRange();
		
		double left = rightX - span;
		double right = rightX;
		double bottom = initialRange[2];
		double top = initialRange[3];
		renderer.setRange(new double[] { left, right, bottom, top });
	}
	
	/*
	 * returns float[4] with average glucose for day, week, month and time interval
 	 */
    public float[] calcAvgGlucose(float[] arrayToFill) {
    	// With a null argument, the day, week and month averages (indexes 0-2) and the
    	// visible-range average (index 3) are filled. Otherwise the caller's array is returned
    	// with only index 3 overwritten.
    	float[] avgGluc = {0,0,0,0};
    	float[] avgGlucTemp = {0,0,0,0};
    	float[] numGluc = {0,0,0,0};

    	Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
    	double now = utcTime.getTimeInMillis() / 1000;
    	double[] time = {86400.0, 604800.0, 2592000.0}; // seconds in a day, week and month

    	XYSeries series = mDataset.getSeriesAt(0);
    	// With a given array, the division loop starts at 3, so only the visible-range field is
    	// written.
    	int n=3; // first avg-field to calculate avg for
    	for(int i=0; i<series.getItemCount(); i++) {
    		if(series.getX(i) == 0)
    			continue;
    		// The loop breaks at the first point that is neither inside the month window (only
    		// checked with a null argument) nor past the visible left edge; later points are not
    		// read.
    		boolean stop = true;
    		if(arrayToFill==null) {
    			// The windows are nested, so a point in the last day also counts for week and
    			// month.
    			if(series.getX(i) > now - time[2]) {
    				avgGlucTemp[2] += series.getY(i);
    				numGluc[2]++;
    				if(series.getX(i) > now - time[1]) {
    					avgGlucTemp[1] += series.getY(i);
    					numGluc[1]++;
    					if(series.getX(i) > now - time[0]) {
    						avgGlucTemp[0] += series.getY(i);
    						numGluc[0]++;
    					}
    				}
    				stop = false;
    			}
    		} else {
    			// all done, just calc time interval shown
    			avgGluc = arrayToFill;
    		}

    		if(series.getX(i) > mRenderer.getXAxisMin()) {
    			if(series.getX(i) < mRenderer.getXAxisMax()) {
    				avgGlucTemp[3] += series.getY(i);
    				numGluc[3]++;
    			}
    			stop = false;
    		}
    		if(stop)
    			break;
    	}

    	if(arrayToFill==null)
    		n=0;
    	// A window with no points divides 0 by 0 and yields NaN.
    	for(int i=n; i<avgGluc.length; i++)
    		avgGluc[i] = avgGlucTemp[i] / numGluc[i];

    	return avgGluc;
	}

}
