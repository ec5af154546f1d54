package no.garvavo.diabetesdiary.diani;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.diani.bluetooth.service.BleService;
import no.garvavo.diabetesdiary.diani.bluetooth.service.BtService;
import no.garvavo.diabetesdiary.diani.data.Cryptography;
import no.garvavo.diabetesdiary.diani.data.DianiDataManager;
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences;
import no.garvavo.diabetesdiary.diani.sync.ODataSyncReceiver;

import timber.log.Timber;

/**
 * The application class of the manifest: the diary's application with the diani settings and
 * web-service front on top.
 */
public class App extends DiabetesDiaryApplication {
    private static App instance;
    private static DianiSharedPreferences dianiSharedPreferences;
    private static DianiDataManager dataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The app's Timber lines go to the log files (set up by the diary's application); one tree per process.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.Tree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                    LogUtils.logToFile(message);
                }
            });
        }
        dianiSharedPreferences = new DianiSharedPreferences(this);
        dataManager = new DianiDataManager(dianiSharedPreferences, new Cryptography(this));
        // Once a box is assigned, the Diani sync alarm stays armed (each run arms the next).
        if (dataManager.getDdbkBoxNumber() != -1 && !ODataSyncReceiver.isAlarmSet(this)) {
            ODataSyncReceiver.setOneTimeAlarm(this, 0);
        }
    }

    public static App getInstance() {
        return instance;
    }

    public static DianiDataManager getDataManager() {
        return dataManager;
    }

    public static DianiSharedPreferences getDianiSharedPreferences() {
        return dianiSharedPreferences;
    }

    /**
     * Starts the download service that fits the saved meter: BleService for a Bluetooth LE meter,
     * BtService (which waits for the meter to connect) for a classic one.
     */
    public void startScanService() {
        if (TextUtils.isEmpty(dianiSharedPreferences.getDeviceAddress())) {
            return;
        }
        boolean le = dianiSharedPreferences.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE;
        stopService(new Intent(this, le ? BtService.class : BleService.class));
        startService(new Intent(this, le ? BleService.class : BtService.class));
    }

    /**
     * Called when a download has ended: tells the download service to drop the finished session.
     */
    public void notifyNewRecords() {
        boolean le = dianiSharedPreferences.getDeviceType() == BluetoothDevice.DEVICE_TYPE_LE;
        startService(new Intent(this, le ? BleService.class : BtService.class)
                .setAction("no.garvavo.diabetesdiary.COMMUNICATION_CLOSED"));
    }
}
