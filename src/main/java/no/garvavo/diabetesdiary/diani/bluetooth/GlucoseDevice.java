/*
 * Runs one download session with a glucose-profile meter, advanced step by step by the GATT
 * callbacks: connect, discover services, write the measurement descriptor, write the control point
 * descriptor, then write the record request. Each measurement notification is decoded into a
 * GlucoseRecord held in memory, and the control point response triggers finish, which stores them
 * together with the highest sequence number seen. bluetoothGatt, records and lastSequenceNumber
 * are shared by the callbacks and by connect and disconnect; the next session resumes from the
 * stored sequence number.
 */
package no.garvavo.diabetesdiary.diani.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.database.sqlite.SQLiteException;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;
import no.garvavo.diabetesdiary.diani.enums.SourceType;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

import timber.log.Timber;

/**
 * Downloads readings from a meter with the Bluetooth glucose profile: turns on the measurement
 * notifications and the record access control point indications, asks for the records after the
 * last sequence number downloaded, stores them when the control point reports the end and
 * disconnects.
 */
public class GlucoseDevice extends BaseBluetoothDevice {

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic measurementCharacteristic;
    private BluetoothGattCharacteristic controlPointCharacteristic;
    private final List<Record> records = new ArrayList<>();
    /**
     * Highest sequence number seen; 0 means nothing was downloaded yet, which makes requestRecords
     * ask for all records.
     */
    private int lastSequenceNumber;

    public GlucoseDevice(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(ConnectionState.CONNECTED);
                // Setup continues in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnection releases the GATT object, so the next connect() starts over
                // with connectGatt.
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BtConstants.UUID_SERVICE_GLUCOSE);
            if (service == null) {
                Timber.e("No %s on %s", BtConstants.lookup(BtConstants.UUID_SERVICE_GLUCOSE), gatt.getDevice().getAddress());
                // With no records collected, finish only disconnects and tells the app the session
                // ended.
                finish();
                return;
            }
            measurementCharacteristic = service.getCharacteristic(BtConstants.UUID_CHARACTERISTIC_GLUCOSE_MEASUREMENT);
            controlPointCharacteristic = service.getCharacteristic(BtConstants.UUID_CHARACTERISTIC_RECORD_ACCESS_CONTROL_POINT);
            // Only the measurement descriptor is written here; the control point waits for
            // onDescriptorWrite, since Android's BluetoothGatt runs one operation at a time.
            enable(measurementCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.e("onDescriptorWrite error: status=%s", status);
                // A failed descriptor write ends the session and keeps whatever was already
                // received.
                finish();
            } else if (descriptor.getCharacteristic() == measurementCharacteristic) {
                enable(controlPointCharacteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                // Reached after the control point descriptor succeeds, the last setup step.
                requestRecords();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (BtConstants.UUID_CHARACTERISTIC_GLUCOSE_MEASUREMENT.equals(characteristic.getUuid())) {
                readMeasurement(value);
            } else if (BtConstants.UUID_CHARACTERISTIC_RECORD_ACCESS_CONTROL_POINT.equals(characteristic.getUuid())
                    && value.length >= 4 && value[0] == GlucoseCommands.OpCode.responseCode) {
                // Op code 6 answers the request in byte 2 with the code in byte 3 (1 success, 6 no records).
                Timber.i("Record access response: %s", value[3]);
                // Every response code ends the session, success or not; the profile sends this
                // response after the last requested record.
                finish();
            }
        }
    };

