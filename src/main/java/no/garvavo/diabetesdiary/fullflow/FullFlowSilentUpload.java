/*
 * Runs one background upload of the encrypted diary database. doAutomaticUpload decides whether to
 * start, using the upload setting, the network type and the time since the last success. doUpload
 * builds a fresh FullFlowUploadCommons and starts its state machine after a short delay. Each
 * state the machine enters comes back through handleStateChange, which saves the generated
 * username or key, records success or counts a failure, and otherwise executes the next state. The
 * static uploaderAttempts counter is shared with FullFlowUploadAlarm, which resets it on each
 * alarm.
 */
package no.garvavo.diabetesdiary.fullflow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;

public class FullFlowSilentUpload implements FSMStateChangeHandler {
	
	private Context mContext;
	private FullFlowUploadCommons flowCommons;
	
	private static final String TAG = LogUtils.makeLogTag("FullFlowSilentUpload");

	public final static int MAX_UPLOADER_ATTEMPTS = 3;
	/**
	 * Consecutive failed runs since the last alarm or success; it is static, so every instance and
	 * the alarm read and write the same count.
	 */
	public static int uploaderAttempts = 0;
	
	/**
	 * Minimum days between successful uploads on Wi-Fi and on mobile data; any other network type
	 * falls to the final else and starts nothing.
	 */
	public final static int DEFAULT_WIFI_UPLOAD_FREQUENCY_DAYS = 7;
	public final static int DEFAULT_BROADBAND_UPLOAD_FREQUENCY_DAYS = 21;
	
	public FullFlowSilentUpload(Context context) {
		mContext = context;
	}
	
	// Called by FullFlowUploadAlarm
	public boolean doAutomaticUpload(Context context) {
		// The return value is true only when an upload was started, not when it finished. A
		// disabled upload setting, no connected network or a too recent success all return false,
		// and the alarm then enables the connectivity receiver.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		TailoringPreferences prefs = new TailoringPreferences(context);
		
		if (!prefs.getDatabaseUploadEnabled()) {
			return false;
		}
		if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
			return false;
		}
		
		// Seconds since the epoch, the same unit that TimeUnit.DAYS.toSeconds gives below.
		int timestamp = (int) (System.currentTimeMillis() / 1000);
		FullFlowPreferences fullflowPrefs = new FullFlowPreferences(mContext);
		int last_successful = fullflowPrefs.getLastSuccessUpload();
		
		// Example: a last success at 1,000,000 and now 1,700,000 give 700,000 seconds. That passes
		// the Wi-Fi limit of 604,800 but not the mobile limit of 1,814,400, so on mobile data
		// nothing starts.
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI 
				&& timestamp - last_successful >= TimeUnit.DAYS.toSeconds(DEFAULT_WIFI_UPLOAD_FREQUENCY_DAYS)) {
				Log.d(TAG, "Starting wifi db upload, last successful upload at " + String.valueOf(last_successful));
				doUpload();
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
					&& timestamp - last_successful >= TimeUnit.DAYS.toSeconds(DEFAULT_BROADBAND_UPLOAD_FREQUENCY_DAYS)) {
				Log.d(TAG, "Starting broadband db upload, last successful upload at " + String.valueOf(last_successful));
				doUpload();
			} else {
				return false;
			}
		
		return true;
		
	}
	
	public boolean doUpload() {
		// A new commons object per upload gives a fresh state machine at the connection check,
		// with no username or key left in its states from an earlier run.
		flowCommons = new FullFlowUploadCommons();
		
		// The encryptor gets the app database path and the same data-directory path that
		// SendDatabaseState later uploads.
		flowCommons.encryptor = new FullFlowFileEncryptor(
				mContext,
				mContext.getDatabasePath(DiabetesDiaryApplication.getDatabaseName()).toString(),
				mContext.getApplicationInfo().dataDir + "/"
				+ FullFlowUploadCommons.sHubroEncryptedDbFile);
		
		// start the state machine after a 500ms delay
		new Handler().postDelayed(new Runnable(){
		    public void run() {
		    	// Runs 500 ms later on the looper of the thread that called doUpload, which needs
		    	// a Looper for new Handler() to work.
		    	flowCommons.hubroStateMachine.execute(FullFlowSilentUpload.this, mContext);
		    }
		}, 500);
		
		// Always true; the outcome arrives later through handleStateChange.
		return true;
	}

	// receive status updates from the statemachine
	@Override
	public void handleStateChange(FullFlowUploadCommons.State state) {
		// state is the one the machine has just moved to. Entering ActionFailedState ends the
		// chain, because this branch executes nothing. With the pre-increment, the first and
		// second failures re-enable the connectivity receiver and the third does not.
		if (state instanceof FullFlowUploadCommons.ActionFailedState) {
			if (++uploaderAttempts < MAX_UPLOADER_ATTEMPTS) {
				FullFlowConnectivityReceiver.enableReceiver(mContext);
			}
		} else if (state instanceof FullFlowUploadCommons.KeyExchangeState) {
			// Entering key exchange means username generation succeeded, so the username held by
			// that state is saved before moving on.
			String username = ((FullFlowUploadCommons.UsernameGenerationState)
					flowCommons.hubroStateMachine.getState(FullFlowUploadCommons.UsernameGenerationState.class)).getGeneratedUsername();
			FullFlowPreferences prefs = new FullFlowPreferences(mContext);
			prefs.setUsername(username);

			flowCommons.hubroStateMachine.execute(this, mContext);
		} else if (state instanceof FullFlowUploadCommons.SendDatabaseState) {
			flowCommons.hubroStateMachine.execute(this, mContext);
		} else if (state instanceof FullFlowUploadCommons.ActionFinishedState){
			// Saving the success time restarts the 7 or 21 day interval that doAutomaticUpload
			// checks, and the failure count starts again.
			FullFlowPreferences fullFlowPrefs = new FullFlowPreferences(mContext);
			fullFlowPrefs.setLastSuccessUpload();
			uploaderAttempts = 0;
		} else if (state instanceof FullFlowUploadCommons.DbEncryptionState) {
			// Entering encryption means the key exchange succeeded; the key is saved, and
			// KeyExchangeState reuses a saved key instead of exchanging again.
			String generatedKey = ((FullFlowUploadCommons.KeyExchangeState)
					flowCommons.hubroStateMachine.getState(FullFlowUploadCommons.KeyExchangeState.class)).getGeneratedKey();
			
			// store the generated symmetric key in the preferences
			FullFlowPreferences prefs = new FullFlowPreferences(mContext);
			prefs.setSymmetricKey(generatedKey);
			flowCommons.hubroStateMachine.execute(this, mContext);
		} else {
			// Only UsernameGenerationState lands here, entered after a successful connection
			// check.
			flowCommons.hubroStateMachine.execute(this, mContext);
		}
	}
}
