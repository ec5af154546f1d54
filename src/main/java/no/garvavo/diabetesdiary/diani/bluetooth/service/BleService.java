/*
 * Background service that watches for the one Bluetooth Low Energy meter whose name and address
 * are stored in shared preferences, and starts a download when it appears. A start request without
 * an action starts a name-filtered scan and drops any current download device. The scan callback
 * calls startCommunication only for results whose address equals the stored one.
 * startCommunication builds the downloader, connects it and sets delayConnection so that repeated
 * advertisements do not reconnect. A COMMUNICATION_CLOSED request disconnects the device and
 * clears the flag after 5 seconds, and destroying the service stops the scan.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.GlucoseDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothService;
import no.garvavo.diabetesdiary.diani.bluetooth.fora.download.ForaBleDownloadDevice;

import timber.log.Timber;

public class BleService extends BaseBluetoothService implements BluetoothScanService
{
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Null until startCommunication builds it; the concrete class is chosen from the remote device
     * name.
     */
    private BaseBluetoothDevice bleDownloadDevice;
    /**
     * Raised after each connect. It is lowered by the 5 s timer after COMMUNICATION_CLOSED, or
     * after enough blocked scan results.
     */
    private boolean delayConnection = false;

    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, final ScanResult result)
        {
            final BluetoothDevice device = result.getDevice();

            // The stored address is read again for each result, so a changed setting takes effect
            // without restarting the scan.
            final String currentDeviceAddress = App.getDianiSharedPreferences().getDeviceAddress();
            // The filter matches only the name, so this check drops other devices that advertise
            // the same name.
            if (device.getAddress().equals(currentDeviceAddress)) {
                Timber.d("scanCallback.onScanResult() device: %s", device.getName());
                // Called for every matching advertisement, which is why startCommunication
                // rate-limits with delayConnection and counter.
                startCommunication();
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Timber.e("ScanCallbak.onScanFailed: errorCode=%s", errorCode);
        }
    };
    /**
     * Counts matching scan results that arrive while delayConnection blocks connecting.
     */
    private int counter = 0;


    /******************************************************************************************************************************
     * Service methods
     ******************************************************************************************************************************/
    @Override
    public void onCreate()
    {
        super.onCreate();
        Timber.d("onCreate");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // getBluetoothLeScanner returns null while Bluetooth is off. In that case
            // startScanning does nothing.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Timber.d("onDestroy");

        stopScanning();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null) {
            Timber.d("Intent == null");
            // A null intent comes from the system recreating a sticky service. Returning
            // START_NOT_STICKY here keeps it from being recreated again.
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            // A plain start request restarts scanning and forgets any device, so the next match
            // builds a fresh downloader.
            startScanning();
            if (bleDownloadDevice != null && bleDownloadDevice.isConnected()) {
                bleDownloadDevice.disconnect();
            }
            bleDownloadDevice = null;
            // START_STICKY asks the system to recreate the service if its process is killed.
            return START_STICKY;
        }

        Timber.d("intent.getAction()=%s", action);

        switch (action) {
            case "no.garvavo.diabetesdiary.COMMUNICATION_CLOSED":

                // Disconnect device
                if (bleDownloadDevice != null) {
                    if (bleDownloadDevice.isConnected()) {
                        bleDownloadDevice.disconnect();
                    }
                    bleDownloadDevice = null;
                }

                // Add delay before new connection is allowed
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        Timber.d("run");
                        delayConnection = false;
                    }
                }, 5000);

                break;
        }

        return START_STICKY;
    }



    /******************************************************************************************************************************
     * Interface methods
     ******************************************************************************************************************************/
    @Override
    public void startScanning()
    {
        Timber.d("startLeScanning");

        if (bluetoothLeScanner != null) {
            final List<ScanFilter> filters = new ArrayList<>();
            // Filters by the stored name, so only that meter's advertisements reach the callback;
            // the address is checked there.
            filters.add(new ScanFilter.Builder().setDeviceName(App.getDianiSharedPreferences().getDeviceName()).build());
            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            bluetoothLeScanner.startScan(filters, settings, scanCallback);
        }
    }


    @Override
    public void stopScanning()
    {
        Timber.d("stopLeScanning");

        // Also releases the download device, so onDestroy leaves nothing connected.
        if (bleDownloadDevice != null) {
            bleDownloadDevice.disconnect();
            bleDownloadDevice  = null;
        }

        if (bluetoothLeScanner != null) {
            // stopScan must receive the same callback instance that was passed to startScan.
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }


    @Override
    public void startCommunication()
    {
        Timber.d("startCommunication()");

        final String address = App.getDianiSharedPreferences().getDeviceAddress();
        // Reached only from a scan result, which needs the adapter found in onCreate.
        // getRemoteDevice throws IllegalArgumentException if the stored address is not a valid
        // Bluetooth address.
        final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        if (bleDownloadDevice == null) {
            final String name = bluetoothDevice.getName();
            // A name starting with DIAMOND selects the Fora downloader. Any other name, or a null
            // name, selects GlucoseDevice.
            if (name != null && name.startsWith("DIAMOND")) {
                bleDownloadDevice = new ForaBleDownloadDevice(bluetoothDevice);
            } else {
                bleDownloadDevice = new GlucoseDevice(bluetoothDevice);
            }
        }

        // Example with counter at 0: blocked calls raise counter from 0 to 11. On the 12th call
        // counter is 11, so the flag is cleared, counter is reset to 0 and then raised to 1 before
        // returning. The 13th call connects. Later cycles start from 1, so they block 11 calls.
        if (delayConnection) {
            Timber.d("delayConnection=true");
            if (counter > 10) {
                delayConnection = false;
                counter = 0;
            }
            counter++;
            return;
        }

        // connect runs only while the flag is false. Raising the flag right after means later scan
        // results are counted instead of reconnecting.
        bleDownloadDevice.connect();

        delayConnection = true;
    }



}
