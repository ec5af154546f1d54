/*
 * Checks where SplashActivity sends the user as setup advances. A fresh install and one with only
 * a deployment URL both go to StartupActivity. The home screen is reached only once a box number
 * is stored as well.
 */
package no.garvavo.diabetesdiary.diani.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.ui.startup.StartupActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Builds a new splash on each call, so it reads the stored values as they are now, and returns
     * the class name of the first activity it started.
     */
    private String startedBySplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToStartupThenOnboardedGoesHome() {
        assertEquals(StartupActivity.class.getName(), startedBySplash());

        App.getDataManager().setDeploymentUrl("https://deployment.example/api");
        assertEquals(StartupActivity.class.getName(), startedBySplash());

        App.getDianiSharedPreferences().setDdbkBoxNumber(7);
        assertEquals(HomeScreenActivity.class.getName(), startedBySplash());
    }
}
