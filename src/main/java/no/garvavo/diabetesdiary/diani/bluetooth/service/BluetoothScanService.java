/*
 * Start and stop listening for a meter, and begin its data download.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.service;

public interface BluetoothScanService
{

    void startScanning();
    void stopScanning();
    void startCommunication();
}
