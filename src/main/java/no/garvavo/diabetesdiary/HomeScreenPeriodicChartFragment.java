/*
 * Shows a compact daily-pattern glucose chart on the home screen inside a child
 * MyPeriodicChartFragment, and opens PeriodicChartActivity on a click. An AsyncTask reads the
 * latest period set from the database into a map keyed by period type. The task hands that map to
 * the child fragment and asks it to redraw. Reloads happen in onStart, when a NEW_DIASTAT_RESULT
 * broadcast arrives, and when the "PREF_BG_NAME" preference changes. The receiver and the listener
 * are registered in onStart and removed in onStop, so those two calls must stay paired.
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
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import no.garvavo.diabetesdiary.chart.PeriodicChart;
import no.garvavo.diabetesdiary.chart.PeriodicChartActivity;
import no.garvavo.diabetesdiary.chart.PeriodicChartFragment;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.PeriodSet;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class HomeScreenPeriodicChartFragment extends Fragment {
    public static class MyPeriodicChartFragment extends PeriodicChartFragment {

        /**
         * Starts empty, so a chart drawn before the first load has no period. The parent swaps in
         * a whole new map rather than editing this one.
         */
        private volatile Map<Period.Type, Period> mLatestPeriods = new HashMap<Period.Type, Period>();

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public MyPeriodicChartFragment() { }

        @Override
        protected PeriodicChart getChart() {
            PeriodicChart.Builder builder = new PeriodicChart.Builder(getActivity());
            // Only the DAY period is drawn. Any other period types in the map are ignored here.
            if (mLatestPeriods.containsKey(Period.DAY)) {
                builder.setPeriod(mLatestPeriods.get(Period.DAY));
                setPeriodicVariancClip(builder, mLatestPeriods.get(Period.DAY));
            }
            // The 18 mg/dL padding is passed through UnitTools.bgValOut and rounded to a whole
            // number before use as Y padding.
            builder.setPaddingY((int)Math.round(UnitTools.bgValOut(getActivity(), PERIODIC_Y_PADDING_MGDL)));
            builder.setLabelFormat(PeriodicChart.Builder.LabelFormat.SHORT);
            PeriodicChart chart = builder.build();
            int[] margins = chart.getRenderer().getMargins();
            // Zeroes margin entries 0, 2 and 3 and keeps entry 1. Writing the array back with
            // setMargins applies the change.
            margins[0] = 0;
            margins[2] = 0;
            margins[3] = 0;
            chart.getRenderer().setMargins(margins);
            chart.setClickEnabled(true);
            return chart;
        }

        /**
         * Clips the variance band to the period's value range widened by the padding on each side.
         * Example: values from 90 to 180 give a bottom of 72 and a top of 198.
         */
        private void setPeriodicVariancClip(PeriodicChart.Builder chartBuilder, Period period) {
            double maxN = Double.MIN_VALUE;
            double minN = Double.MAX_VALUE;

            for (double d : period.value) {
                if (d < minN) minN = d;
                if (d > maxN) maxN = d;
            }

            // An unchanged sentinel means period.value was empty. The clip is then widened to the
            // full double range, so nothing is clipped.
            if (maxN == Double.MIN_VALUE) {
                maxN = Double.MAX_VALUE;
            } else {
                maxN = maxN + PERIODIC_Y_PADDING_MGDL;
            }

            if (minN == Double.MAX_VALUE) {
                minN = -Double.MAX_VALUE;
            } else {
                minN = minN - PERIODIC_Y_PADDING_MGDL;
            }

            chartBuilder.setVarianceClipBottom(minN);
            chartBuilder.setVarianceClipTop(maxN);
        }

    }

    /**
     * Used both as chart Y padding and as the widening of the variance clip.
     */
    private static final int PERIODIC_Y_PADDING_MGDL = 18;

    /**
     * Set in onCreateView, so onPostExecute can push loaded data into the child chart.
     */
    private MyPeriodicChartFragment mPeriodicFragment;

    @Override
    public void onStart() {
        super.onStart();

        // Loads once on every start, before listening, so a result that arrived while stopped is
        // still shown.
        update();

        IntentFilter filter = new IntentFilter();
        filter.addAction("no.garvavo.diabetesdiary.action.NEW_DIASTAT_RESULT");
        // Only senders holding the permission named by this string resource can trigger a reload.
        getActivity().registerReceiver(mNewPeriodsReceiver, filter, getString(R.string.action_broadcast_permission_name), null);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onStart having run.
        getActivity().unregisterReceiver(mNewPeriodsReceiver);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }


    private BroadcastReceiver mNewPeriodsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("no.garvavo.diabetesdiary.action.NEW_DIASTAT_RESULT")) {
                update();
            }
        }
    };


    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only this key triggers a reload. Other preference edits are ignored.
            if("PREF_BG_NAME".equals(key))
                update();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_screen_periodic_fragment, null);

        mPeriodicFragment = new MyPeriodicChartFragment();
        // replace keeps a single chart child in the container even when the view is recreated.
        getChildFragmentManager().beginTransaction().replace(R.id.periodic_fragment_container, mPeriodicFragment, "periodic_fragment").commit();
        mPeriodicFragment.setHasExtendedHelpText(false);

        View navigateToActivityButton = v.findViewById(R.id.navigate_to_activity_btn);
        navigateToActivityButton.setOnTouchListener(new Utils.HighLighter());
        // The arrow button and the whole view both open PeriodicChartActivity, but their clicks
        // are tracked under different labels.
        navigateToActivityButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getActivity().getApplication(), getClass().getSimpleName(), "PeriodicChart_rightArrow") {
            @Override
            public void onClick(View view) {
                trackClick();
                HomeScreenPeriodicChartFragment.this.startActivity(new Intent(getActivity(), PeriodicChartActivity.class));
            }
        });

        v.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getActivity().getApplication(), getClass().getSimpleName(), "GlucoseChart", "chart", "click") {
            @Override
            public void onClick(View view) {
                trackClick();
                HomeScreenPeriodicChartFragment.this.startActivity(new Intent(getActivity(), PeriodicChartActivity.class));
            }
        });

        return v;
    }

    private void update() {
        // Builds and starts the AsyncTask on the UI thread, so onPostExecute also runs there and
        // the map handoff happens on the main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AsyncTask<DBManager,Integer,Map<Period.Type, Period>> task = new AsyncTask<DBManager,Integer,Map<Period.Type, Period>>() {
                    @Override
                    protected Map<Period.Type, Period> doInBackground(DBManager... params) {
                        SyncDBSession session = null;
                        try {
                            session = new SyncDBSession(params[0]);

                            Map<Period.Type, Period> latestPeriods = new HashMap<Period.Type, Period>();
                            List<PeriodSet> ps = session.queryPeriodSets(SyncDBSession.GET_LATEST_PERIODSET);
                            // Only exactly one result is used. Zero results, several results, or a
                            // null set all yield an empty map, which draws a chart with no period.
                            if (ps.size() == 1) {
                                PeriodSet s = ps.get(0);
                                for (Period p : (s != null) ? s.getPeriods() : new ArrayList<Period>()) {
                                    latestPeriods.put(p.type, p);
                                }
                            }

                            return latestPeriods;
                        } finally {
                            // Closes the session even when the query throws.
                            if (session != null) session.close();
                        }
                    }

                    @Override
                    protected void onPostExecute(Map<Period.Type, Period> result) {
                        // The fragment may have lost its activity or chart while the task ran. In
                        // that case the result is dropped.
                        if (getActivity() != null && mPeriodicFragment != null) {
                            mPeriodicFragment.mLatestPeriods = result;
                            mPeriodicFragment.update();
                        }
                    }
                };
                DBManager dbMgr = null;
                Executor executor = null;
                if (getActivity() != null) {
                    // The cast requires the host to be HomeScreenActivity. Its shared executor
                    // runs this database read.
                    executor = ((HomeScreenActivity)getActivity()).getFetchFromDatabaseExecutor();
                    DiabetesDiaryApplication app = (DiabetesDiaryApplication)getActivity().getApplication();
                    dbMgr = app.getDBInstance();
                }
                // executeOnExecutor exists from API 11. Without an executor, the task falls back
                // to plain execute().
                if (Build.VERSION.SDK_INT >= 11 && executor != null)
                    task.executeOnExecutor(executor, dbMgr);
                else
                    task.execute(dbMgr);
            }
        });
    }

}
