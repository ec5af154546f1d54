/*
 * Runs ScanActivity against Robolectric's Bluetooth adapter: discovery starts on launch, found
 * devices arrive as ACTION_FOUND broadcasts, and the main looper is advanced by 20 seconds to end
 * the scan. The list must keep each named device once and skip devices that have no name, and
 * clicking an entry must start DeviceControlActivity with that device. The scan permissions must
 * be granted before the activity is built.
 */
package no.garvavo.diabetesdiary.diani.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.ui.control.DeviceControlActivity;

/**
 * The meter scan: classic discovery for 20 s, named devices listed once each; choosing one opens
 * device control for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Sends the broadcast the system sends for each device that discovery finds; the activity's
     * receiver handles it once the looper runs.
     */
    private static void found(App app, BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void namedDevicesAreListedAndOneOpensDeviceControl() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Granted before the activity is built, because discovery starts during setup.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        Button scan = activity.findViewById(R.id.scan_button);
        // While discovering, the button offers to stop.
        assertEquals(app.getString(R.string.scan_stop), scan.getText().toString());

        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(meter).setName("FORA D40");
        // The meter is sent twice and an unnamed device once; the single list entry shows that the
        // duplicate and the nameless device were dropped.
        found(app, meter);
        found(app, adapter.getRemoteDevice("00:11:22:33:44:88"));
        found(app, meter);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("FORA D40"));

        // Moving the clock on by 20 seconds runs the scan's timeout, which ends discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(adapter.isDiscovering());
        // With discovery over, the button offers to start again.
        assertEquals(app.getString(R.string.scan_start), scan.getText().toString());

        // The item at position 0 is the named meter.
        list.performItemClick(null, 0, 0);
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
        // The chosen device travels in the "DEVICE" extra.
        assertEquals(meter, control.getParcelableExtra("DEVICE"));
    }
}
