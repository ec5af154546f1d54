/*
 * Shows, on the home screen, the newest non-deleted record of each kind (glucose, insulin,
 * medication, carbs, activity, weight, calories) with its value and age, and opens the record list
 * in edit mode when a row is tapped. Data flows from update(), which runs getSummaryRecords in a
 * background AsyncTask, to onPostExecute, which stores the result in mRecords and calls updateUI.
 * updateUI picks the latest record of each type and fills each row through updateLatestRecord.
 * Refreshes are triggered in onStart, once a minute by a self-reposting runnable, by record
 * broadcasts and by one preference key. onStop removes all three triggers, so onStart and onStop
 * must stay paired.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;
import no.garvavo.diabetesdiary.record.WeightRecord;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class HomeScreenValuesSummaryFragment extends Fragment {

    /**
     * Interval in milliseconds between runs of mUpdateRunnable; 60000 ms is one minute, so the age
     * labels advance even when no new record arrives.
     */
    private static final long PERIODIC_UPDATE_DELAY = 60000L; // Update UI one time per minute

    /**
     * Built in onCreate because it refers to mHandler and reposts itself, so it is only usable
     * after onCreate has run.
     */
    private Runnable mUpdateRunnable;
    /**
     * Records from the last fetch, replaced as a whole in onPostExecute and sorted in place by
     * updateUI; starts empty, so rows stay blank until the first fetch completes.
     */
    private List<Record> mRecords = new ArrayList<Record>();

    /**
     * Registered in onStart for five record-related actions and unregistered in onStop; every
     * match triggers a full refetch, not an incremental one.
     */
    private BroadcastReceiver mNewRecordsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's action and extras are ignored, so every matching broadcast leads to the
            // same refresh.
            update();
        }
    };
    /**
     * Refetches only when the PREF_BG_NAME key changes; changes to other keys show up only at the
     * next minute tick or broadcast.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("PREF_BG_NAME".equals(key)) {
                update();
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that runs onCreate, so
     * mUpdateRunnable runs on that thread.
     */
    protected Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Each run refreshes and then schedules itself again, forming a one-minute loop that lasts
        // until onStop removes it with removeCallbacks.
        mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                update();
                mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View rootview = inflater.inflate(R.layout.home_screen_values_summary_fragment, null);

        // The rootview is also a part of the list button
        ImageButton listBtn = rootview.findViewById(R.id.home_screen_list_btn);
        // Shared by the list button and the root view, so tapping either opens the plain record
        // list without edit mode and logs the tap under the label Fragment.
        final View.OnClickListener listOnClickListener = new OnClickListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), this.getClass().getSimpleName(), "Fragment") {
            @Override
            public void onClick(View v) {
                trackClick();
                startActivity(new Intent(getActivity(), RecordListActivity.class));
            }
        };
        listBtn.setOnClickListener(listOnClickListener);
        listBtn.setOnTouchListener(new Utils.HighLighter());
        // Go to list when touching the root view, so that icons with separate black
        // background color in all rows are clickable too
        rootview.setOnClickListener(listOnClickListener);
        // The root's highlighter is given the list button, so touching anywhere on the summary
        // highlights that button.
        rootview.setOnTouchListener(new Utils.HighLighter((View) rootview.findViewById(R.id.home_screen_list_btn)));

        // 'Follow thread' effect when touching a row
        // Also set buttons on right
        List<View> followingViewsBg = Arrays.asList(
                rootview.findViewById(R.id.home_screen_bg_icon),
                rootview.findViewById(R.id.home_screen_bg_line),
                rootview.findViewById(R.id.home_screen_recent_bg_value),
                rootview.findViewById(R.id.home_screen_bg_value_age)
        );
        // The HighLighter gets the row's icon, line, value and age views so they are highlighted
        // together while the row is touched; each row below repeats this pattern with its own four
        // views.
        rootview.findViewById(R.id.home_screen_bg_area).setOnTouchListener(new Utils.HighLighter(followingViewsBg));
        // A tap logs the click with the label blood_glucose, then opens the record list in edit
        // mode for glucose values.
        rootview.findViewById(R.id.home_screen_bg_area).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), this.getClass().getSimpleName(), "blood_glucose") {
            @Override
            public void onClick(View v) {
                trackClick();
                startRecordListInEditMode(RecordListActivity.EXTRA_EDIT_BLOOD_GLUCOSE_TYPE); // Start editing bg values
            }
        });

        List<View> followingViewsInsulin = Arrays.asList(
                rootview.findViewById(R.id.home_screen_ie_icon),
                rootview.findViewById(R.id.home_screen_ie_line),
                rootview.findViewById(R.id.home_screen_recent_ie_value),
                rootview.findViewById(R.id.home_screen_ie_value_age)
        );
        rootview.findViewById(R.id.home_screen_ie_area).setOnTouchListener(new Utils.HighLighter(followingViewsInsulin));
        // Same pattern for insulin, logged under the label Insulin.
        rootview.findViewById(R.id.home_screen_ie_area).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), this.getClass().getSimpleName(), "Insulin") {
            @Override
            public void onClick(View v) {
                trackClick();
                // Start editing ie values
                startRecordListInEditMode(RecordListActivity.EXTRA_EDIT_INSULIN_TYPE);
            }
        });

        List<View> followingViewsMedication = Arrays.asList(
                rootview.findViewById(R.id.home_screen_medication_icon),
                rootview.findViewById(R.id.home_screen_medication_line),
                rootview.findViewById(R.id.home_screen_recent_medication_value),
                rootview.findViewById(R.id.home_screen_medication_value_age)
                );
        rootview.findViewById(R.id.home_screen_medication_area).setOnTouchListener(new Utils.HighLighter(followingViewsMedication));
        // Medication rows open the list in EXTRA_EDIT_MEDICATION_TYPE mode after logging the tap.
        rootview.findViewById(R.id.home_screen_medication_area).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), this.getClass().getSimpleName(), "Medication") {
            @Override
            public void onClick(View v) {
                trackClick();
                startRecordListInEditMode(RecordListActivity.EXTRA_EDIT_MEDICATION_TYPE);
            }
        });

        List<View> followingViewsAct = Arrays.asList(
                rootview.findViewById(R.id.home_screen_act_icon),
                rootview.findViewById(R.id.home_screen_act_line),
                rootview.findViewById(R.id.home_screen_recent_act_value),
                rootview.findViewById(R.id.home_screen_act_value_age)
        );
        rootview.findViewById(R.id.home_screen_act_area).setOnTouchListener(new Utils.HighLighter(followingViewsAct));
        rootview.findViewById(R.id.home_screen_act_area).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), this.getClass().getSimpleName(), "Physical_activity") {
            @Override
            public void onClick(View v) {
                trackClick();
                startRecordListInEditMode(RecordListActivity.EXTRA_EDIT_ACTIVITY_TYPE); // Start editing activity values
            }
        });

        List<View> followingViewsCarb = Arrays.asList(
                rootview.findViewById(R.id.home_screen_carb_icon),
                rootview.findViewById(R.id.home_screen_carb_line),
                rootview.findViewById(R.id.home_screen_recent_carb_value),
                rootview.findViewById(R.id.home_screen_carb_value_age)
        );
        rootview.findViewById(R.id.home_screen_carb_area).setOnTouchListener(new Utils.HighLighter(followingViewsCarb));
        // Carbohydrate rows log under Carbs and open the list in carb edit mode.
        rootview.findViewById(R.id.home_screen_carb_area).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getActivity().getApplication(), this.getClass().getSimpleName(), "Carbs") {
            @Override
            public void onClick(View v) {
                trackClick();
                startRecordListInEditMode(RecordListActivity.EXTRA_EDIT_CARB_TYPE); // Start editing carb values
            }
        });

        List<View> followingViewsCal = Arrays.asList(
                rootview.findViewById(R.id.home_screen_cal_icon),
                rootview.findViewById(R.id.home_screen_cal_line),
                rootview.findViewById(R.id.home_screen_recent_cal_value),
                rootview.findViewById(R.id.home_screen_cal_value_age)
        );
        rootview.findViewById(R.id.home_screen_cal_area).setOnTouchListener(new Utils.HighLighter(followingViewsCal));
        // Unlike the rows above, the calories and weight rows use a plain listener, so their taps
        // are not logged through trackClick.
        rootview.findViewById(R.id.home_screen_cal_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGraphActivity(RecordListActivity.EXTRA_EDIT_CALORIE_TYPE); // Start editing calorie values
            }
        });

        List<View> followingViewsWeight = Arrays.asList(
                rootview.findViewById(R.id.home_screen_weight_icon),
                rootview.findViewById(R.id.home_screen_weight_line),
                rootview.findViewById(R.id.home_screen_recent_weight_value),
                rootview.findViewById(R.id.home_screen_weight_value_age)
        );
        rootview.findViewById(R.id.home_screen_weight_area).setOnTouchListener(new Utils.HighLighter(followingViewsWeight));
        rootview.findViewById(R.id.home_screen_weight_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGraphActivity(RecordListActivity.EXTRA_EDIT_WEIGHT_TYPE); // Start editing weight values
            }
        });

        return rootview;
    }

    /**
     * Delegates directly to startRecordListInEditMode, so it opens RecordListActivity in edit mode
     * for the given type.
     */
    private void startGraphActivity(int editModeType) {
        // Show number list for user tailoring
        startRecordListInEditMode(editModeType);
    }

    /**
     * Sets the boolean extra editmode to true and puts the RecordListActivity.EXTRA_EDIT_*
     * constant passed by the row handler into editmodetype.
     */
    private void startRecordListInEditMode(int editModeType) {
        Intent listIntent = new Intent(getActivity(), RecordListActivity.class);
        listIntent.putExtra("editmode", true);
        listIntent.putExtra("editmodetype", editModeType);
        startActivity(listIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes at once so the rows are current when shown, because the periodic runnable is
        // only posted with a full minute's delay further down.
        update();
        Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");
        filter.addAction("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_MANUALLY");
        filter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE");
        filter.addAction("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_EXT_DATASOURCE");
        filter.addAction("no.garvavo.diabetesdiary.action.DATABASE_IMPORTED");
        // Only senders holding the permission named by action_broadcast_permission_name can
        // deliver these broadcasts to the receiver.
        getActivity().registerReceiver(mNewRecordsReceiver, filter, getString(R.string.action_broadcast_permission_name), null);
        // Posted with a delay rather than run at once, because update() was already called above.
        mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the runnable ends the self-reposting loop; without this the handler would keep
        // refreshing after the fragment stops, and the next onStart would add a second loop.
        mHandler.removeCallbacks(mUpdateRunnable);
        getActivity().unregisterReceiver(mNewRecordsReceiver);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    private void update() {
        // Queries the database on a background thread and applies the result on the UI thread in
        // onPostExecute.
        AsyncTask<DBManager, Void, List<Record>> task = new AsyncTask<DBManager, Void, List<Record>>() {
            @Override
            protected List<Record> doInBackground(DBManager... args) {
                SyncDBSession session = null;
                try {
                    // A session is opened for each fetch and closed in finally even if a query
                    // throws.
                    session = new SyncDBSession(args[0]); // args[0] is dbinstance
                    return getSummaryRecords(session);
                } finally {
                    if (session != null) {
                        session.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(List<Record> result) {
                // Runs on the main thread, so mRecords is only replaced there, and updateUI reads
                // it on the same thread.
                mRecords = result;
                updateUI();
            }
        };

        DBManager dbInstance = null;
        Executor fetchDBExecutor = null;
        // Without an attached activity, neither the executor nor the database instance is
        // obtained, and the task falls back to execute below.
        if (getActivity() != null) {
            fetchDBExecutor = ((HomeScreenActivity) getActivity()).getFetchFromDatabaseExecutor();
            dbInstance = ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance();
        }

        // executeOnExecutor exists from Honeycomb on; when it is available and the activity
        // supplies an executor, the fetch runs there, otherwise on AsyncTask's default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && fetchDBExecutor != null) {
            task.executeOnExecutor(fetchDBExecutor, dbInstance);
        } else {
            task.execute(dbInstance);
        }
    }

    private void updateUI() {
        // The result can arrive after the view is destroyed; returning early avoids looking up
        // views that no longer exist.
        if (getView() == null)
            return;

        // Show the rows the user's actually monitoring
        boolean showGlucoseRow = no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringBloodGlucose(getActivity());
        // Each row is shown or hidden by the user's monitoring preference; hidden rows still have
        // their text filled below.
        boolean showInsulinRow = no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringInsulin(getActivity());
        boolean showWeightRow = no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringWeight(getActivity());
        boolean showActivityRow = no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringActivity(getActivity());
        boolean showCarbsRow = no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringCarbs(getActivity());
        boolean showCaloriesRow = no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringCalories(getActivity());
        boolean showMedicationRow = no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringMedication(getActivity());
        ((RelativeLayout) getView().findViewById(R.id.home_screen_bg_area)).setVisibility(showGlucoseRow ? View.VISIBLE : View.GONE);
        ((RelativeLayout) getView().findViewById(R.id.home_screen_ie_area)).setVisibility(showInsulinRow ? View.VISIBLE : View.GONE);
        ((RelativeLayout) getView().findViewById(R.id.home_screen_medication_area)).setVisibility(showMedicationRow ? View.VISIBLE : View.GONE);
        ((RelativeLayout) getView().findViewById(R.id.home_screen_weight_area)).setVisibility(showWeightRow ? View.VISIBLE : View.GONE);
        ((RelativeLayout) getView().findViewById(R.id.home_screen_act_area)).setVisibility(showActivityRow ? View.VISIBLE : View.GONE);
        ((RelativeLayout) getView().findViewById(R.id.home_screen_carb_area)).setVisibility(showCarbsRow ? View.VISIBLE : View.GONE);
        ((RelativeLayout) getView().findViewById(R.id.home_screen_cal_area)).setVisibility(showCaloriesRow ? View.VISIBLE : View.GONE);

        // Sorting oldest first means that each type's variable ends up holding its newest record,
        // since later assignments in the loop overwrite earlier ones; for example, glucose records
        // with secs 100 and 200 leave gr at the one with 200.
        Collections.sort(mRecords, RecordDateComparator.OLDEST_FIRST);
        GlucoseRecord gr = null;
        InsulinRecord ir = null;
        MedicationRecord mr = null;
        CarbRecord cr = null;
        ActivityRecord ar = null;
        WeightRecord wr = null;
        CaloriesRecord cals = null;
        // Branch order matters: CaloriesRecord is tested before ActivityRecord, so a record that
        // is an instance of both goes into the calories row.
        for (Record r : mRecords) {
            if (r instanceof GlucoseRecord) {
                gr = (GlucoseRecord) r;
            } else if (r instanceof InsulinRecord) {
                ir = (InsulinRecord) r;
            } else if (r instanceof MedicationRecord) {
                mr = (MedicationRecord) r;
            } else if (r instanceof CarbRecord) {
                cr = (CarbRecord) r;
            } else if (r instanceof CaloriesRecord) {
                cals = (CaloriesRecord) r;
            } else if (r instanceof ActivityRecord) {
                ar = (ActivityRecord) r;
            } else if (r instanceof WeightRecord) {
                wr = (WeightRecord) r;
            } else if (r instanceof CaloriesRecord) {
                cals = (CaloriesRecord) r;
            }
        }

        // Update summary views for the latest records of each type
        updateLatestRecord(gr, R.id.home_screen_recent_bg_value, R.id.home_screen_bg_value_age);
        // Each call passes one row's value and age view ids; a null record, meaning none of that
        // type was fetched, clears both views.
        updateLatestRecord(ir, R.id.home_screen_recent_ie_value, R.id.home_screen_ie_value_age);
        updateLatestRecord(mr, R.id.home_screen_recent_medication_value, R.id.home_screen_medication_value_age);
        updateLatestRecord(cr, R.id.home_screen_recent_carb_value, R.id.home_screen_carb_value_age);
        updateLatestRecord(ar, R.id.home_screen_recent_act_value, R.id.home_screen_act_value_age);
        updateLatestRecord(wr, R.id.home_screen_recent_weight_value, R.id.home_screen_weight_value_age);
        updateLatestRecord(cals, R.id.home_screen_recent_cal_value, R.id.home_screen_cal_value_age);
    }

    /**
     * Formats the value with the UnitTools overload for the record's type and computes its age
     * relative to now, then writes both into the given TextViews; it relies on getView() being
     * non-null, which updateUI has checked.
     */
    private void updateLatestRecord(Record latest, int id_record_value, int id_record_age) {
        String unit = "", age = "";
        // Only the glucose formatter also takes the activity.
        if (latest instanceof GlucoseRecord) {
            unit = UnitTools.formatValueShort(getActivity(), (GlucoseRecord) latest);
        } else if (latest instanceof InsulinRecord) {
            unit = UnitTools.formatValueShort((InsulinRecord) latest);
        } else if (latest instanceof MedicationRecord) {
            unit = UnitTools.formatValueShort((MedicationRecord) latest);
        } else if (latest instanceof CarbRecord) {
            unit = UnitTools.formatValueShort((CarbRecord) latest);
        } else if (latest instanceof CaloriesRecord) {
            unit = UnitTools.formatValueShort((CaloriesRecord) latest);
        } else if (latest instanceof ActivityRecord) {
            unit = UnitTools.formatValueShort((ActivityRecord) latest);
        } else if (latest instanceof WeightRecord) {
            unit = UnitTools.formatValueShort((WeightRecord) latest);
        } else if (latest instanceof CaloriesRecord) {
            unit = UnitTools.formatValueShort((CaloriesRecord) latest);
        }

        long now = System.currentTimeMillis();
        // Adds the default time zone's offset to the current UTC time before converting to
        // seconds, so the comparison with latest.secs uses local-clock seconds; for example, now
        // 10,000,000 ms plus offset 3,600,000 ms gives 13,600 s, and a record with secs 13,000 is
        // 600 s old.
        int nowInSecs = (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000);
        if (latest != null) {
            // The difference in seconds is handed to Utils.prettyRecordAge to produce the
            // displayed age text.
            int age_in_secs = nowInSecs - latest.secs;
            age = Utils.prettyRecordAge(getActivity(), age_in_secs).toString();
        }
        ((TextView) getView().findViewById(id_record_value)).setText(unit);
        ((TextView) getView().findViewById(id_record_age)).setText(age);
    }

    /**
     * Fetch the newest records of each type
     */
    private List<Record> getSummaryRecords(SyncDBSession db) {
        // Each query below selects non-deleted records of one kind, newest first by RECORD_SECS,
        // with Query.limit(1). An empty result adds nothing. The order of addition does not matter
        // because updateUI sorts by date.
        List<Record> latestRecords = new ArrayList<Record>();

        latestRecords.addAll(db.queryRecords(GlucoseRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                Query.limit(1)));

        // This query covers both ActivityRecord and ContinuousActivityRecord, passed as an
        // anonymous HashSet filled in an instance initializer.
        latestRecords.addAll(db.queryRecords(new HashSet<Class<? extends Record>>() {{
                    add(ActivityRecord.class);
                    add(ContinuousActivityRecord.class);
                }},
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                Query.limit(1)));

        latestRecords.addAll(db.queryRecords(InsulinRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                Query.limit(1)));

        latestRecords.addAll(db.queryRecords(CarbRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                Query.limit(1)));

        latestRecords.addAll(db.queryRecords(MedicationRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                Query.limit(1)));

        latestRecords.addAll(db.queryRecords(WeightRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                Query.limit(1)));

        latestRecords.addAll(db.queryRecords(CaloriesRecord.class,
                Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                Query.limit(1)));

        // Becomes the doInBackground result that onPostExecute stores in mRecords.
        return latestRecords;
    }
}
