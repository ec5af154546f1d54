/*
 * Settings screen that loads its entries from R.xml.preferencescreen and makes three of them act
 * as buttons. One shared listener matches the clicked preference's key and opens the setup screen
 * for the external data source, the Pebble integration or the Bluetooth preferences.
 */
package no.garvavo.diabetesdiary;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import no.garvavo.diabetesdiary.extdatasource.ExternalDataRunkeeperSetupActivity;
import no.garvavo.diabetesdiary.extdatasource.PebbleDatasource;
import no.garvavo.diabetesdiary.extdatasource.PebbleIntegrationSetupActivity;

public class ExternalServicesActivity extends PreferenceActivity {

	private PebbleDatasource mPbDs;
	private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference pref) {
			
			// Keys with no match do nothing here.
			if (pref.getKey().equals("EXTERNAL_DATASOURCE_PREF_BUTTON_KEY")) {
				runExternalDatasourceActivity();
			} else if (pref.getKey().equals("PEBBLE_INTEGRATION_PREF_BUTTON_KEY")) {
				runPebbleIntegrationActivity();
			} else if (pref.getKey().equals("BLUETOOTH_PREF_BUTTON_KEY")) {
				startActivity(new Intent(ExternalServicesActivity.this, BluetoothPreferenceActivity.class));
			}
			// Returning false leaves the click unconsumed, so the preference's default click
			// handling still runs.
			return false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((DiabetesDiaryApplication)getApplication()).trackScreenView(getClass().getName(), getClass().getName());
		addPreferencesFromResource(R.xml.preferencescreen);
		// findPreference returns null for a key missing from the XML, so all three keys must exist
		// there.
		findPreference("EXTERNAL_DATASOURCE_PREF_BUTTON_KEY").setOnPreferenceClickListener(onPreferenceClickListener);
		mPbDs = new PebbleDatasource(getApplicationContext());
		findPreference("PEBBLE_INTEGRATION_PREF_BUTTON_KEY").setOnPreferenceClickListener(onPreferenceClickListener);
		findPreference("BLUETOOTH_PREF_BUTTON_KEY").setOnPreferenceClickListener(onPreferenceClickListener);
		setupActionBar();
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb on. It can still return null when the theme has
		// no action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Show the Up button in the action bar.
			ActionBar actionBar = getActionBar();
			if(actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void runExternalDatasourceActivity() {
		Intent intent = new Intent(this, ExternalDataRunkeeperSetupActivity.class);
		startActivity(intent);
	}

	private void runPebbleIntegrationActivity() {
		Intent intent = new Intent(this, PebbleIntegrationSetupActivity.class);
		startActivity(intent);
	}

}
