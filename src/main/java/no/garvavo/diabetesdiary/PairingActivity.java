/*
 * Screen shown while a Bluetooth meter pairs with this device; it reports how pairing ended
 * through the activity result. The intent's meter code picks the title and instructions, and if an
 * adapterPin preference is stored it is shown as the code to enter. A new-records broadcast ends
 * the screen with RESULT_OK, and the adapter leaving connectable-discoverable mode ends it with
 * RESULT_TIMEOUT. Cancel, Back, or the adapter not being discoverable at start give
 * RESULT_ABORTED. Both receivers are registered in onCreate and unregistered in onDestroy.
 */
package no.garvavo.diabetesdiary;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class PairingActivity extends AppCompatActivity {

    /**
     * Int extra holding one of the METER_ codes.
     */
    public static final String EXTRA_METER = "meter";

    /**
     * Custom result codes. Android's RESULT_OK is -1 and RESULT_CANCELED is 0, so 1 and 2 keep
     * these apart from them.
     */
    public static final int RESULT_ABORTED = 1;
    public static final int RESULT_TIMEOUT = 2;

    public static final int METER_LIFESCAN = 0;
    public static final int METER_FREESTYLE = 1;
    public static final int METER_BAYER = 2;
    public static final int METER_FORA = 3;

    /**
     * Reacts only to the app's own new-records action. It is registered with a broadcast
     * permission, so only senders holding that permission reach it.
     */
    private BroadcastReceiver mNewRecordsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH")) {
                onNewRecords();
            }
        }
    };

    /**
     * Any scan-mode change other than connectable-discoverable ends pairing with a timeout result.
     * A missing extra counts as SCAN_MODE_NONE, so it ends pairing too.
     */
    private BroadcastReceiver mNotDiscoverableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
                        BluetoothAdapter.SCAN_MODE_NONE) != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    onNotDiscoverable();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DiabetesDiaryApplication) getApplication()).trackScreenView(getClass().getName(), getClass().getName());

        setContentView(R.layout.pairing_activity);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_METER)) {
            // The default 0 (METER_LIFESCAN) is never used, since this runs only when the extra
            // exists. A code that matches no case leaves the title and message unchanged.
            int meter = getIntent().getIntExtra(EXTRA_METER, 0);

            switch (meter) {
                case METER_LIFESCAN:
                    actionBar.setTitle(R.string.setup_bluetooth_pairing_pull_strip_title_lifescan);
                    ((TextView) findViewById(R.id.message)).setText(getResources().getText(R.string.setup_bluetooth_pairing_pull_strip_message_lifescan));
                    break;
                case METER_FREESTYLE:
                    actionBar.setTitle(R.string.setup_bluetooth_pairing_pull_strip_title_freestyle);
                    ((TextView) findViewById(R.id.message)).setText(getResources().getText(R.string.setup_bluetooth_pairing_pull_strip_message_freestyle));
                    break;
                case METER_FORA:
                    actionBar.setTitle(R.string.setup_bluetooth_pairing_pull_strip_title_fora);
                    ((TextView) findViewById(R.id.message)).setText(getResources().getText(R.string.setup_bluetooth_pairing_pull_strip_message_fora));
                    break;
                case METER_BAYER:
                    throw new RuntimeException("Not implemented yet");
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The check is on whether the key exists, not on its value, so a stored empty pin still
        // shows the code line.
        if (prefs.contains("adapterPin")) {
            String code = prefs.getString("adapterPin", "");

            findViewById(R.id.message_code).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.message_code)).setText(getResources().getString(R.string.setup_bluetooth_pairing_if_asked_for_code, code));

        } else {
            findViewById(R.id.message_code).setVisibility(View.GONE);
        }

        // finish() does not return from onCreate, so the rest of the method still runs and both
        // receivers are registered. That keeps the unregister calls in onDestroy matched.
        if (!Utils.isBluetoothDiscoverable()) {
            setResult(RESULT_ABORTED);
            finish();
        }

        Button cancelButton = (Button) findViewById(R.id.pairing_activity_get_ready_cancel);
        cancelButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(), "Cancel") {
            @Override
            public void onClick(View view) {
                setResult(RESULT_ABORTED);
                finish();
            }
        });

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");
        registerReceiver(mNewRecordsReceiver, iFilter,
                getString(R.string.action_broadcast_permission_name),
                null);

        IntentFilter iFilterBluetooth = new IntentFilter();
        iFilterBluetooth.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        registerReceiver(mNotDiscoverableReceiver, iFilterBluetooth);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mNewRecordsReceiver);
        unregisterReceiver(mNotDiscoverableReceiver);
    }

    /**
     * The result is set before super because the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_ABORTED);
        super.onBackPressed();
    }

    private void onNewRecords() {
        setResult(RESULT_OK);
        finish();
    }

    private void onNotDiscoverable() {
        setResult(RESULT_TIMEOUT);
        finish();
    }
}
