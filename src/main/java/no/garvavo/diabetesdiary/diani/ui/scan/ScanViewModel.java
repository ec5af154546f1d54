/*
 * Exposes the scan screen's Bluetooth manager to the UI through a ViewModel. The device and state
 * LiveData come straight from BtManager, and the start and stop calls are passed on to it.
 */
package no.garvavo.diabetesdiary.diani.ui.scan;

import android.bluetooth.BluetoothDevice;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import no.garvavo.diabetesdiary.diani.bluetooth.enums.BluetoothState;
import no.garvavo.diabetesdiary.diani.bluetooth.scan.BtManager;

/**
 * Owns the BtManager of the scan screen and releases it with the screen.
 */
public class ScanViewModel extends ViewModel {
    private final BtManager btManager = new BtManager();

    public LiveData<BluetoothDevice> getDevice() {
        return btManager.getDevice();
    }

    public LiveData<BluetoothState> getBluetoothState() {
        return btManager.getBluetoothState();
    }

    public void startScan() {
        btManager.onStartScan();
    }

    public void stopScan() {
        btManager.onStopScan();
    }

    @Override
    protected void onCleared() {
        // The scan is stopped before the manager's own onCleared. A scan the screen left running
        // therefore ends when the ViewModel goes away.
        btManager.onStopScan();
        btManager.onCleared();
    }
}
