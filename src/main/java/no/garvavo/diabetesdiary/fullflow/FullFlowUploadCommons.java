/*
 * Holds the server settings, background tasks and state machine for one encrypted database upload.
 * The FSM starts at the connection check and moves through username generation, key exchange,
 * database encryption and upload. Each state's execute either launches an AsyncTask or reports a
 * stored value directly, and the result returns to FSM.asyncTaskResult. That method moves to the
 * next state on success or to ActionFailedState on failure, then notifies the registered
 * FSMStateChangeHandler, which must call execute to run the new state. The encryptor field must be
 * set before key exchange or encryption runs.
 */
package no.garvavo.diabetesdiary.fullflow;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FullFlowUploadCommons {
	
	// Hubro server configuration
	public static boolean sHubroSSLEnabled = true;
	public static String sHubroAPIUsername = "fullflow.secure_db_upload";
	public static String sHubroAPIPassword = "API_PASSWORD_PLACEHOLDER";
	public static String sHubroGenerateUsernameEndpoint = "/fullflow/dd-database-generate-username";
	public static String sHubroDBUploadEndpoint = "/fullflow/dd-database-upload";
	public static String sHubroEstablishKeyEndpoint = "/fullflow/dd-database-establish-key";
	/**
	 * Used by the plain HTTP URLs and the socket check; the HTTPS URLs carry no port, so they use
	 * the scheme default.
	 */
	public static int sHubroServerPort = 80;
	/**
	 * Timeout for the socket connect in the connection check only.
	 */
	public static int sConnectionTimeout = 1000; // milliseconds
	
	// POST data format variables
	public static String sPublicKeyVar = "public_key";
	public static String sStatusKeyVar = "status";
	public static String sUsernameKeyVar = "username";
	
	/**
	 * Resolved under the app data directory, both by FullFlowSilentUpload for the encryptor and by
	 * SendDatabaseState for the upload.
	 */
	public static String sHubroEncryptedDbFile = "encrypted_db.sqlite3";
	
	/**
	 * Set per upload by FullFlowSilentUpload.doUpload; KeyExchangeState and DbEncryptionState take
	 * their tasks from it.
	 */
	FullFlowFileEncryptor encryptor;
	
	public static HttpPost addIdentParam(Context context, HttpPost post) {

		TailoringPreferences prefs = new TailoringPreferences(context);
		String identCode = prefs.getIdentificationCode();
		FullFlowPreferences fullFlowPrefs = new FullFlowPreferences(context);
		String FullFlowUsername = fullFlowPrefs.getUsername();
		
		if (FullFlowUsername == null && identCode == null) {
			return post;
		} else {
			// Appends a query string, so the URI must not already have one. Example: username abc
			// and code 42 give ...?username=abc&tailoring_id=42, while a username alone leaves a
			// trailing &. If the built string doesn't parse, the trace is printed and the post
			// keeps its original URI.
			String uri = post.getURI().toString() + "?";
			if (FullFlowUsername != null) {
				uri += "username=" + FullFlowUsername + "&";
			}
			
			if (identCode != null) {
				uri += "tailoring_id=" + identCode;
			}
			
			try {
				post.setURI(new URI(uri));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return post;
	}
	
	public boolean isConnectedToServer() {
		// Always returns true; the real answer reaches hubroStateMachine later through the task's
		// onPostExecute.
		ConnectionCheckTask check = new ConnectionCheckTask();
		check.responseHandler = hubroStateMachine;
		check.execute();
		
		return true;
	}
	
	public class ConnectionCheckTask extends AsyncTask<Void, Integer, Boolean> {
		
		public AsyncTaskResponseHandler responseHandler;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				Socket client = new Socket();
				// Only tests that a TCP connection to the server host opens on sHubroServerPort
				// within sConnectionTimeout; any IOException, including a timeout, reports false.
				client.connect(new InetSocketAddress(Utils.getHubroServerUrl(), sHubroServerPort), sConnectionTimeout);	
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread, so the state machine advances there.
			responseHandler.asyncTaskResult(result, null);
		}
	}
	
	public class HubroUploadTask extends AsyncTask<File, Integer, Boolean> {

		private Context mContext;
		private HubroUploadTask asyncObject;
		
		public AsyncTaskResponseHandler responseHandler;
		
		public HubroUploadTask(Context context) {
			super();
			mContext = context;
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = null;
			
			if (sHubroSSLEnabled == true) {
				post = new HttpPost("https://" + Utils.getHubroServerUrl() + sHubroDBUploadEndpoint);
			} else {
				post = new HttpPost("http://" + Utils.getHubroServerUrl() + ":" + sHubroServerPort + sHubroDBUploadEndpoint);
			}
			
			post = addIdentParam(mContext, post);
			
			// Builds the Basic authentication header up front from the API credentials, so it goes
			// with the first request.
			post.addHeader(BasicScheme.authenticate(
					new UsernamePasswordCredentials(sHubroAPIUsername, sHubroAPIPassword),
					"UTF-8", false));
			
			FileInputStream inputStream = null;
			try {
				File dbFile = params[0];
				inputStream = new FileInputStream(dbFile);
				
				// A length of -1 means unknown, so the file is streamed with chunked transfer
				// rather than read into memory first.
				InputStreamEntity entity = new InputStreamEntity(inputStream, -1);
				entity.setContentType("binary/octet-stream");
				entity.setChunked(true);
				post.setEntity(entity);
				
				HttpResponse httpResponse = client.execute(post);
				
				// BasicResponseHandler throws for a status of 300 or above, and the catch turns
				// that into false. A success body must be JSON whose status field is "ok"; a
				// missing field also throws.
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String reponseString = responseHandler.handleResponse(httpResponse);
				
				JSONObject json = new JSONObject(reponseString);
				String status = (String) json.get(FullFlowUploadCommons.sStatusKeyVar);
								
				if (status.equals("ok")) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			} finally {
				// Runs on every path, shutting down the client's connections and closing the file
				// stream.
				client.getConnectionManager().shutdown();
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			responseHandler.asyncTaskResult(result, null);
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the machine is told of failure here
			// instead.
			responseHandler.asyncTaskResult(false, null);
		}
		
		@Override
		protected void onPreExecute() {
			asyncObject = this;
			
			// cancel the upload if it is still running after 60 seconds
			CountDownTimer timer = new CountDownTimer(60000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				// cancel(false) does not interrupt the request. doInBackground still finishes, but
				// its result then goes to onCancelled and counts as failure.
				if (asyncObject.getStatus() == Status.RUNNING) {
					asyncObject.cancel(false);
				}
				
			}
			};
		
			timer.start();
			
			
		}
	}
	
	public class HubroGenerateUsernameTask extends AsyncTask<Void, Integer, String> {
		
		/**
		 * Private, yet UsernameGenerationState assigns it, which Java allows inside the same
		 * top-level class.
		 */
		private AsyncTaskResponseHandler responseHandler;
		
		@Override
		protected String doInBackground(Void... params) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post;
			
			if (sHubroSSLEnabled == true) {
				post = new HttpPost("https://" + Utils.getHubroServerUrl() + sHubroGenerateUsernameEndpoint);
			} else {
				post = new HttpPost("http://" + Utils.getHubroServerUrl() + ":" + sHubroServerPort + sHubroGenerateUsernameEndpoint);
			}
			
			post.addHeader(BasicScheme.authenticate(
					new UsernamePasswordCredentials(sHubroAPIUsername, sHubroAPIPassword),
					"UTF-8", false));
			
			try {
				HttpResponse httpResponse = client.execute(post);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String reponseString = responseHandler.handleResponse(httpResponse);
				JSONObject json;
				
				
				json = new JSONObject(reponseString);
				// A missing status or username field throws JSONException, which is caught, so the
				// task yields null.
				String status = (String) json.get(FullFlowUploadCommons.sStatusKeyVar);
				
				if (status.equals("ok")) {
					return (String) json.get(FullFlowUploadCommons.sUsernameKeyVar);
				} else {
					return null;
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Both null and an empty name count as failure, sending the machine to
			// ActionFailedState.
			if ( result == null || result.isEmpty()) {
				responseHandler.asyncTaskResult(false, result);
			} else {
				responseHandler.asyncTaskResult(true, result);
			}
		}
	}
	
	/**
	 * Default behaviour is no dialog title, and both execute and postExecute report false.
	 * postExecute's return picks the transition: true moves forward, false goes to
	 * ActionFailedState.
	 */
	abstract class State {
		
		public String getStateDialogTitle(Context context) {
			return null;
			
		}
		
		public boolean execute(Context context) {
			return false;
		}
		
		public boolean postExecute(boolean result, String returnedValue) {
			return false;
		}
	}
	
	public class ConnectionCheckState extends State {
		
		public String getStateDialogTitle(Context context) {
			return context.getString(R.string.fullflow_checking_internet);
		}
		
		public boolean execute(Context context) {
			// Returns true at once; the check's result arrives asynchronously.
			return isConnectedToServer();
		}
		
		public boolean postExecute(boolean result, String returnedValue) {
			return result;
		}
	}
	
	public class UsernameGenerationState extends State {
		private String username;
		
		public String getStateDialogTitle(Context context) {
			return context.getString(R.string.fullflow_generating_username);
		}
		
		public String getGeneratedUsername() {
			return this.username;
		}
		
		public boolean execute(Context context) {


			FullFlowPreferences prefs = new FullFlowPreferences(context);
			String username = prefs.getUsername();
			
			// A stored username is reused. Reporting it here advances the machine and runs the
			// change handler before execute returns.
			if (username != null) {
				this.username = username;
				// notify hubroStateMachine
				hubroStateMachine.asyncTaskResult(true, this.username);
				return true;
			}
			
			HubroGenerateUsernameTask task = new HubroGenerateUsernameTask();
			task.responseHandler = hubroStateMachine;
			task.execute();
			
			return true;
		}
		
		public boolean postExecute(boolean result, String returnedValue) {
			// Keeps the value so FullFlowSilentUpload can read it from this state after the
			// transition.
			this.username = returnedValue;
			return result;
		}
	}
	
	public class KeyExchangeState extends State {
		private String symmetricKey;
		
		public String getStateDialogTitle(Context context) {
			return context.getString(R.string.fullflow_initial_handshake);
		}
		
		public String getGeneratedKey() {
			return this.symmetricKey;
		}
		
		public boolean execute(Context context) {
			FullFlowPreferences prefs = new FullFlowPreferences(context);
			String generatedKey = prefs.getSymmetricKey();
			
			// A stored key skips the exchange but still passes through postExecute, so
			// getGeneratedKey returns it.
			if (generatedKey != null) {
				hubroStateMachine.asyncTaskResult(true, generatedKey);
				return true;
			}
			
			FullFlowFileEncryptor.HubroKeyExchangeTask task = encryptor.getKeyExchangeTask();
			task.responseHandler = hubroStateMachine;
			task.execute();
			
			return true;
		}
		
		public boolean postExecute(boolean result, String returnedValue) {
			this.symmetricKey = returnedValue;
			return result;
		}
	}
	
	public class DbEncryptionState extends State {
		
		public String getStateDialogTitle(Context context) {
			return context.getString(R.string.fullflow_encrypting_database);
		}
		
		public boolean execute(Context context) {
			FullFlowFileEncryptor.EncryptDatabaseTask task = encryptor.getEncryptDbTask();
			task.responseHandler = hubroStateMachine;
			// The encryptor both supplies the task and is passed as its parameter.
			task.execute(encryptor);
			
			return true;
		}
		
		public boolean postExecute(boolean result, String returnedValue) {
			return result;
		}
		
	}
	
	public class SendDatabaseState extends State {
		public String getStateDialogTitle(Context context) {
			return context.getString(R.string.fullflow_database_upload);
		}
		
		public boolean execute(Context context) {
			// Same path that FullFlowSilentUpload passes to the encryptor.
			File dbFile = new File(context.getApplicationInfo().dataDir + "/" + FullFlowUploadCommons.sHubroEncryptedDbFile);
			HubroUploadTask task = new HubroUploadTask(context);
			task.responseHandler = hubroStateMachine;
			task.execute(dbFile);
			
			return true;
		}
		
		public boolean postExecute(boolean result, String returnedValue) {
			return result;
		}
	}
	
	public class ActionFinishedState extends State {
		public String getStateDialogTitle(Context context) {
			return context.getString(R.string.fullflow_success);
		}
		
		/**
		 * Not run by FullFlowSilentUpload, which stops once this state is entered.
		 */
		public boolean execute(Context context) {
			return true;
		}
	}
	
	public class ActionFailedState extends State {
		public String getStateDialogTitle(Context context) {
			return context.getString(R.string.fullflow_try_again_later);
		}
	}
	
	class FSM implements AsyncTaskResponseHandler {
		
		/**
		 * Array index is the state number used by current and transition, so this order must match
		 * the rows of transition.
		 */
		private State states[] = {
				new ActionFailedState(),
				new ConnectionCheckState(),
				new UsernameGenerationState(),
				new KeyExchangeState(),
				new DbEncryptionState(),
				new SendDatabaseState(),
				new ActionFinishedState()
		};
		
		/**
		 * Starts at 1, ConnectionCheckState; index 0 is the failure state.
		 */
		private int current = 1;
		/**
		 * Each row is a current state; column 0 is the target on success and column 1 the target
		 * on failure. Example: at 3, KeyExchangeState, a true postExecute gives transition[3][0] =
		 * 4, DbEncryptionState, and false gives 0. Rows 0 and 6 lead only back to themselves.
		 */
		private int transition[][] = {
				{ 0, 0 }, // name ActionFailedState, we start on 1
				{ 2, 0 }, // name ConnectionCheckState
				{ 3, 0 }, // name UsernameGenerationState
				{ 4, 0 }, // name KeyExchangeState
				{ 5, 0 }, // name DbEncryptionState
				{ 6, 0 }, // name SendDatabaseState
				{ 6, 6 }  // name ActionFinishedState
		};
		
		private void next(int response) {
			current = transition[current][response];
		}
		
		public void setInitialState(Class<? extends State> state) {
			// If several states match, the last match in the array wins.
			for(int i = 0; i < states.length; i++) {
				State cState = states[i];
				if (state.isAssignableFrom(cState.getClass())) {
					current = i;
				}
			}
		}
		
		public State getCurrentState() {
			return states[current];
		}
		
		public State getState(Class<? extends State> state) {
			// Returns the first state whose class is the given class or a subclass of it, or null
			// when none matches.
			for(int i = 0; i < states.length; i++) {
				State cState = states[i];
				if (state.isAssignableFrom(cState.getClass())) {
					return states[i];
				}
			}
			
			return null;
		}
		
		public void execute(FSMStateChangeHandler responseHandler, Context context) {
			states[current].execute(context);
			// The handler is stored after the state runs, so a state that reports synchronously
			// reaches the handler saved by an earlier call. The connection check runs first and
			// reports only asynchronously.
			stateChangeHandler = responseHandler;
		}
		
		private FSMStateChangeHandler stateChangeHandler;
		
		@Override
		public void asyncTaskResult(boolean result, String returnedValue) {
			
			// postExecute stores any returned value in the finishing state before the transition;
			// the handler then receives the new state.
			if (states[current].postExecute(result, returnedValue)) {
				next(0);
			} else {
				next(1);
			}
			
			stateChangeHandler.handleStateChange(states[current]);	
		}
	}
	
	/**
	 * One machine per commons instance, holding the states and their captured username and key.
	 */
	protected FSM hubroStateMachine = new FSM();
	
	/**
	 * Single callback for every task: a success flag plus an optional value, a username or a key,
	 * or null.
	 */
	public interface AsyncTaskResponseHandler {
		public void asyncTaskResult(boolean result, String returnedValue);
	}
}
