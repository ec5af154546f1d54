/*
 * Plays an LE meter against BleService using Robolectric's Bluetooth shadows. connect saves the
 * meter, adds a scan result carrying its name, and starts the service, which opens a GATT
 * connection to the device. The tests then offer a glucose service and drive the meter side
 * through the service's own GATT callback. They check what the service wrote to the control point
 * and descriptors, what it stored in the diary, and the intent it started at the end.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.enums.SourceType;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

/**
 * BleService finds the saved LE meter by its advertisement; a meter with the Bluetooth glucose
 * profile is asked for its records, which are stored with their time and mg/dL value.
 */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:99";

    /**
     * Expands a 16-bit assigned number into the Bluetooth base UUID, e.g. 1808 becomes
     * 00001808-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Each characteristic gets the 2902 client characteristic configuration descriptor, whose
     * value shows whether the service turned on notifications or indications.
     */
    private static BluetoothGattCharacteristic characteristic(String id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static long epoch(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Saves the LE meter of that name, lets it advertise its complete local name and starts BleService. */
    private static BluetoothGatt connect(App app, String name) {
        // Bluetooth is enabled and the scan and connect permissions are granted up front, so the
        // service's scan and connect calls are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // Address, name and LE type are saved as the meter the service looks for.
        App.getDataManager().setDeviceAddress(ADDRESS);
        App.getDataManager().setDeviceName(name);
        App.getDataManager().setDeviceType(BluetoothDevice.DEVICE_TYPE_LE);

        // A single advertising structure: a length byte that counts the type byte plus the name,
        // type 0x09, then the name. For "Meter 1" that is 8, 0x09 and seven bytes. getBytes
        // matches name.length() only for one-byte characters, as in both names used here.
        byte[] advertisement = new byte[name.length() + 2];
        advertisement[0] = (byte) (name.length() + 1);
        advertisement[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, advertisement, 2, name.length());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
        Robolectric.buildService(BleService.class, new Intent()).create().startCommand(0, 1);
        // The first GATT connection opened on the device is the one the service made after the
        // scan matched.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    @Test
    public void glucoseMeterRecordsAreStored() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        BluetoothGatt gatt = connect(app, "Meter 1");
        BluetoothGattService service = new BluetoothGattService(uuid("1808"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic("2A18", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic control = characteristic("2A52",
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        service.addCharacteristic(measurement);
        service.addCharacteristic(control);
        // The service is made discoverable before the connection is reported, so service discovery
        // finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);

        // report all stored records
        assertArrayEquals(new byte[]{1, 1}, control.getValue());
        // Meter answers are delivered by calling the service's own GATT callback directly.
        BluetoothGattCallback meter = shadowOf(gatt).getGattCallback();
        // 2024-03-05 07:30 + 60 min, 108e-5 kg/L (SFLOAT 0xB06C); 12:00, 72e-4 mol/L (0xC048)
        measurement.setValue(new byte[]{0x03, 7, 0, (byte) 0xE8, 0x07, 3, 5, 7, 30, 0, 60, 0, 0x6C, (byte) 0xB0, 0x11});
        meter.onCharacteristicChanged(gatt, measurement);
        measurement.setValue(new byte[]{0x06, 8, 0, (byte) 0xE8, 0x07, 3, 5, 12, 0, 0, 0x48, (byte) 0xC0, 0x11});
        meter.onCharacteristicChanged(gatt, measurement);
        // The control point's answer to the report request ends the transfer, after which the
        // service starts COMMUNICATION_CLOSED.
        control.setValue(new byte[]{6, 0, 1, 1});
        meter.onCharacteristicChanged(gatt, control);

        SyncDBSession db = new SyncDBSession(app.getDBInstance());
        // The service stores the meter's name as the record comment, which is how these records
        // are picked out here.
        List<Record> stored = db.queryRecords(GlucoseRecord.class, Query.where("comments == 'Meter 1'"), Query.orderby("date"));
        db.close();
        assertEquals(2, stored.size());
        assertEquals(epoch(LocalDateTime.of(2024, 3, 5, 8, 30)), stored.get(0).secs);
        assertEquals(108, ((GlucoseRecord) stored.get(0)).getValue());
        assertEquals(epoch(LocalDateTime.of(2024, 3, 5, 12, 0)), stored.get(1).secs);
        assertEquals(130, ((GlucoseRecord) stored.get(1)).getValue());
        assertEquals(SourceType.DEVICE.ordinal(), (int) stored.get(1).getSourceType());
        // The second reading's sequence number, 8, is the one saved in the data manager.
        assertEquals(8, App.getDataManager().getLastGlucometerRecordSequnceNumber());
        assertEquals("no.garvavo.diabetesdiary.COMMUNICATION_CLOSED", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * A meter named DIAMOND MOBILE offers only the measurement characteristic. With no control
     * point, the measurement's configuration descriptor is never written, so its value stays null.
     */
    @Test
    public void aForaMeterWithoutItsControlCharacteristicIsNotAskedForIt() {
        BluetoothGatt gatt = connect((App) RuntimeEnvironment.getApplication(), "DIAMOND MOBILE");
        BluetoothGattService service = new BluetoothGattService(uuid("1808"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic("2A18", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertNull(measurement.getDescriptor(uuid("2902")).getValue());
    }
}
