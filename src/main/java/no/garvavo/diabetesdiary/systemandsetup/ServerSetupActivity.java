/*
 * Lets the user enter a data server URL, login and password, and keeps those fields in default
 * shared preferences: each field is saved when it loses focus and on pause, and all three are
 * reloaded on resume. Two buttons start background XML-RPC calls through the SSL client: one asks
 * the server for a password token for the login, the other pings the server with the login and
 * password. A received token is kept in mPasswordToken and shown in a confirmation dialog, whose
 * OK button starts a third task that fetches the password and writes it into the password field.
 * Each task shows a managed progress dialog in onPreExecute and dismisses it in onPostExecute, and
 * dismissing that dialog cancels the task. Failures become message dialogs through
 * handleNetworkError.
 */
package no.garvavo.diabetesdiary.systemandsetup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;

import no.garvavo.diabetesdiary.ConfigBaseActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.server.ServerManager.ServerSendErrorCode;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;
import org.xmlrpc.android.XMLRPCSSLClient;

public class ServerSetupActivity extends ConfigBaseActivity {

    private static final String TAG = LogUtils.makeLogTag("ServerSetupActivity");
    /**
     * Ids for managed dialogs passed to showDialog and dismissDialog and matched in onCreateDialog
     * and onPrepareDialog; they only need to differ from each other and from any other managed
     * dialog id this activity uses.
     */
    private static final int DIALOG_ID_WAITING_FOR_REQUEST_PASSWORD = 17;
    private static final int DIALOG_ID_WAITING_FOR_RETRIEVE_PASSWORD = 18;
    private static final int DIALOG_ID_WAITING_FOR_TESTING_PASSWORD = 19;
    private static final int DIALOG_ID_GOT_PASSWORD_TOKEN = 20;
    /**
     * The task of each kind that was started last, or null. The fields are kept so that buttons
     * and dialog dismiss listeners can cancel a running task. They are read and written only from
     * UI-thread callbacks.
     */
    private PasswordRequester mPasswordRequester;
    private PasswordRetriever mPasswordRetriever;
    private PasswordTester mPasswordTester;
    /**
     * Token from the last sendPasswordRequest reply. PasswordRequester.onPostExecute sets it, the
     * token dialog reads it for its message and as the first execute argument to
     * PasswordRetriever, and it is reset to empty when a retrieval finishes. It becomes null when
     * the reply had no Token entry or the request failed, because okResult stays null in those
     * cases.
     */
    private String mPasswordToken = "";

    /**
     * Starts from the base message resource and appends a hint only for the auth and host error
     * codes; any other code shows the base text alone. Example: a host error after a ping gives
     * the server_setup_error text, a space, then the wrong-URL hint.
     */
    private void handleNetworkError(int errorResId,
            ServerSendErrorCode errorCode) {
        String errMsg = getResources().getText(errorResId).toString();

        switch (errorCode) {
        case SERVERSEND_AUTHERROR:
            errMsg += " " + getResources().getText(R.string.server_setup_error_auth);
            break;
        case SERVERSEND_HOSTERROR:
            errMsg += " " + getResources().getText(R.string.server_setup_error_wrong_url);
            break;
        default:
            break;
        }

        showMessageDialog(errMsg);
    }

    /**
     * Checks only the active network. It returns false and shows the no-network message when there
     * is no active network or it is not connected; callers then skip execute() but still keep the
     * task object they just created.
     */
    private boolean checkNetworkOrShowError() {
        boolean isConnected = false;

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            isConnected = info.isConnected();
        }

