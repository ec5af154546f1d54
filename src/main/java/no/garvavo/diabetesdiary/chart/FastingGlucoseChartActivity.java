package no.garvavo.diabetesdiary.chart;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.FastingBloodGlucoseHelpers;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.tailoring.tools.DialogTutorial;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Shows fasting glucose records on a pannable, zoomable date chart with target-range color zones.
 * The controller, trend flag and visible window survive recreation through the saved-instance
 * bundle.
 */
public class FastingGlucoseChartActivity extends DiabetesDiaryActivity {

    private static final int CHART_BOTTOM_MARGIN = 6;

    // Glucose chart view
    private GraphicalView mGlucChartView;
    // Indication of trend on/off
    protected boolean mTrendToggle;
    // Button for changing what trend icons should be shown
    private ImageButton mGlucTrendButton;
    // Button for changing displayed time interval
    private ImageButton mGlucIntervalButton;
    // TextView for average glucose display text
    private TextView mAverageGlucoseText;
    // Array of average glucose values
    private float mAvgGlucoseValues[];
    // Controller object for the glucose chart
    private GlucoseChartController mGlucoseChartController;

    private XYMultipleSeriesDataset mDataset;
    private GlucChartRenderer mRenderer;
    private String[] mChartTypes;

    private boolean mEnableStatCharts = false;

    private List<Record> getRecords() {
        return FastingBloodGlucoseHelpers.getFastingBloodGlucose(((DiabetesDiaryApplication)getApplication()).getDBInstance());
    }


    /**
     * A fresh start builds a new controller from the records. A restart reads the one written in
     * onSaveInstanceState. The build result and the saved state use different keys.
     */
    private void setupGlucoseChartController(Bundle bundle) {
        if (bundle == null) {
            // Acquire list of fasting glucose records
            List<Record> records = getRecords();

            // Create the chart builder that produces the GlucoseChartController
            GlucoseChartBuilder glucoseChartBuilder = new GlucoseChartBuilder(this);

            // Set if the statistics should be activated for the rendered chart
            glucoseChartBuilder.setEnableStatistics(false);

            // Set point size (if it differs from the default)
            glucoseChartBuilder.setPointSize(3.5f);

            //Add zones if wanted.
            glucoseChartBuilder.addBackgroundColorZone(new BackgroundColorZone(
                    UnitTools.bgValOut(this, UnitTools.MmolToMgdl(0.0)),
                    UnitTools.bgValOut(this,FastingBloodGlucoseHelpers.FASTING_BLOOD_GLUCOSE_TARGET_RANGE_LOW),
                    0x64EF4F4F));

            // The zones are contiguous: each top equals the next zone's bottom, from 0 up to a
            // converted 3000 mmol/L. They pass through bgValOut so they match the user's unit.
            glucoseChartBuilder.addBackgroundColorZone(new BackgroundColorZone(
                    UnitTools.bgValOut(this,FastingBloodGlucoseHelpers.FASTING_BLOOD_GLUCOSE_TARGET_RANGE_LOW),
                    UnitTools.bgValOut(this,FastingBloodGlucoseHelpers.FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH),
                    0x6453C047));

            glucoseChartBuilder.addBackgroundColorZone(new BackgroundColorZone(
                    UnitTools.bgValOut(this,FastingBloodGlucoseHelpers.FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH),
                    UnitTools.bgValOut(this,FastingBloodGlucoseHelpers.FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH_3),
                    0x64FFC600));

            glucoseChartBuilder.addBackgroundColorZone(new BackgroundColorZone(
                    UnitTools.bgValOut(this,FastingBloodGlucoseHelpers.FASTING_BLOOD_GLUCOSE_TARGET_RANGE_HIGH_3),
                    UnitTools.bgValOut(this,UnitTools.MmolToMgdl(3000.0)),
                    0x64E65100));

            // Call to the build method to create the chart and store the controller object
            Bundle glucoseChartData = glucoseChartBuilder.build(records);
            mGlucoseChartController = (GlucoseChartController) glucoseChartData
                    .getSerializable("GLUCOSECHARTCONTROLLER");
        } else {
            // Restore mGlucoseChartController data
            mGlucoseChartController = (GlucoseChartController) bundle.getSerializable("glucosechart_controller");
        }

        // Runs on both the fresh and the restored path.
        mGlucoseChartController.findErrorMeasureSeries();
    }

    /**
     * Needs the controller first. The renderer is the controller's own, so the margin and grid
     * changes apply to it too.
     */
    private void setupDatasetAndRenderer() {
        mDataset = mGlucoseChartController.getDataset();
        mRenderer = mGlucoseChartController.getRenderer();
        mChartTypes = mGlucoseChartController.getTypes();

        // Reduce margins for empty space
        int[] margins = mRenderer.getMargins();
        margins[2] = Utils.dpToPx(CHART_BOTTOM_MARGIN);
        margins[3] = 0;
        mRenderer.setMargins(margins);

        // Enable custom grid drawing at the date labels.
        mRenderer.setShowCustomTextGrid(true);
    }

