/*
 * Runs a configuration fetch off the UI thread while a progress dialog is shown, then either
 * passes the fetched configuration to NewConfigHandler or shows an error dialog. newInstance packs
 * the lookup method, IMEI and activation code into the fragment arguments. getTaskArguments
 * unpacks them into the task parameters, and doInBackground sends only the value that matches the
 * method to FetchConfigClient. onPostExecute then routes the result.
 */
package no.garvavo.diabetesdiary;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public class FetchConfigDialogFragment extends AsyncTaskProgressDialogFragment<Object, Integer, FetchConfigClient.Result> {

	private static final String TAG = LogUtils.makeLogTag("FetchConfigDialogFragment");

	public static final int BY_ACTIVATIONCODE = 0;
	public static final int BY_IMEI = 1;

	/**
	 * Keeping the inputs in the arguments bundle rather than in fields lets them survive the
	 * system recreating the fragment; method should be BY_ACTIVATIONCODE or BY_IMEI.
	 */
	public static FetchConfigDialogFragment newInstance(int method, String imei, String activationcode) {
		FetchConfigDialogFragment fragment = new FetchConfigDialogFragment();
		Bundle args = new Bundle();
		args.putInt("msgid", R.string.enable_research_project_fetching_config);
		args.putInt("method", method);
		args.putString("imei", imei);
		args.putString("activationcode", activationcode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected Object[] getTaskArguments() {
		// The order here (method, IMEI, activation code) must match the index-based casts in
		// doInBackground.
		return new Object[] {
			getArguments().getInt("method"),
			getArguments().getString("imei"),
			getArguments().getString("activationcode")
		};
	}

	@Override
	protected FetchConfigClient.Result doInBackground(Object... params) {
		int method = (Integer)params[0];
		String imei = (String)params[1];
		String activationcode = (String)params[2];
		// A method value other than the two constants makes the task return null instead of a
		// result.
		FetchConfigClient client = new FetchConfigClient();
		// FetchConfigClient uses 0 for lookup by IMEI and 1 for lookup by activation code
		if (method == BY_IMEI)
			return client.fetchConfig(0, imei);
		else if (method == BY_ACTIVATIONCODE)
			return client.fetchConfig(1, activationcode);
		else
			return null;
	}

	@Override
	protected void onPostExecute(FetchConfigClient.Result result) {
		// The progress dialog is dismissed on every outcome before the result is routed.
		dismiss();
		if (result.isError()) {
			handleError(result);
		} else {
			NewConfigHandler.onNewConfig(getActivity(), result);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}

	private void handleError(FetchConfigClient.Result result) {
		Exception e = (Exception)result.getError();
		// Connection, DNS, socket, TLS and timeout failures get the network message and are logged
		// at debug level. XML-RPC faults get the server message, and an unknown kit gets the
		// invalid-code message. Any other error falls back to the network message and is not
		// logged.
		if (e instanceof UnknownHostException ||
				e instanceof ConnectException ||
				e instanceof HttpHostConnectException ||
				e instanceof ConnectTimeoutException ||
				e instanceof SocketException ||
				e instanceof SSLException ||
				e instanceof TimeoutException) {
			new MessageDialogFragment.Builder(getActivity())
				.setMsg(R.string.setup_waiting_for_config_failed_network)
				.create()
				.show(getFragmentManager(), "error");
			Log.d(TAG, "Exception while fetching setup info", e);
		} else if (e instanceof XMLRPCFault || e instanceof XMLRPCException) {
			new MessageDialogFragment.Builder(getActivity())
				.setMsg(R.string.setup_waiting_for_config_failed_server)
				.create()
				.show(getFragmentManager(), "error");
		} else if (e instanceof FetchConfigClient.NoSuchKitException) {
			new MessageDialogFragment.Builder(getActivity())
				.setMsg(R.string.enable_research_project_code_not_valid)
				.create()
				.show(getFragmentManager(), "error");
		} else {
		new MessageDialogFragment.Builder(getActivity())
			.setMsg(R.string.setup_waiting_for_config_failed_network)
			.create()
			.show(getFragmentManager(), "error");
		}
	}

}
