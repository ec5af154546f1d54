/*
 * Drives ForaImportActivity against a simulated meter on a Robolectric Bluetooth socket. The test
 * thread plays the meter: it reads each 8-byte command the app writes, records its code and writes
 * back an 8-byte answer until the final command. The import test then waits for two glucose
 * records with the expected values and times, and for the screen to close. A second test checks
 * that the device list rebinds a reused row view.
 */
package no.garvavo.diabetesdiary.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

/** The manual FORA import: the app drives the meter's command/response protocol and stores the readings. */
@RunWith(RobolectricTestRunner.class)
public class ForaImportActivityTest {

    /** The meter: answers each command; its clock is a day behind and it holds two readings. */
    static List<Integer> runMeter(BluetoothSocket socket) throws Exception {
        // The app's output arrives on the sink, and bytes written to the feeder become the app's
        // input.
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        // Each reading holds a packed date (24 shifted by 9, 5 shifted by 5, then 1), two further
        // fields that are sent as answer bytes, and the glucose value. The assertion further down
        // pairs 123 with the earlier time.
        int[][] readings = {{(24 << 9) | (5 << 5) | 1, 15, 8, 123}, {(24 << 9) | (5 << 5) | 1, 40, 12, 95}};
        List<Integer> commands = new ArrayList<>();
        while (true) {
            byte[] c = new byte[8];
            // A read may return fewer than 8 bytes, so the loop accumulates until the frame is
            // full. A negative count means the stream ended before the 8 bytes arrived.
            for (int n = 0, r; n < 8; n += r)
                if ((r = fromApp.read(c, n, 8 - n)) < 0) throw new AssertionError("the app hung up");
            // Rebuilding the frame from bytes 1–5 with command() must give the same byte 7 the app
            // sent, so the app's checksum is checked on every frame.
            assertEquals(ForaBluetoothCommunication.command(c[1], c[2], c[3], c[4], c[5])[7], c[7]);
            // The command code is in byte 1 and the reading index in byte 2; masking with 0xFF
            // reads them as 0–255.
            int cmd = c[1] & 0xFF, i = c[2] & 0xFF;
            commands.add(cmd);
            byte[] answer;
            // 0x33 and 0x50 are echoed unchanged. 0x2B gets the reading count, 2. 0x25 gets the
            // date's low and high bytes and the two time fields of reading i. Any other code, 0x26
            // in this run, gets the value of reading i.
            if (cmd == 0x23) answer = ForaBluetoothCommunication.command(0x23, (24 << 9 | 5 << 5 | 1) & 0xFF, 0x30, 0, 0);
            else if (cmd == 0x33 || cmd == 0x50) answer = c.clone();
            else if (cmd == 0x2B) answer = ForaBluetoothCommunication.command(0x2B, readings.length, 0, 0, 0);
            else if (cmd == 0x25) answer = ForaBluetoothCommunication.command(0x25, readings[i][0] & 0xFF, readings[i][0] >> 8, readings[i][1], readings[i][2]);
            else answer = ForaBluetoothCommunication.command(0x26, readings[i][3], 0, 0, 0);
            // Byte 6 is set before the checksum is computed, so byte 7 covers the final frame.
            answer[6] = (byte) 0xA5;
            answer[7] = (byte) ForaBluetoothCommunication.checksum(answer);
            toApp.write(answer);
            toApp.flush();
            // 0x50 is the last command; returning here ends the meter and hands back the recorded
            // command order.
            if (cmd == 0x50) return commands;
        }
    }

    @Test
    public void importsTheReadingsOfAPairedMeter() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device has to be in the bonded set for the activity to list it.
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(meter).setName("DIAMOND MOBILE ");
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        // The UUID is the standard Serial Port Profile id. The shadow socket made here is the one
        // runMeter reads and writes.
        BluetoothSocket socket = meter.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        ActivityController<ForaImportActivity> controller = Robolectric.buildActivity(ForaImportActivity.class).setup();
        ForaImportActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.pairedDevicesList);
        assertEquals(1, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        activity.findViewById(R.id.fora_button_import).performClick();

        List<Integer> commands = runMeter(socket);
        // One 0x25/0x26 pair per reading, in the order asked, between the opening exchange and the
        // closing 0x50.
        assertEquals(List.of(0x23, 0x33, 0x2B, 0x25, 0x26, 0x25, 0x26, 0x50), commands);
        PolymapBluetoothServerTest.await("the readings", () -> PolymapBluetoothServerTest.glucoseRecords(app).size() == 2);
        List<Record> records = PolymapBluetoothServerTest.glucoseRecords(app);
        // Record order is not relied on, so the values are sorted before comparing.
        int[] values = {((GlucoseRecord) records.get(0)).getValue(), ((GlucoseRecord) records.get(1)).getValue()};
        java.util.Arrays.sort(values);
        assertArrayEquals(new int[] {95, 123}, values);
        GlucoseRecord first = (GlucoseRecord) records.get(0);
        // The expected seconds follow whichever reading came back first, matching 123 to the
        // earlier time and 95 to the later.
        assertEquals(first.getValue() == 123 ? 1714551300 : 1714567200, first.secs); // 2024-05-01 08:15 / 12:40
        assertEquals("FORA Glucometer", first.comments);
        // The activity closes itself after a successful import; the test waits for it, since this
        // happens after the readings arrive.
        PolymapBluetoothServerTest.await("the screen to close", activity::isFinishing);
    }

    @Test
    public void aRecycledRowShowsItsOwnDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:66");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(meter).setName("DIAMOND MOBILE ");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(List.of(meter, headset)));

        ListView list = Robolectric.buildActivity(ForaImportActivity.class).setup().get().findViewById(R.id.pairedDevicesList);
        // Row 0's view is passed back as the convertView for position 1. The adapter must
        // overwrite the old text, so the row has to show item 1's text and not the meter's.
        View row = list.getAdapter().getView(0, null, list);
        View recycled = list.getAdapter().getView(1, row, list);
        assertEquals(((ForaImportActivity.Item) list.getAdapter().getItem(1)).getText(),
                ((CheckedTextView) recycled.findViewById(R.id.bluetooth_fora_import_checkedtextview)).getText().toString());
    }
}
