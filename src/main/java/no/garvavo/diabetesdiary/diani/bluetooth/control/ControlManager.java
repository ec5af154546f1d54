/*
 * Holds the single Bluetooth device the app works with and publishes it through LiveData.
 * setDevice wraps the platform device in a class chosen by transport type and name, and connect
 * hooks the manager to that device's change stream before opening the link. A bond-state receiver,
 * registered at construction, refreshes the stored device and connects once bonding completes.
 * clearResources removes the receiver and observer and disconnects. connect, bond and
 * clearResources all use the stored device, so setDevice must run first.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.control;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import no.garvavo.diabetesdiary.diani.bluetooth.PairingGlucoseDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothDevice;

import timber.log.Timber;

public class ControlManager {

    private Context context;
    private BaseBluetoothDevice device;
    private MutableLiveData<BaseBluetoothDevice> deviceMutableLiveData = new MutableLiveData<>();
    private LiveData<?> observedDeviceChanged;
    /**
     * Forwards any change the device reports by re-posting the same device object, so observers of
     * the LiveData re-read its state.
     */
    private final Observer<Object> deviceChangedObserver = changed -> deviceMutableLiveData.postValue(device);

    public ControlManager(Application application) {
        context = application;
        setReceiver();
    }

    /**
     * Example: an LE device named "DIAMOND-1" becomes a BleControlDevice, an LE device with no
     * name a PairingGlucoseDevice, and a classic device a BtControlDevice; any other type is only
     * logged, and the previous device, possibly null, is published again.
     */
    public void setDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            if (bluetoothDevice.getName() != null && bluetoothDevice.getName().startsWith("DIAMOND")) {
                device = new BleControlDevice(bluetoothDevice);
            } else {
                device = new PairingGlucoseDevice(bluetoothDevice);
            }
        } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            device = new BtControlDevice(bluetoothDevice);
        } else {
            Timber.e("Wrong device type: %s", bluetoothDevice.getType());
        }
        // setValue delivers synchronously and must be called on the main thread.
        deviceMutableLiveData.setValue(device);
    }

    public MutableLiveData<BaseBluetoothDevice> getDeviceMutableLiveData() {
        return deviceMutableLiveData;
    }

    public void registerDeviceChanged() {
        // Only one observer is kept; the previous one is removed first.
        if (observedDeviceChanged != null) {
            observedDeviceChanged.removeObserver(deviceChangedObserver);
        }
        // Needs a device to be set; because the stream belongs to the current device, calling this
        // again after setDevice moves the observer to the new device.
        observedDeviceChanged = device.getDeviceChanged();
        observedDeviceChanged.observeForever(deviceChangedObserver);
    }

    private void setReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered once per manager in the constructor; clearResources unregisters it.
        context.registerReceiver(mBroadcastReceiver, intent);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Timber.d("intent == null");
                return;
            }
            final String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Only bond changes of the current device update the wrapped device.
                BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Matching is by hardware address, so a different BluetoothDevice instance for the
                // same device still counts.
                if (device == null || changedDevice == null || !changedDevice.getAddress().equals(device.getBluetoothDevice().getAddress())) {
                    return;
                }
                // The instance from the intent replaces the stored one before the update is posted
                // to observers.
                device.setBluetoothDevice(changedDevice);
                deviceMutableLiveData.postValue(device);
                // A missing extra defaults to BOND_NONE; only BOND_BONDED acts, by registering the
                // observer and connecting.
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        connect();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        break;
                }
            }
        }
    };

    public void clearResources() {
        context.unregisterReceiver(mBroadcastReceiver);
        if (observedDeviceChanged != null) {
            observedDeviceChanged.removeObserver(deviceChangedObserver);
            observedDeviceChanged = null;
        }
        // The stored device must be set, or this call fails.
        device.disconnect();
    }

    public void connect() {
        registerDeviceChanged();
        device.connect();
    }

    public void bond() {
        device.bond();
    }

}
