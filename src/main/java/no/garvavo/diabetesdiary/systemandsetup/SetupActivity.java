/*
 * Provides a setup screen whose text fields mirror entries in the default SharedPreferences:
 * values are loaded in onResume, and saved when a field loses focus and again in onPause. The
 * fetch button shows a modal spinner and starts IDServerFetchConfigTask with the device IMEI. On
 * success the task writes the returned values into the fields and preferences. On error, or when
 * its 30-second timer cancels it, the task reports a failure. The Diastat checkbox follows the
 * application's setting through a preference listener, and the send-to-server controls appear only
 * when the application has that feature.
 */
package no.garvavo.diabetesdiary.systemandsetup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import no.garvavo.diabetesdiary.ConfigBaseActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.FetchConfigClient;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.PairingHandlerFragment;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.Utils;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class SetupActivity extends ConfigBaseActivity {

    private static final String TAG = LogUtils.makeLogTag("SetupBluetoothActivity");
    /**
     * Shared id for showDialog, onCreateDialog and each dismissDialog call, so all three must use
     * this same constant.
     */
    private static final int DIALOG_ID_WAITING_FOR_CONFIG = 16;
    /* Time in milliseconds to try fetching data */
    private static final int FETCH_CONFIG_TIMEOUT =30000;

    /**
     * Set by fetchConfig and cleared in onPostExecute; it is not cleared when the task is
     * cancelled. The dialog's Cancel button and onDestroy both null-check it before cancelling.
     */
    protected AsyncTask<String, Void, FetchConfigClient.Result> mConfigFetcher = null; // The task for fetching settings from URL

    /**
     * Keeps the Diastat checkbox in step when the "diastat" preference changes elsewhere; it is
     * active only between registration in onResume and removal in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            if (key.equals("diastat")) {
                CheckBox cb = (CheckBox) findViewById( R.id.setup_toggle_diastat );
                cb.setChecked(((DiabetesDiaryApplication)getApplication()).
                        isDiastatTrendsEnabled());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((DiabetesDiaryApplication)getApplication()).
                trackScreenView(getClass().getName(), getClass().getName());

        setContentView(R.layout.setup_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button b = (Button)findViewById(R.id.setup_bluetooth_dopair_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPairing();
            }
        });
        b = (Button)findViewById(R.id.setup_bluetooth_fetch_config_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown before the task starts, because both onPostExecute and the
                // timeout path in onCancelled dismiss it.
                showDialog(DIALOG_ID_WAITING_FOR_CONFIG);
                fetchConfig(Utils.getImei(SetupActivity.this));
            }
        });
        EditText et = (EditText) findViewById(R.id.setup_bluetooth_servicename_input);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Saving on focus loss stores each field as the user moves to another one; the
                // field that still has focus is saved by onPause.
                if( !hasFocus ) {
                    saveEditTextToPref(R.id.setup_bluetooth_servicename_input, "serviceName");
                }
            }
        });
        et = (EditText) findViewById(R.id.setup_bluetooth_pin_input);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( !hasFocus ) {
                    saveEditTextToPref(R.id.setup_bluetooth_pin_input, "adapterPin");
                }
            }
        });
        et = (EditText) findViewById(R.id.setup_kitid_input);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( !hasFocus ) {
                    saveEditTextToPref(R.id.setup_kitid_input, "kitID");
                }
            }
        });
        et = (EditText) findViewById(R.id.setup_project_url_input);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( !hasFocus ) {
                    saveEditTextToPref(R.id.setup_project_url_input, "projectUrl");
                }
            }
        });
        et = (EditText) findViewById(R.id.setup_project_support_input);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( !hasFocus ) {
                    saveEditTextToPref(R.id.setup_project_support_input, "projectSupport");
                }
            }
        });
        // The checkbox is set from the application before its listener is attached, so this
        // initial setChecked does not call enableDiastatTrends.
        CheckBox cb = (CheckBox) findViewById( R.id.setup_toggle_diastat );
        cb.setChecked(((DiabetesDiaryApplication)getApplication()).
                isDiastatTrendsEnabled());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ((DiabetesDiaryApplication) getApplication()).enableDiastatTrends(isChecked);
            }
        });

        cb = (CheckBox) findViewById( R.id.setup_toggle_sendtoserver );
        Button sb = (Button) findViewById(R.id.setup_configure_sendtoserver);
        // Without the send-to-server feature, the checkbox and configure button are hidden and get
        // no listeners.
        if(((DiabetesDiaryApplication)getApplication()).hasSendToServer()){
            boolean enabled = ((DiabetesDiaryApplication)getApplication()).isSendToServerEnabled();
            cb.setChecked(enabled);
            // Attached after setChecked for the same reason as the Diastat checkbox. It also
            // enables or disables the configure button to match the new state.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ((DiabetesDiaryApplication) getApplication()).enableSendToServer(isChecked);
                    Button b = (Button) findViewById(R.id.setup_configure_sendtoserver);
                    b.setEnabled(isChecked);
                }
            });
            // The configure button starts out usable only when sending is already enabled.
            sb.setEnabled(enabled);
            sb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SetupActivity.this, ServerSetupActivity.class);
                    // Passes the int "level" extra this activity was started with on to
                    // ServerSetupActivity, using 0 when it is absent.
                    intent.putExtra("level", getIntent().getIntExtra("level", 0));
                    startActivity(intent);
                }
            });
        }else{
            cb.setVisibility(View.GONE);
            sb.setVisibility(View.GONE);
        }
    }

    protected void onResume() {
        super.onResume();

        // Refills every field on each resume, so edits made elsewhere, or by a completed fetch,
        // show here. Missing keys give an empty string, except the kit ID, which uses its resource
        // key and resource default.
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        String serviceName = prefManager.getString("serviceName", "");
        EditText et = (EditText) findViewById(R.id.setup_bluetooth_servicename_input);
        et.setText(serviceName);
        String servicePin = prefManager.getString("adapterPin", "");
        et = (EditText) findViewById(R.id.setup_bluetooth_pin_input);
        et.setText(servicePin);
        String kitID = prefManager.getString(getResources().getString(R.string.pref_kitid_key),
                getResources().getString(R.string.pref_kitid_default));
        et = (EditText) findViewById(R.id.setup_kitid_input);
        et.setText(kitID);
        String projectUrl = prefManager.getString("projectUrl", "");
        et = (EditText) findViewById(R.id.setup_project_url_input);
        et.setText(projectUrl);
        String projectSupport = prefManager.getString("projectSupport", "");
        et = (EditText) findViewById(R.id.setup_project_support_input);
        et.setText(projectSupport);
        // Registered only after the fields are filled; it is paired with the unregister call in
        // onPause.
        prefManager.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    protected void onPause() {
        super.onPause();

        // Each call commits synchronously, so the five fields are written in five separate commits
        // before the activity leaves the foreground.
        saveEditTextToPref(R.id.setup_bluetooth_servicename_input,
                getResources().getString(R.string.bluetooth_pref_servicename_key));
        saveEditTextToPref(R.id.setup_bluetooth_pin_input, "adapterPin");
        saveEditTextToPref(R.id.setup_kitid_input,
                getResources().getString(R.string.pref_kitid_key));
        saveEditTextToPref(R.id.setup_project_url_input, "projectUrl");
        saveEditTextToPref(R.id.setup_project_support_input, "projectSupport");
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistering here matches onResume and stops the listener from touching views while the
        // activity is paused.
        prefManager.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the background fetch; AsyncTask then calls onCancelled
        // instead of onPostExecute, and onCancelled stops the timer.
        if (mConfigFetcher != null) {
            mConfigFetcher.cancel(true);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Only DIALOG_ID_WAITING_FOR_CONFIG is built here; any other id falls through to the base
        // implementation.
        Dialog dialog = null;
        switch(id) {
            case DIALOG_ID_WAITING_FOR_CONFIG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getText(R.string.setup_waiting_for_config));
                // Not cancelable, so the back key cannot hide the spinner while the task runs; the
                // Cancel button is the only way out, and it also stops the task.
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reference may already be null if the task finished just
                                // before the button was pressed.
                                if (mConfigFetcher != null) {
                                    mConfigFetcher.cancel(true);
                                }
                                dismissDialog(DIALOG_ID_WAITING_FOR_CONFIG);
                            }
                        });
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog =  progressDialog;
                break;
        }

        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id, args);
        }

    }

    /**
     * Handle results from activities started from the fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Codes 101 and 102 go to the fragment tagged "pairing_handler_fragment". If that fragment
        // no longer exists, the result is dropped. All other codes go to the base class.
        if (requestCode == 101 ||
                requestCode == 102) {
            Fragment pairingFrag = getSupportFragmentManager()
                    .findFragmentByTag("pairing_handler_fragment");
            if (pairingFrag != null) {
                pairingFrag.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void startPairing() {
        PairingHandlerFragment.startPairing(this);
    }

    /**
     * Reads the current text of the given field and commits it at once under prefName. Empty text
     * is stored as an empty string, not removed.
     */
    private void saveEditTextToPref(int editTextId, String prefName) {

        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefManager.edit();
        EditText editText = (EditText)findViewById(editTextId);
        editor.putString(prefName, editText.getText().toString());
        editor.commit();
    }

    /**
     * Each call creates a new task and overwrites mConfigFetcher with it. The imei becomes
     * params[0] in doInBackground.
     */
    public AsyncTask<String, Void, FetchConfigClient.Result> fetchConfig(String imei) {

        mConfigFetcher = new IDServerFetchConfigTask();
        mConfigFetcher.execute(imei);

        return mConfigFetcher;
    }

    /**
     * Runs one config fetch off the UI thread. A completed fetch ends in onPostExecute; a cancel
     * from the timer, the dialog button or onDestroy ends in onCancelled. Both paths stop the
     * timer.
     */
    private class IDServerFetchConfigTask extends AsyncTask<String, Void, FetchConfigClient.Result> {

        private Timer mCancelTimer;
        /**
         * Set by the timer thread before it cancels the task, so onCancelled can tell a timeout
         * from a cancel by the user or by onDestroy.
         */
        protected boolean mTimedOut = false;

        @Override
        protected FetchConfigClient.Result doInBackground(String... params) {

            // A daemon Timer fires once after FETCH_CONFIG_TIMEOUT ms (30000, i.e. 30 s). If
            // client.fetchConfig is still blocking then, the timer sets mTimedOut and calls
            // cancel(true).
            mCancelTimer = new Timer(true);
            mCancelTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    mTimedOut = true;
                    IDServerFetchConfigTask.this.cancel(true);

                }
            }, FETCH_CONFIG_TIMEOUT);

            FetchConfigClient client = new FetchConfigClient();

            // Blocks until the client returns a Result; errors come back inside the Result and are
            // handled in onPostExecute.
            FetchConfigClient.Result result = client.fetchConfig(0, params[0]);

            return result;
        }

        @Override
        protected void onPostExecute(FetchConfigClient.Result result) {

            // The spinner is dismissed first so the message dialog shown next is not hidden behind
            // it.
            dismissDialog(DIALOG_ID_WAITING_FOR_CONFIG);

            // Transport-level exceptions (host lookup, connect, socket, SSL, timeout) and any
            // unrecognised error get the network-failure message; only XML-RPC faults or
            // exceptions get the server-failure message.
            if (result.isError()) {
                Exception e = (Exception) result.getError();
                if (e instanceof UnknownHostException ||
                        e instanceof ConnectException ||
                        e instanceof HttpHostConnectException ||
                        e instanceof ConnectTimeoutException ||
                        e instanceof SocketException || // includes SocketTimeoutException
                        e instanceof SSLException ||
                        e instanceof TimeoutException) {
                    showMessageDialog(R.string.setup_waiting_for_config_failed_network);
                    Log.d("testus", "SetupActivity received exception while fetching setup info: " + e.toString());
                } else if (e instanceof XMLRPCFault ||
                        e instanceof XMLRPCException) {
                    showMessageDialog(R.string.setup_waiting_for_config_failed_server);
                } else {
                    showMessageDialog(R.string.setup_waiting_for_config_failed_network);
                    Log.d("testus", "SetupActivity received error while fetching setup info: " + result.toString());
                }
            } else {
                // Populate the UI fields
                EditText et = (EditText) findViewById(R.id.setup_project_url_input);
                et.setText(result.getConfig().projectURL);
                saveEditTextToPref(R.id.setup_project_url_input, "projectUrl");
                et = (EditText) findViewById(R.id.setup_project_support_input);
                et.setText(result.getConfig().projectSupport);
                saveEditTextToPref(R.id.setup_project_support_input, "projectSupport");
                et = (EditText) findViewById(R.id.setup_kitid_input);
                et.setText(result.getConfig().kitId);
                saveEditTextToPref(R.id.setup_kitid_input,
                        getResources().getString(R.string.pref_kitid_key));
                et = (EditText) findViewById(R.id.setup_bluetooth_servicename_input);
                et.setText(result.getConfig().serviceName);
                saveEditTextToPref(R.id.setup_bluetooth_servicename_input, "serviceName");
                et = (EditText) findViewById(R.id.setup_bluetooth_pin_input);
                et.setText(result.getConfig().servicePIN);
                saveEditTextToPref(R.id.setup_bluetooth_pin_input, "adapterPin");
                // Populate Send To Server field
                SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(SetupActivity.this);
                SharedPreferences.Editor editor = prefManager.edit();
                // dataDelivery is null-checked before use, so a null leaves the current
                // send-to-server state, checkbox and button unchanged; otherwise the application
                // setting, checkbox and configure button all take its value.
                if(result.getConfig().dataDelivery != null){
                    ((DiabetesDiaryApplication) getApplication()).enableSendToServer(result.getConfig().dataDelivery);
                    CheckBox cb = (CheckBox) findViewById(R.id.setup_toggle_sendtoserver);
                    cb.setChecked(result.getConfig().dataDelivery);
                    Button sb = (Button) findViewById(R.id.setup_configure_sendtoserver);
                    sb.setEnabled(result.getConfig().dataDelivery);
                }
                // The delivery URL and login are written only when present, and are committed
                // together with one commit below.
                if(result.getConfig().deliveryURL != null) {
                    editor.putString("dataserverurl", result.getConfig().deliveryURL);
                }
                if(result.getConfig().deliveryLogin != null) {
                    editor.putString("dataserverusername", result.getConfig().deliveryLogin);
                }
                editor.commit();
            }

            // Clearing the reference means a later Cancel press or onDestroy does not act on a
            // finished task.
            mConfigFetcher = null;

            // Stops the pending timeout so it cannot fire after a result has already been handled;
            // purge drops the cancelled entry from the timer's queue.
            mCancelTimer.cancel();
            mCancelTimer.purge();
        }

        @Override
        protected void onCancelled() {

            // Only a timeout shows a message here. For example, when a fetch runs past 30 s, the
            // timer sets mTimedOut and cancels the task, and this branch then removes the spinner
            // and reports a network failure. A user cancel has already dismissed the dialog in the
            // button handler.
            if (mTimedOut) {

                // restore to the state preceding the task start
                mTimedOut = false;
                dismissDialog(DIALOG_ID_WAITING_FOR_CONFIG);
                showMessageDialog(R.string.setup_waiting_for_config_failed_network);
                Log.d(TAG, "SetupActivity timed out fetching setup info");
            }

            // The timer is null when the task was cancelled before doInBackground created it.
            if (mCancelTimer != null) {
                mCancelTimer.cancel();
                mCancelTimer.purge();
            }
        }
    }

    /**
     * Gives ConfigBaseActivity the view ids for its "gone" list: the project-info and Diastat
     * sections.
     */
    @Override
    protected int[] getUserGoneViews() {
        return new int[] {
                R.id.setup_project_info,
                R.id.setup_diastat,
        };

    }

    /**
     * Gives ConfigBaseActivity the view ids for its "disabled" list: the kit ID, Bluetooth service
     * name, PIN and send-to-server toggle.
     */
    @Override
    protected int[] getUserDisabledViews() {
        return new int[] {
                R.id.setup_kitid_input,
                R.id.setup_bluetooth_servicename_input,
                R.id.setup_bluetooth_pin_input,
                R.id.setup_toggle_sendtoserver,
        };
    }
}
