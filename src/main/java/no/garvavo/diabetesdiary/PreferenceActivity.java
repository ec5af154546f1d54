/*
 * Shows the app's preference screen from R.xml.preferencescreen and routes three button
 * preferences, matched by key, to the external data source setup, the Pebble integration setup and
 * the Bluetooth preference screens. onCreate records a screen view, loads the screen, attaches one
 * shared click listener to each button and enables the action bar's up caret where that is
 * available.
 */
package no.garvavo.diabetesdiary;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import no.garvavo.diabetesdiary.extdatasource.ExternalDataRunkeeperSetupActivity;
import no.garvavo.diabetesdiary.extdatasource.PebbleDatasource;
import no.garvavo.diabetesdiary.extdatasource.PebbleIntegrationSetupActivity;

public class PreferenceActivity extends android.preference.PreferenceActivity {

    private PebbleDatasource mPbDs;

    /**
     * One listener serves all three buttons, which it tells apart by preference key; returning
     * false leaves the click unconsumed, so the preference's default handling still runs.
     */
    private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("EXTERNAL_DATASOURCE_PREF_BUTTON_KEY")) {
                runExternalDatasourceActivity();
            }
            else if (preference.getKey().equals("PEBBLE_INTEGRATION_PREF_BUTTON_KEY")) {
                runPebbleIntegrationActivity();
            }
            else if (preference.getKey().equals("BLUETOOTH_PREF_BUTTON_KEY")) {
                startActivity(new Intent(PreferenceActivity.this, BluetoothPreferenceActivity.class));
            }
            return false;
        }
    };

    /**
     * The keys here must match both R.xml.preferencescreen and the click listener, since the
     * result of findPreference is used directly.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DiabetesDiaryApplication) getApplication())
                .trackScreenView(this.getClass().getName(), this.getClass().getName());

        addPreferencesFromResource(R.xml.preferencescreen);

        findPreference("EXTERNAL_DATASOURCE_PREF_BUTTON_KEY")
                .setOnPreferenceClickListener(onPreferenceClickListener);

        mPbDs = new PebbleDatasource(getApplicationContext());
        findPreference("PEBBLE_INTEGRATION_PREF_BUTTON_KEY")
                .setOnPreferenceClickListener(onPreferenceClickListener);

        findPreference("BLUETOOTH_PREF_BUTTON_KEY")
                .setOnPreferenceClickListener(onPreferenceClickListener);

        setupActionBar();
    }

	/*
     * Set up the {@link ActionBar}.
	 */
    private void setupActionBar() {
        // getActionBar exists from API level 11 and returns null when the theme has no action bar,
        // so both checks are needed.
        if (Build.VERSION.SDK_INT >= 11) {
            // Show the Action Bar with the "caret" and application icon
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void runExternalDatasourceActivity() {
        startActivity(new Intent(this, ExternalDataRunkeeperSetupActivity.class));
    }

    private void runPebbleIntegrationActivity() {
        startActivity(new Intent(this, PebbleIntegrationSetupActivity.class));
    }

}
