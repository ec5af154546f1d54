/*
 * Ties a clickable view to the Bluetooth state. The view is shown or hidden from the latest state
 * value, and tapping it either explains why Bluetooth cannot be enabled or asks the system to turn
 * it on. New states arrive through setBluetoothState or, between startListen and stopListen,
 * through a local broadcast; both paths go through onNewBluetoothState.
 */
package no.garvavo.diabetesdiary;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class BluetoothStatus {
	
	private final DiabetesDiaryActivity mActivity;
	private final View mView;
	
	/**
	 * Starts at 3, the value for which the click handler shows the unsupported message, until a
	 * first state arrives.
	 */
	private int mBluetoothState = 3;
	
	private BluetoothStatus(DiabetesDiaryActivity activity, View view) {
		mActivity = activity;
		mView = view;
	}
	
	/**
	 * The only way to build an instance, so the click listener is always attached before the
	 * wrapper is returned.
	 */
	public static BluetoothStatus wrap(DiabetesDiaryActivity activity, View view) {
		BluetoothStatus wrapper = new BluetoothStatus(activity, view);
		wrapper.setupListeners();
		return wrapper;
	}
	
	public void startListen() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("no.garvavo.diabetesdiary.action.BLUETOOTH_SERVICE_CHANGED");
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
		// it; stopListen unregisters this same receiver instance.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, filter); 
	}

	public void stopListen() {
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
	}
	
	public void setBluetoothState(int newBluetoothState) {
		onNewBluetoothState(newBluetoothState);
	}
	
	private void setupListeners() {
		mView.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) mActivity.getApplication(), getClass().getSimpleName(), "StartBluetooth") {
			@Override
			public void onClick(View v) {
				if (mBluetoothState == 3) {
					mActivity.showMessageDialog(R.string.cannot_enable_bt_due_to_unsupported, R.string.error_title);
				} else if (Utils.isInFlightMode(mActivity)) {
					mActivity.showMessageDialog(R.string.cannot_enable_bt_due_to_flightmode, R.string.error_title);
				} else {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(enableBtIntent);
				}
			}
		});
	}
	
	/** Return {@code true} if bluetooth is enabled for the application. */
	private boolean isBluetoothEnabled() {
		return ((DiabetesDiaryApplication)mActivity.getApplication()).isBluetoothEnabled();
	}

	private void onNewBluetoothState(int newBluetoothState) {
		mBluetoothState = newBluetoothState;
		// The view is hidden with INVISIBLE rather than GONE, so it keeps its place in the layout.
		boolean visible = (isBluetoothEnabled() && mBluetoothState != 1);
		/* Show the enable button only when bluetooth is enabled for the application and the state is not 1. */
		mView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if (action != null && action.equals("no.garvavo.diabetesdiary.action.BLUETOOTH_SERVICE_CHANGED")) {
				// A broadcast without the state extra is treated as state 3.
				onNewBluetoothState(intent.getIntExtra("no.garvavo.diabetesdiary.extra.BLUETOOTH_STATE", 3));
			}
		}
	};
}