    private void setGlucoseChartInitialState(Bundle bundle) {
        if (bundle == null) {
            // Interval 1 on a fresh start; toggleCurrentInterval never leaves it at 0.
            mGlucoseChartController.setCurrentInterval(1);
        } else {
            // Restore mTrendToggle data
            mTrendToggle = bundle.getBoolean("trend_toggle");

            // Set the view to the previous user state if reloading
            double maxX = bundle.getDouble("glucRangeMaxX");
            double lengthX = bundle.getDouble("glucRangeLengthX");

            // The keys must match those written in onSaveInstanceState.
            mGlucoseChartController.setExactChartViewPeriod(mRenderer, maxX, lengthX);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("glucosechart_controller", mGlucoseChartController);

        // Current trend state (if displayed or not)
        outState.putBoolean("trend_toggle", mTrendToggle);

        // Current view in the graph
        double maxX = mRenderer.getXAxisMax();
        // The window is saved as its right edge plus its length, and restored by
        // setExactChartViewPeriod.
        double lengthX = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();

        outState.putDouble("glucRangeMaxX", maxX);
        outState.putDouble("glucRangeLengthX", lengthX);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up the controller class
        setupGlucoseChartController(bundle);

        // Set up variables used by the chart view
        setupDatasetAndRenderer();

        // Setup UI functionality (buttons etc)
        setupUIElements();

        // Set the initial or restored chart state
        setGlucoseChartInitialState(bundle);

        // Update the chart frame and redraw the chart
        onNewGlucFrame();
        // mGlucChartView exists only after setupUIElements has run.
        mGlucChartView.repaint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also applies the mTrendToggle restored in setGlucoseChartInitialState. That value came
        // after setupUIElements had already applied the intent's value.
        updateTrendDisplay();
    }

    private void showTutorial() {
        String activityClassName = FastingGlucoseChartActivity.class.getName();
        // Marked done before the dialog is shown.
        PreferenceManager.setTutorialActivityDone(this, activityClassName, true);

        String title = getString(R.string.tail_tut_tutorial) + " " + getString(R.string.tail_tut_graph_fast_gluc_activity_title);

        List<Integer> pages = new ArrayList<Integer>();
        pages.add(R.drawable.tutorial_bg);

        DialogTutorial dialogTutorial = new DialogTutorial(this, pages, title);
        dialogTutorial.show();
    }

    /*
     * Methods relating to UI elements.
     */

    private void setupUIElements() {
        // Set the glucose chart view
        setContentView(R.layout.chart_gluc_view);

        TextView glucUnitText = (TextView) findViewById(R.id.glucose_unit_view);
        glucUnitText.setText(UnitTools.getBgUnit(this));

        // Same view as mGlucIntervalButton; only the touch highlighter is attached here.
        ImageButton topBarZoomBtns = (ImageButton) findViewById(R.id.gluc_chart_interval_btn);
        topBarZoomBtns.setOnTouchListener(new Utils.HighLighter());

        View chartHeader = findViewById(R.id.header_container);
        mAverageGlucoseText = (TextView) (chartHeader
                .findViewById(R.id.average_glucose_view));
        mGlucIntervalButton = (ImageButton) findViewById(R.id.gluc_chart_interval_btn);
        mGlucTrendButton = (ImageButton) findViewById(R.id.gluc_chart_trend_btn);

        mGlucIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleCurrentInterval();
                onNewGlucFrame();
                mGlucChartView.repaint();
            }
        });

        mGlucTrendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTrends();
            }
        });

        // Without the extra, the current field value is kept, which is false on a fresh start.
        mTrendToggle = getIntent().getBooleanExtra("trend_toggle", mTrendToggle);
        mGlucTrendButton.setColorFilter(mTrendToggle ? getResources().getColor(R.color.pressed_high_light) : 0);

        // mEnableStatCharts is never reassigned, so this always runs and the trend button is
        // always hidden.
        if (!mEnableStatCharts) {
            mRenderer.toggleTrendDisplay(mTrendToggle);
            mGlucTrendButton.setVisibility(View.GONE);
        }

        mRenderer.setInScroll(true);

        setupGlucoseChartView();
        onNewGlucFrame();
    }

    /*
     * Methods relating to glucose chart operations
     */
    private void toggleCurrentInterval() {
        mGlucoseChartController.toggleCurrentInterval();
        // Skip interval 0
        if (mGlucoseChartController.getCurrentInterval() == 0) {
            mGlucoseChartController.toggleCurrentInterval();
        }
    }

    // Called for each new chart view window (resizes, pans or similar).
    private void onNewGlucFrame() {
        mGlucoseChartController.onNewGlucFrame();
        mAvgGlucoseValues = mGlucoseChartController.calcAvgGlucose(mAvgGlucoseValues);

        View chartHeader = findViewById(R.id.header_container);
        TextView dateIntervalText = (TextView) (chartHeader
                .findViewById(R.id.glucose_interval_view));
        double chartTimeSeconds = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
        // An accuracy of 1 shows only the largest unit that fits.
        dateIntervalText.setText(secsToTimeString(chartTimeSeconds, 1));

        mGlucoseChartController.showOnlyTrendsFor(getIndicatorLineValue());

        // String.format uses the default locale, so the decimal separator follows it.
        if (Float.isNaN(mAvgGlucoseValues[3])) {
            mAverageGlucoseText.setText("--");
        } else {
            mAverageGlucoseText.setText(String.format("%.1f", mAvgGlucoseValues[3]));
        }
    }

    /*
     * Returns the X-axis value of the line indicating the interest of user.
     * If there is no indicator line, 0 is returned.
     */
    private double getIndicatorLineValue() {
        double indLineValue;
        // On the first call from setupGlucoseChartView the view is still null, so 0 is used. Entry
        // 3 of the first foreground zone is treated as a screen x and converted to a chart x.
        if (mGlucChartView != null && mRenderer.getXForegroundColorZones().size() > 0) {
            indLineValue = mGlucChartView.toRealPoint
                    ((float) ((double[]) mRenderer.getXForegroundColorZones().get(0))[3], 0, 0)[0];
        } else {
            indLineValue = 0.0;
        }
        return indLineValue;
    }

    /*
     * Converts a time given in number of unix seconds to a styled string suitable for display.
     * numAccuracy sets how many time units are shown.
     */
    private String secsToTimeString(double chartTime, int numAccuracy) {
        Resources res = getResources();
        int days, weeks, months, years;
        String topResult = "";

        // Units are fixed: a 365-day year, a 30-day month and a 7-day week. Comparisons are
        // strict. Example: 10 days (864,000 s) at accuracy 1 gives the one-week string prefixed
        // with ">", while exactly 86,400 s falls through to "< 1 day".
        if (chartTime > (365 * 24 * 60 * 60)) {
            // Bigger than year
            years = (int) Math.floor(chartTime / (365 * 24 * 60 * 60));
            String plusSign = (years == 1) ? ">" : "";
            topResult += plusSign + res.getQuantityString(R.plurals.time_year, years, years);
            if (--numAccuracy > 0) {
                topResult += ", ";
                chartTime -= years * (365 * 24 * 60 * 60);
            }
        }

        if (numAccuracy > 0 && chartTime > (30 * 24 * 60 * 60)) { // Bigger than month
            months = (int) Math.floor(chartTime / (30 * 24 * 60 * 60));
            String plusSign = (months == 1) ? ">" : "";
            topResult += plusSign + res.getQuantityString(R.plurals.time_month, months, months);
            if (--numAccuracy > 0) {
                topResult += ", ";
                chartTime -= months * (30 * 24 * 60 * 60);
            }
        }

        if (numAccuracy > 0 && chartTime > (7 * 24 * 60 * 60)) { // Bigger than week
            weeks = (int) Math.floor(chartTime / (7 * 24 * 60 * 60));
            String plusSign = (weeks == 1) ? ">" : "";
            topResult = plusSign + res.getQuantityString(R.plurals.time_week, weeks, weeks);
            if (--numAccuracy > 0) {
                topResult += ", ";
                chartTime -= weeks * (7 * 24 * 60 * 60);
            }
        }

        if (numAccuracy > 0 && chartTime > (24 * 60 * 60)) { // Bigger than day
            days = (int) Math.floor(chartTime / (24 * 60 * 60));
            topResult += res.getQuantityString(R.plurals.time_day, days, days);
            if (--numAccuracy > 0) {
                topResult += ", ";
            }
        }
        if (topResult.length() == 0) {
            topResult = "< " + res.getQuantityString(R.plurals.time_day, 1, 1);
        }
        return topResult;
    }

    /*
     * Methods relating to changing what signs should be shown in the charts.
     */
    private void toggleTrends() {
        mTrendToggle = !mTrendToggle;
        updateTrendDisplay();
    }

    /**
     * Needs mGlucTrendButton and mGlucChartView, so it is only valid after onCreate.
     */
    private void updateTrendDisplay() {
        mGlucTrendButton.setColorFilter(mTrendToggle ? getResources().getColor(R.color.pressed_high_light) : 0);

        // True includes trend lines in chart rendering
        mRenderer.toggleTrendDisplay(mTrendToggle);
        onNewGlucFrame();
        mGlucChartView.repaint();
    }

    /*
     * Setup the glucose chart graphical view and its zoom and pan listeners.
     */
    private void setupGlucoseChartView() {
        LinearLayout layout;
        GraphicalView chartView;

        layout = (LinearLayout) findViewById(R.id.chart_gluc_view);
        onNewGlucFrame();
        // The chart shares the controller's dataset and renderer, so controller changes appear on
        // the next repaint.
        chartView = new GraphicalView(this, new DateLabeledCombinedXYChart(mDataset, mRenderer, mChartTypes));

        mGlucChartView = chartView;

        // Disable clicks on the glucose chart
        mRenderer.setClickEnabled(false);
        mRenderer.setSelectableBuffer(100);

        chartView.addZoomListener(new ZoomListener() {
            @Override
            public void zoomApplied(ZoomEvent e) {
                onNewGlucFrame();
            }
            @Override
            public void zoomReset() {

            }
        }, true, true);

        chartView.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                onNewGlucFrame();
            }
        });

        layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu_chart, menu);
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
}
