/*
 * Places DeviceControlFragment over the whole content area when the activity is first created.
 */
package no.garvavo.diabetesdiary.diani.ui.control;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts DeviceControlFragment for the device in the "DEVICE" extra.
 */
public class DeviceControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, where the fragment manager restores the fragment; otherwise add
        // would stack a second one on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DeviceControlFragment())
                    .commit();
        }
    }
}
