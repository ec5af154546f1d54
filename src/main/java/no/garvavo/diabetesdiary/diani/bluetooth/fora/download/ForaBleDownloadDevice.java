/*
 * Carries the download exchange over Bluetooth Low Energy. connect opens a GATT client; once
 * connected, services are discovered, the FORA control characteristic is found, notify or indicate
 * is switched off locally on the others, and notifications on the control characteristic are
 * enabled by a descriptor write. The read-time command goes out only when that descriptor write
 * succeeds, which starts the exchange. Each notification from the control characteristic goes to
 * manageResponse, and each command goes out as a write to that characteristic. disconnect closes
 * and drops the client so the next connect builds a new one.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.fora.download;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;
import no.garvavo.diabetesdiary.diani.util.DianiUtils;

import org.threeten.bp.OffsetDateTime;

import timber.log.Timber;

/**
 * Downloads readings from a FORA device over Bluetooth Low Energy.
 */
public class ForaBleDownloadDevice extends DownloadCommunication {

    /**
     * Null until connect and again after disconnect; writeCharacteristic checks it before any
     * write.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only during service discovery; while it is null, sendCommand logs an error and sends
     * nothing.
     */
    private BluetoothGattCharacteristic foraCommunicationCharacteristic;

    public ForaBleDownloadDevice(BluetoothDevice device) {
        super(device);
    }

    @Override
    public void connect() {
        Timber.d("Trying to create a new connection.");
        // An existing client is reconnected; otherwise a new one is made with autoConnect false,
        // which asks for a direct connection.
        if (bluetoothGatt == null) {
            bluetoothGatt = getBluetoothDevice().connectGatt(App.getInstance(), false, bluetoothGattCallback);
        } else {
            bluetoothGatt.connect();
        }

        // Only the request is made here; the callback moves the state on when the link changes.
        setConnectionState(ConnectionState.CONNECTING);
    }

    @Override
    public void disconnect() {
        Timber.d("disconnect");
        // The state becomes DISCONNECTED even when no client exists.
        setConnectionState(ConnectionState.DISCONNECTED);
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
        if (bluetoothGatt != null) {
            // Closing and nulling the client makes the next connect go through connectGatt again.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * All GATT results arrive here asynchronously; each step of the setup is started from the
     * previous step's callback.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery is only requested here; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Timber.i("Connected to GATT server.");
                setConnectionState(ConnectionState.CONNECTED);
                // Attempts to discover services after successful connection.
                Timber.i("Attempting to start service discovery: %s", bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The app is notified before the client is closed; disconnect sets DISCONNECTED a
                // second time.
                Timber.i("Disconnected from GATT server.");
                setConnectionState(ConnectionState.DISCONNECTED);
                notifyCommunicationClosed();
                disconnect();

            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                setConnectionState(ConnectionState.CONNECTING);
            }

        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status argument is not checked before the services are walked.
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService gattService : gattServices) {
                Timber.i("Service: %s ", gattService.getUuid());
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Timber.i("\tCharacteristic: %s ", gattCharacteristic.getUuid());
                    // If several services expose the control characteristic, the last one found is
                    // kept.
                    if (gattCharacteristic.getUuid().equals(CHARACTERISTIC_FORA_CONTROL)) {
                        foraCommunicationCharacteristic = gattCharacteristic;
                    }
                    // Notification is turned off locally for every notifying or indicating
                    // characteristic, the control one included; the control one is switched back
                    // on after the loop.
                    final int charaProp = gattCharacteristic.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            || (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        bluetoothGatt.setCharacteristicNotification(gattCharacteristic, false);
                    }
                }
            }
            // Without the control characteristic no descriptor write happens, so the exchange
            // never starts.
            if (foraCommunicationCharacteristic != null) {
                setCharacteristicNotification(foraCommunicationCharacteristic, true);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Timber.d("onCharacteristicWrite characteristic: %s ", characteristic.getUuid());
            Timber.d("onCharacteristicWrite: = %s", DianiUtils.getStringFromByteArray(characteristic.getValue()));
            Timber.w("onCharacteristicWrite success=%s", status == BluetoothGatt.GATT_SUCCESS);
            // Status 0 is GATT_SUCCESS; a successful write starting with 0x51 0x33 is parsed as a
            // date-time and stored as the device time.
            if (status == 0) {
                if (characteristic.getUuid().equals(CHARACTERISTIC_FORA_CONTROL)
                        && characteristic.getValue()[0] == (byte) 0x51 && characteristic.getValue()[1] == (byte) 0x33) {
                    OffsetDateTime time = getDateTime(characteristic.getValue());
                    setDeviceTime(time);
                }
            } else {
                Timber.e("onCharacteristicWrite error: status=%s", status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only control-characteristic notifications reach the download logic.
            if (characteristic.getUuid().equals(CHARACTERISTIC_FORA_CONTROL)) {
                manageResponse(characteristic.getValue());

            } else {
                super.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write is ignored, so no command is sent and the link stays open
            // idle.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(CHARACTERISTIC_FORA_CONTROL)) {
                    // Start the communication by reading the device time
                    sendCommand(readTimeCommand());
                } else {
                    super.onDescriptorWrite(gatt, descriptor, status);
                }
            }

        }

    };

    /**
     * The local flag alone does not make the device send; for the control characteristic the
     * client configuration descriptor is also written, and its result comes back in
     * onDescriptorWrite.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (CHARACTERISTIC_FORA_CONTROL.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            Timber.d("writeDescriptor value = %s", DianiUtils.getStringFromByteArray(descriptor.getValue()));
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The write is queued asynchronously and its result is reported in onCharacteristicWrite.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (bluetoothGatt == null) {
            Timber.w("BluetoothAdapter not initialized");
            return;
        }
        if (characteristic == null) {
            Timber.e("Fora Characteristic is null, ending communication");
            return;
        }
        boolean success = characteristic.setValue(value);
        if (success) {
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * After createAndAddCheckSum the frame must be exactly 8 bytes; any other size is logged and
     * dropped without a resend.
     */
    @Override
    public void sendCommand(byte[] command) {
        command = createAndAddCheckSum(command);
        if (command.length != 8) {
            Timber.e("Command has different size than 8. Size=%s", command.length);
            Timber.e("Command will not be sent! Command=%s", DianiUtils.getStringFromByteArray(command));
            return;
        }
        writeCharacteristic(foraCommunicationCharacteristic, command);
    }
}
