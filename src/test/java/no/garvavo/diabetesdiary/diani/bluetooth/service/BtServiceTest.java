/*
 * Plays a FORA meter over a shadowed classic socket against BtService. The test reaches into the
 * service's connect thread for its server socket and queues a connected socket there. Through
 * ForaMeter it answers each command the app sends, until the turn-off command. Readings run newest
 * first, and one is already in the diary. The test then checks which indexes the app asked for,
 * that BtService was sent COMMUNICATION_CLOSED, and which records were stored.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.epoch;
import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.frame;
import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.timeFrame;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter;
import no.garvavo.diabetesdiary.diani.enums.SourceType;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

/**
 * BtService waits for the saved FORA meter; when it connects, the new readings (newest first, up
 * to the first one already in the diary) are stored once and the service is told the session ended.
 */
@RunWith(RobolectricTestRunner.class)
public class BtServiceTest {
    /**
     * Saved as the meter's address, and used for the device whose socket is handed to the service.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void downloadStoresNewReadingsUpToTheFirstKnownOne() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        App.getDataManager().setDeviceAddress(ADDRESS);
        App.getDataManager().setDeviceType(BluetoothDevice.DEVICE_TYPE_CLASSIC);

        // Rounded to the nearest minute because the meter's time format has no seconds, so stored
        // times can be compared exactly.
        LocalDateTime now = LocalDateTime.now().plusSeconds(30).truncatedTo(ChronoUnit.MINUTES);
        // Index 0 is the newest reading; the index in each 0x25 and 0x26 command picks one entry
        // from these arrays.
        LocalDateTime[] times = {now.minusHours(1), now.minusHours(5), now.minusDays(1), now.minusDays(2)};
        int[] mgdl = {150, 65, 110, 200};
        // reading 2 came with an earlier download
        SyncDBSession db = new SyncDBSession(app.getDBInstance());
        // The stored record matches reading 2 in time, value and comment, and that is where the
        // download must stop.
        db.addRecords(Arrays.<Record>asList(new GlucoseRecord(epoch(times[2]), 110, "FORA Glucometer")));

        ServiceController<BtService> service = Robolectric.buildService(BtService.class, new Intent()).create().startCommand(0, 1);
        // The service's connect thread holds a listening server socket, and its shadow keeps a
        // queue of the sockets that accept hands out.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "connectThread"), "bluetoothServerSocket");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // ShadowBluetoothSocket.create is reached by reflection to get a socket for the device,
        // and offering that socket to the queue makes the server's accept return it as the meter's
        // connection.
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ClassParameter.from(BluetoothDevice.class, device));
        socket.connect();
        BlockingQueue<BluetoothSocket> incoming = ReflectionHelpers.getField(shadowOf(server), "sockets");
        incoming.offer(socket);

        ForaMeter meter = new ForaMeter(socket);
        List<Integer> asked = new ArrayList<>();
        byte[] command;
        do {
            command = meter.nextCommand();
            // The reading index sits in data bytes 2 and 3, low byte first, e.g. 0x01, 0x00 is
            // reading 1.
            int index = (command[2] & 0xFF) | (command[3] & 0xFF) << 8;
            switch (command[1]) {
                // 0x23 reads the meter clock and 0x2B the number of stored readings. 0x25 and 0x26
                // read one reading's time and value, and 0x50 turns the meter off, which ends the
                // loop.
                case 0x23: meter.answer(timeFrame(0x23, now)); break;
                case 0x2B: meter.answer(frame(0x2B, times.length, 0, 0, 0)); break;
                case 0x25: asked.add(index); meter.answer(timeFrame(0x25, times[index])); break;
                case 0x26: meter.answer(frame(0x26, mgdl[index], 0, 0, 0)); break;
                case 0x50: meter.answer(frame(0x50, 0, 0, 0, 0)); break;
            }
        } while (command[1] != 0x50);

        Intent closed = null;
        // The closing intent comes from another thread, so it is polled for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; closed == null && System.currentTimeMillis() < end; Thread.sleep(5))
            closed = shadowOf(app).getNextStartedService();
        assertNotNull(closed);
        assertEquals("no.garvavo.diabetesdiary.COMMUNICATION_CLOSED", closed.getAction());
        assertEquals(BtService.class.getName(), closed.getComponent().getClassName());
        // Readings 0 and 1 are new and reading 2 is found already stored, so reading 3 is never
        // asked for.
        assertEquals(Arrays.asList(0, 1, 2), asked);

        List<Record> stored = db.queryRecords(GlucoseRecord.class, Query.where("comments == 'FORA Glucometer'"));
        // Three in all: the pre-stored record plus the two new readings, with none stored twice.
        assertEquals(3, stored.size());
        for (int i = 0; i < 2; i++) {
            List<Record> found = db.queryRecords(GlucoseRecord.class, Query.where("date == " + epoch(times[i])));
            assertEquals(1, found.size());
            GlucoseRecord record = (GlucoseRecord) found.get(0);
            assertEquals(mgdl[i], record.getValue());
            // Downloaded readings are read-only and carry the device source type.
            assertTrue(record.getValueReadOnly());
            assertEquals(SourceType.DEVICE.ordinal(), (int) record.getSourceType());
        }
        // Stops the service, and closing the meter's stream ends the app's reading.
        service.destroy();
        meter.hangUp();
        db.close();
    }
}
