/*
 * Draws a home-screen card with a chart of the last 24 hours of glucose readings, refreshed when
 * the fragment starts, once a minute, and when new-record broadcasts arrive. Each refresh reads
 * the records on a background task, then hands the list to drawGlucoseChart on the UI thread.
 * drawGlucoseChart skips the redraw when a hash of the records matches the stored one, unless it
 * is forced. The stored hash is shared state, and a unit-name preference change resets it to zero.
 * The preference listener, the receiver and the periodic runnable are registered in onStart and
 * removed in onStop, so these refreshes happen only while the fragment is started.
 */
package no.garvavo.diabetesdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import no.garvavo.diabetesdiary.chart.DateLabeledCombinedXYChart;
import no.garvavo.diabetesdiary.chart.GlucoseChartBuilder;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Shows a card with the last 24h blood glucose chart, and a RIGHT ARROW which
 * leads to the glucose chart activity
 */
public class HomeScreenBloodGlucoseChartFragment extends Fragment {

    /**
     * 1 * 60 * 1000 = 60000 ms between periodic refreshes.
     */
    private static final long PERIODIC_UPDATE_DELAY = 1 * 60 * 1000; // Update every minute.
    /**
     * Passed by the runnable, the receiver and onStart, so those refreshes always redraw whatever
     * the hash says.
     */
    private static final boolean FORCE_UPDATE = true;

    private Handler mHandler;
    private Runnable mUpdateRunnable;
    /**
     * Hash of the records last drawn. Zero means nothing drawn yet or the hash was reset, and
     * drawGlucoseChart treats zero as a reason to redraw.
     */
    private double m24hGlucoseRecordsHash = 0;
    
