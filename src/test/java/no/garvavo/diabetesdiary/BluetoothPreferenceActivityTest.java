/*
 * Robolectric tests of BluetoothPreferenceActivity. Each test opens the activity, finds the
 * enabled switch and drains the services started so far. A check that the FORA_BLE entry opens
 * ScanActivity runs before each test. One test grants the Bluetooth permissions and checks that
 * the switch starts and stops DiabetesDiaryService. The other denies them and checks that the
 * switch is turned off again.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import no.garvavo.diabetesdiary.diani.ui.scan.ScanActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPreferenceActivityTest {

    private DiabetesDiaryApplication app;
    private BluetoothPreferenceActivity activity;
    private CheckBoxPreference enabled;

    @Before
    public void open() {
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // setup drives the activity to resumed, so its preference fragment is attached under
        // android.R.id.content.
        activity = Robolectric.buildActivity(BluetoothPreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        enabled = fragment.findPreference(app.getString(R.string.bluetooth_pref_enabled_key));
        // The loop drains every service started while opening the activity. Later asserts then see
        // only the ones the switch starts or stops.
        while (shadowOf(app).getNextStartedService() != null) { }
        // This check runs before each test and also takes the ScanActivity start off the queue.
        fragment.findPreference("FORA_BLE").performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSwitchStartsAndStopsTheService() {
        // Both permissions are granted first, so the click enables Bluetooth directly without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        enabled.performClick();
        assertTrue(app.isBluetoothEnabled());
        assertEquals(DiabetesDiaryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        enabled.performClick();
        assertFalse(app.isBluetoothEnabled());
        // The second click must stop the same service class the first click started.
        assertEquals(DiabetesDiaryService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsTurnTheSwitchOffAgain() {
        // Without granted permissions, the click leads to a permission request instead of enabling
        // Bluetooth.
        enabled.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        // Every requested permission is answered as denied, one result per name.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Idling the main looper runs any work posted by the result handler before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isBluetoothEnabled());
        // Denial leaves both the application flag and the switch off.
        assertFalse(enabled.isChecked());
    }
}
