/*
 * Shows the fasting glucose value for each of the last five days as a row of cells, with the
 * oldest day on the left and today on the right. Refreshes run on start, every minute, when
 * new-record broadcasts arrive, and when the unit-name preference changes. Each refresh fetches
 * records through FastingBloodGlucoseHelpers on a background task, and updateUI rebuilds all cells
 * on the UI thread. Each cell shows the newest reading from its day with an icon chosen by target
 * range, or stays blank if that day has no reading.
 */
package no.garvavo.diabetesdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import no.garvavo.diabetesdiary.chart.FastingGlucoseChartActivity;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

/**
 * Displays fasting glucose values for the last 5 days
 */
public class HomeScreenFastingBloodGlucoseFragment extends Fragment {

    /**
     * 60 * 1000 = 60000 ms between periodic refreshes.
     */
    private static final long PERIODIC_UPDATE_DELAY = 60 * 1000; // Update every minute.
    /**
     * Used as the number of days to fetch and as the loop count in updateUI. The switch there
     * labels counts 5 and 4 as today and yesterday, so it assumes this value is 5.
     */
    private static final int NR_DAYS = 5;

    private Handler mHandler;
    private Runnable mUpdateRunnable;


    private BroadcastReceiver mNewRecordsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private OnSharedPreferenceChangeListener mSharedPreferenceListener = new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A unit-name change refreshes at once so the values show in the new unit.
            if ("PREF_BG_NAME".equals(key)) {
                update();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_screen_fasting_blood_glucose, null);
        // A click anywhere on the card opens the fasting glucose chart screen.
        v.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getActivity().getApplication(), getClass().getSimpleName(), "OpenGlucoseChartActivity") {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FastingGlucoseChartActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Reposts itself after each run, looping every minute until onStop removes it.
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                update();
                mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        update();

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");
        filter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE");
        filter.addAction("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_EXT_DATASOURCE");
        filter.addAction("no.garvavo.diabetesdiary.action.DATABASE_IMPORTED");
        // Broadcasts are delivered only from senders holding the app's permission.
        getActivity().registerReceiver(mNewRecordsReceiver, filter, getString(R.string.action_broadcast_permission_name), null);
        mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY); // Update every minute.
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mUpdateRunnable);
        getActivity().unregisterReceiver(mNewRecordsReceiver);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    private void update() {
        AsyncTask<DBManager, Void, List<Record>> task = new AsyncTask<DBManager, Void, List<Record>>() {
            @Override
            protected List<Record> doInBackground(DBManager... params) {
                DBManager dbManager = params[0];
                // Passes NR_DAYS as the number of days to fetch.
                return FastingBloodGlucoseHelpers.getFastingBloodGlucose(dbManager, NR_DAYS);
            }

            @Override
            protected void onPostExecute(List<Record> result) {
                // Runs on the UI thread. updateUI returns early if the view is already gone.
                updateUI(result);
            }
        };

        DBManager dbManager = null;
        Executor executor = null;
        if (getActivity() != null) {
            executor = ((HomeScreenActivity) getActivity()).getFetchFromDatabaseExecutor();
            dbManager = ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance();
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (executor != null)) {
            task.executeOnExecutor(executor, new DBManager[]{dbManager});
        } else {
            task.execute(new DBManager[]{dbManager});
        }
    }

    private void updateUI(List<Record> result) {
        if (getView() == null) {
            return; // Fragment view is destroyed.
        }

        ViewGroup container = (ViewGroup) getView().findViewById(R.id.numbers_container);
        // Clears the old cells so repeated refreshes don't append duplicates.
        container.removeAllViews();

        // The explanation text is shown only when no records came back.
        if(result.size() == 0) {
    		getView().findViewById(R.id.explanation_text).setVisibility(View.VISIBLE);
    	}
    	else {
    		getView().findViewById(R.id.explanation_text).setVisibility(View.INVISIBLE);
    	}
        
        
        Calendar calendar = new GregorianCalendar();
        String label;
        // Sorting newest first, together with the break below, makes each cell show the latest
        // reading of its day. This sorts the passed list in place.
        Collections.sort(result, RecordDateComparator.NEWEST_FIRST);
        // Counts down from NR_DAYS while calendar steps back from today. Example: i = 5 is today,
        // i = 4 is yesterday, and i = 3 is two days ago, labelled by weekday.
        for (int i = NR_DAYS; i > 0; i--) {
            switch (i) {
                case 5:
                    label = getResources().getString(R.string.today);
                    break;
                case 4:
                    label = getResources().getString(R.string.yesterday);
                    break;
                default:
                    String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
                    // Capitalises the first letter of the localized weekday name.
                    label = Character.toUpperCase(weekday.charAt(0)) + weekday.substring(1);
                    break;
            }
            View numberLayout = getActivity().getLayoutInflater().inflate(R.layout.home_screen_fasting_bg_number, container, false);
            // Inserting at index 0 pushes earlier-added days right, so today ends up rightmost and
            // the oldest day leftmost.
            container.addView(numberLayout, 0);

            ((TextView) numberLayout.findViewById(R.id.value)).setText("");
            ((TextView) numberLayout.findViewById(R.id.time)).setText(label);
            // The icon stays hidden unless a reading for this day is found.
            numberLayout.findViewById(R.id.glucose_icon_image).setVisibility(View.INVISIBLE);

            for (Record record : result) {
                if (!(record instanceof GlucoseRecord)) {
                    continue;
                }
                Calendar recordCalendar = new GregorianCalendar();
                // secs is widened to long before multiplying by 1000 so the millisecond value
                // cannot overflow an int.
                recordCalendar.setTimeInMillis(((long) record.secs)*1000);

                // Check if record is from this day.
                if (recordCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    recordCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                    numberLayout.findViewById(R.id.glucose_icon_image).setVisibility(View.VISIBLE);

                    ((TextView) numberLayout.findViewById(R.id.value)).setText(UnitTools.formatValueShort(getActivity(), (GlucoseRecord) record));

                    int bloodGlucose = ((GlucoseRecord) record).getValue();
                    // If none of the three range checks holds, the icon is shown with the layout's
                    // own image.
                    if (FastingBloodGlucoseHelpers.isFastingGlucoseInTargetRange(bloodGlucose)) {
                        ((ImageView) numberLayout.findViewById(R.id.glucose_icon_image)).setImageResource(R.drawable.blood_glucose_drop_medium_normal_no_times);
                    } else if (FastingBloodGlucoseHelpers.isFastingGlucoseBelowTargetRange(bloodGlucose)) {
                        ((ImageView) numberLayout.findViewById(R.id.glucose_icon_image)).setImageResource(R.drawable.blood_glucose_drop_medium_low_no_times);
                    } else if (FastingBloodGlucoseHelpers.isFastingGlucoseAboveTargetRange(bloodGlucose)) {
                        ((ImageView) numberLayout.findViewById(R.id.glucose_icon_image)).setImageResource(R.drawable.blood_glucose_drop_medium_high_no_times);
                    }
                    // Stops at the first match, which is the newest reading because of the sort.
                    break;
                }
            }
            // Steps one calendar day back. Adding to DAY_OF_MONTH rolls over month and year
            // boundaries.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
    }
}