    private BroadcastReceiver mNewRecordsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(FORCE_UPDATE);
        }
    };
    private OnSharedPreferenceChangeListener mSharedPreferenceListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the unit-name key matters here: clearing the hash makes the next draw count as
            // changed.
            if ("PREF_BG_NAME".equals(key)) {
                m24hGlucoseRecordsHash = 0d;
            }
        }
    };
    
    /**
     * Sums secs / (value * 100) over all records, so the result does not depend on list order.
     * Example: secs 1000000 with value 100 adds 1000000 / 10000 = 100. Every element is cast to
     * GlucoseRecord, so the list must hold only glucose records. An empty list gives 0, the same
     * as the reset value.
     */
    private double getRecordsHash(List<Record> list) {
        double hash = 0;
        int maxY = (int)Math.round(UnitTools.MmolToMgdl(15));
        int ceil = (int)Math.round(UnitTools.MmolToMgdl(50));
        for (Record next : list) {
            GlucoseRecord current = (GlucoseRecord) next;
            if (current.getValue() > maxY && current.getValue() < ceil){
            	maxY = current.getValue();
            }
            hash += (double) current.secs / (current.getValue() * 100);
        }
        return hash;
    }
    
    /**
     * Returns the largest reading, but never less than 15 mmol/L converted with MmolToMgdl. An
     * empty list returns that floor, so the y axis keeps a minimum height.
     */
    private int getHighestBloodGlucoseValue(List<Record> list){
    	int maxY = (int)Math.round(UnitTools.MmolToMgdl(15));
    	for(Record record : list){
    		GlucoseRecord current = (GlucoseRecord) record;
    		if(current.getValue() > maxY){
    			maxY = current.getValue();
    		}
    		
		} 	
    	return maxY;
    }
    /**
     * Builds a new chart from the records and replaces the contents of viewGroup with it. The
     * renderer settings and the axis range are applied after the view is created, on the same
     * renderer object the chart holds.
     */
    private void drawGlucoseChart(List<Record> glucoseRecordSince, ViewGroup viewGroup, boolean forceDraw) {
        double hash = getRecordsHash(glucoseRecordSince);
        // Redraws when forced, when nothing is stored yet, or when the records changed. Otherwise
        // it returns before any view work.
        if (forceDraw || m24hGlucoseRecordsHash == 0d || m24hGlucoseRecordsHash != hash) {
            m24hGlucoseRecordsHash = hash;
        } else {
            return;
        }

        GlucoseChartBuilder builder = new GlucoseChartBuilder(this.getActivity());
        // The builder returns the dataset, renderer and chart types in a Bundle under the keys
        // read below, with statistics turned off for this small card.
        Bundle chartData = builder.setEnableStatistics(false).build(glucoseRecordSince);

        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chartData.get("GLUCRENDERER");
        
        DateLabeledCombinedXYChart chart = new DateLabeledCombinedXYChart(
                (XYMultipleSeriesDataset) chartData.get("GLUCDATASET"),
                renderer,
                (String[]) chartData.get("GLUCCHARTTYPES"));

        GraphicalView chartView = new GraphicalView(getActivity(), chart);
        chartView.setVisibility(View.VISIBLE);
        // Turns off zoom generally and on both axes, so touches reach the click handling instead.
        renderer.setZoomEnabled(false);
        renderer.setZoomEnabled(false, false);
        renderer.setClickEnabled(true);

        renderer.setXLabelsAngle(0.0f);
        Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startDate.add(Calendar.DAY_OF_MONTH, -1);
        renderer.clearXTextLabels();

        // Hardcoded interval - 3 hours.
        DateLabeledCombinedXYChart.LabelFormat labelFormat = new DateLabeledCombinedXYChart.LabelFormat();
        labelFormat.formatString = "HH:mm";
        labelFormat.formatStringFirst = "HH:mm";

        // The x axis is in seconds, so 3 * 3600 = 10800 puts a label every three hours.
        labelFormat.labelInterval = 3 * 3600;
        labelFormat.calFieldForFirstInterval = Calendar.DAY_OF_MONTH;
        chart.setLabelFormat(labelFormat);
        renderer.setXLabelsAlign(Paint.Align.CENTER);

        renderer.setYLabels(5);

        final float textSize = 40f;
        renderer.setChartTitleTextSize(textSize);
        // Margins are top, left, bottom, right. Index 1 is copied from the renderer, so the
        // builder's left margin is kept while top and bottom are zeroed.
        int[] margins = new int[]{0, 30, 0, 20};
        margins[1] = renderer.getMargins()[1];
        renderer.setMargins(margins);

        // Removes the previous chart view so repeated draws don't stack charts.
        viewGroup.removeAllViews();
        viewGroup.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.setPadding(0, 0, 0, 0);
        

        // Hack - to calculate a local time
        Calendar latestDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset is in milliseconds for the current instant. Example: in a UTC+2 zone it is
        // 7200000, so the clock is moved two hours forward. This puts the axis in the same
        // local-time seconds that getBloodglucoseRecordsSince uses for its cutoff.
        int offset = TimeZone.getDefault().getOffset(latestDate.getTimeInMillis());
        latestDate.setTimeInMillis(latestDate.getTimeInMillis() + offset);
        int currentTime = (int) (latestDate.getTimeInMillis() / 1000L);
        // The window runs from 24 * 3600 = 86400 seconds before now to 10 * 60 = 600 seconds
        // after, leaving a small gap after the latest reading.
        final double xRangeMin = (double) (currentTime - (24 * 3600L));
        final double xRangeMax = (double) (currentTime + (10 * 60L));
        final double yRangeMin = 0;
        // The highest reading is converted to the display unit and given 5% headroom so the top
        // point isn't clipped.
        final double yRangeMax = UnitTools.bgValOut(getActivity(), getHighestBloodGlucoseValue(glucoseRecordSince)) * 1.05;
        double[] range = new double[]{xRangeMin, xRangeMax, yRangeMin, yRangeMax};
        renderer.setRange(range);
        renderer.setInScroll(true);
    }

    /**
     * Reads the last 24 hours of records on a background task and draws them on the UI thread.
     * forceDraw is passed through to drawGlucoseChart.
     */
    private void update(final boolean forceDraw) {
        AsyncTask<DBManager, Void, List<Record>> task = new AsyncTask<DBManager, Void, List<Record>>() {
            @Override
            protected List<Record> doInBackground(DBManager... params) {
                DBManager dbManager = params[0];
                SyncDBSession session = null;
                try {
                    session = new SyncDBSession(dbManager);
                    List<Record> records = getBloodglucoseRecordsSince(session, 24 * 3600);
                    return records;
                } finally {
                    // Closes the session whether or not the query succeeds.
                    session.close();
                }
            }

            @Override
            protected void onPostExecute(List<Record> result) {
                // The task can finish after the view is destroyed, so it draws only while the
                // chart container still exists.
                if (getView() == null || getView().findViewById(R.id.home_screen_chart) == null) {
                    return; // Fragment view is destroyed.
                }

                drawGlucoseChart(result,
                                 (LinearLayout) getView().findViewById(R.id.home_screen_chart), forceDraw);
            }
        };

        DBManager dbManager = null;
        Executor executor = null;
        // With no activity, a null DBManager is passed to the task.
        if (getActivity() != null) {
            executor = ((HomeScreenActivity) getActivity()).getFetchFromDatabaseExecutor();
            dbManager = ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance();
        }
        // The activity's shared executor is used when it is available on API 11 or later.
        // Otherwise the task's default execute is used.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (executor != null)) {
            task.executeOnExecutor(executor, new DBManager[]{dbManager});
        } else {
            task.execute(new DBManager[]{dbManager});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.blood_glucose_chart_fragment, null);
        v.findViewById(R.id.navigate_to_activity_btn).setOnTouchListener(new Utils.HighLighter());
        v.findViewById(R.id.navigate_to_activity_btn).setOnClickListener(
                new OnClickListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), getClass().getSimpleName(), "GlucoseChart_rightArrow") {
                    @Override
                    public void onClick(View v) {
                        trackClick();
                        // Navigate to the glucose chart.
                        ((HomeScreenActivity) getActivity()).startGlucoseChartActivity(false);
                    }
                }
                );

        v.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getActivity().getApplication(), getClass().getSimpleName(), "GlucoseChart", "chart", "click") {
            @Override
            public void onClick(View v) {
                trackClick();
                ((HomeScreenActivity) getActivity()).startGlucoseChartActivity(false);
            }
        });

        // Draws an empty chart at once so the card shows axes before data arrives. The empty list
        // hashes to 0, so this draws even though it is not forced.
        drawGlucoseChart(new ArrayList<Record>(), (LinearLayout) v.findViewById(R.id.home_screen_chart), !FORCE_UPDATE);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Reposts itself after each run, giving a refresh loop that lasts until onStop removes it.
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                update(FORCE_UPDATE);
                mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        update(FORCE_UPDATE);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");
        filter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE");
        filter.addAction("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_EXT_DATASOURCE");
        filter.addAction("no.garvavo.diabetesdiary.action.DATABASE_IMPORTED");
        // Broadcasts on these actions are delivered only from senders holding the app's
        // permission.
        getActivity().registerReceiver(mNewRecordsReceiver, filter, getString(R.string.action_broadcast_permission_name), null);
        // onStart has just refreshed, so the first periodic refresh comes a full minute later.
        mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY); // Update every minute.
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mUpdateRunnable);
        getActivity().unregisterReceiver(mNewRecordsReceiver);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    /**
     * Returns non-deleted glucose records whose secs are at or after a cutoff a given number of
     * seconds before now. The local offset is added to the cutoff to match local-time record
     * times. Example: seconds 86400 in UTC+2 gives cutoff = now - 86400 + 7200.
     */
    private static List<Record> getBloodglucoseRecordsSince(SyncDBSession session, long seconds) {
        List<Record> records = new ArrayList<Record>();
        long time = System.currentTimeMillis();
        time = time / 1000;
        int currentTime = (int) time;
        int longAgo = (int) (currentTime - seconds);
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(System.currentTimeMillis()) / 1000;
        longAgo += offset;
        records = session.queryRecords(GlucoseRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false) +
                            " AND " +
                            FieldName.RECORD_SECS + ">=" + longAgo));
        return records;
    }
}
