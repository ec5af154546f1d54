/*
 * Turns a list of diary records into an achartengine chart description and packs it into a Bundle.
 * build keeps the undeleted glucose records and adds one series for plottable values and one for
 * the values Integer.MIN_VALUE and Integer.MIN_VALUE + 1. When statistics are enabled, it also
 * reads trends from the database and adds a per-day trend-count bar series, then one two-point
 * line series per trend. Every series added is matched by a renderer and a chart type string at
 * the same position, so dataset, renderer and type list stay index-aligned. Axis ranges come from
 * the first two series only, and setupGlucChartRenderer then applies a one-week window, margins,
 * point size and background zones.
 */
package no.garvavo.diabetesdiary.chart;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.ArrayListTrendSetCollection;
import no.garvavo.diabetesdiary.diastat.DiaStat;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendSetCollection;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Helps to establish a chart of glucose values.
 * It will give you an instance of GlucoseChartController which you will use to
 * build the Glucose Chart View.
 *
 */
public class GlucoseChartBuilder {
	private static final String TAG = LogUtils.makeLogTag("GlucChartBuilder");
	/**
	 * Size in density-independent units; getPointSize multiplies it by the display density, e.g. 2
	 * at density 1.5 gives 3 px.
	 */
	private static final float DEFAULT_POINT_SIZE = 2.f;

	/**
	 * When true, build also queries trends and adds the bar and trend-line series after the two
	 * glucose series.
	 */
	private boolean mEnableStatCharts = false;
	/**
	 * Zones are read only inside build, by setupGlucChartRenderer, so they must be added before
	 * build is called.
	 */
	private List<BackgroundColorZone> mBackgroundColorZones = new ArrayList<BackgroundColorZone>();
	private float mPointSize = DEFAULT_POINT_SIZE;
	private Activity mActivity;
	/**
	 * Count of series in front of the first trend line. It is set only when statistics are
	 * enabled, where it is 3 (glucose, erroneous, day-count bars), so trend position k is series 3
	 * + k.
	 */
	private int mRendererIndexOffset = 0;
	/**
	 * Maps a UTC-midnight day key to the positions of that day's trends among the trend-line
	 * series. buildTrendLists creates the empty lists, getDoubleArraysofTrendData fills them, and
	 * build hands the same map to the controller.
	 */
	public Map<Date, ArrayList<Integer>> mRendererIndexesByDate = new HashMap<Date, ArrayList<Integer>>(); 
	/**
	 * Number of trends per UTC-midnight day key, counted in buildTrendLists and turned into the
	 * bar series.
	 */
	private Map<Date, Integer> mTrendCountByDate = new HashMap<Date, Integer>();

	
	public GlucoseChartBuilder(Activity activity) {
		mActivity = activity;
	}
	
	public void setRecordList(List<Record> data) {
	}

