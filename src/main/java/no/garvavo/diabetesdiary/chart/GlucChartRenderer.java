/*
 * Extends the chart library's multi-series renderer so the glucose chart can switch its trend
 * overlays on and off. It also highlights the trend series for the day under a vertical indicator
 * line. The first foreground colour zone serves as the indicator line, and series renderers are
 * addressed through the index constants. toggleTrendDisplay stores the original colours, then
 * swaps between them and transparent. showOnlyTrendsFor hides every trend series listed in a day
 * map and paints black only those for the indicator's day, while trends are shown.
 */
package no.garvavo.diabetesdiary.chart;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.diastat.DiaStat;

import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GlucChartRenderer extends XYMultipleSeriesRenderer {

	/**
	 * Index constants passed to getSeriesRendererAt to pick the series whose colours are swapped.
	 */
	public static final int BLOOD = 0;

	public static final int BLOOD_ERR_MEASURE = 1;

	public static final int TREND_PER_DAY = 2;

	public static final int TRENDS = 3;

	private static final long serialVersionUID = -45627511653978444L;

	double mIndicatorLineXVal;

	double mTrendColor = ChartBuilder.COLOR_TREND;

	/**
	 * A value of -1 means the colour has not been stored yet. The colour is read from the first
	 * foreground zone on a toggle, so it can be restored after being made transparent.
	 */
	double mHiddenIndicatorLineColor = -1;

	double mBarChartColor = -1;

	double mScatterChartColor = -1;

	boolean mShowTrends = true;

	public GlucChartRenderer() {
	}

	/**
	 * The original colours are stored before any branch overwrites the same slots; otherwise the
	 * first hide would lose them for good. Colours change only when a foreground zone exists, so
	 * without an indicator line mShowTrends keeps its old value.
	 */
	public void toggleTrendDisplay(boolean showTrend) {
		if (mHiddenIndicatorLineColor == -1 && getXForegroundColorZones().size() > 0)
			mHiddenIndicatorLineColor = getXForegroundColorZones().get(0)[2];
		if (mBarChartColor == -1 && getSeriesRendererCount() > TREND_PER_DAY)
			mBarChartColor = getSeriesRendererAt(TREND_PER_DAY).getColor();
		if (mScatterChartColor == -1)
			mScatterChartColor = getSeriesRendererAt(BLOOD).getColor();
		if (showTrend) {
			if (getXForegroundColorZones().size() > 0) {
				// Slot 2 of the first foreground zone is where the indicator colour is read and
				// written; the line is hidden by making it transparent, not by removing the zone.
				getXForegroundColorZones().get(0)[2] = mHiddenIndicatorLineColor;
				getSeriesRendererAt(TREND_PER_DAY).setColor((int) mBarChartColor);
				getSeriesRendererAt(BLOOD).setColor(ChartBuilder.COLOR_CHART_VARIANCE_TRANSPARENT);
				mShowTrends = true;
			}
		} else {
			if (getXForegroundColorZones().size() > 0) {
				getXForegroundColorZones().get(0)[2] = ChartBuilder.COLOR_TRANSPARENT;
				getSeriesRendererAt(TREND_PER_DAY).setColor(ChartBuilder.COLOR_TRANSPARENT);
				getSeriesRendererAt(BLOOD).setColor((int) mScatterChartColor);
				mShowTrends = false;
			}
		}
	}

	/**
	 * The other methods always use zone 0, so this should be the first foreground zone added.
	 */
	public void setupIndicatorLine(double xVal, double verticalWidth) {
		addXForegroundColorZone(xVal, verticalWidth, ChartBuilder.COLOR_TREND_SCAN_LINE);
	}

	@SuppressWarnings("deprecation")
	public void showOnlyTrendsFor(double indicatorLineXVal, Map<Date, ArrayList<Integer>> trendIndices, int excludeFirstTrendSeriesCount) {
		SimpleSeriesRenderer[] renderer = getSeriesRenderers();
		// Converts the x value from seconds to milliseconds and subtracts the day offset, then
		// truncates to UTC midnight to match the Date keys of trendIndices. For example, x = 90000
		// s with a zero offset is 2 Jan 1970 01:00 UTC, which becomes 86400000 ms.
		Date currDate = new Date((long) indicatorLineXVal * 1000 - DiaStat.END_OF_CALCULATION_DAY_OFFSET * 1000);

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// When x is 0 or less, the calendar keeps the current time, so today's UTC midnight is
		// used.
		if (indicatorLineXVal > 0)
			cal.setTimeInMillis(currDate.getTime());
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		currDate.setTime(cal.getTimeInMillis());

		// Every listed trend series is made transparent first, so only the current day's series
		// can end up visible. Indices are shifted by excludeFirstTrendSeriesCount because the
		// leading renderers are not trend series.
		for (ArrayList<Integer> trends : trendIndices.values()) {
			for (Integer ndx : trends) {
				renderer[ndx + excludeFirstTrendSeriesCount].setColor(ChartBuilder.COLOR_TRANSPARENT);
			}
		}
		// The lookup works because Date equality compares milliseconds, so the key must be exactly
		// that midnight.
		if (mShowTrends && trendIndices.containsKey(currDate)) {
			ArrayList<Integer> trendSeries = trendIndices.get(currDate);
			for (Integer i : trendSeries) {
				renderer[i + excludeFirstTrendSeriesCount].setColor(Color.BLACK);
			}
		}
	}

}
