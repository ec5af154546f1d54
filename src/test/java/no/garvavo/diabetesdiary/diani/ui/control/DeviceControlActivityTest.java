/*
 * Walks one pairing of a classic Bluetooth meter through DeviceControlActivity using Robolectric
 * shadows. The Pair click bonds the device, and the test sends the bond broadcast itself. It then
 * plays the meter's side through ForaMeter, answering each command the app writes in turn, and
 * waits until the screen shows DISCONNECTED. Finally it checks the saved name, address and type.
 * It also checks that Done starts HomeScreenActivity and that destroying the activity starts
 * BtService.
 */
package no.garvavo.diabetesdiary.diani.ui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.frame;
import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.timeFrame;
import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.timeOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;

import java.util.UUID;

import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter;
import no.garvavo.diabetesdiary.diani.bluetooth.service.BtService;

/**
 * Device control for a classic FORA meter chosen in the scan: Pair bonds it, the bond saves it and
 * starts the session that sets the meter's clock and turns it off; Done returns to the home screen
 * and the download service is started for the saved meter.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    @Test
    public void bondSetsClockSavesMeterAndDoneGoesHome() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its Bluetooth calls run with the permission in
        // place.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("FORA D40");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Lets the shadow's createBond succeed. The test then checks that the Pair click leaves
        // the device at BOND_BONDED.
        shadowOf(device).setCreatedBond(true);

        ActivityController<DeviceControlActivity> controller = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(app, DeviceControlActivity.class).putExtra("DEVICE", device)).setup();
        DeviceControlActivity activity = controller.get();
        TextView bondState = activity.findViewById(R.id.bondStateTv);
        assertEquals("FORA D40", ((TextView) activity.findViewById(R.id.deviceNameTv)).getText().toString());
        assertEquals(app.getString(R.string.bond_state_none), bondState.getText().toString());

        activity.findViewById(R.id.bondBtn).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        // The test broadcasts the bond change itself and idles the main looper, so the activity's
        // receiver handles it before the meter is spoken to.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();

        // The meter's end of an RFCOMM socket to the same device. Each nextCommand returns the
        // next frame the app wrote, with the command code at index 1.
        ForaMeter meter = new ForaMeter(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        assertEquals(0x23, meter.nextCommand()[1]);
        // The meter's clock is reported three hours behind. The next command must carry a time
        // within 61 seconds of now.
        meter.answer(timeFrame(0x23, LocalDateTime.now().minusHours(3)));
        byte[] setTime = meter.nextCommand();
        assertEquals(0x33, setTime[1]);
        assertTrue(Math.abs(Duration.between(timeOf(setTime), LocalDateTime.now()).getSeconds()) < 61);
        // The reply echoes bytes 2 to 5 of the set-time command. The last command gets a reply
        // with zero data, and hangUp then closes the link.
        meter.answer(frame(0x33, setTime[2], setTime[3], setTime[4], setTime[5]));
        assertEquals(0x50, meter.nextCommand()[1]);
        meter.answer(frame(0x50, 0, 0, 0, 0));
        meter.hangUp();
        TextView connectState = activity.findViewById(R.id.connectStateTv);
        // Polls for up to 10 s, idling the main looper every 5 ms, because the session's state
        // changes reach the UI from outside the test thread.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !"DISCONNECTED".equals(connectState.getText().toString()); Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DISCONNECTED", connectState.getText().toString());
        assertEquals(app.getString(R.string.bond_state_bonded), bondState.getText().toString());
        assertEquals("FORA D40", App.getDataManager().getDeviceName());
        assertEquals("00:11:22:33:44:66", App.getDataManager().getDeviceAddress());
        assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, App.getDataManager().getDeviceType());

        View done = activity.findViewById(R.id.doneFab);
        assertEquals(View.VISIBLE, done.getVisibility());
        // Done both starts the home screen and finishes the activity.
        done.performClick();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // leaving the screen starts the download service for the saved meter
        controller.destroy();
        assertEquals(BtService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