	/**
	 * Needs mActivity for unit conversion, display metrics and the database. The Bundle holds the
	 * controller and, under separate keys, the dataset, renderer, chart type array and renderer
	 * offset.
	 */
	public Bundle build(List<Record> _gluclist) {
		
		Bundle b = new Bundle();
		
		int seriesIterationIndex;
		
		Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
				Locale.getDefault());
		Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
				Locale.getDefault());

		GlucChartRenderer renderer;
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		renderer = new GlucChartRenderer();
		List<String> chartTypes = new ArrayList<String>();
		List<GlucoseRecord> glucRecList = new ArrayList<GlucoseRecord>();

		// filter out the GlucoseRecords
		for (Record rec : _gluclist) {
			if (rec instanceof GlucoseRecord && !rec.getMarkedAsDeleted()) {
				glucRecList.add((GlucoseRecord)rec);
			}
		}
		// Sorting fixes the order in which points are added to series 0 and 1.
		Collections.sort(glucRecList, RecordDateComparator.NEWEST_FIRST);
				
		// construct a separate XYSeries with "good" measurements (0)
		addNormalObservations(glucRecList, "BloodGlucoseMeasures", dataset, renderer, chartTypes);
		
		// construct a seperate XYSeries with "err" mesurements (1)
		addErrObservations(glucRecList, "BGMeasuresErroneous", dataset, renderer, chartTypes);
		
		if (mEnableStatCharts) {
			List<List<double[]>> trends = getDoubleArraysofTrendData();
			
			// add trend count per day info
			addTrendsPerDay(trends, "DayTrendCount", dataset, renderer, chartTypes);
			// Read after the bar series is added, so it counts the glucose, erroneous and bar
			// series; trend-line series start at this index.
			mRendererIndexOffset = renderer.getSeriesRenderers().length;
			
			// Add available trends right away.
			trends.remove(0);
			// The day counts were already drawn as bars and are removed first, so trend k now sits
			// at list position k, matching the positions stored in mRendererIndexesByDate.
			addTrends(trends, "Trend", dataset, renderer, chartTypes);
		}
		
		//
		// Update the X/Y-range on the chart
		// Try to be clever, keep both data series in mind!
		//
		double xmin = Integer.MAX_VALUE, xmax = Integer.MIN_VALUE;
		// Limits start at opposite extremes so the first qualifying series replaces them;
		// setupGlucChartRenderer treats an unchanged xmax as having no data.
		double ymin = Integer.MAX_VALUE, ymax = Integer.MIN_VALUE;
		// Only series 0 and 1 feed the range; bars and trend lines never widen it.
		for(Integer i : Arrays.asList(0,1)) {
			seriesIterationIndex = i;
			xmax = Math.max(xmax,dataset.getSeriesAt(seriesIterationIndex).getMaxX());
			// Only a series whose minimum X is above 1 can lower xmin.
			if (dataset.getSeriesAt(seriesIterationIndex).getMinX()>1.) xmin = Math.min(xmin,dataset.getSeriesAt(seriesIterationIndex).getMinX());
			// A series with a negative minimum Y is left out of the Y range entirely.
			if (dataset.getSeriesAt(seriesIterationIndex).getMinY() >= 0) {
				ymax = Math.max(ymax,dataset.getSeriesAt(seriesIterationIndex).getMaxY());
				ymin = Math.min(ymin,dataset.getSeriesAt(seriesIterationIndex).getMinY());
			}
		}
		// Spreads a narrow range, e.g. ymin 5 and ymax 12 become 0 and 17.
		if (ymax-ymin < 10.) {
			ymax += 5.;
			ymin -= 5.;
		}
		startCal.setTimeInMillis((long)xmin * 1000);
		endCal.setTimeInMillis((long)xmax * 1000);
		
		setupGlucChartRenderer(renderer, startCal, endCal, xmin, xmax, ymin, ymax, dataset.getSeriesCount());

		if (mEnableStatCharts) {
			renderer.setupIndicatorLine(80., 0.5);
		}
		
		//Now the controller
		GlucoseChartController cc = new GlucoseChartController(dataset, renderer, (String[])chartTypes.toArray(new String[]{}));
		// set the renderer offset for the line charts
		cc.mRendererIndexOffset = mRendererIndexOffset;
		// The maps are passed by reference, so the controller sees the same objects the builder
		// filled.
		cc.mRendererIndexesByDate = mRendererIndexesByDate;
		cc.mTrendCountByDate = mTrendCountByDate;
		
		b.putSerializable("GLUCOSECHARTCONTROLLER", cc);
		
		b.putSerializable("GLUCDATASET", dataset);
		b.putSerializable("GLUCRENDERER", renderer);
		b.putSerializable("GLUCCHARTTYPES", (String[])chartTypes.toArray(new String[]{}));
		b.putSerializable("GLUCRENDERERINDEXOFFSET", mRendererIndexOffset);
		
		return b;
	}
	
	/**
	 * Adds series 0 with x from record.secs and y converted by bgValOut. Values Integer.MIN_VALUE
	 * and MIN_VALUE + 1 are skipped here and go to addErrObservations instead.
	 */
	private void addNormalObservations(List<GlucoseRecord> glucRecList, 
			String seriesTitle, 
			XYMultipleSeriesDataset dataset, 
			GlucChartRenderer renderer, 
			List<String> chartTypeList) {
			
		XYSeries serie;	
		XYSeriesRenderer serierenderer;

		serie = new XYSeries(seriesTitle,0);
		for (GlucoseRecord record : glucRecList) {
			if ((record.getValue() != Integer.MIN_VALUE) && (record.getValue() != -2147483647) ) {				
				serie.add(record.secs, UnitTools.bgValOut(mActivity, record.getValue()));
			}
		}
		dataset.addSeries(serie);
		serierenderer = new XYSeriesRenderer();		
		serierenderer.setFillPoints(true);
		serierenderer.setPointStyle(PointStyle.CIRCLE);
		serierenderer.setColor(Color.BLACK);
		renderer.addSeriesRenderer(serierenderer);

		chartTypeList.add("Scatter");		
		
	}
	
	/**
	 * Adds series 1, holding only the two values excluded from series 0, drawn as red filled
	 * squares.
	 */
	private void addErrObservations(List<GlucoseRecord> glucRecList, 
			String seriesTitle, 
			XYMultipleSeriesDataset dataset, 
			GlucChartRenderer renderer, 
			List<String> chartTypeList) {
		
		XYSeries serie;	
		XYSeriesRenderer serierenderer;

		serie = new XYSeries(seriesTitle,0);
		for (GlucoseRecord grecord : glucRecList) {
			if (grecord.getValue() == Integer.MIN_VALUE) {
				// Integer.MIN_VALUE records are forced onto an odd second, e.g. 1000 becomes 1001
				// and 1001 stays. Their y comes from getValueMmol rather than bgValOut.
				serie.add((grecord.secs%2 == 1) ? grecord.secs : (1 + grecord.secs), grecord.getValueMmol());	// seconds are only for positioning								
			} else if (grecord.getValue() == -2147483647) {
				// MIN_VALUE + 1 records are forced onto an even second, e.g. 1001 becomes 1002, so
				// the two kinds never share an x.
				serie.add((grecord.secs%2 == 0) ? grecord.secs : (1 + grecord.secs), UnitTools.bgValOut(mActivity, grecord.getValue()));				
			}
		}
		dataset.addSeries(serie);
		serierenderer = new XYSeriesRenderer();		
		serierenderer.setFillPoints(true);
		serierenderer.setPointStyle(PointStyle.SQUARE);
		serierenderer.setColor(Color.RED);
		renderer.addSeriesRenderer(serierenderer);
		
		chartTypeList.add("Scatter");		
		
	}

	
	/**
	 * Minus half a day in seconds (-43200); subtracting it moves a day's bar 12 h past its day
	 * key.
	 */
	private final static double OFFSET_BARS = -12 * 60 * 60;
	/**
	 * Reads trends.get(0), which getDoubleArraysofTrendData always fills with the day counts, so
	 * the list is never empty here. The x and y arrays pair up by index.
	 */
	private void addTrendsPerDay(List<List<double[]>> trends, 
			String seriesTitle, 
			XYMultipleSeriesDataset dataset, 
			GlucChartRenderer renderer,
			List<String> chartTypeList) {
		
		XYSeries serie;	
		XYSeriesRenderer serierenderer;

		serie = new XYSeries(seriesTitle,0);
		double [] x = trends.get(0).get(0);
		double [] y = trends.get(0).get(1);
		for (int i=0; i<x.length; i++) {
			serie.add(x[i], y[i]);
		}
		dataset.addSeries(serie);
		serierenderer = new XYSeriesRenderer();		
		serierenderer.setFillPoints(true);
		serierenderer.setPointStyle(PointStyle.CIRCLE);
		serierenderer.setColor(ChartBuilder.COLOR_CHART_VARIANCE_TRANSPARENT);
		renderer.addSeriesRenderer(serierenderer);

		chartTypeList.add("Bar");		

	}

	/**
	 * Add the trends to the chart.
	 */
	private void addTrends(List<List<double[]>> trends, 
			String seriesTitle, 
			XYMultipleSeriesDataset dataset, 
			GlucChartRenderer renderer,
			List<String> chartTypeList) {
		
		// Each trend becomes its own two-point series drawn with line width 3, so one series is
		// added per trend, in list order.
		for (List<double[]> trend : trends) {			
			XYSeries serie;	
			XYSeriesRenderer serierenderer;
			
			serie = new XYSeries(seriesTitle,0);
			double [] x = (double [])trend.get(0);
			double [] y = (double [])trend.get(1);
			for (int i=0; i<x.length; i++) {
				serie.add(x[i], y[i]);
			}
			dataset.addSeries(serie);
			serierenderer = new XYSeriesRenderer();		
			serierenderer.setFillPoints(true);
			serierenderer.setPointStyle(PointStyle.CIRCLE);
			serierenderer.setColor(Color.BLACK);
			serierenderer.setLineWidth(3);
			renderer.addSeriesRenderer(serierenderer);
			chartTypeList.add("TrendLine");
		}
	}
	
	/**
	 * The setters return this so calls can be chained before build.
	 */
	public GlucoseChartBuilder setEnableStatistics(boolean en) {
		mEnableStatCharts = en;
		return this;
	}
	
	public GlucoseChartBuilder addBackgroundColorZone(BackgroundColorZone bgColorZone) {
		mBackgroundColorZones.add(bgColorZone);
		return this;
	}
	
	public GlucoseChartBuilder setPointSize(float pointSize) {
		mPointSize = pointSize;
		return this;
	}

	private void setupGlucChartRenderer(GlucChartRenderer renderer, Calendar startCal, Calendar endCal, 
			double xmin, double xmax, double ymin, double ymax, int maxSeriesIndex) {
		
		ChartBuilder.setupCommonRendererAttributes(mActivity, renderer);
		
		double xend;
		// Integer.MIN_VALUE here means build found no X maximum in series 0 or 1.
		if (xmax != Integer.MIN_VALUE) {
			xend = xmax;
		} else {
			// no data: fall back to a default value range
			xend = endCal.getTimeInMillis()/1000;
			// Default range is 3 to 20 mmol/L, converted to mg/dL and then to the display unit.
			ymax = UnitTools.bgValOut(mActivity, UnitTools.MmolToMgdl(20.));
			ymin = UnitTools.bgValOut(mActivity, UnitTools.MmolToMgdl(3.));
		}
		
		// Second widening, measured in display units: a span under 10 mmol/L raises ymax by 5
		// mmol/L.
		if (ymax-ymin < UnitTools.bgValOut(mActivity, UnitTools.MmolToMgdl(10.))) {
			ymax += UnitTools.bgValOut(mActivity, UnitTools.MmolToMgdl(5.));
			UnitTools.bgValOut(mActivity, UnitTools.MmolToMgdl(5.));
		}
		
		// show a one week history
		final double DisplayIntervalDays = 7.;
		// The window opens 7 days before the newest x, i.e. 604800 s earlier.
		double xstart = xmax - DisplayIntervalDays*24*60*60;
		startCal.setTimeInMillis((long)xmin * 1000);
		endCal.setTimeInMillis((long)xmax * 1000);
		// Pads the right side by 10% of the window; with xend = xmax that is 60480 s (16.8 h).
		double xendPadded = xend + (xend - xstart) * 0.1;

		// make the left margin wide enough for the widest Y axis label
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create(renderer.getTextTypefaceName(), renderer.getTextTypefaceStyle()));
		paint.setTextSize(renderer.getLabelsTextSize());
		int[] margins = renderer.getMargins();
		// The left margin is the width of the integer label for bgValOut(999) at the label text
		// size, plus 10 px.
		margins[1] = (int) paint.measureText(String.valueOf((int) UnitTools.bgValOut(mActivity, 999.))) + 10;
		renderer.setMargins(margins);

		// Pads the left side by 10% of the padded span: (604800 + 60480) * 0.1 = 66528 s before
		// xstart.
		renderer.setXAxisMin(xstart - (xendPadded - xstart) * 0.1);
		renderer.setXAxisMax(xendPadded);		
		// The Y axis always starts at 0, and the top gets 5% headroom, e.g. ymax 17 becomes 17.85.
		renderer.setYAxisMin(0.);
		renderer.setYAxisMax(ymax + 0.05*ymax);

		renderer.setBarSpacing(0.0);		
		// One day in seconds with zero spacing, so adjacent day-count bars touch.
		renderer.setBarWidthInUnits(24. * 60 * 60); 
		renderer.setPointSize(getPointSize());
		
		for (BackgroundColorZone bgColorZone : mBackgroundColorZones) {
			renderer.addYBackgroundColorZone(bgColorZone.bottomValue, bgColorZone.topValue, bgColorZone.color);
		}
		renderer.setInScroll(true);

	}

	/**
	 * @return The point size in pixels
	 */
	private float getPointSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		// metrics.density is the scale factor from density-independent units to pixels.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return mPointSize * metrics.density;
	}

	/**
	 * @return a list whose first entry holds the per-day trend counts (x values, y values) and whose
	 * other entries each hold the x and y values of one trend line
	 */
	private List<List<double[]>> getDoubleArraysofTrendData() {
		List<List<double[]>> trends = new ArrayList<List<double[]>>();
		// buildTrendLists runs first because it fills mTrendCountByDate and creates the per-day
		// lists that positions are appended to below.
		for (Trend t : buildTrendLists()) {
			double mSecsStart = t.end - t.length;
			// Extrapolates back along the slope, e.g. value 8, deriv 0.001 and length 3600 give 8
			// - 3.6 = 4.4 before conversion.
			double startValue = UnitTools.bgValOut(mActivity, t.value - t.length*t.deriv);
			// a trend line is drawn using the start and end values
			// 0 is the X axis, 1 the Y axis
			double [] spline = {
					mSecsStart,
					t.end,
			};
			double [] linear = {
					startValue,
					UnitTools.bgValOut(mActivity, t.value),
			};
			List<double[]> trendPoints = new ArrayList<double[]>();
			trendPoints.add(spline);
			trendPoints.add(linear);
			trends.add(trendPoints);
			
			// construct GMT/UTC calender; time zone handling is irrelevant here
			Calendar outerCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Shifts the end back by END_OF_CALCULATION_DAY_OFFSET seconds, then truncates to UTC
			// midnight. buildTrendLists builds its keys the same way, so the lookup below finds
			// its list.
			Date dt =new Date((long)(t.end * 1000.) - DiaStat.END_OF_CALCULATION_DAY_OFFSET * 1000);
			outerCal.setTimeInMillis(dt.getTime());
			outerCal.set(Calendar.HOUR, 0);
			outerCal.set(Calendar.HOUR_OF_DAY, 0);
			outerCal.set(Calendar.MINUTE, 0);
			outerCal.set(Calendar.SECOND, 0);
			outerCal.set(Calendar.MILLISECOND, 0);
			dt.setTime(outerCal.getTimeInMillis());
			// The recorded position is the trend's index before the day counts are inserted at 0,
			// i.e. its position after build removes them again.
			if (mRendererIndexesByDate.containsKey(dt))
				mRendererIndexesByDate.get(dt).add((trends.size()-1));
			
		}
		
		List<double[]> dayCounts = new ArrayList<double[]>();
		
		// Both arrays are sized to the number of distinct days and filled in one pass, so days[i]
		// and trendPerDay[i] belong to the same day, in HashMap order.
		double[] days = new double[mTrendCountByDate.keySet().size()];
		double[] trendPerDay = new double[mTrendCountByDate.keySet().size()];
		int index = 0;
		for (Date day : mTrendCountByDate.keySet()) {
			// x-axis: center the bar in the 24 h period
			days[index] = (double)day.getTime() / 1000. - OFFSET_BARS + DiaStat.END_OF_CALCULATION_DAY_OFFSET;
			// The count is multiplied by 18 and passed through bgValOut, e.g. 2 trends give 36
			// before conversion.
			trendPerDay[index] = UnitTools.bgValOut(mActivity, mTrendCountByDate.get(day).intValue() * 18d);			
			index++;
		}
		dayCounts.add(days);
		dayCounts.add(trendPerDay);
		// Inserted after the trend positions were recorded, so build must remove it before adding
		// the trend lines.
		trends.add(0, dayCounts); // add the day count for easier rendering 

		return trends;
	}
		
	/**
	 * Collects all trends from the database and counts them per day.
	 * @return All trends from the database
	 */
	private Set<Trend> buildTrendLists() {
		TrendSetCollection tsc = getTrendSetsFromDatabase(mActivity);
		Set<Trend> trends = tsc.getTrends();
		Date firstTrendDate = new Date();
		for (Trend t : trends) {
			// construct GMT/UTC calender; time zone handling is irrelevant here
			Calendar outerCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Same day-key derivation as in getDoubleArraysofTrendData; both sides must change
			// together.
			Date dt = new Date((long)(t.end * 1000.) - DiaStat.END_OF_CALCULATION_DAY_OFFSET * 1000);
			outerCal.setTimeInMillis(dt.getTime());
			outerCal.set(Calendar.HOUR, 0);
			outerCal.set(Calendar.HOUR_OF_DAY, 0);
			outerCal.set(Calendar.MINUTE, 0);
			outerCal.set(Calendar.SECOND, 0);
			outerCal.set(Calendar.MILLISECOND, 0);
			dt.setTime(outerCal.getTimeInMillis());
			if (dt.before(firstTrendDate)) firstTrendDate = dt;
			
			if (!mTrendCountByDate.containsKey(dt))
				mTrendCountByDate.put(dt, 0); // initialize to zero, increase further down
			// Adds one for this trend to the day's count, after the line above has created the
			// entry at zero.
			mTrendCountByDate.put(dt, mTrendCountByDate.get(dt).intValue() + 1);
			// Creates the empty list that getDoubleArraysofTrendData appends trend positions to.
			if (!mRendererIndexesByDate.containsKey(dt)) mRendererIndexesByDate.put(dt, new ArrayList<Integer>());
		}
		return trends;
	}

	/**
	 * Get all trends from the database.
	 * @return TrendSetCollection of all trend sets, empty if the query fails.
	 */
	private TrendSetCollection getTrendSetsFromDatabase(Context ctx) {
		// Starts as an empty collection, so a failed query returns it unchanged.
		TrendSetCollection tsc = new ArrayListTrendSetCollection();
		SyncDBSession ss = null;
		try {
			ss = new SyncDBSession(((DiabetesDiaryApplication)ctx.getApplicationContext()).getDBInstance());
			tsc = ss.queryTrendSets();
		} catch (SQLiteException ex) {
			// fall back to the empty collection
		} catch (DBException ex) {
			// fall back to the empty collection
		} finally {
			// Closes the session only if its constructor succeeded.
			if (ss != null) ss.close();
		}
		return tsc;
	}
}
