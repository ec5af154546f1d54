package no.garvavo.diabetesdiary.diani.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;

import timber.log.Timber;

/**
 * Sets up a meter with the Bluetooth glucose profile: connects, turns on the record access
 * control point indications (which the meter grants only over a bonded link), starts the record
 * numbering of the new meter from the beginning and disconnects.
 */
public class PairingGlucoseDevice extends BaseBluetoothDevice {

    private BluetoothGatt bluetoothGatt;

    public PairingGlucoseDevice(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(ConnectionState.CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BtConstants.UUID_SERVICE_GLUCOSE);
            BluetoothGattCharacteristic controlPoint = service == null ? null
                    : service.getCharacteristic(BtConstants.UUID_CHARACTERISTIC_RECORD_ACCESS_CONTROL_POINT);
            if (controlPoint == null) {
                Timber.e("%s not found", BtConstants.lookup(BtConstants.UUID_CHARACTERISTIC_RECORD_ACCESS_CONTROL_POINT));
                disconnect();
                return;
            }
            gatt.setCharacteristicNotification(controlPoint, true);
            BluetoothGattDescriptor descriptor = controlPoint.getDescriptor(BtConstants.CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                App.getDataManager().setLastGlucometerRecordSequnceNumber(0);
            } else {
                Timber.e("onDescriptorWrite error: status=%s", status);
            }
            disconnect();
        }
    };

    @Override
    public void connect() {
        if (bluetoothGatt == null) {
            bluetoothGatt = getBluetoothDevice().connectGatt(App.getInstance(), false, bluetoothGattCallback);
        } else {
            bluetoothGatt.connect();
        }
        setConnectionState(ConnectionState.CONNECTING);
    }

    @Override
    public void disconnect() {
        setConnectionState(ConnectionState.DISCONNECTED);
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) {
            return;
        }
        // Cleared first: the disconnection callback calls this again.
        bluetoothGatt = null;
        gatt.disconnect();
        gatt.close();
    }
}
