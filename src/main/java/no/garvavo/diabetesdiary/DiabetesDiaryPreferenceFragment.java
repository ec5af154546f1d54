/*
 * Builds the settings screen from the preferencescreen XML and wires each button preference to
 * what it opens. The external datasource, Pebble and Bluetooth keys share one listener that
 * branches on the preference key. The glucose-limit, carb notification, basal insulin notification
 * and bolus calculator keys each get their own lambda: the first shows a dialog and the others
 * start an activity. On creation the screen view is reported to the application, and the action
 * bar gets an up arrow when one exists.
 */
package no.garvavo.diabetesdiary;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import no.garvavo.diabetesdiary.diani.ui.bolus.BolusCalculatorSettingsActivity;
import no.garvavo.diabetesdiary.diani.ui.notification.basal.InsulinNotificationActivity;
import no.garvavo.diabetesdiary.diani.ui.notification.carb.CarbNotificationSettingsActivity;
import no.garvavo.diabetesdiary.diani.ui.settings.GlucoseLimitsDialog;
import no.garvavo.diabetesdiary.extdatasource.ExternalDataRunkeeperSetupActivity;
import no.garvavo.diabetesdiary.extdatasource.PebbleDatasource;
import no.garvavo.diabetesdiary.extdatasource.PebbleIntegrationSetupActivity;

public class DiabetesDiaryPreferenceFragment extends PreferenceFragmentCompat {

    private PebbleDatasource mPbDs;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((DiabetesDiaryApplication) requireActivity().getApplication()).trackScreenView(getClass().getName(), getClass().getName());
        // This must run before the findPreference calls below. A key that is missing from the XML
        // makes findPreference return null, and the following setOnPreferenceClickListener call
        // would then throw.
        addPreferencesFromResource(R.xml.preferencescreen);

        //Setup reaction on external datasource button click
        Preference externalDatasourceButton = findPreference("EXTERNAL_DATASOURCE_PREF_BUTTON_KEY");
        externalDatasourceButton.setOnPreferenceClickListener(onPreferenceClickListener);

        //Setup reaction on pebble support button click
        mPbDs = new PebbleDatasource(requireContext());

        Preference pebbleSupportButton = findPreference("PEBBLE_INTEGRATION_PREF_BUTTON_KEY");
        pebbleSupportButton.setOnPreferenceClickListener(onPreferenceClickListener);

        Preference bluetoothButton = findPreference("BLUETOOTH_PREF_BUTTON_KEY");
        bluetoothButton.setOnPreferenceClickListener(onPreferenceClickListener);

        Preference limitButton = findPreference("LIMIT_VALUES");
        limitButton.setOnPreferenceClickListener(preference -> {
            GlucoseLimitsDialog dialog = new GlucoseLimitsDialog();
            dialog.show(requireActivity().getSupportFragmentManager(), "GlucoseLimitFragment");

            // Returning true marks the click as handled.
            return true;
        });

        Preference notificationsButton = findPreference("NOTIFICATIONS");
        notificationsButton.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getContext(), CarbNotificationSettingsActivity.class));
            return true;
        });
        Preference basalInsulinNotificationsButton = findPreference("BASAL_INSULIN_NOTIFICATIONS");
        basalInsulinNotificationsButton.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getContext(), InsulinNotificationActivity.class));
            return true;
        });
        Preference bolusCalculatorButton = findPreference("BOLUS_CALC");
        bolusCalculatorButton.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getContext(), BolusCalculatorSettingsActivity.class));
            return true;
        }
        );
        // Get the preferences action bar to be able to alter it
        ActionBar actionBar = requireActivity().getActionBar();
        // getActionBar can return null, so the up arrow is turned on only when an action bar
        // exists.
        if (actionBar != null) {
            //Set up action bar
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Opens the matching screen for the external datasource, Pebble integration and Bluetooth preferences
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // A key that matches none of the three branches does nothing.
            if (preference.getKey().equals("EXTERNAL_DATASOURCE_PREF_BUTTON_KEY")) {
                runExternalDatasourceActivity();
            } else if (preference.getKey().equals("PEBBLE_INTEGRATION_PREF_BUTTON_KEY")) {
                runPebbleIntegrationActivity();
            } else if (preference.getKey().equals("BLUETOOTH_PREF_BUTTON_KEY")) {
                startActivity(new Intent(getContext(), BluetoothPreferenceActivity.class));
            }

            // Unlike the lambdas, this returns false in every branch, so the click is reported as
            // not handled even after an activity has been started.
            return false;
        }
    };

    private void runExternalDatasourceActivity() {
        startActivity(new Intent(getContext(), ExternalDataRunkeeperSetupActivity.class));
    }

    private void runPebbleIntegrationActivity() {
        startActivity(new Intent(getContext(), PebbleIntegrationSetupActivity.class));
    }

}
