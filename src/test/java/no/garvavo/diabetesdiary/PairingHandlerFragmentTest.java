/*
 * One Robolectric test walks the set-up screen's meter pairing flow. It grants the Bluetooth
 * permissions, enables the shadow adapter and taps the pair button. It then answers each dialog
 * found by its fragment tag and returns a result for the discoverable request, and the test checks
 * that the pairing activity was started for the chosen meter. A new-records Bluetooth broadcast
 * ends the flow, removing the handler fragment and showing the success dialog.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.systemandsetup.SetupActivity;

/** Pairing a FORA meter from the set-up screen: meter, get ready, discoverable, first readings. */
@RunWith(RobolectricTestRunner.class)
public class PairingHandlerFragmentTest {

    private static AlertDialog dialog(FragmentManager fm, String tag) {
        // Idles first, so a dialog fragment shown by the previous click is attached and has
        // created its dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void pairingSucceedsWhenTheFirstReadingsArrive() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // Both permissions are granted and the adapter enabled before the set-up screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();

        activity.findViewById(R.id.setup_bluetooth_dopair_btn).performClick();
        dialog(fm, "selectpairingmeter").getListView().performItemClick(null, 2, 2); // Fora
        dialog(fm, "pairinggetready").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent discoverable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // For a discoverable request, the result code is the discoverable duration in seconds,
        // here 120. The scan mode is set first, so the adapter already reports discoverable when
        // the result arrives.
        shadowOf(activity).receiveResult(discoverable, 120, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pairing = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PairingActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals(PairingActivity.METER_FORA, pairing.getIntExtra(PairingActivity.EXTRA_METER, -1));

        // A single glucose reading broadcast as a new Bluetooth record is what the pairing flow
        // waits for.
        Actions.broadcastNewRecordsBluetooth(app, Collections.singletonList(new GlucoseRecord(1700000000, 110)));
        shadowOf(Looper.getMainLooper()).idle();
        // The handler fragment is gone, and the success dialog is found under the tag
        // paringsuccess as written.
        assertNull(fm.findFragmentByTag(PairingHandlerFragment.FRAGMENT_TAG));
        assertNotNull(fm.findFragmentByTag("paringsuccess"));
    }
}
