package no.garvavo.diabetesdiary;

import android.os.Bundle;

/**
 * The settings screen: hosts DiabetesDiaryPreferenceFragment (R.xml.preferencescreen).
 */
public class SettingsActivity extends DiabetesDiaryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DiabetesDiaryPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
