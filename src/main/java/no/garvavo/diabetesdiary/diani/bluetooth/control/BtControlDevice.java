package no.garvavo.diabetesdiary.diani.bluetooth.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;
import no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaPairingCommunication;
import no.garvavo.diabetesdiary.diani.util.DianiUtils;

import timber.log.Timber;

/**
 * Manage a Control Device over Bluetooth classic (BT).
 */
public class BtControlDevice extends ForaPairingCommunication {

    /**
     * The standard Serial Port Profile UUID, used to open an RFCOMM socket.
     */
    private static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Written by ConnectThread and read by the outer methods, so they share one socket and its
     * streams.
     */
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ConnectThread connectThread;

    /**
     * Create instance of bluetooth device.
     */
    BtControlDevice(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    @Override
    public void connect() {
        setConnectionState(ConnectionState.CONNECTING);
        // Each call creates a new thread, and with it a new socket.
        connectThread = new ConnectThread();
        connectThread.start();
    }

    @Override
    public void disconnect() {
        // cancel() below moves the state on to DISCONNECTED.
        setConnectionState(ConnectionState.DISCONNECTING);
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        } else {
            setConnectionState(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * This thread runs while connecting. It creates socket, initiates contact with Bluetooth device,
     * then manages queue of test results from device.
     */
    private class ConnectThread extends Thread {

        public ConnectThread() {
            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice.
                bluetoothSocket = getBluetoothDevice().createRfcommSocketToServiceRecord(BLUETOOTH_UUID);
            } catch (IOException e) {
                Timber.e(e, "Socket's create() method failed");
                bluetoothSocket = null;
            }
        }

        /**
         * The whole session runs on this thread: connect, open the streams, send the time request,
         * then read until the stream ends.
         */
        public void run() {
            Timber.i("run()");
            if (bluetoothSocket == null) {
                setConnectionState(ConnectionState.DISCONNECTED);
                return;
            }
            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                bluetoothSocket.connect();
            } catch (IOException connectException) {
                // Unable to connect; close the socket and return.
                try {
                    bluetoothSocket.close();
                } catch (IOException closeException) {
                    Timber.e(closeException, "Could not close the client socket");
                }
                Timber.i("Socket.close()");
                // Sets the state to DISCONNECTED and closes the socket a second time.
                this.cancel();
                return;
            }

            // The connection attempt succeeded. Perform work associated with
            // the connection.
            manageMyConnectedSocket(bluetoothSocket);
        }

        private void manageMyConnectedSocket(BluetoothSocket bluetoothSocket) {
            setConnectionState(ConnectionState.CONNECTED);
            Timber.i("manageMyConnectedSocket()");
            if (bluetoothSocket.isConnected()) {
                setConnectionState(ConnectionState.CONNECTED);
                setStreams();
                // Reading has stopped: the link is gone or the stream has ended.
                if (connectThread == this) {
                    cancel();
                }
            }
        }

        // Closes the client socket and causes the thread to finish.
        public void cancel() {
            setConnectionState(ConnectionState.DISCONNECTED);
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                inputStream = null;
                outputStream = null;
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
            } catch (IOException e) {
                Timber.e(e, "Could not close the client socket");
            }
        }
    }

    /**
     * Either stream stays null if its getter throws. A null input stream ends manageReading() at
     * once through the caught NullPointerException.
     */
    private void setStreams() {
        // Get the input and output streams.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = bluetoothSocket.getInputStream();
        } catch (IOException e) {
            Timber.e(e, "Error occurred when creating input stream");
        }
        try {
            tmpOut = bluetoothSocket.getOutputStream();
        } catch (IOException e) {
            Timber.e(e, "Error occurred when creating output stream");
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
        // Calls the outer class's run(), not Thread.run(). It blocks the connect thread until
        // reading stops.
        run();
    }

    public void run() {
        Timber.i("STARTED");
        // First command to Control should be read DateTime.
        sendCommand(readTimeCommand());
        manageReading();
    }

    private void manageReading() {
        // Each read copies its bytes into an array of the exact size, so 8 bytes received give an
        // 8-byte array passed to manageResponse.
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int byteCount;
        // Read data from the InputStream
        try {
            while ((byteCount = inputStream.read(buffer)) > 0) {
                byte[] readBuffer = new byte[byteCount];
                System.arraycopy(buffer, 0, readBuffer, 0, byteCount);
                Timber.i("Received %s bytes [%s]", byteCount, DianiUtils.getStringFromByteArray(readBuffer));
                manageResponse(readBuffer);
            }
        } catch (IOException | NullPointerException ignored) {
            // Stream closed or connection aborted; reading ends.
        }
    }

    @Override
    public void sendCommand(byte[] command) {
        // As in BleControlDevice, the 8-byte limit includes the added checksum.
        command = createAndAddCheckSum(command);
        if (command.length != 8) {
            Timber.e("Command has different size than 8. Size=%s", command.length);
            Timber.e("Command will not be sent! Command=%s", DianiUtils.getStringFromByteArray(command));
        } else {
            try {
                outputStream.write(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
