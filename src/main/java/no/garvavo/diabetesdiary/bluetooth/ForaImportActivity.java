/*
 * Lets the user choose a bonded Bluetooth device and import glucose meter readings from it into
 * the local database. onCreate asks the system to enable Bluetooth if it is off; once it is on,
 * createListView fills a single checkable list with bonded device names, and a broadcast receiver
 * rebuilds that list whenever the adapter settles on or off. The import button hands the checked
 * device to ConnectThread, which opens an RFCOMM socket and, on failure, starts a fresh attempt
 * through startForaManual until a fixed count is reached. On success ConnectedThread feeds the
 * stream to a parser, skips glucose readings already stored, saves the rest, and posts a
 * notification and a broadcast. mSocketCycleCounter is shared by the UI thread and both worker
 * threads; it counts attempts and also acts as the cancel flag that silences result dialogs.
 */
package no.garvavo.diabetesdiary.bluetooth;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.server.ServerUtils;
import no.garvavo.diabetesdiary.statsTools.OnClickDialogListenerStats;

/**
 * F.O.R.A. Diamond Device.
 *
 */

public class ForaImportActivity extends DiabetesDiaryActivity {
    private static final String TAG = LogUtils.makeLogTag("ForaImportActivity");
    /**
     * These flags only gate logging: DEBUG covers addRecords and the ack or refuse messages, and
     * DEBUG_DATAREAD logs every received byte in onDataRead.
     */
    private static boolean DEBUG = false;
    private static boolean DEBUG_DATAREAD = false;

    /**
     * Result codes for stopForaManualConnect decide what happens after a run: finish the screen,
     * show one of two dialogs, or nothing for a manual cancel.
     */
    private static final int STOP_FORA_RESULT_OK = 100; // After new records arrives.
    private static final int STOP_FORA_RESULT_NO_NEW_RECORDS = 101;
    private static final int STOP_FORA_RESULT_COMMUNICATION_STOPPED = 102;
    private static final int STOP_FORA_RESULT_MANUAL_CANCEL = 103; // If clicked CancelButton

    /**
     * Values for mSocketCycleCounter. Attempts count from START up to END. CANCEL lies above END,
     * so a cancelled run fails the retry test in startForaManual and also misses the not-found
     * dialog, which needs the counter to equal END exactly.
     */
    private static final int SEARCHING_CYCLE_START = 0;
    private static final int SEARCHING_CYCLE_END = 3;
    private static final int SEARCHING_CYCLE_CANCEL = 4;

    /**
     * Static, so it is shared by every instance of the screen. createListView resets it on each
     * call, and showNoForaDevicePairedDialog reads it to decide whether to warn.
     */
    private static boolean isForaPaired = false;

    // Unique UUID for application.
    private static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Fetched in startForaManualConnect and used later by onDataComplete on the worker thread, so
     * it must be set before any connection thread starts.
     */
    private DBManager mDbManager;
    /**
     * Filled lazily by several methods, since the receiver, createListView or ConnectThread may be
     * the first to need it.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Used for every retry. ConnectThread's constructor reads this field rather than its own
     * parameter, so it has to be set before a thread is built.
     */
    private BluetoothDevice mDevice;
    private ConnectThread mConnect;
    private int mSocketCycleCounter; // Counts repetition number of searching Fora.

    /**
     * The same request code is used by onCreate and by the bluetooth-off dialog, and
     * onActivityResult matches on it.
     */
    private int REQUEST_CODE_BLUETOOTH_ON = 9987;

