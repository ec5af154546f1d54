/*
 * Drives a Fora control device over a BLE GATT connection. connect opens a new GATT client or
 * reuses the existing one, and once connected the callback starts service discovery. Discovery
 * picks out the control characteristic, turns local notifications off on every characteristic that
 * can notify or indicate, then enables them on the control one. When the notification descriptor
 * write succeeds, the device time is requested. Replies arriving as characteristic changes go to
 * manageResponse, and a successful write of a command starting 0x51 0x33 is decoded into the
 * device time. The gatt field and the found characteristic are shared by the callback and the send
 * path, so commands can only go out after discovery has set the characteristic.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.control;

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
import no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaPairingCommunication;
import no.garvavo.diabetesdiary.diani.util.DianiUtils;

import org.threeten.bp.OffsetDateTime;

import timber.log.Timber;

/**
 * Manage a Control Device over Bluetooth Low Energy (BLE).
 */
public class BleControlDevice extends ForaPairingCommunication {

    /**
     * GATT client, null before the first connect and after disconnect; connect reuses it while it
     * is set, so disconnect must close and clear it to force a fresh connectGatt.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set during service discovery when a characteristic's UUID matches
     * CHARACTERISTIC_FORA_CONTROL; while it is null, writeCharacteristic logs an error and sends
     * nothing.
     */
    private BluetoothGattCharacteristic foraCommunicationCharacteristic;

    /**
     * Create instance of bluetooth device.
     */
    public BleControlDevice(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the three states below are handled, so DISCONNECTING changes nothing here;
            // discovery is started from the connected branch and its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Timber.i("Connected to GATT server.");
                setConnectionState(ConnectionState.CONNECTED);
                // Attempts to discover services after successful connection.
                Timber.i("Attempting to start service discovery: %s", bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Timber.i("Disconnected from GATT server.");
                setConnectionState(ConnectionState.DISCONNECTED);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                setConnectionState(ConnectionState.CONNECTING);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Walks every service and characteristic; if several characteristics match the control
            // UUID, the last one found is kept.
            for (BluetoothGattService gattService : gatt.getServices()) {
                Timber.i("Service: %s ", gattService.getUuid());
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Timber.i("\tCharacteristic: %s ", gattCharacteristic.getUuid());
                    if (gattCharacteristic.getUuid().equals(CHARACTERISTIC_FORA_CONTROL)) {
                        foraCommunicationCharacteristic = gattCharacteristic;
                    }
                    // Each characteristic able to notify or indicate has its local notification
                    // flag cleared, so only the control characteristic, re-enabled after the loop,
                    // reports changes; for example a notify property (0x10) passes the test while
                    // a read-only one (0x02) does not.
                    final int charaProp = gattCharacteristic.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 || (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        bluetoothGatt.setCharacteristicNotification(gattCharacteristic, false);
                    }
                }
            }
            // Enabling runs after the loop so it overrides the disable applied to the control
            // characteristic above; the resulting descriptor write is answered in
            // onDescriptorWrite.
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

            // Commands from sendCommand are 8 bytes, so indexes 0 and 1 exist; a successful write
            // whose first two bytes are 0x51 then 0x33 carries a date-time, which getDateTime
            // decodes and setDeviceTime stores, while other successful writes are only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(CHARACTERISTIC_FORA_CONTROL)) {
                    if (characteristic.getValue()[0] == 0x51 && characteristic.getValue()[1] == 0x33) {
                        OffsetDateTime dateTime = getDateTime(characteristic.getValue());
                        setDeviceTime(dateTime);
                    }
                }
            } else {
                Timber.e("onCharacteristicWrite error: status=%s", status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Replies on the control characteristic go to the shared response parser; changes on
            // any other characteristic fall through to the default callback.
            if (characteristic.getUuid().equals(CHARACTERISTIC_FORA_CONTROL)) {
                manageResponse(characteristic.getValue());
            } else {
                super.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Once notifications are enabled on the control characteristic, request the device time.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful descriptor write on the control characteristic triggers the
                // first command, the time read; a failed status sends nothing.
                if (descriptor.getCharacteristic().getUuid().equals(CHARACTERISTIC_FORA_CONTROL)) {
                    sendCommand(readTimeCommand());
                } else {
                    super.onDescriptorWrite(gatt, descriptor, status);
                }
            }
        }
    };

    @Override
    public void connect() {
        Timber.d("Trying to create a new connection.");
        // The first call creates the client with autoConnect false, a direct connection attempt;
        // later calls reconnect the existing client with the same callback.
        if (bluetoothGatt == null) {
            bluetoothGatt = getBluetoothDevice().connectGatt(App.getInstance(), false, bluetoothGattCallback);
        } else {
            bluetoothGatt.connect();
        }
        // The state becomes CONNECTING at once; the callback later moves it to CONNECTED or
        // DISCONNECTED.
        setConnectionState(ConnectionState.CONNECTING);
    }

    @Override
    public void disconnect() {
        // The state is reported as disconnected even when no client exists.
        setConnectionState(ConnectionState.DISCONNECTED);
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
        // close releases the client, so the field is cleared and the next connect builds a new
        // one.
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Sets the local notification flag; for the control characteristic it also writes the client
     * configuration descriptor so the device itself sends notifications, while other
     * characteristics only get the local flag.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (CHARACTERISTIC_FORA_CONTROL.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            Timber.d("writeDescriptor value = %s", DianiUtils.getStringFromByteArray(descriptor.getValue()));
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Sends nothing if the client or characteristic is missing or setValue rejects the value; the
     * outcome of a write arrives later in onCharacteristicWrite.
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
        if (characteristic.setValue(value)) {
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    @Override
    public void sendCommand(byte[] command) {
        // The checksum is appended here, so callers pass the command without it, and only a result
        // of exactly 8 bytes is written.
        command = createAndAddCheckSum(command);
        if (command.length != 8) {
            Timber.e("Command has different size than 8. Size=%s", command.length);
            Timber.e("Command will not be sent! Command=%s", DianiUtils.getStringFromByteArray(command));
        } else {
            writeCharacteristic(foraCommunicationCharacteristic, command);
        }
    }

}
