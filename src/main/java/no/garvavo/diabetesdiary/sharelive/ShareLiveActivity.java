/*
 * Runs a live-sharing session in which the diary polls a share server over HTTP and sends chosen
 * diary records when a remote viewer asks for them. The share button creates a
 * ShareLiveTransaction, and an HttpClientRunner sends its pending payload on a background thread.
 * The runner parses the reply's CMD and PAYLOAD into a new transaction that keeps the same cookie
 * store, and onPostExecute makes it current and dispatches it. An empty command delivers the
 * session code and viewer URL. A DATA command opens a dialog, and the dialog's accept or deny
 * callback sends the records JSON, which starts the next round. Two fragments, an initial page and
 * an "in_session" page on the back stack, show the session state, and leaving the in-session page
 * cancels the running request.
 */
package no.garvavo.diabetesdiary.sharelive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miderix.qoe.Metered;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.FiStarQoEIntegration;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.goals.GoalsManager;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.WeightRecord;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener for the data-send dialog, whose accept and deny callbacks resume
 * polling through the current transaction.
 */
public class ShareLiveActivity extends DiabetesDiaryActivity implements DataSendDialogFragment.DataSendDialogListener {
    private static final String TAG = LogUtils.makeLogTag("ShareLiveActivity");

    /**
     * Page ids accepted by showFragment; any other value makes it do nothing.
     */
    private static final int PAGE_INITIAL = 1;
    private static final int PAGE_IN_SESSION = 2;

    /**
     * Keys read from the server's session-setup payload.
     */
    private static final String DSL_SESSION_KEY_NAME = "DSLKEY";
    private static final String DSL_VIEWER_URL_NAME = "DSLVIEWERURL";
    private static final String DSL_RECORD_ARRAY_NAME = "RECORDS_ARRAY";
    private static final String DSL_USER_ARRAY_NAME = "USER";
    private static final String DSL_GOALS_ARRAY_NAME = "GOALS";
    /**
     * CMD and PAYLOAD are read from each server reply, and DATE_FROM and DATE_TO from a DATA
     * payload; RECORDS_ARRAY, USER and GOALS are written into the reply this class sends.
     */
    private static final String DSL_COMMAND_NAME = "CMD";
    private static final String DSL_COMMAND_DATA = "DATA";
    private static final String DSL_ARG_DATE_FROM = "DATE_FROM";
    private static final String DSL_ARG_DATE_TO = "DATE_TO";
    private static final String DSL_PAYLOAD_NAME = "PAYLOAD";
    private static final String DSL_METADATA_NAME = "METADATA";

    /**
     * Bit flags for the share filter, 2^0 through 2^8, that is 1, 2, 4 up to 256; they are ORed
     * together, so comments plus blood glucose is 1 | 2 = 3.
     */
    private static final int FILTER_BASE = 2;
    public static final int FILTER_COMMENTS = (int)Math.pow(FILTER_BASE, 0);
    public static final int FILTER_BLOODGLUCOSE = (int)Math.pow(FILTER_BASE, 1);
    public static final int FILTER_ACTIVITY = (int)Math.pow(FILTER_BASE, 2);
    public static final int FILTER_INSULIN = (int)Math.pow(FILTER_BASE, 3);
    public static final int FILTER_CARBOHYDRATES = (int)Math.pow(FILTER_BASE, 4);
    public static final int FILTER_CALORIES = (int)Math.pow(FILTER_BASE, 5);
    public static final int FILTER_GOALS = (int)Math.pow(FILTER_BASE, 6);
    public static final int FILTER_WEIGHT = (int)Math.pow(FILTER_BASE, 7);
    public static final int FILTER_MED = (int)Math.pow(FILTER_BASE, 8);

    /**
     * Values written into each record's TYPE field by createJsonFromRecords.
     */
    private static final String RECORD_TYPE_BLOODGLUCOSE_NAME = "GLUC";
    private static final String RECORD_TYPE_ACTIVITY_NAME = "ACT";
    private static final String RECORD_TYPE_STEPS_NAME = "STEPS";
    private static final String RECORD_TYPE_INSULIN_NAME = "INS";
    private static final String RECORD_TYPE_CARBOHYDRATES_NAME = "CARB";
    private static final String RECORD_TYPE_CALORIES_NAME = "CALS";
    private static final String RECORD_TYPE_WEIGHT_NAME = "WEIGHT";
    private static final String RECORD_TYPE_MED_NAME = "MED";
    /**
     * Usage and quality metering; registered in onCreate, and its service runs only between
     * onStart and onStop.
     */
    private Metered mMetered;

