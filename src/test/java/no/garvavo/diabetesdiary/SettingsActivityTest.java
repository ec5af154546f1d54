/*
 * Checks that each settings button opens its screen. Preference keys and expected activity classes
 * are paired by index, and each click is matched against the next started activity. The limits
 * entry is the exception: it shows the GlucoseLimitsDialog fragment in place rather than starting
 * an activity.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorSettingsActivity;
import no.garvavo.diabetesdiary.diani.ui.notification.basal.InsulinNotificationActivity;
import no.garvavo.diabetesdiary.diani.ui.notification.carb.CarbNotificationSettingsActivity;
import no.garvavo.diabetesdiary.diani.ui.settings.GlucoseLimitsDialog;
import no.garvavo.diabetesdiary.extdatasource.ExternalDataRunkeeperSetupActivity;
import no.garvavo.diabetesdiary.extdatasource.PebbleIntegrationSetupActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment is hosted in the activity's android.R.id.content container.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // keys[i] must line up with screens[i]; adding a button means adding to both arrays at the
        // same index.
        String[] keys = {"BLUETOOTH_PREF_BUTTON_KEY", "PEBBLE_INTEGRATION_PREF_BUTTON_KEY", "EXTERNAL_DATASOURCE_PREF_BUTTON_KEY",
                "NOTIFICATIONS", "BASAL_INSULIN_NOTIFICATIONS", "BOLUS_CALC"};
        Class<?>[] screens = {BluetoothPreferenceActivity.class, PebbleIntegrationSetupActivity.class,
                ExternalDataRunkeeperSetupActivity.class, CarbNotificationSettingsActivity.class,
                InsulinNotificationActivity.class, BolusCalculatorSettingsActivity.class};
        for (int i = 0; i < keys.length; i++) {
            // An unknown key makes findPreference return null, and the click then throws.
            settings.findPreference(keys[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click. The key is the failure message.
            assertEquals(keys[i], screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        settings.findPreference("LIMIT_VALUES").performClick();
        // Runs the pending fragment transaction so the tag lookup can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment limits = activity.getSupportFragmentManager().findFragmentByTag("GlucoseLimitFragment");
        assertNotNull(limits);
        assertEquals(GlucoseLimitsDialog.class, limits.getClass());
    }
}
