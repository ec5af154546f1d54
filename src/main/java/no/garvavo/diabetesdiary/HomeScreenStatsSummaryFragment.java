/*
 * Shows a home-screen summary of the past day's glucose readings: the low, normal and high counts,
 * their mean, and optionally the direction of a recent trend. update() runs the database query on
 * a background AsyncTask and writes the results into two volatile fields, which updateUI() then
 * reads on the main thread from onPostExecute. A refresh is started in onStart, by a Handler
 * runnable that repeats every minute, by the listed record broadcasts and by a change to the
 * PREF_BG_NAME preference. onStop removes all three, so refreshes only happen while the fragment
 * is started.
 */
package no.garvavo.diabetesdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendLengthComparator;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.diastat.TrendSetComparator;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class HomeScreenStatsSummaryFragment extends Fragment {
	
	/**
	 * One minute in milliseconds, the gap between periodic refreshes.
	 */
	private static final long PERIODIC_UPDATE_DELAY = 60 * 1000;
	/**
	 * The trend limits are in seconds (86400 and 172800) and are multiplied by 1000L in
	 * getShortestCurrentTrend to give millisecond offsets from now.
	 */
	private static final int BACKLIMIT_TREND_END_SECONDS = 60 * 60 * 24;
	private static final int BACKLIMIT_TREND_START_SECONDS = 2 * BACKLIMIT_TREND_END_SECONDS;
	private Handler mHandler;
	private Runnable mUpdateRunnable;

	/**
	 * The background task replaces this list as a whole rather than changing it in place; volatile
	 * lets the main thread see the new reference.
	 */
	private volatile List<Record> mRecords = new ArrayList<Record>();
	private volatile Trend mCurrentTrend = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_screen_stats_summary_fragment, null);
		
		final ImageButton button = (ImageButton)v.findViewById(R.id.diabetes_chart_btn);
		// One listener serves the root view, the chart button, the trend container and the trend
		// button. The chart opens in trend mode only when one of the two trend views was clicked.
		OnClickListenerStats listener = new OnClickListenerStats(
				((DiabetesDiaryApplication)getActivity().getApplication()), this.getClass().getSimpleName(), "TrendIndicator"){
			@Override
			public void onClick(View v) {
				trackClick();
				((HomeScreenActivity)getActivity()).startGlucoseChartActivity(
						v.getId() == R.id.home_screen_latest_trend_container || v.getId() == R.id.home_screen_latest_trend_btn);
			}			
		};
		v.setOnClickListener(listener);
		v.setOnTouchListener(new Utils.HighLighter((View) v.findViewById(R.id.diabetes_chart_btn)));
		button.setOnTouchListener(new Utils.HighLighter());
		button.setOnClickListener(listener);
		RelativeLayout cont = (RelativeLayout)v.findViewById(R.id.home_screen_latest_trend_container);
		cont.setOnClickListener(listener);
		cont.setOnTouchListener(new Utils.HighLighter((View) v.findViewById(R.id.home_screen_latest_trend_btn)));
		ImageButton trendBtn = (ImageButton)v.findViewById(R.id.home_screen_latest_trend_btn);
		trendBtn.setOnClickListener(listener);

		return v;
	}
	
	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created on the main thread, so the runnable and every update() it calls
		// run there too.
		mHandler = new Handler();
		mUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				update();
				// The runnable schedules itself again, which keeps a refresh every minute until
				// onStop removes it.
				mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);
			}
		};
	}
	
	@Override
	public void onStart() {
		super.onStart();
		update();
		updateDiastatViewsVisibility();
 		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
		IntentFilter mNewRecordIntentFilter = new IntentFilter();
		mNewRecordIntentFilter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");
		mNewRecordIntentFilter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE");
		mNewRecordIntentFilter.addAction("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_EXT_DATASOURCE");
		mNewRecordIntentFilter.addAction("no.garvavo.diabetesdiary.action.DATABASE_IMPORTED");
		mNewRecordIntentFilter.addAction("no.garvavo.diabetesdiary.action.NEW_DIASTAT_RESULT");
		// Only senders holding the permission named by this string resource can deliver these
		// actions.
		getActivity().registerReceiver(mNewRecordsReceiver, mNewRecordIntentFilter, getString(R.string.action_broadcast_permission_name), null);
		// onStart has just refreshed, so the first periodic run comes a full delay later.
		mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// These removals mirror the registrations in onStart; unregisterReceiver throws if the
		// receiver is not registered, so the two must stay paired.
		mHandler.removeCallbacks(mUpdateRunnable);
		getActivity().unregisterReceiver(mNewRecordsReceiver);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
	}

	private BroadcastReceiver mNewRecordsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();
		}
	};
		
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Only this key triggers a refresh; any other preference change is ignored.
			if ("PREF_BG_NAME".equals(key)) {
				update();
			}
		}
	};
	
	/**
	 * Sorts each record into one band and averages the values that are defined. For example,
	 * records of MIN_VALUE, 100 and 140 add one to the low count and average only the last two,
	 * giving 240 / 2 = 120.
	 */
	private void updateUI() {
 	    int nrLow = 0;
 	    int nrNormal = 0;
 	    int nrHigh = 0;
 	    int sum = 0;
 	    int nonUndefined = 0;
 	    for (Record r : mRecords ) {
 	    	// The cast relies on the query in update() returning GlucoseRecord instances only.
 	    	int v = ((GlucoseRecord)r).getValue();
 	    	// Integer.MIN_VALUE marks an undefined low value, -2147483647 an undefined high value
 	    	if (v == Integer.MIN_VALUE) {
 	    		nrLow++;
 	    	}
 	    	else if (UnitTools.isGlucoseLowColor(v)) {
				nrLow++;
			} else if (v == GlucoseRecord.HIGH_VALUE || UnitTools.isGlucoseHighColor(v)) {
				nrHigh++;
			} else {
				nrNormal++;
			}
			// The undefined low and high markers are counted in a band but left out of the mean,
			// since their sentinel values would distort it.
			if (v != Integer.MIN_VALUE && v != GlucoseRecord.HIGH_VALUE) {
				sum += v;
				nonUndefined++;
			}
  	    }
 	    
 	    // The counting above does not touch views, so it runs before this check.
 	    if (getView() == null) return; // The view may already be gone when the background query finishes
 	    
 	    TextView nrLowView = (TextView)getView().findViewById(R.id.home_screen_nr_low_glucose);
 	    nrLowView.setText(Integer.toString(nrLow));
 	    TextView nrNormView = (TextView)getView().findViewById(R.id.home_screen_nr_normal_glucose);
 	    nrNormView.setText(Integer.toString(nrNormal));
 	    TextView nrHighView = (TextView)getView().findViewById(R.id.home_screen_nr_high_glucose);
 	    nrHighView.setText(Integer.toString(nrHigh));
 	    
 	    TextView medView = (TextView)getView().findViewById(R.id.home_screen_med_glucose);
 	    if (nonUndefined > 0) {
 	    	// The float cast keeps the fraction, so values of 101 and 102 give 101.5 rather than
 	    	// 101.
 	    	medView.setText(UnitTools.bgValOutStr(getActivity(), (float)sum / nonUndefined));
 	    } else {
 	    	// Shown for an empty list or one with only undefined values, which also avoids
 	    	// dividing by zero.
 	    	medView.setText("--");
 	    }
 	    
 	    if (((DiabetesDiaryApplication)getActivity().getApplication()).isDiastatTrendsEnabled()) {
	 	    final ImageButton trendBtn = (ImageButton)getView().findViewById(R.id.home_screen_latest_trend_btn);
	 	    final TextView trendUnavailableTextView = (TextView)getView().findViewById(R.id.home_screen_latest_trend_unavailable);
	 	    if (mCurrentTrend == null) {
	 	    	trendBtn.setVisibility(View.GONE);
	 	    	trendUnavailableTextView.setVisibility(View.VISIBLE);
	 	    } else {
		 	    // A derivative of exactly zero keeps whatever image the button already shows.
		 	    if (mCurrentTrend.deriv > 0.0) {
	 	    		trendBtn.setImageResource(R.drawable.trend_up);
	 	    	} else if (mCurrentTrend.deriv < 0.0) {
	 	    		trendBtn.setImageResource(R.drawable.trend_down);
	 	    	}
		 	    trendUnavailableTextView.setVisibility(View.GONE);
		 	    trendBtn.setVisibility(View.VISIBLE);
	 	    }
 	    }
	}
	
	private void update() {
		
		// The setting is read on the main thread and passed to the task as params[1], with the
		// DBManager as params[0].
		final Boolean diastatEnabled = ((DiabetesDiaryApplication)getActivity().getApplication()).isDiastatTrendsEnabled();
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>(){

			@Override
			protected Void doInBackground(Object... params) {
				// The window is the last 24 hours, in whole seconds since the epoch.
				int beginDateInSeconds = (int) (System.currentTimeMillis() / 1000) - 60 * 60 * 24;
				SyncDBSession session = null;
				try {
					session = new SyncDBSession((DBManager) params[0]);
					// The query returns records inside the window that are not marked deleted,
					// newest first.
					mRecords = session.queryRecords(
							GlucoseRecord.class,
							Query.where(FieldName.RECORD_SECS + ">" + beginDateInSeconds + " AND " + FieldName.RECORD_DELETED + "=" + Query.value(false)), 
							Query.orderby(FieldName.RECORD_SECS + " DESC"));
					if ((Boolean)params[1]) {
						// When trends are disabled, mCurrentTrend is not written and keeps its
						// previous value.
						mCurrentTrend = getShortestCurrentTrend(session);
					}		
				} finally {
					session.close();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void res) {
				updateUI();
			}
		};
		
		Executor executor = null;
		DBManager dbm = null;
		// When the fragment has no activity, both the executor and dbm stay null.
		if (getActivity() != null) {
			executor = ((HomeScreenActivity)getActivity()).getFetchFromDatabaseExecutor();
			dbm = ((DiabetesDiaryApplication)getActivity().getApplication()).getDBInstance();
		}
		// executeOnExecutor exists only from Honeycomb onward; otherwise the task falls back to
		// the default execute path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && executor != null) {
			task.executeOnExecutor(executor, dbm, diastatEnabled);
		} else {
			task.execute(dbm, diastatEnabled);
		}		
	}
	
	/**
	 * Takes the newest trend set. Its first trend, in the order returned, must end no earlier than
	 * 24 hours ago; after sorting shortest first, the shortest trend must start no earlier than 48
	 * hours ago. For example, a shortest trend ending 3600 s ago with a length of 7200 s starts
	 * 10800 s ago and is returned. Otherwise the result is null.
	 */
	private Trend getShortestCurrentTrend(SyncDBSession session) {
		Date endLimit = new Date(System.currentTimeMillis() - BACKLIMIT_TREND_END_SECONDS*1000L);
		List<TrendSet> tsl = session.queryTrendSets().asList();
		if (tsl.size()>0) {
			Collections.sort(tsl, TrendSetComparator.NEWEST_FIRST);
			List<Trend> trends = tsl.get(0).getTrends();
			// only look further if the first trend ends within range
			if (trends.size()>0 && !new Date((long)(trends.get(0).end*1000.0)).before(endLimit)) {
				Collections.sort(trends, TrendLengthComparator.SHORTEST_FIRST);
				Date beginLimit = new Date(System.currentTimeMillis() - BACKLIMIT_TREND_START_SECONDS*1000L);
				// The start is end minus length in seconds, truncated to a long before it is
				// scaled to milliseconds.
				if (!new Date((long)(trends.get(0).end - trends.get(0).length)*1000L).before(beginLimit)) {
					return trends.get(0);
				}
			}
		}
		return null;
	}

	/**
	 * Called only from onStart, so a changed trend setting shows up in these views from the next
	 * start.
	 */
	private void updateDiastatViewsVisibility() {
		if (getView() != null) {
			if (((DiabetesDiaryApplication)getActivity().getApplication()).isDiastatTrendsEnabled()) {
				getView().findViewById(R.id.home_screen_latest_trend_container).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.home_screen_latest_trend_divider).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.home_screen_latest_trend_container).setVisibility(View.GONE);
				getView().findViewById(R.id.home_screen_latest_trend_divider).setVisibility(View.GONE);
			}
		}
	}

}