    /**
     * Row positions in the list match indexes here, because createListView adds exactly one Item
     * per device in the same order. importForaRecordsButtonAction relies on this to turn a checked
     * row into a device.
     */
    List<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DiabetesDiaryApplication) getApplication()).trackScreenView(getClass().getName(),
                getClass().getName());
        setContentView(R.layout.bluetooth_fora_import_progress_activity);
        setupActionBar();

        // When the adapter is missing or disabled, the list is built only after the enable request
        // returns through onActivityResult.
        if (!isBluetoothOn())
        {
            Intent intentOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intentOn, REQUEST_CODE_BLUETOOTH_ON);
        }
        else
            createListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while resumed and unregistered in onPause, so the pair stays balanced and no
        // state changes are seen while the screen is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBluetoothReceiver);
        // Pausing also cancels a running connection. Closing its socket makes a blocking connect
        // or read on the worker thread end.
        if(mConnect != null)
            mConnect.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so a refusal also rebuilds the list. With the adapter
        // not on, getBondedDevices returns an empty set, which sends createListView down its
        // no-devices path.
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON)
            createListView();
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null)
                return;

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                if(mAdapter == null)
                    mAdapter = BluetoothAdapter.getDefaultAdapter();

                // Only the steady ON and OFF states rebuild the list, so each toggle rebuilds it
                // once rather than also during the TURNING states.
                if(mAdapter.getState() == BluetoothAdapter.STATE_ON || mAdapter.getState() == BluetoothAdapter.STATE_OFF)
                    createListView();
            }
        }
    };

    private void setupActionBar() {
        // getActionBar exists only from Honeycomb onward, so the Up arrow is enabled only on those
        // API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Also stores the default adapter in mAdapter for later use. Returns false on hardware without
     * Bluetooth, where the adapter is null.
     */
    private boolean isBluetoothOn(){
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mAdapter != null) && mAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /*
    ListView creating stages:
    1) Filling list of devices which has paired with current cellphone
    2) Filling the ListView with the names of the paired devices
    3) Showing a warning if no Fora device is paired
    */

    private ListView createListView(){
        final ListView listView = (ListView)findViewById(R.id.pairedDevicesList);
        ListViewAdapter listViewAdapter = new ListViewAdapter();
        List<Item> items = new ArrayList<Item>();
        int idItem = 0;
        // Reset before the scan so that a device unpaired since the last rebuild no longer counts
        // as the meter.
        isForaPaired =  false;

        if(mAdapter == null)
            mAdapter = BluetoothAdapter.getDefaultAdapter();

        // createListView runs again on each adapter state change. Clearing first keeps the list
        // from collecting duplicates and keeps its indexes aligned with the new rows.
        pairedDevices.clear(); // Clean up for creating updated view

        // 1) Filling list of devices
        pairedDevices.addAll(mAdapter.getBondedDevices());
        Button buttonImport = (Button)findViewById(R.id.fora_button_import);

        // With nothing bonded, an empty adapter is still attached so that rows from an earlier
        // call disappear.
        if (pairedDevices.size() == 0 || pairedDevices == null)
        { // There is no paired devices

            // Disable and turn off Import button
            buttonImport.setEnabled(false);
            // Offers to turn Bluetooth on. Yes starts the same enable request as onCreate, and its
            // result rebuilds this list.
            showBluetoothIsOffDialog(); // Show: setup Bluetooth

            listViewAdapter.setItems(items);
            listView.setAdapter(listViewAdapter);
            return listView;
        }

        // In case we have some paired devices, enable Import button
        buttonImport.setEnabled(true);

        // 2) Filling the ListView
        for (BluetoothDevice device : pairedDevices) // device - next element from list of paired devices
        {
            // Item ids are the row positions. For example, three bonded devices give ids 0, 1 and
            // 2.
            Item item = new Item(idItem, device.getName());
            items.add(item);
            idItem++; // Unique ID for every added element to the LV

            // This is an exact comparison that includes the trailing space, so a device reporting
            // the name without it does not count as the meter.
            if("DIAMOND MOBILE ".equals(device.getName()))
                isForaPaired = true;
        }

        // 3) showing dialog warnings
        showNoForaDevicePairedDialog();

        listViewAdapter.setItems(items);
        listView.setAdapter(listViewAdapter);

        return listView;
    }

    /**
     * Uses the first checked row. Its position indexes pairedDevices directly, relying on the
     * order kept by createListView.
     */
    public void importForaRecordsButtonAction(View view) {
        ListView listView = (ListView) findViewById(R.id.pairedDevicesList);

        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
        final int itemCount = listView.getAdapter().getCount();
        for (int i=0; i < itemCount; i++) {
            if (checkedItemPositions.get(i)) { // If this item was selected by User
                // Any earlier attempt is cancelled so its socket is closed before the new thread
                // opens another one.
                if (mConnect != null) {
                    mConnect.cancel();
                    mConnect = null;
                }
                showProgress(true);
                // The progress text is the connecting message followed by the device name.
                // setProgressMessage posts it to the UI thread.
                setProgressMessage(getResources().getString(R.string.fora_manual_import_connecting) + pairedDevices.get(i).getName());
                startForaManualConnect(pairedDevices.get(i));
                return;
            }
        }
        // Reached only when no row is checked.
        Toast.makeText(this, R.string.fora_manual_import_not_selected, Toast.LENGTH_SHORT).show();
    }

    public void cancelForaImportAction(View view) {
        // Setting CANCEL stops further retries in startForaManual and suppresses result dialogs in
        // stopForaManualConnect. If the socket is not yet connected, the pending attempt notices
        // the value itself: a failed connect ends quietly, and a successful one stops with the
        // manual-cancel result.
        mSocketCycleCounter = SEARCHING_CYCLE_CANCEL;
        // The button is disabled so it cannot be pressed again while cancelling.
        // showProgress(false) enables everything again afterwards.
        if (view != null)
            view.setEnabled(false);
        setProgressMessage(getResources().getString(R.string.fora_manual_import_canceling));
        if (mConnect.mSocket != null && mConnect.mSocket.isConnected())
            stopForaManualConnect(STOP_FORA_RESULT_MANUAL_CANCEL);
    }

    /**
     * Recurses into nested groups before setting the group itself, so every descendant gets the
     * same enabled state.
     */
    private void enableAllViewsInLayout(final ViewGroup layout, final boolean enable) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup)
                enableAllViewsInLayout((ViewGroup) child, enable);
            child.setEnabled(enable);
        }
    }

    // ---------------------------------------------
    // Objects for the LISTVIEW of paired devices
    public static class Item {
        private final long mId;
        private final String mText;

        public Item(final long id, final String text) {
            mId = id;
            mText = text;
        }

        public long getId() {
            return mId;
        }

        public String getText() {
            return mText;
        }

        /**
         * Every row uses the same layout. getView inflates it only when there is no recycled view
         * to reuse.
         */
        public int getResourceId() {
            return R.layout.bluetooth_fora_import_checkedtextview;
        }
    }

    private class ListViewAdapter extends BaseAdapter {

        private List<Item> mItems = new ArrayList<Item>(); // Values to list

        public ListViewAdapter() {
        }

        /**
         * Keeps the given list by reference, then calls notifyDataSetChanged so an attached
         * ListView redraws.
         */
        public void setItems(List<Item> items) {
            if (items == null)
                throw new NullPointerException();

            mItems = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            final Item item = getItem(position);

            // Inflates only when the ListView offers no recycled row. Reused rows keep their
            // inflated layout.
            if (view == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(item.getResourceId(), null);
            }
            // A recycled row gets this position's name too.
            ((CheckedTextView) view.findViewById(R.id.bluetooth_fora_import_checkedtextview)).setText(item.getText());

            return view;
        }
    }

    // -----------------SHOW PROGRESS, DIALOGS, NOTIFICATION, etc.-----------------
    private void showProgress(final boolean show) {
        // Posted to the UI thread because ConnectThread and ConnectedThread call this. Showing
        // disables every view in the options layout. Hiding enables them all again and also
        // re-enables the view with id diani_button_cancel.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    ((RelativeLayout) findViewById(R.id.showProgressFora)).setVisibility(View.VISIBLE);

                    // Disable sight options: switches and button under this line
                    enableAllViewsInLayout((LinearLayout)findViewById(R.id.bluetooth_fora_import_activity_layout), false);
                } else {
                    ((RelativeLayout) findViewById(R.id.showProgressFora)).setVisibility(View.INVISIBLE);

                    // Enable options: switches and button under this line
                    enableAllViewsInLayout((LinearLayout)findViewById(R.id.bluetooth_fora_import_activity_layout), true);

                    ((Button)findViewById(R.id.diani_button_cancel)).setEnabled(true);
                }
            }
        });
    }

    private void setProgressMessage(final String message) {
        // Posted to the UI thread so the connection threads can update the status text directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.bluetooth_fora_textview_progress_info)).setText(message);
            }
        });
    }

    private void showForaNotFoundDialog() {
        // The builder is filled on the calling thread. Only create and show are posted to the UI
        // thread, because this runs from startForaManual on a connection thread.
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.error_title));
        b.setMessage(getResources().getString(R.string.fora_manual_import_fora_not_found_message));
        b.setNeutralButton(R.string.ok, new OnClickDialogListenerStats((DiabetesDiaryApplication) getApplication(), this.getClass().getSimpleName(), "ErrorForaCancel") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = b.create();
                alert.show();
            }
        });
    }

    private void showNoNewRecordsDialog() {
        // Reached through stopForaManualConnect when the parser finished with zero records.
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.error_title));
        b.setMessage(getResources().getString(R.string.fora_manual_import_no_new_records_message));
        b.setNeutralButton(R.string.ok, new OnClickDialogListenerStats((DiabetesDiaryApplication) getApplication(), this.getClass().getSimpleName(), "ForaNoRecord") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = b.create();
                alert.show();
            }
        });
    }

    private void showNoForaDevicePairedDialog() {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.error_title));
        b.setMessage(getResources().getString(R.string.fora_manual_import_no_fora_paired_message));
        b.setNeutralButton(R.string.ok, new OnClickDialogListenerStats((DiabetesDiaryApplication) getApplication(), this.getClass().getSimpleName(), "NoPairedGlucometer") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Unlike the other dialogs, OK here closes the whole import screen, because the
                // meter is not among the bonded devices.
                finish();
            }
        });

        if (!isForaPaired) // If no Fora device is paired
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = b.create();
                    alert.show();
                }
            });
    }

    private void showCommunicationStoppedDialog() {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.error_title));
        b.setMessage(getResources().getString(R.string.fora_manual_import_error_during_communication_message));
        b.setNeutralButton(R.string.ok, new OnClickDialogListenerStats((DiabetesDiaryApplication) getApplication(), this.getClass().getSimpleName(), "CommunicationStopped") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // This check is repeated here, so the dialog stays hidden if cancel was pressed while the
        // stop was on its way.
        if (mSocketCycleCounter != SEARCHING_CYCLE_CANCEL)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = b.create();
                    alert.show();
                }
            });
    }

    private void showBluetoothIsOffDialog() {
        // Shown from createListView when there are no bonded devices. No only dismisses the dialog
        // and leaves the import button disabled.
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.error_title));
        b.setMessage(R.string.fora_manual_import_bluetooth_off_message);
        b.setPositiveButton(R.string.yes, new OnClickDialogListenerStats((DiabetesDiaryApplication) getApplication(), this.getClass().getSimpleName(), "Pair") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intentOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intentOn, REQUEST_CODE_BLUETOOTH_ON);
            }
        });
        b.setNegativeButton(R.string.no, new OnClickDialogListenerStats((DiabetesDiaryApplication) getApplication(), this.getClass().getSimpleName(), "DontPair") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = b.create();
                alert.show();
            }
        });
    }

    // -----------------BLUETOOTH COMMUNICATION-----------------
    public void startForaManualConnect(BluetoothDevice device) {
        // mDevice must be set before the ConnectThread below is built, because its constructor
        // reads the field.
        mDevice = device;
        mDbManager = ((DiabetesDiaryApplication) getApplication()).getDBInstance();

        // The old thread is only dropped here. importForaRecordsButtonAction has already cancelled
        // it.
        if (mConnect != null)
            mConnect = null;

        // Trace of the counter: the first attempt runs at 0. Each failure raises it to 1, then 2,
        // then 3 for a new try. A fourth failure finds 3, which is not below END, and shows
        // not-found, so there are four attempts in all.
        mSocketCycleCounter = SEARCHING_CYCLE_START; // 0
        mConnect = new ConnectThread(mDevice);
        mConnect.start();
    }

    /**
     * Runs on the ConnectThread whose attempt just failed. It closes that thread's socket, then
     * either starts the next thread or ends the search.
     */
    private void startForaManual() {
        if (mConnect != null)
            mConnect.cancel();

        if (mSocketCycleCounter < SEARCHING_CYCLE_END) {
            ++mSocketCycleCounter;
            mConnect = new ConnectThread(mDevice);
            mConnect.start();
        } else {
            // Closing dialog window
            showProgress(false);

            // The equality separates used-up retries (3) from a cancel (4). After a cancel, the
            // progress overlay simply hides.
            if (mSocketCycleCounter == SEARCHING_CYCLE_END)
                showForaNotFoundDialog(); // end of searching - show message "Fora not found..."
        }
    }

    /**
     * Called from the UI thread on cancel and from worker threads on completion or error. It
     * cancels the connection, hides progress, and then acts on the result unless the user
     * cancelled.
     */
    private void stopForaManualConnect(int result) {
        if (mConnect != null)
            mConnect.cancel();

        // Closing dialog window
        showProgress(false);

        // No result dialogs after the user pressed Cancel
        if(mSocketCycleCounter != SEARCHING_CYCLE_CANCEL)
            switch (result) {
                case STOP_FORA_RESULT_OK:
                    // A successful import leaves the screen once the records have been stored and
                    // announced.
                    finish();
                    break;
                case STOP_FORA_RESULT_NO_NEW_RECORDS:
                    showNoNewRecordsDialog();
                    break;
                case STOP_FORA_RESULT_COMMUNICATION_STOPPED:
                    showCommunicationStoppedDialog();
                    break;
                case STOP_FORA_RESULT_MANUAL_CANCEL:
                    break;
            }
    }

    /**
     * Runs on ConnectedThread through addRecords. Tapping the notification opens
     * RecordListActivity with the custom action. The broadcast carries the added records, and the
     * final stop with the OK result closes this screen.
     */
    protected void notifyNewRecords(List<Record> records) {
        // Broadcast Diabetes Diary Action that new records has arrived.
        final Intent intent = new Intent(this, RecordListActivity.class);
        intent.setAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");

        String title = getResources().getString(R.string.new_record_title);
        sendStatusBarNotification(intent, Utils.getApplicationName(this), title);
        Actions.broadcastNewRecordsBluetooth(this, records);

        stopForaManualConnect(STOP_FORA_RESULT_OK);
    }

    protected void sendStatusBarNotification(Intent intent, String tickerTitle,
                                             String statusText) {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // tickerTitle becomes the content title and statusText the body, while the ticker shows
        // the app_name string.
        int icon = Utils.getNotificationIcon();

        long when = System.currentTimeMillis();
        String tickerText = getResources().getString(R.string.app_name);
        // Request code 0 and no flags, so every notification from here uses the same PendingIntent
        // slot.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this).setSmallIcon(icon).setContentTitle(tickerTitle)
                        .setColor(ContextCompat.getColor(this, R.color.chart_blue))
                        .setContentText(statusText).setTicker(tickerText).setWhen(when)
                        .setAutoCancel(true).setContentIntent(contentIntent);
        // The fixed id 1 makes each import replace the previous notification instead of stacking a
        // new one.
        nm.notify(1, builder.build());
    }


    /**
     * Makes one connection attempt per instance. A failure starts the next attempt from this
     * thread through startForaManual, and a success hands the socket to a ConnectedThread.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mSocket;
        private ConnectedThread mConnectedThread;

        public ConnectThread(BluetoothDevice device) {
            // The socket stays null if creation throws. run then treats that as a failed attempt
            // and retries.
            BluetoothSocket temp = null;

            try {
                // Connect device through service record, also is using UUID to identify application
                temp = mDevice.createRfcommSocketToServiceRecord(BLUETOOTH_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = temp;
        }

        @Override
        public void run() {
            // Named so this thread can be recognised in thread dumps and logs.
            setName("ConnectThread");

            if(mAdapter == null)
                mAdapter = BluetoothAdapter.getDefaultAdapter();

            // Cancel discovery before connecting
            if (mAdapter.isDiscovering()) {
                // An active discovery scan slows down connecting, so it is stopped before connect.
                mAdapter.cancelDiscovery();
            }

            if (mSocket == null) { // the socket could not be created: search again
                startForaManual();
                return;
            }

            try {
                // Blocks until connected or failed. A cancel from another thread closes the
                // socket, which makes this throw and go to the retry path.
                mSocket.connect();
            } catch (IOException connectException) {
                // Unable to connect: close socket and get out
                try {
                    mSocket.close();
                    Log.i(TAG, "IOException ConnectThread");
                } catch (IOException exception) {
                }
                startForaManual(); // starting search again
                return;
            }

            // Catches a cancel pressed while connect was blocking: the fresh connection is closed
            // at once instead of being read.
            if (mSocketCycleCounter == SEARCHING_CYCLE_CANCEL)	{
                stopForaManualConnect(STOP_FORA_RESULT_MANUAL_CANCEL);
            } else {
                setProgressMessage(getResources().getString(R.string.fora_manual_import_connecting_success));
                manageConnectedSocket(mSocket);
            }
        }

        public void cancel() {
            // Stops the reader first, then closes this socket. Calling it twice is harmless
            // because the reader is nulled and closing an already closed socket does nothing
            // further.
            if(mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            try {
                if(mSocket != null)
                    mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void manageConnectedSocket(BluetoothSocket socket) {
            // This thread's run ends after this call, and reading continues on the new thread.
            mConnectedThread = new ConnectedThread(socket);
            mConnectedThread.start();
        }
    }

    /**
     * Reads one meter transfer: the parser consumes chunks until it reports finished, the stream
     * ends, a read fails or times out, or the thread is cancelled. After that it stores the
     * records and closes everything.
     */
    private class ConnectedThread extends Thread {
        /**
         * Milliseconds, so each single read may block for at most ten seconds before the watchdog
         * closes the connection.
         */
        private static final int DEFAULT_READ_TIMEOUT = 10 * 1000;

        private BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;
        /**
         * Set only when a write fails. It stops the read loop and skips onDataComplete.
         */
        private boolean mCanceled = false;

        private ForaBluetoothCommunication fbc = new ForaBluetoothCommunication();
        /**
         * Keeps state across chunks, so a transfer split over several reads is parsed as one
         * stream.
         */
        private final PolymapParser mParser = new PolymapParser();

        public ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            mCanceled  = false;
        }

        @Override
        public void run() {
            setName("ConnectedThread");
            try {
                handleConnection(mSocket);
            } catch (IOException ex) {
                ex.printStackTrace();
                stopForaManualConnect(STOP_FORA_RESULT_COMMUNICATION_STOPPED);
            }
        }

        public void write(byte[] buffer) {
            try {
                OutputStream outStream;
                // Lock access to mOutStream
                synchronized (this) {
                    outStream = mOutStream;
                }
                if (outStream == null)
                    return;
                outStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
                mCanceled = true;
                stopForaManualConnect(STOP_FORA_RESULT_COMMUNICATION_STOPPED);
            }
        }

        public void cancel() {
            try {
                closeConnection();
            } catch (IOException ignore) {
            }
        }

        private void handleConnection(BluetoothSocket socket) throws IOException {
            if (socket == null)
                return;

            InputStream tmpIn = socket.getInputStream();
            OutputStream tmpOut = socket.getOutputStream();

            // Published under the lock shared with write and closeConnection, so other threads see
            // the streams or null and never a half-set state.
            synchronized (this) {
                mInStream = tmpIn;
                mOutStream = tmpOut;
                mSocket = socket;
            }

            fbc.btSocket = mSocket;
            // foraCommunication gets the raw input stream and the socket, and the loop below reads
            // from the stream it returns.
            InputStream isrequest = fbc.foraCommunication(tmpIn);

            // Each read fills at most 8 KiB. Only the bytes actually read are copied out, for
            // example 300 bytes into a 300-byte array, so the parser never sees stale bytes from
            // earlier reads.
            byte[] buffer = new byte[8 * 1024];
            boolean readingFinished = false;
            do {
                try {
                    int bytesRead = readWithTimeout(isrequest, buffer);
                    if (bytesRead > 0) {
                        // Notify data handling
                        byte[] bytesReceived = new byte[bytesRead];
                        System.arraycopy(buffer, 0, bytesReceived, 0, bytesRead);
                        // The parser can finish before the stream ends, so reading stops as soon
                        // as it says the data is complete.
                        if (onDataRead(bytesReceived)) {
                            readingFinished = true;
                        }
                    } else if (bytesRead == -1){
                        // End of stream
                        readingFinished = true;
                    }
                } catch (IOException e) {
                    // Also reached when the watchdog times out and closes the socket under a
                    // blocked read.
                    readingFinished = true;
                }
            } while (!readingFinished && !isCanceled());
            // Records are stored only if no write failed during the transfer.
            if (!isCanceled())
                onDataComplete();
            try {
                // Closes everything once the transfer is over. The fields are nulled, so a later
                // cancel finds nothing left to close.
                closeConnection();
            } catch (IOException ignore) {
            }
        }

        private synchronized boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Takes each resource and nulls its field under the lock, then closes outside the lock.
         * Concurrent or repeated calls therefore close each stream at most once.
         */
        private void closeConnection() throws IOException {
            InputStream inStream;
            OutputStream outStream;
            BluetoothSocket socket;
            // Lock access to streams and socket
            synchronized (this) {
                inStream = mInStream;
                mInStream = null;
                outStream = mOutStream;
                mOutStream = null;
                socket = mSocket;
                mSocket = null;
            }
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        }

        /**
         * Every read gets its own watchdog. If the read is still blocked after the timeout, the
         * watchdog closes the connection and the read throws. The finally block interrupts the
         * watchdog so that a read returning in time leaves the connection open.
         */
        private int readWithTimeout(InputStream inputStream, byte[] buffer) throws IOException {
            // Timeout thread.
            SafeguardThread thSafeguard = new SafeguardThread(DEFAULT_READ_TIMEOUT);
            thSafeguard.start();
            try {
                return inputStream.read(buffer);
            } finally {
                // Stop timeout thread.
                thSafeguard.cancel();
            }
        }

        /**
         * Synchronized on the same monitor as the stream fields and isCanceled.
         */
        private synchronized boolean onDataRead(byte[] buffer) {
            if (DEBUG_DATAREAD) {
                String logText = "";
                for (byte b : buffer) {
                    // Bytes are logged as signed decimals, so bytes 2 and 0xFF come out as
                    // "2,-1,".
                    logText += Byte.toString(b)+",";
                }
                Log.d(TAG, "Read data: "+logText);
            }
            mParser.parse(buffer);
            return mParser.isParsingFinished();
        }

        private synchronized void onDataComplete() {
            if (mParser == null)
                return;

            SyncDBSession session = null;
            try {
                session = new SyncDBSession(mDbManager);
                // A device type of "<unknown>" means the parser did not recognise the sender. The
                // connection is then refused and nothing is stored.
                if (mParser.getDeviceType().compareTo("<unknown>") != 0) {
                    sendAck();
                    addRecords(mParser, session);
                } else {
                    sendRefuse();
                }
            } catch(final SQLiteException e) {
                Log.e(TAG, "Exception while adding records to DB", e);
            } catch(final DBException e) {
                Log.e(TAG, "Exception while adding records to DB", e);
            } finally {
                // The session is closed on every path, including after database exceptions.
                if (session != null)
                    session.close();
            }
        }

        private void addRecords(final PolymapParser parser, final SyncDBSession session) {
            if(DEBUG)
                Log.d(TAG, "Adding records to database");

            if(parser.getNrParsedRecords() > 0) {
                List<Record> recordsToAdd = new ArrayList<Record>();
                Record record = parser.getFirstRecord();
                while(record!=null) {
                    // Each parsed record is copied, marked read-only and given a server key before
                    // the duplicate test, because the second query in glucoseRecordExists looks up
                    // by that key.
                    final Record recordCopy = record.copyOf();
                    recordCopy.setValueReadOnly(true);
                    recordCopy.setServerKey(ServerUtils.generateServerKey(recordCopy,false));
                    // Records that are not glucose readings are always kept. Glucose readings are
                    // kept only when no stored reading matches.
                    if (!((recordCopy instanceof GlucoseRecord) && (glucoseRecordExists(session,(GlucoseRecord)recordCopy))))
                        recordsToAdd.add(recordCopy);
                    record = parser.getNextRecord();
                }
                if(recordsToAdd.size() > 0) {
                    session.addRecords(recordsToAdd);
                    // Runs on this thread and ends with stopForaManualConnect and the OK result,
                    // which finishes the activity.
                    notifyNewRecords(recordsToAdd);
                }
                if(DEBUG)
                    Log.d(TAG, recordsToAdd.size()+" records added successfully.");
            }
            else {
                // A parse that produced no records shows the no-new-records dialog, unless a
                // failed write already stopped the run.
                if(!isCanceled()) {
                    stopForaManualConnect(STOP_FORA_RESULT_NO_NEW_RECORDS);
                }
            }
        }

        private boolean glucoseRecordExists(final SyncDBSession session, final GlucoseRecord glucoseRecord) {
            // A match is the same seconds and the same value, or failing that the same server key.
            // For example, a reading at secs 1000 with value 5.4 is treated as a duplicate of any
            // stored glucose record with those two values.
            boolean result = session.queryRecords(GlucoseRecord.class, Query.where(FieldName.RECORD_SECS+"="+glucoseRecord.secs+" AND "+FieldName.GLUCOSERECORD_VALUE+"="+glucoseRecord.getValue())).size() > 0;
            if(!result)
                result = session.queryRecords(GlucoseRecord.class, Query.where(FieldName.RECORD_SERVERKEY+"=\""+glucoseRecord.getServerKey()+"\"")).size() > 0;
            return result;
        }

        protected void sendRefuse() {
            if(DEBUG)
                Log.d(TAG, "Sending refuse to connection");
            // Both this and sendAck go through write. A failing write therefore marks the thread
            // cancelled and stops the run with the communication-stopped result.
            write(new byte[] {});
        }

        protected void sendAck() {
            if(DEBUG)
                Log.d(TAG, "Sending accept to connection");
            write(new byte[] {});
        }

        /**
         * A one-shot watchdog: it sleeps for the timeout and then closes the enclosing connection.
         * An interrupt during the sleep ends it without closing anything.
         */
        private class SafeguardThread extends Thread {
            private final int mTimeout;

            public SafeguardThread(final int timeout)
            {
                mTimeout = timeout;
            }

            @Override
            public void run() {
                try {
                    // An interrupt here throws InterruptedException and skips closeConnection.
                    // That is how a read finishing in time disarms the watchdog.
                    Thread.sleep(mTimeout);
                    closeConnection();
                } catch (InterruptedException e) {
                } catch (IOException e) {
                }
            }

            public void cancel() {
                interrupt();
            }
        }
    }
}
