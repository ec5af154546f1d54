/*
 * Carries the download exchange over a classic Bluetooth socket that the caller has already
 * connected. connect proceeds only when the socket reports a connection, then takes its streams,
 * sends the read-time command and blocks the calling thread in a read loop that feeds each chunk
 * to manageResponse. The loop ends when a read returns no bytes or fails; disconnect and cancel
 * close the streams and the socket.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.fora.download;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;
import no.garvavo.diabetesdiary.diani.util.DianiUtils;

import timber.log.Timber;

/**
 * Downloads readings from a FORA device over a classic Bluetooth socket.
 */
public class ForaBtDownloadDevice extends DownloadCommunication {

    /**
     * Supplied by the caller; this class never opens it, only checks and closes it.
     */
    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;


    public ForaBtDownloadDevice(BluetoothSocket bluetoothSocket) {
        super(bluetoothSocket.getRemoteDevice());
        this.bluetoothSocket = bluetoothSocket;
    }

    @Override
    public void connect() {
        // On an unconnected socket connect does nothing and the state stays as it was.
        if (bluetoothSocket.isConnected()) {
            setConnectionState(ConnectionState.CONNECTED);
            // initCommunication runs the blocking read loop, so connect returns only after the
            // loop ends.
            initCommunication();
        }
    }

    @Override
    public void disconnect() {
        setConnectionState(ConnectionState.DISCONNECTING);
        cancel();
    }

    /**
     * Closing the socket makes a read blocked in manageReading throw an IOException, which ends
     * the loop.
     */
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

    private void initCommunication() {
        // A stream that cannot be opened stays null; a null input stream ends the read loop at
        // once through the caught NullPointerException.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the input and output streams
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
        run();
    }

    public void run() {
        Timber.i("run()");
        sendCommand(readTimeCommand());
        manageReading();
    }

    private void manageReading() {

        // Each read is copied into an array of its exact length, so a 5-byte read becomes a 5-byte
        // reply that manageResponse buffers until 8 bytes have arrived.
        byte[] buffer = new byte[1024];
        int numberOfBytesRead = 0;

        // Keep listening to the InputStream while connected
        while (true) {
            try {
                numberOfBytesRead = this.inputStream.read(buffer);
                // A read returning -1 at end of stream, or 0, ends the loop.
                if (numberOfBytesRead > 0) {
                    // created new byte array bytes and cloned numberOfBytesRead from buffer.
                    byte[] response = new byte[numberOfBytesRead];
                    System.arraycopy(buffer, 0, response, 0, numberOfBytesRead);
                    Timber.i("Received %s bytes [%s]", numberOfBytesRead, DianiUtils.getStringFromByteArray(response));
                    manageResponse(response);
                } else break;
            } catch (IOException | NullPointerException e) {
                // The loop ends quietly on an I/O error or null stream, without changing the
                // connection state.
                break;
            }
        }
    }

    @Override
    public void sendCommand(byte[] command) {
        // As with BLE, only an 8-byte frame after the checksum is written; an I/O failure is only
        // printed.
        command = createAndAddCheckSum(command);
        if (command.length != 8) {
            Timber.e("Command has different size than 8. Size=%s", command.length);
            Timber.e("Command will not be sent! Command=%s", DianiUtils.getStringFromByteArray(command));
            return;
        }

        try {
            outputStream.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
