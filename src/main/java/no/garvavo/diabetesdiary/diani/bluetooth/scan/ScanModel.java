/*
 * Operations a scanner offers: start a scan, stop it, and accept each device found.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.scan;

import android.bluetooth.BluetoothDevice;

public interface ScanModel
{
    void onStartScan();
    void onStopScan();
    void deviceFound(BluetoothDevice device);

}
