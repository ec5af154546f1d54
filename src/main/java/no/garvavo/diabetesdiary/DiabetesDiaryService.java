/*
 * Runs in the background and, on its first start command, starts the managers that the
 * application's feature flags and preferences call for, then stops them in onDestroy. The managers
 * come from the DiabetesDiaryApplication getters, so they are the same instances the rest of the
 * process uses. A preference listener registered in onCreate starts or stops the diastat, server
 * and Bluetooth managers as their switches change. The service is started rather than bound and
 * asks to be recreated after it is killed.
 */
package no.garvavo.diabetesdiary;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * The DiabetesDiaryService is the central service in the app. When the application starts,
 * it checks whether it should start the service or not. In the service, a bunch of Listeners
 * are set up, for Bluetooth, for example.
 */
public class DiabetesDiaryService extends Service {

    private static final String TAG = LogUtils.makeLogTag("DiabetesDiaryService");

    /**
     * Set as an int by DiabetesDiaryApplication.startServiceIfNecessary: 1 lets the Bluetooth
     * server turn on the device radio, and 0 does not.
     */
    public static final String EXTRA_ENABLE_DEVICE_BLUETOOTH = "no.garvavo.diabetesdiary.extra.ENABLE_BLUETOOTH";

    public static final int EXTRA_ENABLE_DEVICE_BLUETOOTH_FALSE = 0;
    public static final int EXTRA_ENABLE_DEVICE_BLUETOOTH_TRUE = 1;

    /**
     * Guards one-time setup. Repeated startService calls reach onStartCommand again but do
     * nothing, so the Bluetooth extra on later intents is ignored.
     */
    private boolean mStarted = false;

    /**
     * Bluetooth changes pass a null intent, so a start triggered by a preference change never asks
     * to turn on the device radio. The send-to-server key is ignored unless that feature is
     * present.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (DiabetesDiaryApplication.DIASTAT_PREF_NAME.equals(key)) {
                updateDiastatCalcManagerState();
            } else if (((DiabetesDiaryApplication) getApplication()).hasSendToServer()
                    && DiabetesDiaryApplication.SENDTOSERVER_PREF_NAME.equals(key)) {
                updateServerManagerState();
            } else if (getResources().getString(R.string.bluetooth_pref_enabled_key).equals(key)) {
                updateBluetoothServerState(null);
            }
        }
    };

    private void updateDiastatCalcManagerState() {
        // Runs the calculation manager while trends or periods are on. Because the application
        // returns true from isDiastatPeriodsEnabled, the stop branch is reached only under an
        // override.
        if (((DiabetesDiaryApplication) getApplication()).isDiastatTrendsEnabled()
                || ((DiabetesDiaryApplication) getApplication()).isDiastatPeriodsEnabled()) {
            ((DiabetesDiaryApplication) getApplication()).getDiastatCalcManager().start();
        } else {
            ((DiabetesDiaryApplication) getApplication()).getDiastatCalcManager().stop();
        }
    }

    private void updateServerManagerState() {
        final DiabetesDiaryApplication application = (DiabetesDiaryApplication) getApplication();
        if (application.isSendToServerEnabled()) {
            application.getServerManager().start();
        } else {
            application.getServerManager().stop();
        }
    }

    private void updateBluetoothServerState(Intent intent) {
        final DiabetesDiaryApplication application = (DiabetesDiaryApplication) getApplication();
        if (application.isBluetoothEnabled()) {
            // True only when the intent carries the extra with value 1. A null intent, as after a
            // sticky restart or from the listener, gives false.
            boolean enableDeviceBluetooth = (intent != null
                    && intent.hasExtra(EXTRA_ENABLE_DEVICE_BLUETOOTH)
                    &&  intent.getIntExtra(EXTRA_ENABLE_DEVICE_BLUETOOTH,
                    EXTRA_ENABLE_DEVICE_BLUETOOTH_FALSE) == EXTRA_ENABLE_DEVICE_BLUETOOTH_TRUE);
            application.getBluetoothServer().start(enableDeviceBluetooth);
        } else {
            ((DiabetesDiaryApplication) getApplication()).getBluetoothServer().stop();
        }
    }

    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mStarted) {
            mStarted = true;
            final DiabetesDiaryApplication app = (DiabetesDiaryApplication) getApplication();
            if (app.isBluetoothEnabled()) {
                updateBluetoothServerState(intent);
            }
            if (app.hasBackup()) {
                app.getBackupManager().startListening();
            }
            if (app.hasCrashDetector()) {
              app.getCrashDetector().start();
            }
            updateDiastatCalcManagerState();
            if (app.hasPebble()) {
              app.getPebbleConnector().start();
            }
            if (app.hasMessageManager()) {
              app.getMessageManager().startListening();
            }
            if(app.hasMessageManager()) {
                // Creates the full flow upload alarm
                app.getFullflowAlarm();
            }
            if (app.hasSendToServer()) {
                updateServerManagerState();
            }
        }
        // START_STICKY lets the system recreate the service after killing it, delivering a null
        // intent, which updateBluetoothServerState treats as no request to turn on the radio.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only tears down after a first start command has run. The listener is unregistered first
        // so that a preference change during teardown cannot restart a manager. The Bluetooth
        // server needs stopping only while its preference is on, because turning the preference
        // off already stopped it through the listener.
        if (mStarted) {
            mStarted = false;
            PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);

            if (((DiabetesDiaryApplication) getApplication()).isBluetoothEnabled()) {
                ((DiabetesDiaryApplication) getApplication()).getBluetoothServer().stop();
            }
            if (((DiabetesDiaryApplication) getApplication()).hasBackup()) {
                ((DiabetesDiaryApplication) getApplication()).getBackupManager().stopListening();
            }
            if (((DiabetesDiaryApplication) getApplication()).hasCrashDetector()) {
              ((DiabetesDiaryApplication) getApplication()).getCrashDetector().stop();
            }
            if (((DiabetesDiaryApplication) getApplication()).hasPebble()) {
                ((DiabetesDiaryApplication) getApplication()).getPebbleConnector().stop();
            }
            ((DiabetesDiaryApplication) getApplication()).getDiastatCalcManager().stop();
        }
    }
}
