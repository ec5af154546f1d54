/*
 * A launch router. It sends the user to startup configuration when the deployment URL is empty or
 * no box number is stored, and otherwise to the home screen. It then finishes itself.
 */
package no.garvavo.diabetesdiary.diani.ui;

import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.ui.startup.StartupActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();

        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(App.getDataManager().getDeploymentUrl()) || !isBoxNumberSet())
            runActivity(StartupActivity.class);
        else
            runActivity(HomeScreenActivity.class);
    }

    private void runActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing means Back from the next screen does not return to this splash screen.
        finish();
    }

    public boolean isBoxNumberSet() {
        // -1 is the stored value meaning no box number has been set.
        return App.getDataManager().getDdbkBoxNumber() != -1;
    }
}