    private final String DSL_DATASEND_DIALOG_FRAGMENT_TAG = "DSL_DATASEND_DIALOG_FRAGMENT_TAG";

    /**
     * Holds the transaction for the current round of polling; null means no session is running.
     * onPostExecute replaces it after every round, so it never points at a finished round for
     * long.
     */
    private ShareLiveTransaction mCurrentTransaction;
    /**
     * Session code and viewer URL from the server's setup payload; InSessionFragment reads them
     * when it builds its view, so a recreated page shows them again.
     */
    private String mReceivedCode;
    private String mReceivedUrl;
    /**
     * Last filter the user chose, passed to the next request dialog as its starting choice; a
     * denial resets it to 0.
     */
    private int mDataSendFilter = 0;

    /**
     * False from onSaveInstanceState until onStart, because showing a DialogFragment commits a
     * fragment transaction, and that throws IllegalStateException once state has been saved.
     */
    private boolean mCanShowRequestDialog = false;
    /**
     * Request dialog that arrived while dialogs could not be shown; onStart shows it and clears
     * it.
     */
    private DialogFragment mPendingRequestDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DiabetesDiaryApplication)getApplication()).trackScreenView(this.getClass().getName(), this.getClass().getName());
        setContentView(R.layout.share_live_activity);
        
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mCanShowRequestDialog = true;

        // Registration must happen before onStart starts the metering service.
        mMetered = FiStarQoEIntegration.getMetered((DiabetesDiaryApplication)getApplication());
        mMetered.registerApplication(getContentResolver(), "Norway-DiabetesDiary-Android");

        if (savedInstanceState == null) {
            /*
             * This is called because savedInstanceState is null only when we
             * start this activity from scratch.
             */
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Enter, exit, pop-enter and pop-exit animations; the same set is used when the
            // in-session page is pushed.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.container, new InitialPageFragment());
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCanShowRequestDialog = true;
        // A data request that arrived while the activity was stopped is shown now instead of being
        // lost.
        if( mPendingRequestDialog != null ) {
            mPendingRequestDialog.show(getSupportFragmentManager(), DSL_DATASEND_DIALOG_FRAGMENT_TAG);
            mPendingRequestDialog = null;
        }
        mMetered.startQoEService(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMetered.stopQoEService(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Cleared before super so that no request dialog is committed after state is saved.
        mCanShowRequestDialog = false;
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Aborts any request still in flight so that no reply is handled after the activity is
		// gone.
		if( mCurrentTransaction != null ) {
			mCurrentTransaction.cancelTransaction();
			mCurrentTransaction = null;
		}
	}

    /**
     * Returns null while the in-session page is not showing, so the status setters below do
     * nothing then.
     */
    private Fragment getInSessionFragment() {
        return getSupportFragmentManager().findFragmentByTag("in_session");
    }

    /**
     * Shows the waiting text and an indeterminate progress bar while the long request waits for
     * the viewer's next command.
     */
    private void setStatusWaitingForRequest() {
        Fragment f = getInSessionFragment();
        if( f != null && f.getView().findViewById(R.id.progressbar_text) != null ) {
            f.getView().findViewById(R.id.progressbar_text).setVisibility(View.VISIBLE);
            ((TextView)f.getView().findViewById(R.id.progressbar_text)).setText(R.string.share_live_session_waiting_for_request);
            ((ProgressBar)f.getView().findViewById(R.id.progressbar)).setIndeterminate(true);
        }
    }

    /**
     * Keeps the same text but hides it and stops the progress animation; used while a request
     * dialog is open and after a network error.
     */
    private void setStatusInactive() {
        Fragment f = getInSessionFragment();
        if( f != null && f.getView().findViewById(R.id.progressbar_text) != null ) {
            f.getView().findViewById(R.id.progressbar_text).setVisibility(View.INVISIBLE);
            ((TextView)f.getView().findViewById(R.id.progressbar_text)).setText(R.string.share_live_session_waiting_for_request);
            ((ProgressBar)f.getView().findViewById(R.id.progressbar)).setIndeterminate(false);
        }
    }

    /**
     * Starts a session with a fresh cookie store and the provider URL. It switches to the
     * in-session page at once, before the server has answered, so the code and URL fill in later
     * through updateSessionData.
     */
    View.OnClickListener mShareButtonClickListener
        = new OnClickListenerStats((DiabetesDiaryApplication)getApplication(), getClass().getSimpleName(), "StartSharingSession") {
            @Override
            public void onClick(View v) {
                mMetered.logFeatureStart("share_data");
                mMetered.logUserInput("start_session_button_click");
                // A null cookie store makes the constructor create a new one, which starts a new
                // server-side session.
                mCurrentTransaction = new ShareLiveTransaction(null,((DiabetesDiaryApplication)getApplication()).getShareLiveProviderURL());
                mCurrentTransaction.startShareLiveSession();
                showFragment(PAGE_IN_SESSION);
            }
        };

    private void updateSessionData(String url, String code) {
        // Null checks are needed because these views exist only while the in-session page is
        // showing.
        if (findViewById(R.id.share_live_url) != null) {
            ((TextView)findViewById(R.id.share_live_url)).setText(url);
        }
        if (findViewById(R.id.share_live_code) != null) {
            ((TextView)findViewById(R.id.share_live_code)).setText(code);
        }
    }

    /**
     * Handles only two moves. With an empty back stack, PAGE_IN_SESSION pushes the in-session
     * page. With "in_session" on top, PAGE_INITIAL pops it. Every other combination is a no-op, so
     * pressing start twice or ending twice does not stack or pop extra pages.
     */
    private void showFragment(int page) {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (page == PAGE_IN_SESSION) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                ft.replace(R.id.container, new InSessionFragment(), "in_session");
                ft.addToBackStack("in_session");
                ft.commit();
            }
        }
        else {
            // Name of the top back stack entry, which is the tag given to addToBackStack.
            String currentPageName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName();
            if ("in_session".equals(currentPageName) && page == PAGE_INITIAL) {
                /* Going out of session page should always stop the session. */
                mReceivedUrl = "";
                mReceivedCode = "";
                // Popping destroys InSessionFragment, whose onDestroy cancels the transaction if
                // it is still set.
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    private void showSuccessfulEndToast() {
        Toast.makeText(this, R.string.share_live_session_has_ended, Toast.LENGTH_SHORT).show();
    }

    /* Initial Page */
    public static class InitialPageFragment extends Fragment {
        /**
         * Assumes the host is ShareLiveActivity and reuses its share listener.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.share_live_activity_initial_page, container, false);
            rootView.findViewById(R.id.share_live_share_button)
                .setOnClickListener(((ShareLiveActivity)getActivity()).mShareButtonClickListener);
            return rootView;
        }
    }

    /* In session page */
    public static class InSessionFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.share_live_activity_in_session_page, container, false);
            rootView.findViewById(R.id.share_live_share_stop_button)
                .setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication)getShareLiveActivity()
                                                             .getApplication(), getClass().getSimpleName(),"HideSearch") {
                        @Override
                        public void onClick(View v) {
                            // Cancels first and clears the field, so that the fragment's
                            // onDestroy, run by the pop below, does not cancel again or show a
                            // second toast.
                            if (getShareLiveActivity().mCurrentTransaction != null) {
                                Log.d(TAG, "Stop button: Cancel session transaction");
                                getShareLiveActivity().mCurrentTransaction.cancelTransaction();
                                getShareLiveActivity().mCurrentTransaction = null;
                            }
                            getShareLiveActivity().showFragment(PAGE_INITIAL);
                            getShareLiveActivity().showSuccessfulEndToast();
                            getShareLiveActivity().mMetered.logUserInput("stop_session_button_click");
                            getShareLiveActivity().mMetered.logFeatureCompleted("share_data");
                            getShareLiveActivity().mMetered.logFireQuestionnaire("share_data");
                        }
                    });

            ((TextView)rootView.findViewById(R.id.share_live_url)).setText(getShareLiveActivity().mReceivedUrl);
            ((TextView)rootView.findViewById(R.id.share_live_code)).setText(getShareLiveActivity().mReceivedCode);

            // A restored flag means a session was running before the activity was recreated. The
            // new activity has no transaction, so the user is told that the session ended and is
            // sent back to the initial page.
            if (savedInstanceState != null) {
                boolean had_active_session = savedInstanceState.getBoolean("had_active_session");
                if (had_active_session) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.share_live_session_has_ended);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getShareLiveActivity().showFragment(PAGE_INITIAL);
                            }
                        });
                    builder.show();
                }
            }

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // Records whether a session was running, for the restore check in onCreateView.
            savedInstanceState.putBoolean("had_active_session", getShareLiveActivity().mCurrentTransaction != null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            /* Stop any active session if we have been killed by Android's
               memory management or if application is quit with 'back'.
            */
            if (getShareLiveActivity().mCurrentTransaction != null) {
                Log.d(TAG, "onDestroy: Cancel session transaction");
                getShareLiveActivity().mCurrentTransaction.cancelTransaction();
                getShareLiveActivity().mCurrentTransaction = null;
                getShareLiveActivity().showSuccessfulEndToast();
            }
        }

        private ShareLiveActivity getShareLiveActivity() {
            return (ShareLiveActivity)getActivity();
        }
    }

    /**
     * Builds the reply for a data request from records in the range, optional goals and user
     * fields. For example, filter 3 sends glucose records with comments and no goals. On a
     * JSONException it returns whatever keys were already added.
     */
    public String getJsonData(Calendar dateFrom, Calendar dateTo, int filter) {
        JSONObject jsonResponse = new JSONObject();

        try {
            List<Record> records = fetchRecords(dateFrom, dateTo, filter);
            // The comments bit only decides whether the COMMENT field is added; it does not select
            // any records.
            jsonResponse.put(DSL_RECORD_ARRAY_NAME, createJsonFromRecords(records, (filter & FILTER_COMMENTS) > 0));
            GoalsManager gm = GoalsManager.getInstance();
            JSONArray goals;
            // GOALS is omitted, not sent empty, when the bit is clear or no goals exist.
            if ((filter & FILTER_GOALS) > 0
                && gm.getGoals() != null
                && !gm.getGoals().isEmpty()) {
                goals = gm.getJSONGoals();
                jsonResponse.put(DSL_GOALS_ARRAY_NAME, goals);
            }
            jsonResponse.put(DSL_USER_ARRAY_NAME, createJSONUser(this));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonResponse.toString();
    }

    /**
     * Any exception is logged and the partly filled object is returned, so the USER entry is
     * always present even if it is empty.
     */
    private static JSONObject createJSONUser(Context c){
        JSONObject jo = new JSONObject();
        try {
            TailoringPreferences tailoringPrefs = new TailoringPreferences(c);
            jo.put("ID", tailoringPrefs.getIdentificationCode());
            jo.put("DM", PreferenceManager.getDiabetesType(c));
            jo.put("useIns", PreferenceManager.getUserTakeInsulin(c));
        } catch (Exception e) {
            Log.e("DSL", "Error wrapping records in json: "+e);
        }
        return jo;
    }

    /**
     * Turns each record into an object with SECS, TYPE, VALUE and, when asked, COMMENT. The first
     * matching instanceof branch wins, and a record of a class no branch matches adds nothing. An
     * exception stops the loop, and the array keeps only the entries already added.
     */
    public static JSONArray createJsonFromRecords(List<Record> records, boolean include_record_comments) {
        JSONArray data = new JSONArray();
        try {
            for (Record r : records) {
                if (r instanceof GlucoseRecord) {
                    JSONObject jo = new JSONObject();
                    if (include_record_comments) {
                        jo.put("COMMENT",r.comments);
                    }
                    jo.put("SECS", r.secs);
                    jo.put("TYPE", RECORD_TYPE_BLOODGLUCOSE_NAME);
                    jo.put("VALUE", ((GlucoseRecord) r).getValue());
                    data.put(jo);
                } else if (r instanceof InsulinRecord) {
                    JSONObject jo = new JSONObject();
                    if (include_record_comments) {
                        jo.put("COMMENT",r.comments);
                    }
                    jo.put("SECS", r.secs);
                    jo.put("TYPE", RECORD_TYPE_INSULIN_NAME);
                    jo.put("VALUE", ((InsulinRecord) r).units);
                    data.put(jo);
                } else if (r instanceof ActivityRecord) {
                    JSONObject jo = new JSONObject();
                    if (include_record_comments) {
                        jo.put("COMMENT",r.comments);
                    }
                    jo.put("SECS", r.secs);
                    jo.put("TYPE", RECORD_TYPE_ACTIVITY_NAME);
                    jo.put("VALUE", ((ActivityRecord) r).getValue());
                    data.put(jo);
                } else if (r instanceof CarbRecord) {
                    JSONObject jo = new JSONObject();
                    if (include_record_comments) {
                        jo.put("COMMENT",r.comments);
                    }
                    jo.put("SECS", r.secs);
                    jo.put("TYPE", RECORD_TYPE_CARBOHYDRATES_NAME);
                    jo.put("VALUE", ((CarbRecord) r).getValue());
                    data.put(jo);
                } else if (r instanceof CaloriesRecord) {
                    JSONObject jo = new JSONObject();
                    if (include_record_comments) {
                        jo.put("COMMENT",r.comments);
                    }
                    jo.put("SECS", r.secs);
                    jo.put("TYPE", RECORD_TYPE_CALORIES_NAME);
                    jo.put("VALUE", ((CaloriesRecord) r).getValue());
                    data.put(jo);
                } else if (r instanceof WeightRecord) {
                    JSONObject jo = new JSONObject();
                    if (include_record_comments) {
                        jo.put("COMMENT",r.comments);
                    }
                    jo.put("SECS", r.secs);
                    jo.put("TYPE", RECORD_TYPE_WEIGHT_NAME);
                    jo.put("VALUE", ((WeightRecord) r).getValue());
                    data.put(jo);
                } else if (r instanceof MedicationRecord) {
                    JSONObject jo = new JSONObject();
                    if (include_record_comments) {
                        jo.put("COMMENT",r.comments);
                    }
                    jo.put("SECS", r.secs);
                    jo.put("TYPE", RECORD_TYPE_MED_NAME);
                    jo.put("VALUE", ((MedicationRecord) r).getValue());
                    data.put(jo);
                }
            }

        } catch (Exception e) {
            Log.e("DSL", "Error wrapping records in json: "+e);
        }
        return data;
    }

    /**
     * Queries undeleted records of the classes the filter selects, in the range (dateFrom, dateTo]
     * in seconds, newest first. A record exactly at dateFrom is excluded. The session is closed
     * even when the query throws, and the exception still reaches the caller.
     */
    private List<Record> fetchRecords(Calendar dateFrom, Calendar dateTo, final int filter) {
        List<Record> records = new ArrayList<>();
        SyncDBSession session = null;
        try {
            // The filter must be final because this anonymous HashSet subclass adds elements in
            // its initializer block. The activity bit selects two record classes.
            HashSet<Class<? extends Record>> recordClasses = new HashSet<Class<? extends Record>>(){{
                if ((filter & FILTER_BLOODGLUCOSE) > 0) add(GlucoseRecord.class);
                if ((filter & FILTER_INSULIN) > 0) add(InsulinRecord.class);
                if ((filter & FILTER_ACTIVITY) > 0) {
                    add(ActivityRecord.class);
                    add(ContinuousActivityRecord.class);
                }
                if ((filter & FILTER_CARBOHYDRATES) > 0) add(CarbRecord.class);
                if ((filter & FILTER_CALORIES) > 0) add(CaloriesRecord.class);
                if ((filter & FILTER_WEIGHT) > 0) add(WeightRecord.class);
                if ((filter & FILTER_MED) > 0) add(MedicationRecord.class);

            }};
            DiabetesDiaryApplication applicationContext = (DiabetesDiaryApplication)this.getApplication();
            session = new SyncDBSession(applicationContext.getDBInstance());
            // The long division already truncates, and Math.floor turns the result into a double,
            // so 1000500 ms becomes 1000 and then the text "1000.0" in the query.
            records = session.queryRecords(
                    recordClasses,
                    Query.where(FieldName.RECORD_DELETED+"="+Query.value(false)+
                            " AND "+FieldName.RECORD_SECS +">"+Math.floor((dateFrom.getTimeInMillis()/1000))+
                            " AND "+FieldName.RECORD_SECS +"<="+Math.floor((dateTo.getTimeInMillis()/1000))
                    ),
                    Query.orderby(FieldName.RECORD_SECS + " DESC")
            );
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return records;
    }

    /**
     * One round of the session: the server URL, the cookie store that ties rounds together, the
     * command and payload received, and the payload to send next. A null payload to send means a
     * GET, and any non-null payload, even an empty one, means a POST.
     */
    private class ShareLiveTransaction {
        private HttpClientRunner mRunner = null;
        private String mUrl;
        private CookieStore mCookieStore = null;
        private JSONObject mJsonData;
        private String mCmd;
        private String mJsonResponsePayload = null;

        /**
         * A given cookie store is shared with the previous round, so the server sees every round
         * as the same session.
         */
        public ShareLiveTransaction(CookieStore cookieStore, String url) {
            mUrl = url;
            if (cookieStore == null) {
                mCookieStore = new BasicCookieStore();
            } else {
                mCookieStore = cookieStore;
            }
        }

        public void startShareLiveSession() {
            // The payload to send is still null here, so the opening request is a GET.
            setTransactionRequest("", null);
            mRunner = launchTransactionInNewThread();
        }

        public synchronized void setTransactionRequest(String cmd, JSONObject data) {
            mCmd = cmd;
            mJsonData = data;
        }

        /**
         * Any failure in handling, whether an unknown command or an unreadable payload or date, is
         * skipped by POSTing an empty payload so that polling goes on.
         */
        public void onReceivedData() {
            try {
                handleCommand(mCmd, mJsonData);
            } catch (Exception e) {
                Log.d(TAG, "Error when handling command. Ignoring this request.");
                mJsonResponsePayload = "";
                mRunner = launchTransactionInNewThread();
            }
        }

        /**
         * Does nothing unless the current command is exactly "DATA"; otherwise no request is
         * launched and polling stays paused.
         */
        public void sendDataResponse(Calendar dateFrom, Calendar dateTo, int filter) {
            mDataSendFilter = filter;
            if (mCmd.equals(DSL_COMMAND_DATA)) {
                mJsonResponsePayload = getJsonData(dateFrom, dateTo, filter);
                mRunner = launchTransactionInNewThread();
            }
        }

        /**
         * An empty command with a payload is session setup. DATA, in any letter case, with a
         * payload is a data request. Everything else throws UnknownCommandException.
         */
        private void handleCommand(String cmd, JSONObject data) throws JSONException, ParseException, UnknownCommandException {
            if (cmd.length()==0 && data != null) {
                mMetered.logApplicationOutput("session_key_received");
                if (data.has(DSL_SESSION_KEY_NAME)) {
                    mReceivedCode = data.getString(DSL_SESSION_KEY_NAME);
                }
                if( data.has(DSL_VIEWER_URL_NAME)){
                    mReceivedUrl = data.getString(DSL_VIEWER_URL_NAME);
                }

                updateSessionData(mReceivedUrl, mReceivedCode);
                setStatusWaitingForRequest();

                Log.d("DSL", "Got code and viewerurl");
                // An empty body acknowledges the setup and, as a POST, asks the server for the
                // next command.
                mJsonResponsePayload = "";
                mRunner = launchTransactionInNewThread();
            }
            else if (cmd.equalsIgnoreCase(DSL_COMMAND_DATA) && data != null) {
                mMetered.logApplicationOutput("data_request_received");
                // A date missing from the payload defaults to the current time, in UTC.
                Calendar cLow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar cHigh = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // The pattern expects milliseconds and a literal Z, so the time zone is set to UTC
                // explicitly; a string that does not match throws ParseException.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                if (data.has(DSL_ARG_DATE_FROM)) {
                    cLow.setTime( sdf.parse(data.getString(DSL_ARG_DATE_FROM)));
                }
                if (data.has(DSL_ARG_DATE_TO)) {
                    cHigh.setTime( sdf.parse(data.getString(DSL_ARG_DATE_TO)));
                }

                // No request is launched here, so polling pauses until the dialog's accept or deny
                // callback calls sendDataResponse.
                setStatusInactive();
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment requestDialog = DataSendDialogFragment.newInstance(cLow, cHigh, mDataSendFilter);
                if (mCanShowRequestDialog) {
                    requestDialog.show(fm, DSL_DATASEND_DIALOG_FRAGMENT_TAG);
                } else {
                    /* Will be shown in onStart(). */
                    mPendingRequestDialog = requestDialog;
                }
            }
            else{
                throw new UnknownCommandException();
            }
        }

        /**
         * Uses the thread pool on API 11 and later. If starting the task throws, null is returned,
         * mRunner becomes null and cancelTransaction has nothing to abort.
         */
        private HttpClientRunner launchTransactionInNewThread() {
            HttpClientRunner runner = null;
            try {
                runner = new HttpClientRunner();
                if (Build.VERSION.SDK_INT >= 11) {
                    runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
                } else {
                    runner.execute(this);
                }
            } catch (Exception e) {
                runner = null;
            }
            return runner;
        }

        /**
         * Aborts the running request from a separate background task instead of the calling
         * thread. Exceptions from the abort or from starting the task are only logged.
         */
        public void cancelTransaction() {
            AsyncTask<Void, Void, Void> cancelTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (mRunner != null) {
                        try {
                            mRunner.abort();
                        } catch (Exception e) {
                            Log.d(TAG, "Exception when aborting request", e);
                        }
                    }
                    return null;
                }
            };
            try {
                if (Build.VERSION.SDK_INT >= 11) {
                    cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    cancelTask.execute();
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception when running cancel task", e);
            }
        }

        /**
         * Thrown by handleCommand and caught in onReceivedData.
         */
        private class UnknownCommandException extends Exception {
            private static final long serialVersionUID = 1L;
        }
    }

    /**
     * Answers a denied request with filter 0 and both dates set ten years ahead. The query range
     * (t, t] is empty, and no record class, goals or comments are selected, so the server still
     * gets a reply and polling resumes. The stored filter also becomes 0.
     */
    @Override
    public void onRequestDenied(String id) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.YEAR, 10);
        if (mCurrentTransaction != null) {
            mMetered.logUserInput("denied_share_data");
            mCurrentTransaction.sendDataResponse(calendar, calendar, 0/*FILTER_NONE*/);
        }
        setStatusWaitingForRequest();
    }

    /**
     * Sends the chosen range and filter; without a transaction the answer is dropped, but the
     * status still shows as waiting.
     */
    @Override
    public void onRequestAccepted(Calendar dateFrom, Calendar dateTo, int filter) {
        if (mCurrentTransaction != null) {
            mMetered.logUserInput("accepted_share_data");
            mCurrentTransaction.sendDataResponse(dateFrom, dateTo, filter);
        }
        setStatusWaitingForRequest();
    }

    /**
     * Carries out one HTTP round trip on a background thread and parses the reply into the next
     * transaction. onPostExecute installs that transaction and dispatches it.
     */
    private class HttpClientRunner extends AsyncTask<ShareLiveTransaction, String, ShareLiveTransaction> {
        // Stored in variable to be able to abort the request
        private volatile HttpUriRequest mHttpReq = null;

        @Override
        protected ShareLiveTransaction doInBackground(ShareLiveTransaction... params) {
            // A new client each round, because connectToServer shuts down its connection manager
            // when done.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            // Define HTTP Context using cookie store from the "parent" transaction.
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, params[0].mCookieStore);

            String jsonResponsePayload = params[0].mJsonResponsePayload;
            String drainJson = connectToServer(httpclient, localContext, params[0].mUrl, jsonResponsePayload);
            // Cancelled runs return early; AsyncTask then calls onCancelled, not onPostExecute, so
            // an abort shows no error.
            if( isCancelled() ) return null;
            if (drainJson == null) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(drainJson);
                // CMD is required; a reply without it throws, falls through to null, and is
                // handled as a network error.
                String cmd = json.getString(DSL_COMMAND_NAME);
                JSONObject payload = null;

                if( json.has(DSL_PAYLOAD_NAME) ) {
                    payload = json.getJSONObject(DSL_PAYLOAD_NAME);
                }

                // Reuses the same cookie store but reads the provider URL again instead of copying
                // mUrl.
                ShareLiveTransaction transaction = new ShareLiveTransaction(
                        (CookieStore)localContext.getAttribute(ClientContext.COOKIE_STORE),
                        ((DiabetesDiaryApplication)getApplication()).getShareLiveProviderURL());
                transaction.setTransactionRequest(cmd, payload);
                return transaction;

            } catch (Exception e) {
                Log.d("DSL", "Caught exception parsing JSON: "+e);
            }

            return null;
        }

        /* Cancels the task and aborts the running request, if any. */
        public void abort() {
            cancel(true);

            try {
                if( mHttpReq != null ){
                    mHttpReq.abort();
                }
            } catch (java.lang.UnsupportedOperationException e) {
            }
        }

        /**
         * Left empty so that a cancelled round touches no UI and no state.
         */
        @Override
        protected void onCancelled(ShareLiveTransaction result) {
        }

        @Override
        protected void onPostExecute(ShareLiveTransaction result) {
            // Set before the branch so that a failed round ends the session, and a good one is
            // current before its command runs and the dialog callbacks reach it.
            mCurrentTransaction = result;
            if (result == null) {
                mMetered.logApplicationOutput("network_error");
                // A non-empty back stack means the in-session page is showing, so a dialog is
                // shown; its OK button returns to the initial page.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    setStatusInactive();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShareLiveActivity.this);
                    builder.setMessage(R.string.share_live_cannot_reach_server);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mMetered.logUserInput("error_ok_button");
                                mMetered.logFeatureCompleted("share_data");
                                mMetered.logFireQuestionnaire("share_data");
                                dialog.dismiss();
                                showFragment(PAGE_INITIAL);
                            }
                        });
                    builder.show();
                } else {
                    mMetered.logFeatureCompleted("share_data");
                    mMetered.logFireQuestionnaire("share_data");
                    /* Do not pop up a dialog if we are still in the initial page. */
                    Toast.makeText(ShareLiveActivity.this, R.string.share_live_cannot_reach_server, Toast.LENGTH_SHORT).show();
                }

                // Clears only the displayed views; mReceivedUrl and mReceivedCode are cleared when
                // showFragment leaves the in-session page.
                updateSessionData("","");
            } else {
                result.onReceivedData();
            }
        }

        /**
         * POSTs jsonOut as JSON when it is non-null and GETs otherwise. Returns the body on status
         * 200, and null on any other status or exception. The client's connection manager is shut
         * down in every case.
         */
        private String connectToServer(HttpClient client, HttpContext context,
                                       String url, String jsonOut) {
            StringBuilder builder = new StringBuilder();

            if( jsonOut != null ) {
                mHttpReq = new HttpPost(url);
                mHttpReq.setHeader("Content-type", "application/json");
                try {
                    ((HttpPost)mHttpReq).setEntity(new StringEntity(jsonOut, "UTF8"));
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }

            } else {
                mHttpReq = new HttpGet(url);
            }

            try {
                HttpResponse response = client.execute(mHttpReq, context);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Only 200 counts as success, so a 204 or a redirect left unfollowed also yields
                // null and the network-error path.
                if (statusCode == 200) {
                    InputStream content = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(content));
                    String line;
                    // Lines are joined without separators, which leaves the JSON parseable but
                    // drops newlines inside string values.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    content.close();
                } else {
                    Log.d("JSON", "Code: "+statusCode+". Failed to get JSON: " + builder.toString());
                    return null;
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception while making request", e);
                return null;
            } finally {
                // Runs after either return as well, so the client cannot be reused after this
                // call.
                client.getConnectionManager().shutdown();
            }
            return builder.toString();
        }
    }
}
