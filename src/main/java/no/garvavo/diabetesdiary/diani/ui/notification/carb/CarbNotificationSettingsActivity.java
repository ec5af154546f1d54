/*
 * Shows CarbNotificationFragment full screen under a titled action bar whose Up arrow finishes the
 * activity.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.carb;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import no.garvavo.diabetesdiary.R;

/**
 * Hosts the list of periods for missing-carbs reminders; the fragment's Done saves and closes it.
 */
public class CarbNotificationSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.carb_notifications_title);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar gives null when the theme has no action bar, and then no Up arrow is
        // shown.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, CarbNotificationFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the activity at once. The fragment is placed without addToBackStack, so there
        // is no fragment back stack to pop.
        finish();
        return true;
    }
}
