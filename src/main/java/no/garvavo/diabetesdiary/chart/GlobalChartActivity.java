/*
 * Plots up to two diary record series against time on one chart, each with its own Y axis: series
 * A in red on the left scale and series B in blue on the right. Four spinners choose the record
 * type and the calculation (raw rows, daily sum or daily average) for each series, and a button
 * cycles the visible window between week, month and year. Every change calls updateGraph, which
 * queues a task on a single background thread. That task reads the current selections, queries the
 * database through the session, builds the dataset and renderer, and passes them to displayGraph,
 * which swaps the chart view on the UI thread.
 */
package no.garvavo.diabetesdiary.chart;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.tailoring.tools.DialogTutorial;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GlobalChartActivity extends DiabetesDiaryActivity {

	private static final String TAG = "GlobalCHartActivity";
	private SyncDBSession session = null;
	private Theme theme = Theme.getInstance();

	/**
	 * Record type shown in each series; 0 means the series is off and is skipped when the graph is
	 * built. Non-zero values are the type codes handled by getPointsForRecordType (1, 2, 3, 5, 10,
	 * 11).
	 */
	private int recordTypeSerieA = 0;
	private int recordTypeSerieB = 0;
	/**
	 * Calculation for each series, one of the CALC_ constants; 10 is CALC_ALL, so both series
	 * start with one point per stored row.
	 */
	private int calcSerieA = 10;
	private int calcSerieB = 10;
	private Runnable run;
	/**
	 * One worker thread, so redraw tasks never run concurrently and run in submission order; each
	 * task reads the selection fields when it starts, not when it was queued.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	Future runningTask;
	/**
	 * Chart currently attached to the graph layout, kept so displayGraph can remove it before
	 * adding the next one.
	 */
	private GraphicalView currentChartView = null;
	public static final String EXTRA_RECORD_TYPE_A = "recorda";
	public static final String EXTRA_RECORD_TYPE_B = "recordb";
	public static final int CALC_ALL = 10;
	public static final int CALC_SUM = 11;
	public static final int CALC_AVG = 12;
	/**
	 * Window selector cycled by the button: 0 week, 1 month, 2 year. It drives the button text,
	 * the X range in getMinX and whether pan and zoom are enabled.
	 */
	private int timePeriod = 0;

	/**
	 * This function is called on create activity.
	 * 
	 * @param savedInstanceState
	 *            : used to get state info.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get instance of syncDBSession
		session = new SyncDBSession(((DiabetesDiaryApplication) DiabetesDiaryApplication.getBaseApplication()).getDBInstance());
		
		setContentView(R.layout.chart_activity);
		
		// Intent extras take priority over saved state; if extras exist but lack these keys, both
		// series default to 0 (off).
		if (getIntent().getExtras() != null) {
		 	recordTypeSerieA = getIntent().getIntExtra(EXTRA_RECORD_TYPE_A,0);
			recordTypeSerieB = getIntent().getIntExtra(EXTRA_RECORD_TYPE_B,0);
		} else if (savedInstanceState != null) {
			// Get the data from the bundle instead, 0 if not set.
			recordTypeSerieA = savedInstanceState.getInt(EXTRA_RECORD_TYPE_A,0);
			recordTypeSerieB = savedInstanceState.getInt(EXTRA_RECORD_TYPE_B,0);
		}
		
		// configure spinners (series 0 = left/A, series 1 = right/B)
		final Spinner serieASpinner = (Spinner) findViewById(R.id.spinnerserieleft);
		String[] serieAEntries = getResources().getStringArray(R.array.graph_activity_series_entries);
		ArrayAdapter<String> serieAAdapter = new ArrayAdapter<String>(this, R.layout.spinnerblack, serieAEntries);
		serieAAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serieASpinner.setAdapter(serieAAdapter);
		// The spinner position is derived from the record type because the two numberings differ,
		// e.g. type 5 sits at position 4.
		int aIndex = getPositionOfRecordTypeInSpinner(recordTypeSerieA);
		serieASpinner.setSelection(aIndex);
		serieASpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		    	// Index 0 routes to series A; the handler ignores a re-selection of the same type,
		    	// so no redraw happens when the listener reports the entry already chosen.
		    	onSpinnerRecordSelected(0,pos);
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {}
		});

		final Spinner serieBSpinner = (Spinner) findViewById(R.id.spinnerserieright);
		ArrayAdapter<String> serieBAdapter = new ArrayAdapter<String>(this, R.layout.spinnerblack, serieAEntries);
		serieBAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serieBSpinner.setAdapter(serieAAdapter);
		int bIndex = getPositionOfRecordTypeInSpinner(recordTypeSerieB);
		serieBSpinner.setSelection(bIndex);
		serieBSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		    	onSpinnerRecordSelected(1,pos);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {}
		});		
		
		final Spinner serieACalcSpinner = (Spinner) findViewById(R.id.spinnerserieleftcalc);
		String[] calcEntries = getResources().getStringArray(R.array.graph_activity_calc);
		ArrayAdapter<String> serieACalcAdapter = new ArrayAdapter<String>(this, R.layout.spinnerblack, calcEntries);
		serieACalcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serieACalcSpinner.setAdapter(serieACalcAdapter);
		// Both calculation spinners start from the field defaults rather than from the intent, so
		// each opens on position 0 (CALC_ALL).
		int acIndex = getPositionOfCalculationTypeInSpinner(calcSerieA);
		serieACalcSpinner.setSelection(acIndex);
		serieACalcSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		    	onSpinnerCalculationSelected(0,pos);
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		final Spinner serieBCalcSpinner = (Spinner) findViewById(R.id.spinnerserierightcalc);
		ArrayAdapter<String> serieBCalcAdapter = new ArrayAdapter<String>(this, R.layout.spinnerblack, calcEntries);
		serieBCalcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serieBCalcSpinner.setAdapter(serieBCalcAdapter);
		int bcIndex = getPositionOfCalculationTypeInSpinner(calcSerieB);
		serieBCalcSpinner.setSelection(bcIndex);
		serieBCalcSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		    	// Unlike the record handler, the calculation handler redraws even when the chosen
		    	// value is unchanged.
		    	onSpinnerCalculationSelected(1,pos);
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {}
		});
			
		final Button timeMachine = (Button) findViewById(R.id.timemachine);
		timeMachine.setText(getStringForTimeMachine());
		timeMachine.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cycles 0, 1, 2 and back to 0; the label is refreshed before the redraw so it
				// names the window the queued task will read.
				timePeriod++;
				if(timePeriod > 2) timePeriod = 0;
				timeMachine.setText(getStringForTimeMachine());
				updateGraph();
			}
		});

		// Initial draw; if both series are off, the task returns early and the graph layout stays
		// empty.
		updateGraph();		
	}
	
	/**
	 * This function is called on resume activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This function is called on pause activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * This function is called on destroy activity.
	 */
	@Override
	protected void onDestroy() {
		// shutdownNow stops accepting tasks, drops queued redraws and interrupts a running one
		// before the activity is torn down.
		executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * This function is called on create option menu.
	 * 
	 * @param menu
	 *            : Menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	MenuInflater inflater = getMenuInflater();

    	inflater.inflate(R.menu.option_menu_chart, menu);
    	return true;
    }
	
	/**
	 * This function is called on item selected menu.
	 * 
	 * @param item
	 *            : MenuItem.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
	    // Help still falls through to the superclass call, whose return value is what the menu
	    // receives.
	    if (itemId == R.id.menu_help) {
	    	showTutorial();
		}

    	return super.onOptionsItemSelected(item);
	}
	
	private void showTutorial(){
    	// Marks the tutorial for this activity as done, keyed by the class name, before showing
    	// it.
    	PreferenceManager.setTutorialActivityDone(this, GlobalChartActivity.class.getName(), true);
		String title = getString(R.string.tail_tut_tutorial)+" "+getString(R.string.tail_tut_graphs_title);
		
    	List<Integer> coachMarks = new ArrayList<Integer>();
    	coachMarks.add(R.drawable.tutorial_graphs);    	
    	final DialogTutorial tutorial = new DialogTutorial(this, coachMarks, title);
    	tutorial.show();
	}
	
	private String getStringForTimeMachine() {
		// Maps timePeriod to the button label; any value outside 0 to 2 falls back to the week
		// label.
		switch(timePeriod){
		case 0:
			return getString(R.string.diabetes_chart_period_week_btn_text);
		case 1:
			return getString(R.string.diabetes_chart_period_month_btn_text);
		case 2:
			return getString(R.string.diabetes_chart_period_year_btn_text);
		}
		return getString(R.string.diabetes_chart_period_week_btn_text);
	}
	
	private double getMaxX(){
		Calendar c = Calendar.getInstance();
		// The X axis ends one day after the current time, so points stamped later today still fall
		// inside the range.
		return c.getTimeInMillis() + 86400000; //plus 24 hours
	}
	
	private double getMinX(){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(c.getTimeInMillis());
		// Window length in milliseconds subtracted from now: 7 × 86,400,000 = 604,800,000 for a
		// week, 30 × 86,400,000 = 2,592,000,000 for a month and 364 × 86,400,000 = 31,449,600,000
		// for a year; the larger two exceed int range, hence the long literals.
		long delay = 604800000;
		switch(timePeriod){
		case 0:
			delay = 604800000; //minus 7 days;
			break;
		case 1:
			delay = 2592000000L; //minus 30 days
			break;
		case 2:
			delay = 31449600000L; //minus 364 days
			break;
		}		
		return c.getTimeInMillis() - delay;
	}

	private void onSpinnerRecordSelected(final int rightOrLeft, final int pos){
		// Converts the spinner position back to a type code, e.g. position 6 gives 11, and redraws
		// only when that series actually changes.
		int recordType = getRecordTypeFromPositionInSpinner(pos);	
		if(rightOrLeft == 0) {
			if (recordType != recordTypeSerieA){
				recordTypeSerieA = recordType;
				//update
				updateGraph();
			}
		}
		else {
			if(recordType != recordTypeSerieB){
				recordTypeSerieB = recordType;
				//update
				updateGraph();
			}
		}
	}

	private void onSpinnerCalculationSelected(final int rightOrLeft, final int pos){
		// Positions other than 1 and 2 map to CALC_ALL.
		int calculation = getCalculationTypeFromPositionInSpinner(pos);
		if(rightOrLeft == 0) {
			calcSerieA = calculation;
		} else {
			calcSerieB = calculation;
		}
		updateGraph();
	}

	private void updateGraph() {
		// A fresh runnable is built on each call; it reads the selection fields and timePeriod
		// when it runs on the worker thread.
		run = new Runnable() {
			@Override
			public void run() {				
				
				/* Series dataset */
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				/* Series renderer */
				XYMultipleSeriesRenderer rs = new XYMultipleSeriesRenderer(2);
				// Both bounds are computed once per redraw and shared by the two scales, so the
				// series always cover the same time window.
				double maxX = getMaxX();
				double minX = getMinX();
				
				/* Series A */
				/* points */
				int minA = 0;
				// Axis bounds stay 0 for a series that is off or has no points.
				int maxA = 0;
				int minB = 0;
				int maxB = 0;				
				
				if (recordTypeSerieA != 0) {
					List<double[]> pointsA = getPointsForRecordType(recordTypeSerieA, calcSerieA);
					// A null list (query failure or unknown type) and an empty list are both
					// treated as no series.
					if (pointsA != null && pointsA.size() > 0){
						
						// The legend name is the spinner label for the type followed by the
						// bracketed unit from getUnitsForRecordType.
						String temp_name = getResources().getStringArray(R.array.graph_activity_series_entries)[getPositionOfRecordTypeInSpinner(recordTypeSerieA)]+getUnitsForRecordType(recordTypeSerieA);
						// Scale 0 binds this series to the left Y axis.
						XYSeries seriesA = new XYSeries(temp_name, 0);
					    /* add points */
						for(final double[] values : pointsA){
							// Dates come from the database in seconds (the queries group them with
							// 'unixepoch'), so they are multiplied by 1000 to match the
							// millisecond time axis set from getMinX and getMaxX.
							seriesA.add(values[0]*1000, values[1]);
						}
						
						dataset.addSeries(seriesA);
						
						final XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
						seriesRenderer.setLineWidth(3);
						seriesRenderer.setColor(Color.RED);
						
						seriesRenderer.setDisplayChartValues(true);
					    seriesRenderer.setPointStyle(PointStyle.DIAMOND);
					    seriesRenderer.setFillPoints(true);
					    seriesRenderer.setChartValuesTextSize(35);
					    seriesRenderer.setDisplayChartValues(false);
					    
					    rs.addSeriesRenderer(seriesRenderer);
					    // The Y range is padded by 10 on each side with the floor clamped at 0: a
					    // minimum of 60.7 gives (int)60.7 − 10 = 50, a minimum of 4.2 gives 0, and
					    // a maximum of 180.4 gives 190.
					    minA = ((seriesA.getMinY()-10) > 0) ? ((int)seriesA.getMinY()-10) : 0;
					    maxA = ((int)seriesA.getMaxY()+10);
					}
				}
				
				/* Series B */
				
				if (recordTypeSerieB != 0) {
					List<double[]> pointsB = getPointsForRecordType(recordTypeSerieB, calcSerieB);
					if(pointsB != null && pointsB.size() > 0){						
						String temp_name = getResources().getStringArray(R.array.graph_activity_series_entries)[getPositionOfRecordTypeInSpinner(recordTypeSerieB)]+getUnitsForRecordType(recordTypeSerieB);
						// Scale 1 binds this series to the right Y axis.
						XYSeries seriesB = new XYSeries(temp_name, 1);
					    /* add points */
						for(final double[] values : pointsB){
							seriesB.add(values[0]*1000, values[1]);
						}
					    
						dataset.addSeries(seriesB);
						final XYSeriesRenderer renderB = new XYSeriesRenderer();
						renderB.setLineWidth(3);
						renderB.setColor(Color.BLUE);
						renderB.setPointStyle(PointStyle.DIAMOND);
						renderB.setChartValuesTextSize(35);
					    renderB.setDisplayChartValues(false);
						rs.addSeriesRenderer(renderB);
						minB = ((seriesB.getMinY()-10) > 0) ? ((int)seriesB.getMinY()-10) : 0;
					    maxB = ((int)seriesB.getMaxY()+10);
					}
				}

				// Nothing is drawn unless there is at least one series and exactly one renderer
				// per series; in that case the previous chart stays on screen.
				if(dataset.getSeriesCount() < 1 || rs.getSeriesRendererCount() != dataset.getSeriesCount()) return;
				// Set graph render
				rs.setMarginsColor(Color.argb(0x0, 0xff, 0x00, 0x00));
				//series A
				rs.setYAxisMax(maxA);
				rs.setYAxisMin(minA);
				rs.setXAxisMax(maxX);
				rs.setXAxisMin(minX);
				rs.setXLabels(3); //number of X labels between min and max x
				rs.setXLabelsColor(Color.BLACK);
				rs.setYLabelsColor(0,Color.RED);
				rs.setLabelsTextSize(35);
				rs.setLegendTextSize(50);
				rs.setYLabelsAlign(Align.RIGHT);
				//series B
				rs.setYAxisAlign(Align.RIGHT, 1);
				rs.setYLabelsAlign(Align.LEFT, 1);
				rs.setYLabelsColor(1, Color.BLUE);
				rs.setYAxisMax(maxB, 1);
				rs.setYAxisMin(minB, 1);
				rs.setXAxisMax(maxX, 1);
				rs.setXAxisMin(minX, 1);
				//
				rs.setGridColor(theme.getColorPrimaryDark());
				rs.setAxesColor(theme.getColorPrimaryDark());
				rs.setLabelsColor(theme.getColorPrimaryDark());
				// Margins in achartengine order: top, left, bottom, right.
				rs.setMargins(new int[] {100,100,100,100});
				rs.setFitLegend(true);
				// Zoom uses the same flag, so both pan and zoom are off for the month and year
				// windows.
				boolean enable = (timePeriod == 0);
				rs.setPanEnabled(enable,enable); //only pan for week period
				rs.setZoomEnabled(enable,enable);
				rs.setShowGrid(true);
				// Building the chart view is left to displayGraph, which runs on the UI thread
				// because views cannot be touched from this worker.
				displayGraph(dataset, rs);
			}			
		};

		runningTask = executor.submit(run);
	}
	
	private void displayGraph(final XYMultipleSeriesDataset dataset, final XYMultipleSeriesRenderer rs) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	// A new time chart is created on each redraw, with dates on the X axis formatted
		    	// as day/month/two-digit year.
		    	GraphicalView mChartView = ChartFactory.getTimeChartView(GlobalChartActivity.this, dataset, rs, "dd/MM/yy");
			    LinearLayout plotLayoutW = (LinearLayout) findViewById(R.id.graph);
			    // Removing the old view first keeps a single chart in the layout; index 0 places
			    // the new one ahead of the layout's other children.
			    if (currentChartView != null) plotLayoutW.removeView(currentChartView);
			    currentChartView = mChartView;
			    plotLayoutW.addView(mChartView, 0);
		    }
		});
	}
	
	/*
	 * Set units for each record type
	 * (1 activity, 2 blood glucose, 3 carbo, 5 insulin, 10 weight, 11 calories)
	 */
	private String getUnitsForRecordType(int recordType) {
		// Unknown types, including 0, give null; updateGraph only calls this for types that
		// produced points, and those are all among these cases.
		String valueUnits;
		switch(recordType){
		case 2:	
			valueUnits = " ("+UnitTools.getBgUnit(this)+")";
			break;
		case 3:
			valueUnits = " ("+getString(R.string.carb_units)+")";
			break;
		case 11:
			valueUnits = " ("+getString(R.string.add_record_calories)+")";
			break;
		case 5:
			valueUnits = " ("+getString(R.string.insulin_units)+")";
			break;
		case 10:
			valueUnits = " ("+getString(R.string.weight_units)+")";
			break;
		case 1:
			valueUnits = " ("+getString(R.string.activity_units)+")";
			break;								
		default:
			valueUnits = null;
			break;
		}
		return valueUnits;
	}
	
	private List<double[]> getPointsForRecordType(int recordType, int calc){
		// Dispatches on the type code; any other code gives null, which updateGraph treats as no
		// data.
		switch(recordType){
		case 2:	
			return getBloodGlucosePoints(calc);				
		case 3:
			return getCarboPoints(calc);
		case 11:
			return getCaloriesPoints(calc);
		case 5:
			return getInsulinPoints(calc);
		case 10:				
			return getWeightPoints(calc);			
		case 1:
			return getActivityPoints(calc);
		}		
		return null;
	}
	
	private List<double[]> getActivityPoints(int calc){
		List<double[]> points = new ArrayList<double[]>();
		// The default query returns every non-deleted row from both activity tables; UNION also
		// drops rows whose date and minutes are identical.
		String sql = "SELECT date, minutes FROM activity WHERE markedDeleted = 0 UNION " +
					 " SELECT date, minutes FROM continuousactivity WHERE markedDeleted = 0";
		switch(calc){
		case CALC_SUM:
			// Each table is grouped by calendar day of its Unix-second date, so a day with rows in
			// both tables yields two points, one per table; the date column holds one row's date
			// from that day's group.
			sql = "SELECT date, SUM(minutes) FROM activity WHERE markedDeleted = 0 GROUP BY date(date,'unixepoch')" +
					" UNION  SELECT date, SUM(minutes) FROM continuousactivity WHERE markedDeleted = 0" +
					" GROUP BY date(date,'unixepoch')";
			break;
		case CALC_AVG:
			sql = "SELECT date, AVG(minutes) FROM activity WHERE markedDeleted = 0 GROUP BY date(date,'unixepoch')" +
				" UNION  SELECT date, AVG(minutes) FROM continuousactivity WHERE markedDeleted = 0" +
				" GROUP BY date(date,'unixepoch')";
			break;
		}
		Cursor cursor = null;
		try {
			// Any exception is logged and the method returns null instead of a partial list; the
			// finally block closes the cursor on both the normal and the failing path.
			cursor = session.rawQuery(sql);
		    /* add points */
			if (cursor.moveToFirst()) {
				do {
					// Column 0 is the date in seconds and column 1 the value; updateGraph reads
					// them in this order.
					final double[] vals = {cursor.getDouble(0), cursor.getDouble(1)};
					points.add(vals);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "GetActivityPoints:"+e.toString());
			return null;
		} finally {
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		return points;
	}
	
	private List<double[]> getBloodGlucosePoints(int calc){
		// Values are stored in mg/dL; when the user's unit is mmol the conversion is applied to
		// each query result, so with SUM or AVG the daily total or mean is converted once rather
		// than each row.
		boolean units_mmol = UnitTools.isBgUnit(this, UnitTools.BLOOD_GLUCOSE_UNIT_MMOL);
		List<double[]> points = new ArrayList<double[]>();
		String sql = "SELECT date, mgdl FROM bloodglucose WHERE markedDeleted = 0";
		switch(calc){
		case CALC_SUM:
			sql = "SELECT date, SUM(mgdl) FROM bloodglucose WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		case CALC_AVG:
			sql = "SELECT date, AVG(mgdl) FROM bloodglucose WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		}
		Cursor cursor = null;
		try {
			cursor = session.rawQuery(sql);
		    /* add points */
			if (cursor.moveToFirst()) {
				do {
					final double val = (units_mmol) ? UnitTools.MgdlToMmol(cursor.getDouble(1)) : cursor.getDouble(1);
					final double[] vals = {cursor.getDouble(0), val};
					points.add(vals);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "GetBloodGlucosePoints:"+e.toString());
			return null;
		} finally {
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		return points;
	}

	private List<double[]> getCarboPoints(int calc){
		List<double[]> points = new ArrayList<double[]>();
		// Same three query shapes as the other record tables: raw rows, daily SUM and daily AVG,
		// grouped by the day of the Unix-second date.
		String sql = "SELECT date, gram FROM carbo WHERE markedDeleted = 0";
		switch(calc){
		case CALC_SUM:
			sql = "SELECT date, SUM(gram) FROM carbo WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		case CALC_AVG:
			sql = "SELECT date, AVG(gram) FROM carbo WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		}
		Cursor cursor = null;
		try {
			cursor = session.rawQuery(sql);
		    /* add points */
			if (cursor.moveToFirst()) {
				do {
					final double[] vals = {cursor.getDouble(0), cursor.getDouble(1)};
					points.add(vals);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "GetCarboPoints:"+e.toString());
			return null;
		} finally {
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		return points;
	}
	
	private List<double[]> getInsulinPoints(int calc){
		List<double[]> points = new ArrayList<double[]>();
		// Insulin uses the same query shapes with the units column; a failure yields null and an
		// empty table yields an empty list.
		String sql = "SELECT date, units FROM insulin WHERE markedDeleted = 0";
		switch(calc){
		case CALC_SUM:
			sql = "SELECT date, SUM(units) FROM insulin WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		case CALC_AVG:
			sql = "SELECT date, AVG(units) FROM insulin WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		}
		Cursor cursor = null;
		try {
			cursor = session.rawQuery(sql);
		    /* add points */
			if (cursor.moveToFirst()) {
				do {
					final double[] vals = {cursor.getDouble(0), cursor.getDouble(1)};
					points.add(vals);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "GetInsulinPoints:"+e.toString());
			return null;
		} finally {
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		return points;
	}
	
	private List<double[]> getWeightPoints(int calc){
		List<double[]> points = new ArrayList<double[]>();
		String sql = "SELECT date, weightvalue FROM weight WHERE markedDeleted = 0";
		switch(calc){
		case CALC_SUM:
			sql = "SELECT date, SUM(weightvalue) FROM weight WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		case CALC_AVG:
			sql = "SELECT date, AVG(weightvalue) FROM weight WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		}
		Cursor cursor = null;
		try {
			cursor = session.rawQuery(sql);
		    /* add points */
			if (cursor.moveToFirst()) {
				do {
					// The stored weight is divided by 1000 before plotting, so 75500 becomes 75.5;
					// for SUM and AVG the division applies to the aggregated value.
					final double[] vals = {cursor.getDouble(0), cursor.getDouble(1)/1000};
					points.add(vals);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "GetWeightPoints:"+e.toString());
			return null;
		} finally {
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		return points;
	}
	
	private List<double[]> getCaloriesPoints(int calc){
		List<double[]> points = new ArrayList<double[]>();
		// Calories use the same query shapes with the kcal column.
		String sql = "SELECT date, kcal FROM calories WHERE markedDeleted = 0";
		switch(calc){
		case CALC_SUM:
			sql = "SELECT date, SUM(kcal) FROM calories WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		case CALC_AVG:
			sql = "SELECT date, AVG(kcal) FROM calories WHERE markedDeleted = 0"+
				" GROUP BY date(date,'unixepoch')";
			break;
		}
		Cursor cursor = null;
		try {
			cursor = session.rawQuery(sql);
		    /* add points */
			if (cursor.moveToFirst()) {
				do {
					final double[] vals = {cursor.getDouble(0), cursor.getDouble(1)};
					points.add(vals);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, "GetCaloriesPoints:"+e.toString());
			return null;
		} finally {
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		return points;
	}
	
	private int getCalculationTypeFromPositionInSpinner(int pos){
		// Inverse of getPositionOfCalculationTypeInSpinner: position 1 is sum, 2 is average,
		// anything else all rows.
		switch(pos){
		case 1:
			return CALC_SUM;
		case 2:
			return CALC_AVG;
		default:
			return CALC_ALL;
		}
	}
	
	private int getPositionOfCalculationTypeInSpinner(int calc){
		switch(calc){
		case CALC_SUM:
			return 1;
		case CALC_AVG:
			return 2;
		default:
			return 0;
		}
	}
	
	private int getPositionOfRecordTypeInSpinner(int recordType){
		// Spinner order is off, 1, 2, 3, 5, 10, 11, so type 11 sits at position 6 and type 5 at
		// position 4; unknown types fall back to position 0, which maps back to type 0 (off).
		switch(recordType){
		case 2:				
			return 2;

		case 3:
			return 3;

		case 11:
			return 6;

		case 5:
			return 4;

		case 10:				
			return 5;
			
		case 1:
			return 1;
		}
		return 0;
	}
	
	private int getRecordTypeFromPositionInSpinner(int pos){
		// Inverse of getPositionOfRecordTypeInSpinner; both must change together with the order of
		// graph_activity_series_entries, which also supplies the legend names.
		switch(pos){
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 5;
		case 5:
			return 10;
		case 6:
			return 11;
		default:
			return 0;
		}
	}
}
