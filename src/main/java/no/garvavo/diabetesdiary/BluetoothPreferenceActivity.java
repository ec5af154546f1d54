package no.garvavo.diabetesdiary;

import android.os.Bundle;

/**
 * The Bluetooth settings screen: hosts BluetoothPreferenceFragment
 * (R.xml.bluetooth_preferencescreen).
 */
public class BluetoothPreferenceActivity extends DiabetesDiaryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BluetoothPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