    @Override
    public void connect() {
        if (bluetoothGatt == null) {
            // Read anew for each session, so the request starts after the number saved by the last
            // successful store.
            lastSequenceNumber = App.getDataManager().getLastGlucometerRecordSequnceNumber();
            records.clear();
            bluetoothGatt = getBluetoothDevice().connectGatt(App.getInstance(), false, bluetoothGattCallback);
        } else {
            // Reuses the existing GATT object; the sequence number and collected records are kept.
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
        // A closed client cannot be reused, which is why connect() calls connectGatt when
        // bluetoothGatt is null.
        gatt.close();
    }

    private void enable(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Enables delivery to onCharacteristicChanged on the phone's side; the descriptor write is
        // what asks the meter to send.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BtConstants.CHARACTERISTIC_CONFIG);
        descriptor.setValue(value);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * All records the first time, later those from the sequence number after the last one stored.
     */
    private void requestRecords() {
        byte[] command;
        if (lastSequenceNumber == 0) {
            command = new byte[]{GlucoseCommands.OpCode.reportStoredRecords, GlucoseCommands.Operator.allRecords};
        } else {
            // For example, a last stored number of 41 gives 42, sent little-endian as 0x2A 0x00
            // after the operator and filter type.
            int next = lastSequenceNumber + 1;
            command = new byte[]{GlucoseCommands.OpCode.reportStoredRecords, GlucoseCommands.Operator.greaterThanOrEqual,
                    GlucoseCommands.FilterType.sequenceNumber, (byte) next, (byte) (next >> 8)};
        }
        controlPointCharacteristic.setValue(command);
        bluetoothGatt.writeCharacteristic(controlPointCharacteristic);
    }

    /**
     * Glucose measurement: flags, sequence number, base time (year, month, day, hours, minutes,
     * seconds), then as the flags say a time offset in minutes and the concentration as SFLOAT in
     * kg/L (bit 2 clear) or mol/L (bit 2 set) with type and sample location.
     */
    private void readMeasurement(byte[] value) {
        // Flags bit 0 means a time offset follows, bit 1 a concentration, bit 2 that the unit is
        // mol/L.
        int flags = value[0];
        int sequenceNumber = uint16(value, 1);
        LocalDateTime time = LocalDateTime.of(uint16(value, 3), value[5], value[6], value[7], value[8], value[9]);
        int offset = 10;
        if ((flags & 0x01) != 0) {
            // The (short) cast makes the offset signed: 0xFFC4 gives minus 60 minutes.
            time = time.plusMinutes((short) uint16(value, offset));
            offset += 2;
        }
        // Raised even for records that carry no concentration.
        lastSequenceNumber = Math.max(lastSequenceNumber, sequenceNumber);
        if ((flags & 0x02) == 0) {
            return;
        }
        int raw = uint16(value, offset);
        int mantissa = raw & 0x0FFF;
        // Mantissas 0x07FE to 0x0802 are the SFLOAT special values (NaN, NRes, infinities,
        // reserved), not readings.
        if (mantissa >= 0x07FE && mantissa <= 0x0802) {
            Timber.d("Record %s has no value", sequenceNumber);
            return;
        }
        // A 12-bit two's complement mantissa with a 4-bit two's complement exponent: raw 0xB05A
        // gives 90 × 10^-5 kg/L, which is 90 mg/dL; raw 0xC046 gives 70 × 10^-4 mol/L, which is
        // 7.0 mmol/L.
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        int exponent = raw >> 12;
        if (exponent >= 8) {
            exponent -= 16;
        }
        double concentration = mantissa * Math.pow(10, exponent);
        // 1 kg/L is 100000 mg/dL; mol/L times 1000 gives the mmol/L that MmolToMgdl expects.
        double mgdl = (flags & 0x04) == 0 ? concentration * 100000 : UnitTools.MmolToMgdl(concentration * 1000);

        // The meter's wall-clock time is read in the phone's time zone.
        GlucoseRecord record = new GlucoseRecord(time.atZone(ZoneId.systemDefault()).toEpochSecond(), mgdl,
                getBluetoothDevice().getName());
        record.setValueReadOnly(true);
        record.setSourceType(SourceType.DEVICE.ordinal());
        // Each reading gets a new random key.
        record.setServerKey(UUID.randomUUID().toString());
        records.add(record);
    }

    private static int uint16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    private void finish() {
        if (!records.isEmpty()) {
            SyncDBSession syncDBSession = null;
            try {
                // All records go through one session. The sequence number is saved only after
                // addRecords returns, so when the store fails, the next session requests the same
                // records again.
                syncDBSession = new SyncDBSession(App.getInstance().getDBInstance());
                syncDBSession.addRecords(records);
                Actions.broadcastNewRecordsBluetooth(App.getInstance(), Collections.emptyList());
                App.getDataManager().setLastGlucometerRecordSequnceNumber(lastSequenceNumber);
            } catch (SQLiteException | DBException e) {
                Timber.e(e, "saveRecords exception");
            } finally {
                if (syncDBSession != null) {
                    syncDBSession.close();
                }
            }
            // Cleared even after a failed store.
            records.clear();
        }
        disconnect();
        // Runs after disconnect; it sends COMMUNICATION_CLOSED to the download service that
        // matches the saved meter type.
        App.getInstance().notifyNewRecords();
    }
}
