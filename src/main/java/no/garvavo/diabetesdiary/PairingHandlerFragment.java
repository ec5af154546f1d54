/*
 * Runs a Bluetooth meter pairing wizard from a fragment with no UI, which startPairing adds under
 * FRAGMENT_TAG once an enabled adapter is found. The nested dialog fragments look that fragment up
 * by tag and drive it: first the meter choice, then a get-ready prompt whose OK calls
 * pairEnsureDiscoverable, then a spinner while pairing runs. When the discoverability request
 * returns, onActivityResult launches PairingActivity and registers four receivers. A new-records
 * broadcast ends in onPairingSucceeded, while cancels, a broken bond or a failure result code end
 * in onPairingFailed. Both paths go through cleanupAfterPairing, and while state is saved, dialog
 * and removal steps queue in mPendingTransaction until onStart or onResume commits them.
 */
package no.garvavo.diabetesdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Method;
import java.util.List;

import no.garvavo.diabetesdiary.bluetooth.ForaBluetoothCommunication;
import no.garvavo.diabetesdiary.statsTools.OnClickDialogListenerStats;

/**
 * This fragment (headless) controls all the pairing functionality. It is started through the
 * static startPairing function.
 *
 * Only 1 fragment with the same TAG can exist, so make sure to use that for returning to anything.
 *
 * Does the following:
 * 1. Uses SelectPairingMeterFragment to ask which meter to pair with
 * 2. Uses GetReadyForPairingDialogFragment to ask user to enter pairing mode on the selected meter
 * 3. Calls pairEnsureDiscoverable() to ask the user to allow Bluetooth to be discoverable
 *
 * In case pairing is allowed and started, the process is:
 * 1. Starts a PairingActivity for the selected meter
 * 2. Registers broadcast receivers which capture the outcome of the pairing
 *
 * Note! Clean up needed in the following methods:
 *   +cleanupAfterPairing()
 */
public class PairingHandlerFragment extends Fragment {
	private static final String TAG = LogUtils.makeLogTag("PairingHandlerFragment");

	/**
	 * Every nested dialog reaches the handler through findFragmentByTag with this tag, so the
	 * handler must be added under it.
	 */
	public static final String FRAGMENT_TAG = "pairing_handler_fragment";
	/**
	 * Request codes for the discoverability prompt and for PairingActivity; onActivityResult
	 * branches on them, and cleanupAfterPairing uses 102 to close PairingActivity.
	 */
	public static final int REQUEST_CODE_DISCOVERABLE_REQUEST = 101;
	public static final int REQUEST_CODE_SETUP_ACTIVITY = 102;

	/**
	 * Seconds of discoverability requested through EXTRA_DISCOVERABLE_DURATION.
	 */
	private static final int DISCOVERABLE_DURATION = 120;

	// Meter type selected for pairing.
	private int mPairingMeter = 0;
	/**
	 * Last Fora-named device seen during discovery; mSearchForForaDeviceReceiver sets it and bonds
	 * with it when discovery finishes, and it must be set for a completed bond to show the Fora
	 * success toast.
	 */
	private BluetoothDevice foraDevice = null;

	private static final String SAVED_STATE_PAIRING_METER = "meter";

	/**
	 * Non-null only between onSaveInstanceState and the next onStart or onResume. While it is set,
	 * dialogs and fragment removals are added to it instead of being committed, because committing
	 * after state is saved throws IllegalStateException.
	 */
	private FragmentTransaction mPendingTransaction;

	/**
	 * Shows an error dialog and returns without adding the handler when the device has no
	 * Bluetooth adapter or the adapter is switched off; otherwise it adds the handler, whose
	 * onActivityCreated then opens the meter choice.
	 */
	public static void startPairing(FragmentActivity fragActivity) {
    	// make sure bluetooth is present and enabled
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    	if (btAdapter == null) {
			// device does not support bluetooth
			(new MessageDialogFragment.Builder(fragActivity))
				.setTitle(R.string.error_title)
				.setMsg(R.string.cannot_pair_no_bluetooth)
				.create()
				.show(fragActivity.getSupportFragmentManager(), "msg");
    		return;
    	} else if (! btAdapter.isEnabled()) {
    		// Device has bluetooth, but is not turned on
			(new MessageDialogFragment.Builder(fragActivity))
			.setTitle(R.string.error_title)
			.setMsg(R.string.cannot_pair_bluetooth_not_enabled)
			.create()
			.show(fragActivity.getSupportFragmentManager(), "msg");
            return;
        }

    	// start pairing wizard
        PairingHandlerFragment pairingHandler = new PairingHandlerFragment();
        FragmentTransaction ft = fragActivity.getSupportFragmentManager().beginTransaction();
        ft.add(pairingHandler, FRAGMENT_TAG);
        ft.commit();
    }


