/*
 * Shows the glucose chart screen. It gets a GlucoseChartController, either built from cached
 * records with three coloured glucose bands or restored from saved state, and wraps the
 * controller's dataset, renderer and chart types in a GraphicalView. setupGraph fixes the order:
 * controller, dataset and renderer, views, initial range, then a frame update. Every change to
 * what is shown (interval button, zoom, pan, trend toggle, resume) passes through onNewGlucFrame,
 * which refreshes the average glucose, the span label and the highlighted trend series. A help
 * overlay and a tutorial dialog are also handled here.
 */
package no.garvavo.diabetesdiary.chart;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;
import no.garvavo.diabetesdiary.tailoring.tools.DialogTutorial;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GlucoseChartActivity extends AppCompatActivity {

	/**
	 * Bottom chart margin in dp, converted to pixels in setupDatasetAndRenderer.
	 */
	private static final int CHART_BOTTOM_MARGIN = 6;

	private ImageButton mGlucIntervalButton;

	private ImageButton mGlucTrendButton;

	private TextView mAverageGlucoseText;

	/**
	 * Array reused across calcAvgGlucose calls. Element 3 is the value shown in the header and is
	 * NaN when there is nothing to average.
	 */
	private float[] mAvgGlucoseValues;

	private String[] mChartTypes;

	private XYMultipleSeriesDataset mDataset;

	private GraphicalView mGlucChartView;

	private GlucChartRenderer mRenderer;

	/**
	 * Whether trends are shown. It comes from the intent extra or saved state, is saved in
	 * onSaveInstanceState and is applied to the renderer in updateTrendDisplay.
	 */
	protected boolean mTrendToggle;

	private boolean mEnableStatCharts = false;

	private GlucoseChartController mGlucoseChartController;

	/**
	 * Guards the help layout offsets, which are added to the existing margins and would shift
	 * again on a second pass.
	 */
	private boolean mHelpViewSetupOnce = false;

	/**
	 * Whether the help overlay is open. It is saved across recreation, reapplied when the window
	 * gains focus and checked by the back key.
	 */
	private boolean mRetainShowHelp = false;

	/**
	 * Stays null until read from the cache or the database thread; a non-null list stops a second
	 * load.
	 */
	private List<Record> records = null;


	/**
	 * Maps a chart view id to the help layout id that setupHelpView positions over that view.
	 */
	private final Map<Integer, Integer> mHelpViewMapping = new HashMap<Integer, Integer>() {

		private static final long serialVersionUID = 1L;

		{
			put(R.id.chart_gluc_layout, R.id.chart_gluc_layout_help);
			}
	};


	/**
	 * With no saved state, records come from the application cache. If the cached list is empty, a
	 * background thread loads them from the database after 100 ms and then calls setupGraph(null)
	 * on the UI thread. The chart is therefore first built from the empty list and rebuilt later;
	 * on the rebuild records is no longer null, so no further load is scheduled.
	 */
	private void setupGlucoseChartController(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			if (records==null){
				records = ((DiabetesDiaryApplication) getApplication()).getRecordsCache().getRecordsFor(GlucoseChartActivity.class);
				if (records.size()==0){
					// Nothing cached: load the records in the background, then rebuild the graph
					final HandlerThread ht = new HandlerThread("bak");
					ht.start();
					Handler h = new Handler(ht.getLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							new GetRecordsFromDBThread().run();
							ht.quit();
						}
					}, 100);
				}
			}

			GlucoseChartBuilder chartBuilder = new GlucoseChartBuilder(this);
			chartBuilder.setEnableStatistics(((DiabetesDiaryApplication) getApplication()).isDiastatTrendsEnabled());
			// The three zones split the value axis at 72 and 180, both passed through
			// UnitTools.bgValOut: red below, green between and yellow from 180 up to 3000.
			chartBuilder.addBackgroundColorZone(new BackgroundColorZone(0, UnitTools.bgValOut(this, 72.0), ChartBuilder.COLOR_CHART_BACKGROUNDZONE_RED));
			chartBuilder.addBackgroundColorZone(new BackgroundColorZone(UnitTools.bgValOut(this, 72.0), UnitTools.bgValOut(this, 180.0),
					ChartBuilder.COLOR_CHART_BACKGROUNDZONE_GREEN));
			chartBuilder.addBackgroundColorZone(new BackgroundColorZone(UnitTools.bgValOut(this, 180.0), 3000,
					ChartBuilder.COLOR_CHART_BACKGROUNDZONE_YELLOW));
			Bundle args = chartBuilder.build(this.records);
			// The built controller is taken from the bundle that build returns, under this key.
			this.mGlucoseChartController = (GlucoseChartController) args.getSerializable("GLUCOSECHARTCONTROLLER");
		}
		else {
			this.mGlucoseChartController = (GlucoseChartController) savedInstanceState.getSerializable("glucosechart_controller");
		}
		// Runs on both the fresh and the restored path, before the dataset and renderer are read.
		this.mGlucoseChartController.findErrorMeasureSeries();
	}

	private void setupDatasetAndRenderer() {
		this.mDataset = this.mGlucoseChartController.getDataset();
		this.mRenderer = this.mGlucoseChartController.getRenderer();
		this.mChartTypes = this.mGlucoseChartController.getTypes();
		int[] margins = this.mRenderer.getMargins();
		// Element 2 of the margins array becomes the bottom margin in pixels and element 3 is
		// zeroed; the array is then written back with setMargins.
		margins[2] = Utils.dpToPx(CHART_BOTTOM_MARGIN);
		margins[3] = 0;
		this.mRenderer.setMargins(margins);
	}

	/**
	 * A fresh start selects interval 0. A restored start reapplies the saved x range as its
	 * maximum and length, so zoom and pan survive recreation. This runs after setupUIElements, so
	 * the saved trend flag overrides the intent extra read there.
	 */
	private void setGlucoseChartInitialState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			this.mGlucoseChartController.setCurrentInterval(0);
		}
		else {
			this.mTrendToggle = savedInstanceState.getBoolean("trend_toggle");
			this.mRetainShowHelp = savedInstanceState.getBoolean("retain_helpscreen");
			double glucRangeMaxX = savedInstanceState.getDouble("glucRangeMaxX");
			double glucRangeLengthX = savedInstanceState.getDouble("glucRangeLengthX");
			this.mGlucoseChartController.setExactChartViewPeriod(this.mRenderer, glucRangeMaxX, glucRangeLengthX);
		}
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putSerializable("glucosechart_controller", this.mGlucoseChartController);
		savedInstanceState.putBoolean("trend_toggle", this.mTrendToggle);
		savedInstanceState.putDouble("glucRangeMaxX", this.mRenderer.getXAxisMax());
		// The range is stored as its maximum plus its length, the form setExactChartViewPeriod
		// takes back.
		savedInstanceState.putDouble("glucRangeLengthX", this.mRenderer.getXAxisMax() - this.mRenderer.getXAxisMin());
		savedInstanceState.putBoolean("retain_helpscreen", this.mRetainShowHelp);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((DiabetesDiaryApplication) getApplication()).trackScreenView(getClass().getName(), (getClass().getName()));

		if (((DiabetesDiaryApplication) getApplication()).isDiastatTrendsEnabled()) {
			// Must be set before setupGraph, because setupUIElements reads it to hide the trend
			// button.
			mEnableStatCharts = true;
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final int statusBarDrawable = Theme.getInstance().getStatusBarDrawable();
		Drawable drawable = getResources().getDrawable(statusBarDrawable);
		getSupportActionBar().setBackgroundDrawable(drawable);
		setupGraph(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies the current trend flag to the button and renderer, which also covers a flag
		// restored from saved state.
		updateTrendDisplay();
	}

	private void showTutorial() {
		// The tutorial is marked done before the dialog is shown.
		PreferenceManager.setTutorialActivityDone(this, GlucoseChartActivity.class.getName(), true);
		String title = getString(R.string.tail_tut_tutorial) + " " + getString(R.string.tail_tut_graph_gluc_activity_title);
		List<Integer> drawables = new ArrayList<>();
		drawables.add(R.drawable.tutorial_bg);
		DialogTutorial dt = new DialogTutorial(this, drawables, title);
		dt.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The order matters: the views need the renderer, and the initial range needs the renderer
	 * before the frame update reads the axis limits.
	 */
	private void setupGraph(Bundle savedInstanceState) {
		setupGlucoseChartController(savedInstanceState);
		setupDatasetAndRenderer();
		setupUIElements();
		setGlucoseChartInitialState(savedInstanceState);
		onNewGlucFrame();
		mGlucChartView.repaint();
	}

	private void setupUIElements() {
		// Replaces the whole layout, so a second setupGraph call after the database load rebuilds
		// the views and listeners from scratch.
		setContentView(R.layout.chart_gluc_view_help_wrapper);

		((TextView) findViewById(R.id.glucose_unit_view)).setText(UnitTools.getBgUnit(this));

		findViewById(R.id.gluc_chart_interval_btn).setOnTouchListener(new Utils.HighLighter());

		mAverageGlucoseText = (TextView) findViewById(R.id.header_container).findViewById(R.id.average_glucose_view);
		mGlucIntervalButton = (ImageButton) findViewById(R.id.gluc_chart_interval_btn);
		mGlucIntervalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGlucoseChartController.toggleCurrentInterval();
				onNewGlucFrame();
				mGlucChartView.repaint();
			}
		});

		mGlucTrendButton = (ImageButton) findViewById(R.id.gluc_chart_trend_btn);
		mGlucTrendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleTrends();
			}
		});

		// The intent extra wins on a fresh start, with the current value as the fallback.
		mTrendToggle = getIntent().getBooleanExtra("trend_toggle", mTrendToggle);
		mGlucTrendButton.setColorFilter(mTrendToggle ? ContextCompat.getColor(getApplicationContext(), R.color.pressed_high_light) : 0);

		// When statistics are disabled, the renderer is set once to the stored flag and the button
		// is hidden.
		if (!mEnableStatCharts) {
			this.mRenderer.toggleTrendDisplay(mTrendToggle);
			mGlucTrendButton.setVisibility(View.GONE);
		}
		mRenderer.setInScroll(true);

		setupGlucoseChartView();
		onNewGlucFrame();
	}

	/**
	 * The controller updates its frame first, then the averages, the visible span label and the
	 * trend highlight are derived from it.
	 */
	private void onNewGlucFrame() {
		this.mGlucoseChartController.onNewGlucFrame();
		this.mAvgGlucoseValues = this.mGlucoseChartController.calcAvgGlucose(this.mAvgGlucoseValues);

		((TextView) findViewById(R.id.header_container).findViewById(R.id.glucose_interval_view)).setText(
				secsToTimeString(this.mRenderer.getXAxisMax() - this.mRenderer.getXAxisMin(), 1));

		// Before the chart view exists, the indicator value is 0, so the renderer falls back to
		// the current day.
		this.mGlucoseChartController.showOnlyTrendsFor(getIndicatorLineValue());

		if (Float.isNaN(this.mAvgGlucoseValues[3])) {
			this.mAverageGlucoseText.setText("--");
		} else {
			this.mAverageGlucoseText.setText(String.format("%.1f", this.mAvgGlucoseValues[3]));
		}
	}

	/**
	 * Reads slot 3 of the first foreground zone and converts it with toRealPoint into a chart x
	 * value. It returns 0 when there is no view or no zone.
	 */
	private double getIndicatorLineValue() {
		return this.mGlucChartView != null && this.mRenderer.getXForegroundColorZones().size() > 0 ? this.mGlucChartView.toRealPoint(
				(float) this.mRenderer.getXForegroundColorZones().get(0)[3], 0, 0)[0] : 0;
	}

	/**
	 * Splits a span in seconds into year, month, week and day parts, largest first, using 365-day
	 * years and 30-day months, with at most maxParts parts. For example, 1209600 s with maxParts 1
	 * skips years and months, and 1209600 / 604800 gives "2 weeks". A single unit gets a ">"
	 * prefix, so ten days gives ">1 week".
	 */
	private String secsToTimeString(double secs, int maxParts) {
		Resources r = getResources();
		String timeString = "";
		String str = "";
		int val;

		if (secs > 3.1536e7) {
			val = (int) Math.floor(secs / 365 / 24 / 60 / 60);
			str = (val == 1 ? ">" : "");
			timeString += str + r.getQuantityString(R.plurals.time_year, val, val);
			maxParts--;
			if (maxParts > 0) {
				timeString += ", ";
				// The used part is subtracted only when another part will follow.
				secs -= val * 365 * 24 * 60 * 60;
			}
		}
		if (maxParts > 0 && secs > 2.592e6) {
			val = (int) Math.floor(secs / 30 / 24 / 60 / 60);
			str = (val == 1 ? ">" : "");
			timeString += str + r.getQuantityString(R.plurals.time_month, val, val);
			maxParts--;
			if (maxParts > 0) {
				timeString += ", ";
				secs -= val * 30 * 24 * 60 * 60;
			}
		}
		if (maxParts > 0 && secs > 604800.0d) {
			val = (int) Math.floor(secs / 7 / 24 / 60 / 60);
			str = (val == 1 ? ">" : "");
			timeString += str + r.getQuantityString(R.plurals.time_week, val, val);
			maxParts--;
			if (maxParts > 0) {
				timeString += ", ";
				secs -= val * 7 * 24 * 60 * 60;
			}
		}
		// The day part has no ">" prefix and subtracts nothing, as it is the last unit.
		if (maxParts > 0 && secs > 86400.0d) {
			val = (int) Math.floor(secs / 24 / 60 / 60);
			timeString += r.getQuantityString(R.plurals.time_day, val, val);
			maxParts--;
			if (maxParts > 0) {
				timeString += ", ";
			}
		}

		// Reached when the span is one day or less, or when maxParts starts at 0 or below; the
		// result is then "< 1 day".
		if (timeString.length() == 0) {
			val = 1;
			timeString = "< " + r.getQuantityString(R.plurals.time_day, val, val);
		}
		return timeString;
	}

	private void toggleTrends() {
		this.mTrendToggle = !this.mTrendToggle;
		updateTrendDisplay();
	}

	/**
	 * Needs the trend button and chart view, so it may run only after setupGraph has built them.
	 */
	private void updateTrendDisplay() {
		mGlucTrendButton.setColorFilter(mTrendToggle ? ContextCompat.getColor(getApplicationContext(), R.color.pressed_high_light) : 0);
		this.mRenderer.toggleTrendDisplay(this.mTrendToggle);
		onNewGlucFrame();
		this.mGlucChartView.repaint();
	}

	private void setupGlucoseChartView() {
		ViewGroup viewPlaceholder = (LinearLayout) findViewById(R.id.chart_gluc_view);
		// This call still sees no chart view, so the trend highlight uses indicator value 0.
		onNewGlucFrame();
		this.mGlucChartView = new GraphicalView(this, new DateLabeledCombinedXYChart(this.mDataset, this.mRenderer, this.mChartTypes));
		this.mRenderer.setClickEnabled(false);
		this.mRenderer.setSelectableBuffer(100);

		// Zoom and pan change the visible range, so both refresh the header and the highlighted
		// trends.
		this.mGlucChartView.addZoomListener(new ZoomListener() {
			public void zoomApplied(ZoomEvent vZoomEvent) {
				onNewGlucFrame();
			}

			public void zoomReset() {
			}
		}, true, true);
		this.mGlucChartView.addPanListener(new PanListener() {
			public void panApplied() {
				onNewGlucFrame();
			}
		});
		viewPlaceholder.addView(this.mGlucChartView, new ViewGroup.LayoutParams(-1, -1));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu_chart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_help:
				showTutorial();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// While the help overlay is open, back closes it instead of leaving the screen.
		if (this.mRetainShowHelp) {
			showHelp(false);
		}
		else {
			super.onBackPressed();
		}
	}

	private void setupHelpViewDiastat() {
		if (((DiabetesDiaryApplication) getApplication()).isDiastatTrendsEnabled()) {
			((LinearLayout) findViewById(R.id.help_trend_icon_container)).setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.help_trend_icon_container)).setVisibility(View.GONE);
		}
	}

	/**
	 * The trend help icon's visibility is refreshed on every call. The offsets are applied only
	 * once because they are added to the existing margins and size.
	 */
	private void setupHelpView() {
		setupHelpViewDiastat();

		if (this.mHelpViewSetupOnce) {
			return;
		}
		this.mHelpViewSetupOnce = true;
		for (Integer viewId : this.mHelpViewMapping.keySet()) {
			View view = findViewById(viewId);
			LinearLayout helpLayout = (LinearLayout) findViewById(this.mHelpViewMapping.get(viewId).intValue());
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) helpLayout.getLayoutParams();
			// The help layout is moved over its target by adding the target's position and
			// measured size, which have meaningful values only after layout.
			layoutParams.leftMargin += view.getLeft();
			layoutParams.topMargin += view.getTop();
			layoutParams.width += view.getMeasuredWidth();
			layoutParams.height += view.getMeasuredHeight();
			helpLayout.setLayoutParams(layoutParams);
		}

		((RelativeLayout) findViewById(R.id.help_overlay)).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getApplication(),
				getClass().getSimpleName(), "ShowHelp") {
			public void onClick(View view) {
				showHelp(false);
			}

		});
	}

	private void showHelp(boolean show) {
		if (show) {
			setupHelpView();
			((RelativeLayout) findViewById(R.id.help_overlay)).setVisibility(View.VISIBLE);
		} else {
			((RelativeLayout) findViewById(R.id.help_overlay)).setVisibility(View.GONE);
		}
		// Stored so the overlay state can be saved and reapplied on window focus.
		this.mRetainShowHelp = show;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Reapplies the overlay state each time the window regains focus.
			showHelp(this.mRetainShowHelp);
		}
	}

	/**
	 * Run on the handler thread created in setupGlucoseChartController, not started as its own
	 * thread. It assigns records off the UI thread, then rebuilds the whole graph on the UI
	 * thread.
	 */
	public class GetRecordsFromDBThread implements Runnable {
		@Override
		public void run() {
			SyncDBSession db = new SyncDBSession(((DiabetesDiaryApplication) getApplication()).getDBInstance());
			GlucoseChartActivity.this.records = db.queryAllRecords();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupGraph(null);
				}
			});
		}
	}

}
