/*
 * Robolectric tests of the first start. Fresh preferences make HomeScreenActivity start the
 * disclaimer for a result. Accepting it must finish the disclaimer, clear the show-first-start
 * flag, open CustomizationActivity and start DiabetesDiaryService. A later home start must then
 * show only the wizard. Cancelling must finish the home screen and keep the flag set. The started
 * helper drains Robolectric's queues, so each check sees only what happened since the last call.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.garvavo.diabetesdiary.tailoring.activities.CustomizationActivity;

/** First start (DiabetesDiaryActivity.checkStartup): disclaimer, then the wizard, then the service. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {

    /** Names of the activities (or services) started since the last call, in order. */
    private static List<String> started(boolean services) {
        // Each poll removes an intent from the shadow queue. A second call therefore returns only
        // intents started after the first call.
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = services ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            names.add(i.getComponent().getClassName());
        return names;
    }

    @Test
    public void acceptingTheDisclaimerLeadsToTheWizardAndTheService() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ShadowActivity.IntentForResult disclaimer = shadowOf(home).getNextStartedActivityForResult();
        // The disclaimer intent is marked as a first start.
        assertTrue(disclaimer.intent.getBooleanExtra(DisclaimerActivity.EXTRA_FIRST_START, false));
        // Only the disclaimer until the user has accepted
        assertEquals(Collections.singletonList(DisclaimerActivity.class.getName()), started(false));
        assertFalse(started(true).contains(DiabetesDiaryService.class.getName()));

        // The disclaimer is built from the intent the home screen started, as in a real launch.
        DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class, disclaimer.intent).setup().get();
        activity.findViewById(R.id.first_start_ok_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The getBoolean default is true, so this passes only if false was actually stored on
        // accept.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_show_firststartscreen_key), true));
        // Draining the queue here also removes the disclaimer start recorded earlier, so only the
        // wizard remains.
        assertEquals(Collections.singletonList(CustomizationActivity.class.getName()), started(false));
        Intent service = null;
        Intent i;
        // The loop keeps the last DiabetesDiaryService intent and drains the rest of the queue.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(DiabetesDiaryService.class.getName())) service = i;
        assertNotNull(service);
        // The service runs with that intent, using flags 0 and start id 1.
        Robolectric.buildService(DiabetesDiaryService.class, service).create().startCommand(0, 1);

        // The next start shows no disclaimer; the wizard is still to be done
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // With the flag cleared, a fresh home screen starts only the wizard.
        assertEquals(Collections.singletonList(CustomizationActivity.class.getName()), started(false));
    }

    @Test
    public void cancellingTheDisclaimerFinishesTheApp() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ShadowActivity.IntentForResult disclaimer = shadowOf(home).getNextStartedActivityForResult();
        DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class, disclaimer.intent).setup().get();
        // Back on the disclaimer cancels it.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // The cancel result is delivered to the home screen by hand, since the two activities are
        // separate instances in this test.
        shadowOf(home).receiveResult(disclaimer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
        // The getBoolean default is false, so this passes only if true is still stored after
        // cancelling.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_show_firststartscreen_key), false));
    }
}