        if (!isConnected) {
            showMessageDialog(R.string.server_setup_error_no_network);
        }
        return isConnected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DiabetesDiaryApplication) getApplication()).trackScreenView(getClass().getName(), getClass()
                .getName());
        setContentView(R.layout.server_setup_activity);
        
        // Enable the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((Button) findViewById(R.id.setup_dataserver_request_password_btn))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels any pending request or retrieval so that only one token flow
                        // runs. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
                        // so a late reply cannot overwrite mPasswordToken.
                        if (mPasswordRequester != null) {
                            mPasswordRequester.cancel(true);
                            mPasswordRequester = null;
                        }
                        if (mPasswordRetriever != null) {
                            mPasswordRetriever.cancel(true);
                            mPasswordRetriever = null;
                        }
                        EditText loginText =
                                (EditText) findViewById(R.id.setup_dataserver_login_input);

                        // A fresh task is needed for every click because an AsyncTask instance can
                        // be executed only once. Creating it here also captures the current URL
                        // field through mServerURL.
                        mPasswordRequester = new PasswordRequester();
                        if (checkNetworkOrShowError()) {
                            // The login text becomes params[0], the single argument of
                            // sendPasswordRequest.
                            mPasswordRequester.execute(loginText.getText().toString());
                        }
                    }
                });

        ((Button) findViewById(R.id.setup_dataserver_test_password_btn))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the request button, testing cancels all three kinds of task
                        // before starting a new one.
                        if (mPasswordRequester != null) {
                            mPasswordRequester.cancel(true);
                            mPasswordRequester = null;
                        }
                        if (mPasswordRetriever != null) {
                            mPasswordRetriever.cancel(true);
                            mPasswordRetriever = null;
                        }
                        if (mPasswordTester != null) {
                            mPasswordTester.cancel(true);
                            mPasswordTester = null;
                        }

                        EditText loginText =
                                (EditText) findViewById(R.id.setup_dataserver_login_input);
                        EditText passwordText = (EditText) findViewById
                                (R.id.setup_dataserver_password_input);
                        mPasswordTester = new PasswordTester();
                        if (checkNetworkOrShowError()) {
                            // The order (login, password) matters: PasswordTester passes params[0]
                            // and params[1] to the client as its credentials.
                            mPasswordTester.execute(loginText.getText().toString(),
                                    passwordText.getText().toString());
                        }
                    }
                });

        ((EditText) findViewById(R.id.setup_dataserver_url_input))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Saves the field as soon as it loses focus, under the same key that
                        // onResume reads, in addition to the save in onPause.
                        if (!hasFocus) {
                            saveEditTextToPref(R.id.setup_dataserver_url_input,
                                    "dataserverurl");
                        }
                    }
                });
        ((EditText) findViewById(R.id.setup_dataserver_login_input))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            saveEditTextToPref(R.id.setup_dataserver_login_input,
                                    "dataserverusername");
                        }
                    }
                });
        ((EditText) findViewById(R.id.setup_dataserver_password_input))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            saveEditTextToPref(R.id.setup_dataserver_password_input,
                                                    "dataserverpassword");
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fields are refilled from preferences on every resume, which replaces whatever text they
        // held. onPause saves all three fields before any later onResume, so edits survive this
        // round trip.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        String defaultURL = prefs.getString("dataserverurl", "");
        ((EditText) findViewById(R.id.setup_dataserver_url_input)).setText(defaultURL);

        String defaultUsername = prefs.getString("dataserverusername", "");
        ((EditText) findViewById(R.id.setup_dataserver_login_input)).setText(defaultUsername);

        String defaultPassword = prefs.getString("dataserverpassword", "");
        ((EditText) findViewById(R.id.setup_dataserver_password_input)).setText(defaultPassword);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveEditTextToPref(R.id.setup_dataserver_url_input, "dataserverurl");
        saveEditTextToPref(R.id.setup_dataserver_login_input, "dataserverusername");
        saveEditTextToPref(R.id.setup_dataserver_password_input, "dataserverpassword");
    }

    /**
     * The managed dialog mechanism calls this once per id and reuses the returned instance for
     * later showDialog calls. Each progress dialog's dismiss listener cancels and clears its
     * matching task field.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        ProgressDialog dialog = null;
        switch (id) {
            case DIALOG_ID_WAITING_FOR_REQUEST_PASSWORD:
                dialog = new RequestPasswordDialog(this);
                // This runs both when Cancel is pressed and when onPostExecute calls
                // dismissDialog. In the second case the result is already being delivered, so the
                // cancel cannot stop it and the field is simply cleared.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mPasswordRequester != null) {
                            mPasswordRequester.cancel(true);
                            mPasswordRequester = null;
                        }
                    }
                });
                return dialog;
            case DIALOG_ID_WAITING_FOR_RETRIEVE_PASSWORD:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getResources().getText(
                        R.string.server_setup_fetching_password));
                // The back key does not close this dialog; only its Cancel button does. That
                // button dismisses the dialog, which triggers the listener below.
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getResources().getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mPasswordRetriever != null) {
                            mPasswordRetriever.cancel(true);
                            mPasswordRetriever = null;
                        }
                    }
                });
                return dialog;
            case DIALOG_ID_WAITING_FOR_TESTING_PASSWORD:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getResources().getText(
                        R.string.server_setup_testing_password));
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getResources().getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mPasswordTester != null) {
                            mPasswordTester.cancel(true);
                            mPasswordTester = null;
                        }
                    }
                });


                return dialog;
            // OK cancels every running task and starts a retrieval with the stored token and the
            // current login field. The null Cancel listener only closes the dialog and leaves
            // mPasswordToken as it is.
            case DIALOG_ID_GOT_PASSWORD_TOKEN:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mPasswordRequester != null) {
                            mPasswordRequester.cancel(true);
                            mPasswordRequester = null;
                        }
                        if (mPasswordRetriever != null) {
                            mPasswordRetriever.cancel(true);
                            mPasswordRetriever = null;
                        }
                        if (mPasswordTester != null) {
                            mPasswordTester.cancel(true);
                            mPasswordTester = null;
                        }

                        EditText loginText = (EditText) findViewById
                                (R.id.setup_dataserver_login_input);
                        mPasswordRetriever = new PasswordRetriever();
                        if (checkNetworkOrShowError()) {
                            mPasswordRetriever.execute(
                                    mPasswordToken, loginText.getText().toString());
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.setTitle(R.string.server_setup_token_received_title);
                builder.setMessage(getResources().getText(R.string.
                        server_setup_token_received_msg, mPasswordToken));
                return builder.create();

            default:
                return super.onCreateDialog(id, args);
        }
    }

    /**
     * The token AlertDialog is built once and then reused, so its message is formatted again here
     * with the current mPasswordToken each time before it is shown.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == DIALOG_ID_GOT_PASSWORD_TOKEN) {
            AlertDialog alert = (AlertDialog) dialog;
            alert.setMessage(getResources().getString(
                    R.string.server_setup_token_received_msg, mPasswordToken));
        }
    }

    /**
     * commit writes synchronously and its boolean result is ignored. Because the write is
     * synchronous, values saved in onPause are stored before the activity goes on.
     */
    private void saveEditTextToPref(int resourceId, String pref) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        editor.putString(pref,
                ((EditText) findViewById(resourceId)).getText().toString());
        editor.commit();
    }

    /**
     * This is read on the UI thread when a task object is constructed, through the mServerURL
     * field initializer, not when the task later runs.
     */
    private String getServerURLFromEditField() {
        return ((EditText) findViewById(R.id.setup_dataserver_url_input)).getText().toString();
    }

    /**
     * Hands the URL, login and password labels and inputs to the base-class hook. The companion
     * hook below returns an empty array.
     */
    @Override
    protected int[] getUserGoneViews() {
        return new int[] { R.id.setup_dataserver_url_label,
                R.id.setup_dataserver_url_input,
                R.id.setup_dataserver_login_input,
                R.id.setup_dataserver_login_label,
                R.id.setup_dataserver_password_input,
                R.id.setup_dataserver_password_label };
    }

    @Override
    protected int[] getUserDisabledViews() {
        return new int[] {};
    }

    /**
     * A ProgressDialog preset with the waiting-for-token message, a spinner and a Cancel button
     * that dismisses it. It matches the inline setup of the retrieve and test dialogs; the caller
     * attaches the dismiss listener.
     */
    private class RequestPasswordDialog extends ProgressDialog {

        public RequestPasswordDialog(Context context) {
            super(context);
            init();
        }

        public RequestPasswordDialog(Context context, int theme) {
            super(context, theme);
            init();
        }

        /**
         * Both constructors call this, so the message, non-cancelable state and button are set no
         * matter which theme variant is used.
         */
        private void init() {
            setMessage(getResources().getText(R.string.server_setup_waiting_for_token));
            setCancelable(false);
            setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }
            );
            setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    /**
     * Base for the three server calls. doInBackground runs the subclass's doXMLRPCCall off the UI
     * thread and turns every outcome, including any exception, into a Result. onPostExecute in
     * each subclass therefore always receives a non-null Result and only needs to branch on
     * status.
     */
    private abstract class PasswordAsyncTask extends
            AsyncTask<String, Void, PasswordAsyncTask.Result> {

        protected static final int STATUS_OK = 0;
        protected static final int STATUS_ERROR = -1;
        /**
         * The field initializer runs in the constructor on the creating thread, so the URL is
         * captured when the task is created. Edits made between creation and completion are not
         * seen.
         */
        protected final String mServerURL = getServerURLFromEditField();

        /**
         * Either status is STATUS_OK and okResult holds the call's return value, which may be null
         * and leaves errorCode null; or status is STATUS_ERROR, okResult is null and errorCode is
         * set.
         */
        protected class Result {
            int status;
            ServerSendErrorCode errorCode;
            String okResult = null;
        }

        public PasswordAsyncTask() {
        }

        @Override
        protected Result doInBackground(String... params) {
            Result result = new Result();
            try {
                result.okResult = doXMLRPCCall(params);
                result.status = STATUS_OK;
            } catch (XMLRPCFault e) {
                Log.d(TAG, "Exception", e);
                result.status = STATUS_ERROR;
                result.errorCode = ServerSendErrorCode.SERVERSEND_UNKNOWNERROR;
            } catch (XMLRPCException e) {
                Log.d(TAG, "Exception", e);
                result.status = STATUS_ERROR;
                // Transport-level exceptions are mapped by ServerSendErrorCode.get.
                // handleNetworkError adds a hint only when this gives the auth or host code.
                result.errorCode = ServerSendErrorCode.get(e);
            } catch (Exception e) {
                Log.d(TAG, "Exception", e);
                result.status = STATUS_ERROR;
                result.errorCode = ServerSendErrorCode.SERVERSEND_UNKNOWNERROR;
            }
            return result;
        }

        /**
         * Receives the execute() arguments unchanged. The returned string is stored as okResult,
         * and any thrown exception becomes an error Result.
         */
        protected abstract String doXMLRPCCall(String... params) throws XMLRPCFault,
                XMLRPCException;

    }

    private class PasswordRequester extends PasswordAsyncTask {

        private PasswordRequester() {
        }

        @Override
        protected String doXMLRPCCall(String... params) throws
                XMLRPCFault, XMLRPCException {
            // The client is built without credentials, and the reply is cast to a map of strings.
            // get returns null when there is no Token key, so a successful call can still leave
            // the token null.
            XMLRPCSSLClient client =
                    new XMLRPCSSLClient(mServerURL);
            @SuppressWarnings("unchecked")
            Map<String, String> response = (Map<String, String>) client.call(
                    "sendPasswordRequest", params[0]);
            return response.get("Token");
        }

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_ID_WAITING_FOR_REQUEST_PASSWORD);
        }

        @Override
        protected void onPostExecute(Result result) {
            // The token is stored before showDialog so that onPrepareDialog formats the dialog
            // message with the new value.
            dismissDialog(DIALOG_ID_WAITING_FOR_REQUEST_PASSWORD);
            mPasswordToken = result.okResult;
            if (result.status == STATUS_OK) {
                showDialog(DIALOG_ID_GOT_PASSWORD_TOKEN);
            } else {
                handleNetworkError(R.string.server_setup_error, result.errorCode);
            }
        }
    }

    private class PasswordRetriever extends PasswordAsyncTask {

        private PasswordRetriever() {
        }

        @Override
        protected String doXMLRPCCall(String... params) throws
                XMLRPCFault, XMLRPCException {
            // The execute order is (token, login), but getPassword receives login first: params[1]
            // is the login and params[0] the token.
            XMLRPCSSLClient client =
                    new XMLRPCSSLClient(mServerURL);
            return (String) client.call("getPassword", params[1],
                    params[0]);
        }

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_ID_WAITING_FOR_RETRIEVE_PASSWORD);
        }

        @Override
        protected void onPostExecute(Result result) {
            dismissDialog(DIALOG_ID_WAITING_FOR_RETRIEVE_PASSWORD);
            // The token is cleared whatever the outcome, so another retrieval needs a fresh
            // request.
            mPasswordToken = "";
            // There are three outcomes. A non-null password fills the field and is saved at once;
            // an OK reply with null shows the fetch-error text without a hint; a failure adds the
            // error-code hint to that same text.
            if (result.status == STATUS_OK && result.okResult != null) {
                ((EditText) findViewById(R.id.setup_dataserver_password_input))
                        .setText(result.okResult);
                saveEditTextToPref(R.id.setup_dataserver_password_input, "dataserverpassword");
                showMessageDialog(R.string.server_setup_got_password);
            } else if (result.status == STATUS_OK && result.okResult == null) {
                showMessageDialog(R.string.
                        server_setup_error_when_fetching_password);
            } else {
                handleNetworkError(R.string.
                        server_setup_error_when_fetching_password, result.errorCode);
            }
        }
    }

    private class PasswordTester extends PasswordAsyncTask {

        private PasswordTester() {
        }

        @Override
        protected String doXMLRPCCall(String... params) throws
                XMLRPCFault, XMLRPCException {
            // This client carries the login (params[0]) and password (params[1]) as credentials,
            // so the ping tests those credentials.
            XMLRPCSSLClient client =
                    new XMLRPCSSLClient(mServerURL, params[0], params[1], 0);

            return (String) client.call("ping");
        }

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_ID_WAITING_FOR_TESTING_PASSWORD);
        }

        @Override
        protected void onPostExecute(Result result) {
            dismissDialog(DIALOG_ID_WAITING_FOR_TESTING_PASSWORD);
            // Any successful ping counts as valid credentials, even a null reply; the returned
            // string is not examined.
            if (result.status == STATUS_OK) {
                showMessageDialog(R.string.server_setup_password_ok);
            } else {
                handleNetworkError(R.string.server_setup_error, result.errorCode);
            }
        }
    }
}
