/*
 * Holds a ControlManager for one device and exposes that manager's live device. It forwards the
 * bond and connect requests. It saves the device's name, address and type through the data
 * manager. When cleared, it releases the manager and restarts the app's scan service.
 */
package no.garvavo.diabetesdiary.diani.ui.control;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.control.ControlManager;

import timber.log.Timber;

public class DeviceControlViewModel extends AndroidViewModel {
    private ControlManager bondManager;
    private MutableLiveData<BaseBluetoothDevice> deviceMutableLiveData;

    public DeviceControlViewModel(@NonNull Application application) {
        super(application);
        // One manager per view model lifetime. It outlives configuration changes and is released
        // in onCleared.
        bondManager = new ControlManager(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        Timber.d("onCleared");
        // Releasing the manager before restarting scanning lets scanning resume once this screen's
        // device handling is torn down.
        bondManager.clearResources();
        App.getInstance().startScanService();
    }

    /**
     * The first call caches the manager's live data, and later calls return that same instance.
     */
    public MutableLiveData<BaseBluetoothDevice> getDevice() {
        if (deviceMutableLiveData == null) {
            deviceMutableLiveData = bondManager.getDeviceMutableLiveData();
        }
        return deviceMutableLiveData;
    }

    public void setDevice(BluetoothDevice device) {
        bondManager.setDevice(device);
    }

    public void saveToPreferences() {
        // This requires getDevice to have been called first, because the field is filled only
        // there and is otherwise null.
        BaseBluetoothDevice baseBluetoothDevice = deviceMutableLiveData.getValue();
        if (baseBluetoothDevice == null) {
            Timber.d("Abstract device is null");
            return;
        }

        BluetoothDevice bluetoothDevice = baseBluetoothDevice.getBluetoothDevice();
        // All three values are written together or not at all, so a null platform device leaves
        // the stored device unchanged.
        if (bluetoothDevice != null) {
            App.getDataManager().setDeviceName(bluetoothDevice.getName());
            App.getDataManager().setDeviceAddress(bluetoothDevice.getAddress());
            App.getDataManager().setDeviceType(bluetoothDevice.getType());
        }
    }

    public void bondDevice() {
        bondManager.bond();
    }

    public void connect() {
        bondManager.connect();
    }
}
