/*
 * Runs classic Bluetooth discovery and publishes its results through LiveData. A broadcast
 * receiver registered in the constructor passes each discovered device to deviceFound. deviceFound
 * posts the device only when it has a non-empty name and getDevice has already created the device
 * LiveData. onStartScan starts discovery, sets the state to SCANNING and schedules onStopScan
 * after 20 seconds. onStopScan cancels discovery and returns the state to IDLE, and onCleared must
 * be called to unregister the receiver the constructor registered.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.enums.BluetoothState;

import timber.log.Timber;

public class BtManager implements ScanModel
{
    /**
     * Created lazily by getDevice. Until then, devices passed to deviceFound are dropped.
     */
    private MutableLiveData<BluetoothDevice> mDevice;
    private MutableLiveData<BluetoothState> mBluetoothState = new MutableLiveData<>();

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;

    /**
     * Ignores intents without an action and every action other than ACTION_FOUND.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    deviceFound(device);
                }
            }
        }
    };

    /******************************************************************************************************************************
     * Construction
     ******************************************************************************************************************************/
    public BtManager()
    {
        mContext = App.getInstance();
        // getDefaultAdapter returns null on hardware without Bluetooth, so the scan methods check
        // for null before each call.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bound to the looper of the constructing thread, so the scan timeout runs there. That
        // thread must have a Looper.
        mHandler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mBroadcastReceiver, filter);

        // postValue delivers asynchronously, so observers see IDLE only after the main thread next
        // runs.
        setState(BluetoothState.IDLE);
    }

    /******************************************************************************************************************************
     * Public methods
     ******************************************************************************************************************************/


    @Override
    public void onStartScan()
    {
        Timber.d("onStartScan()");

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }

        // The state becomes SCANNING even when there is no adapter and no discovery was started.
        setState(BluetoothState.SCANNING);

        if (mHandler != null) {
            // Clears any earlier timeout, so a repeated start gets a fresh 20000 ms window instead
            // of stopping at the old deadline.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(this::onStopScan, 20000);
        }
    }

    @Override
    public void onStopScan() {
        Timber.d("onStopScan()");

        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        setState(BluetoothState.IDLE);

        if (mHandler != null) {
            // Drops the pending timeout, so a manual stop is not followed by a second stop and
            // IDLE post.
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void deviceFound(final BluetoothDevice device)
    {
        Timber.d("onScanResult() device=%s %s", device.getName(), device.getAddress());

        // Unnamed devices are logged but never posted.
        if (!TextUtils.isEmpty(device.getName()) && mDevice != null) {
            mDevice.postValue(device);
        }
    }


    /******************************************************************************************************************************
     * Private methods
     ******************************************************************************************************************************/
    private void setState(BluetoothState state)
    {
        if (mBluetoothState != null) {
            // postValue can be called from any thread. If several values are posted before the
            // main thread runs, observers receive only the last one.
            mBluetoothState.postValue(state);
        }
    }


    /**
     * Must be called before scanning, because deviceFound posts only into an instance that already
     * exists.
     */
    public MutableLiveData<BluetoothDevice> getDevice()
    {
        if (mDevice == null) {
            mDevice = new MutableLiveData<>();
        }

        return mDevice;
    }

    public MutableLiveData<BluetoothState> getBluetoothState()
    {
        if (mBluetoothState == null) {
            mBluetoothState = new MutableLiveData<>();
        }

        return mBluetoothState;
    }

    public void onCleared()
    {
        // Pairs with the registration in the constructor. A second call makes unregisterReceiver
        // throw IllegalArgumentException.
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

}
