package no.garvavo.diabetesdiary.diani.bluetooth.base;

import android.bluetooth.BluetoothDevice;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;

/**
 * A remote Bluetooth device with its connection state. Every state change is posted through
 * getDeviceChanged(), so it may come from any thread.
 */
public abstract class BaseBluetoothDevice {

    private BluetoothDevice bluetoothDevice;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private final MutableLiveData<BaseBluetoothDevice> deviceChanged = new MutableLiveData<>();

    public BaseBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
        deviceChanged.postValue(this);
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public LiveData<BaseBluetoothDevice> getDeviceChanged() {
        return deviceChanged;
    }

    /**
     * Starts bonding; the result arrives as an ACTION_BOND_STATE_CHANGED broadcast.
     */
    public void bond() {
        bluetoothDevice.createBond();
    }

    public abstract void connect();

    public abstract void disconnect();
}