	public static class SelectPairingMeterFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// List positions map to the meter keys below: 0 lifescan, 1 freestyle, 2 fora.
			CharSequence[] items = {"LifeScan", "Freestyle", "Fora"};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.setup_bluetooth_pairing_choose_meter)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PairingHandlerFragment.GetReadyForPairingDialogFragment d;
							Bundle args = new Bundle();

							switch (which) {
								case 0:
									args.putString("meter", "lifescan");
									break;
								case 1:
									args.putString("meter", "freestyle");
									break;
								case 2:
									args.putString("meter", "fora");
									break;
								case 3:
									args.putString("meter", "bayer");
									break;
							}

							// The chosen key travels as the "meter" argument, and
							// GetReadyForPairingDialogFragment turns it into the numeric meter
							// type.
							d = (PairingHandlerFragment.GetReadyForPairingDialogFragment)
									PairingHandlerFragment.GetReadyForPairingDialogFragment
											.newInstance(args);
							d.show(getFragmentManager(), "pairinggetready");
						}
					});
			return builder.create();
		}

		/**
		 * Dismissing the choice without picking counts as a silent failure: code 0 shows no
		 * message but still runs cleanupAfterPairing, which removes the handler.
		 */
		public void onCancel(DialogInterface dialog) {
			((PairingHandlerFragment) getActivity().getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG))
					.onPairingFailed(0);
		}
	}


	public static class GetReadyForPairingDialogFragment extends DialogFragment {
		/**
		 * Passes the bundle as fragment arguments, so the meter key survives recreation of the
		 * dialog.
		 */
		public static DialogFragment newInstance(Bundle args) {
			DialogFragment frag = new GetReadyForPairingDialogFragment();
			frag.setArguments(args);

			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getText(R.string.setup_bluetooth_pairing_get_ready_title))
					.setCancelable(false)
					.setNegativeButton(getResources().getText(R.string.cancel),
							new OnClickDialogListenerStats((DiabetesDiaryApplication) getActivity().getApplication(),
									this.getClass().getSimpleName(), "CancelPairing") {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((PairingHandlerFragment) getActivity()
											.getSupportFragmentManager()
											.findFragmentByTag(FRAGMENT_TAG))
											.onPairingFailed(0);
								}
							}
					);

			// Maps meter keys to the numeric type passed to pairEnsureDiscoverable: lifescan 0,
			// freestyle 1, bayer 1, fora 3. An unknown key leaves 0 and sets no message.
			int meterType = 0;
			String meter = getArguments().getString("meter");
			if ("lifescan".equals(meter)) {
				builder.setMessage(R.string.setup_bluetooth_pairing_get_ready_message_lifescan);
				meterType = 0;
			}
			else if ("freestyle".equals(meter)) {
				builder.setMessage(R.string.setup_bluetooth_pairing_get_ready_message_freestyle);
				meterType = 1;
			}
			else if ("bayer".equals(meter)) {
				builder.setMessage("NOT IMPLEMENTED YET");
				meterType = 1;
			}
			else if ("fora".equals(meter)) {
				builder.setMessage(R.string.setup_bluetooth_pairing_get_ready_message_fora);
				meterType = 3;
			}

			// Copied to a final local so the OK listener can capture it.
			final int mt = meterType;
			builder.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((PairingHandlerFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag(FRAGMENT_TAG))
									.pairEnsureDiscoverable(mt);
						}
					});

			return builder.create();
		}

		/**
		 * Cancelling through back ends the wizard silently, the same as the Cancel button.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			((PairingHandlerFragment) getActivity()
					.getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TAG))
					.onPairingFailed(0);
		}
	}

	/**
	 * Background dialog which will just pop up while the rest looks like a wizard.
	 */
	public static class WaitingForPairingDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Spinner shown while PairingActivity runs; cleanupAfterPairing finds it by the
			// "waitingforpairing" tag to remove it.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(
					getResources().getText(R.string.setup_bluetooth_pairing_waiting_for_pairing));
			// Cancelability is set on the fragment, which governs its dialog, so back cannot close
			// the spinner and only Cancel ends pairing.
			setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((PairingHandlerFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag(FRAGMENT_TAG))
									.onPairingFailed(0);
						}
					});
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return dialog;
		}
	}



	@Override
	public void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);
		// Restores the meter type written by onSaveInstanceState, so a recreated handler starts
		// PairingActivity for the same meter.
		if (savedInstaceState != null
    			&& savedInstaceState.containsKey(SAVED_STATE_PAIRING_METER)) {
    		mPairingMeter = savedInstaceState.getInt(SAVED_STATE_PAIRING_METER);
    	}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated, savedInstanceStace = " + savedInstanceState);

		// Runs only on first creation. After recreation the fragment manager restores whichever
		// wizard dialog was showing, so opening the choice again would stack a duplicate.
		if (savedInstanceState == null) {
			// ask which meter to pair with
	        new SelectPairingMeterFragment().show(getFragmentManager(), "selectpairingmeter");
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Commits the dialogs and removals queued while state was saved. The same check in
		// onResume covers whichever callback runs first, and clearing the field turns the second
		// one into a no-op.
		if (mPendingTransaction != null) {
			mPendingTransaction.commit();
			mPendingTransaction = null;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (mPendingTransaction != null) {
			mPendingTransaction.commit();
			mPendingTransaction = null;
		}
	}


	@Override
    public void onDestroy() {
        super.onDestroy();
		Log.d(TAG, "onDestroy");
        // The receivers are inner objects tied to this fragment, so they are released here even if
        // pairing never ended through cleanupAfterPairing.
        unregisterPairingReceivers();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
		mPendingTransaction = getFragmentManager().beginTransaction();


		outState.putInt(SAVED_STATE_PAIRING_METER, mPairingMeter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case REQUEST_CODE_DISCOVERABLE_REQUEST:
                // On success the discoverability prompt reports the granted duration rather than
                // RESULT_OK, so only cancellation is tested, with the adapter's actual
                // discoverable state as a second check.
                if (resultCode == Activity.RESULT_CANCELED
                        || !Utils.isBluetoothDiscoverable()) {
                	// end the pairing process
                	Log.d(TAG, "Could not make bluetooth discoverable, ending pairing process.");
                	cleanupAfterPairing();
                } else {
					// Order matters here: the spinner goes up first, PairingActivity starts, and
					// only then do the receivers register, so the Fora scan started last delivers
					// its results to mSearchForForaDeviceReceiver.
					tryShowDialog(new WaitingForPairingDialogFragment(), "waitingforpairing");

					// start the pairing activity for the selected meter
					Intent pairingIntent = new Intent(getActivity(), PairingActivity.class);
					pairingIntent.putExtra("meter", mPairingMeter);
					getActivity().startActivityForResult(pairingIntent, REQUEST_CODE_SETUP_ACTIVITY);

                	// register various broadcast receivers to listen for updates
                	registerPairingReceivers();

					if (mPairingMeter == 3)
						BluetoothAdapter.getDefaultAdapter().startDiscovery();
                }
                break;
            case REQUEST_CODE_SETUP_ACTIVITY:
				// PairingActivity results: RESULT_FIRST_USER (1) ends the wizard silently, and
				// RESULT_FIRST_USER + 1 (2) ends it with the timeout message. Any other code
				// leaves the wizard waiting for a receiver to finish it.
				if (resultCode == Activity.RESULT_FIRST_USER) {
					onPairingFailed(0);
				}
				else if (resultCode == Activity.RESULT_FIRST_USER + 1) {
					onPairingFailed(R.string.setup_bluetooth_pairing_failed_timeout);
				}
                break;
        }
    }

    /**
     * Stores the type before starting the prompt so that onActivityResult and onSaveInstanceState
     * see it. If no activity handles the discoverability request and the adapter is not already
     * discoverable, an error dialog is shown.
     */
    private void pairEnsureDiscoverable(int meterType) {
		mPairingMeter = meterType;

    	// request discoverability for DISCOVERABLE_DURATION seconds
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                DISCOVERABLE_DURATION);

        // ask user to allow discovery
        try {
        	getActivity().startActivityForResult(discoverableIntent, REQUEST_CODE_DISCOVERABLE_REQUEST);
        } catch (ActivityNotFoundException e) {
        	// show an error if the device is not discoverable
			if (! Utils.isBluetoothDiscoverable()) {
				(new MessageDialogFragment.Builder(getActivity()))
						.setMsg(R.string.setup_bluetooth_pairing_failed)
						.create()
						.show(getFragmentManager(), "error");
			}
		}

		// For type 3 the scan starts in onActivityResult, once registerPairingReceivers has run,
		// so mSearchForForaDeviceReceiver sees its results.
    }


    /**
     * Any new-records broadcast received while this is registered is taken as success; the record
     * indexes are not used.
     */
    private NewRecordsReceiver mNewRecordsReceiver = new NewRecordsReceiver() {
        protected void onNewRecords(List<Integer> indexes) {
            onPairingSucceeded();
        };
    };

    private BroadcastReceiver mPairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // On a pairing request, converts the saved "adapterPin" preference and sets it as the
            // device PIN by calling BluetoothDevice methods through reflection; any failure is
            // only logged.
            if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            	String savedPin =
            			PreferenceManager.getDefaultSharedPreferences(getActivity())
        				.getString("adapterPin", "");

    		    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

    		    try {
					Method m1 = BluetoothDevice.class.getMethod("convertPinToBytes", new Class[] { String.class } );
					byte[] pin = (byte[]) m1.invoke(btDevice, savedPin);
					Method m2 = BluetoothDevice.class.getMethod("setPin", new Class[] { byte[].class } );
					m2.invoke(btDevice, new Object[]{ pin });
				} catch (Exception e) {
					Log.d(TAG, "Error while doing auto-pairing", e);
				}
            }
        }
    };

	private BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action == null)
				return;

			// A bond that drops from bonding back to none is reported as a wrong PIN and ends the
			// wizard. A completed bond does not end it, since success waits for the new-records
			// broadcast; it only shows a toast when a Fora device was found.
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				int preBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

				if ((preBondState == BluetoothDevice.BOND_BONDING)
						&& (bondState == BluetoothDevice.BOND_NONE)) {
					onPairingFailed(R.string.setup_bluetooth_pairing_failed_wrong_pin);

				} else if ((preBondState == BluetoothDevice.BOND_BONDING)
						&& (bondState == BluetoothDevice.BOND_BONDED)) {
					if (foraDevice != null)
						Toast.makeText(context,
								R.string.setup_bluetooth_pairing_successful_fora,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Remembers a discovered Fora device and starts bonding with it when discovery finishes.
	 */
	private BroadcastReceiver mSearchForForaDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Devices without a name are skipped, and if several Fora names appear, the last
				// one found is kept.
				if (device.getName() != null
						&& device.getName().length() > 0
						&& ForaBluetoothCommunication.isForaDeviceName(device.getName())) {

					foraDevice = device;
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) ) {
				// Bonding starts only after discovery has finished; createBond is called through
				// reflection, and any failure is printed and otherwise ignored.
				if (foraDevice != null) {
					Method m = null;

					try {
						m = foraDevice.getClass().getMethod("createBond", (Class[]) null);
						m.invoke(foraDevice, (Object[]) null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};


	/**
	 * New-records broadcasts are accepted only from senders holding the app's broadcast
	 * permission; the other three filters take system Bluetooth broadcasts and are registered for
	 * every meter type.
	 */
	private void registerPairingReceivers() {
		IntentFilter successConn = new IntentFilter();
		successConn.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");
		getActivity().registerReceiver(mNewRecordsReceiver, successConn, getString(R.string.action_broadcast_permission_name), null);

		IntentFilter requestPairing = new IntentFilter();
		requestPairing.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		getActivity().registerReceiver(mPairingReceiver, requestPairing);

		IntentFilter notifyPairingComplete = new IntentFilter();
        notifyPairingComplete.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	    getActivity().registerReceiver(mBondStateReceiver, notifyPairingComplete);

		IntentFilter searchForForaDevice = new IntentFilter();
		searchForForaDevice.addAction(BluetoothDevice.ACTION_FOUND);
		searchForForaDevice.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getActivity().registerReceiver(mSearchForForaDeviceReceiver, searchForForaDevice);
	}


    /**
     * Cleanup runs first, so the success dialog is shown, or queued in the same pending
     * transaction, after the spinner and the handler are removed.
     */
    private void onPairingSucceeded() {
    	cleanupAfterPairing();

		// show dialog box
		tryShowDialog((new MessageDialogFragment.Builder(getActivity()))
				.setTitle(R.string.new_config_pairing_succeeded)
				.setMsg(R.string.new_config_you_can_now_start_using_your_bluetooth_adapter)
				.create(), "paringsuccess");
    }


	/**
	 * A msgid of 0 ends the wizard without a message; any other value is a string resource shown
	 * in an error dialog after cleanup.
	 */
	private void onPairingFailed(int msgid) {
		Log.d(TAG, "Pairing failed with msgid = " + msgid);

		cleanupAfterPairing();

		if (msgid != 0) {
			// show dialog box
			tryShowDialog((new MessageDialogFragment.Builder(getActivity()))
					.setMsg(msgid)
					.create(), "error");
		}
	}


	/**
	 * Try to execute a Fragment Manager transaction. If the activity is in the process of
	 * shutting down, or stopped etc (do not accept fragment transactions at this time), the
	 * transactions are postponed to when the activity is running and ready again.
	 */
	private void tryShowDialog(DialogFragment df, String tag) {
		// While state is saved, the dialog joins the pending transaction instead of being shown,
		// which avoids a commit that would throw.
		if (mPendingTransaction != null) {
			mPendingTransaction.add(df, tag);
		} else {
			df.show(getFragmentManager(), tag);
		}
	}

    /**
     * Unregisters the receivers and closes PairingActivity through its request code if it is still
     * open. It then removes the spinner and this handler, either at once or through the pending
     * transaction.
     */
    private void cleanupAfterPairing() {
		unregisterPairingReceivers();

    	getActivity().finishActivity(REQUEST_CODE_SETUP_ACTIVITY);

    	// remove any existing WaitingForPairingDialogFragment
		DialogFragment waitingForPairingDialog =
				(WaitingForPairingDialogFragment) getActivity().getSupportFragmentManager()
						.findFragmentByTag("waitingforpairing");

		// Remove this fragment from the activity
		if (mPendingTransaction == null) {
			// dismiss commits a transaction of its own, so it is used only when no state save is
			// pending.
			if (waitingForPairingDialog != null)
				waitingForPairingDialog.dismiss();

			getFragmentManager().beginTransaction()
					.remove(getActivity().getSupportFragmentManager().findFragmentByTag(
							FRAGMENT_TAG))
					.commit();
		} else {
			if (waitingForPairingDialog != null)
				mPendingTransaction.remove(waitingForPairingDialog);

			mPendingTransaction.remove(getActivity().getSupportFragmentManager().findFragmentByTag(
					FRAGMENT_TAG));
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * Swallowing it lets this run from both cleanupAfterPairing and onDestroy, and also before
	 * registerPairingReceivers has run.
	 */
	private void unregisterPairingReceivers() {
		try {
			getActivity().unregisterReceiver(mNewRecordsReceiver);
		} catch (IllegalArgumentException e) {}
		try {
			getActivity().unregisterReceiver(mPairingReceiver);
		} catch (IllegalArgumentException e) {}
		try {
			getActivity().unregisterReceiver(mBondStateReceiver);
		} catch (IllegalArgumentException e) {}
		try {
			getActivity().unregisterReceiver(mSearchForForaDeviceReceiver);
		} catch (IllegalArgumentException e) {}
	}
}
