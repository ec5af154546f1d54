/*
 * Background service that listens for classic Bluetooth RFCOMM connections from the configured
 * meter and downloads data over them. A start request without an action opens a new server socket
 * on a ConnectThread, which accepts connections in a loop. A connection from the configured
 * address is stored in bluetoothSocket and handed to startCommunication, which wraps it in a Fora
 * downloader and connects. btDownloadDevice is shared between the listener thread and the
 * service's own calls, so it is read and written under a lock on the service. COMMUNICATION_CLOSED
 * disconnects the downloader, and destroying the service cancels the listener.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothService;
import no.garvavo.diabetesdiary.diani.bluetooth.fora.download.ForaBtDownloadDevice;

import timber.log.Timber;

/***********************************************************************************************************************************************
 *
 * Class for bluetooth socket connection
 *
 ***********************************************************************************************************************************************/
public class BtService extends BaseBluetoothService implements BluetoothScanService
{
    /**
     * The standard Serial Port Profile UUID. The meter must connect to this service record.
     */
    private static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced on each startScanning call; the previous thread is cancelled first.
     */
    private ConnectThread connectThread;
    private ForaBtDownloadDevice btDownloadDevice;
    /**
     * Written by the listener thread just before it calls startCommunication on that same thread,
     * which reads it.
     */
    private BluetoothSocket bluetoothSocket;


    /******************************************************************************************************************************
     *
     * Service methods
     *
     ******************************************************************************************************************************/

    @Override
    public void onCreate()
    {
        super.onCreate();
        Timber.d("onCreate");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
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
            // When Bluetooth is on, this cancels the old listener, which already clears
            // btDownloadDevice. The lines below clear it under the lock in every case.
            startScanning();
            synchronized (this) {
                btDownloadDevice = null;
            }
            return START_STICKY;
        }

        Timber.d("intent.getAction()=%s", action);

        switch (action) {
            case "no.garvavo.diabetesdiary.COMMUNICATION_CLOSED":

                // Disconnect downloader if connected
                synchronized (this) {
                    if (btDownloadDevice != null) {
                        btDownloadDevice.disconnect();
                        btDownloadDevice = null;
                    }
                }
                break;
        }

        return START_STICKY;
    }



    /******************************************************************************************************************************
     *
     * Interface methods
     *
     ******************************************************************************************************************************/
    @Override
    public void startScanning()
    {
        Timber.d("startScanning");

        // While Bluetooth is off nothing listens until the next start request.
        if (bluetoothAdapter.isEnabled()) {
            if (connectThread != null) {
                // cancel closes the old server socket, so that thread's blocked accept throws and
                // the thread leaves its loop.
                connectThread.cancel();
            }
            // Start connect thread for bluetooth devices. Must be started before connection will work.
            connectThread = new ConnectThread(bluetoothAdapter);
            connectThread.start();
        }
    }


    /**
     * Synchronized on the service, like every other access to btDownloadDevice. Clearing
     * connectThread prevents a later start from cancelling the same thread twice.
     */
    @Override
    public synchronized void stopScanning()
    {
        Timber.d("stopScanning");

        if (btDownloadDevice != null) {
            btDownloadDevice.disconnect();
            btDownloadDevice  = null;
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }


    @Override
    public void startCommunication()
    {
        Timber.d("startCommunication()");

        ForaBtDownloadDevice downloadDevice;
        synchronized (this) {
            if (btDownloadDevice == null) {
                // An existing downloader is kept. A newer bluetoothSocket is used only after
                // COMMUNICATION_CLOSED, stopScanning or cancel has cleared the field.
                btDownloadDevice = new ForaBtDownloadDevice(bluetoothSocket);
            }
            // Copied to a local so that connect uses the instance chosen under the lock, even if
            // another thread then clears the field.
            downloadDevice = btDownloadDevice;
        }

        // Outside the lock: the download blocks while the meter sends.
        downloadDevice.connect();
    }


    /***********************************************************************************************************************************************
     * Connect thread to enable connection for paired devices
     * Wait for message from device to be received. After that data transfer is started
     ***********************************************************************************************************************************************/
    private class ConnectThread extends Thread
    {
        private BluetoothServerSocket bluetoothServerSocket;

        /***********************************************************************************************************************************************
         * ConnectThread constructor.
         *
         * Opens an RFCOMM server socket that paired devices can connect to.
         ***********************************************************************************************************************************************/
        public ConnectThread(final BluetoothAdapter adapter)
        {
            // Stays null if listening fails, so run returns at once.
            BluetoothServerSocket tem = null;

            try {
                tem = adapter.listenUsingRfcommWithServiceRecord("BtDownloadDevice", BLUETOOTH_UUID);
            } catch (IOException e) {
                Timber.e(e, "Socket's listen() method failed");
            }

            bluetoothServerSocket = tem;
        }

        /***********************************************************************************************************************************************
         * Thread loop accepting incoming connections.
         * Stops when accept() fails or the remote device is not the configured device.
         ***********************************************************************************************************************************************/
        @Override
        public void run()
        {
            if (bluetoothServerSocket == null) {
                return;
            }

            BluetoothSocket socket = null;
            // Keep listening until exception occurs or a socket is returned
            while (true) {
                try {
                    // Blocks until a device connects or cancel closes the server socket.
                    socket = bluetoothServerSocket.accept();
                } catch (IOException e) {
                    Timber.e(e, "Socket's accept() method failed");
                    break;
                }

                Timber.i("Run run run");
                if (socket != null) {
                    Timber.i("Connection was accepted");

                    // A connection from any other address closes that socket and ends the listener
                    // completely. A new start request is needed to listen again.
                    if (!App.getDataManager().getDeviceAddress().equals(socket.getRemoteDevice().getAddress())) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Timber.e(e, "Socket's close() method failed");
                        }
                        cancel();
                        break;
                    } else {
                        BtService.this.bluetoothSocket = socket;

                        // Start downloader
                        startCommunication();
                    }
                }
            }
        }

        /**
         * Called from startScanning and stopScanning on the caller's thread and from run on the
         * listener. Locking on the service matches the other users of btDownloadDevice.
         */
        public void cancel()
        {
            Timber.d("close()");
            // Disconnect downloader if connected
            synchronized (BtService.this) {
                if (btDownloadDevice != null) {
                    btDownloadDevice.disconnect();
                    btDownloadDevice = null;
                }
            }
            if (bluetoothServerSocket != null) {
                try {
                    // Closing makes a pending accept throw, which ends run.
                    bluetoothServerSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
