/*
 * Drives the RunKeeper set-up end to end in Robolectric. The enable button opens a dialog,
 * choosing the forever period starts a browser intent to the authorize URL, and the redirect that
 * URL answers with is fed back to the activity as a new intent. The test then polls the diary
 * until the three activities from RunKeeperStandIn arrive and the sync flags in the default shared
 * preferences show a finished run, after which it runs a change sync on the test thread.
 * comments() is the shared probe: it lists each stored activity record as its value and comment
 * text, opening and closing its own database session.
 */
package no.garvavo.diabetesdiary.extdatasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.bluetooth.PolymapBluetoothServerTest;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.Record;
import standin.RunKeeperStandIn;

/** RunKeeper: enable, sign in at the stand-in, full sync of the activities, then a sync of the changes. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ExternalDataRunkeeperSetupActivityTest {

    static List<String> comments(DiabetesDiaryApplication app) {
        SyncDBSession s = new SyncDBSession(app.getDBInstance());
        try {
            List<String> c = new ArrayList<>();
            // Each entry is the record's value, a space, then its comments, which is the form the
            // assertions match against.
            for (Record r : s.queryRecords(ActivityRecord.class)) c.add(((ActivityRecord) r).getValue() + " " + r.comments);
            return c;
        } finally {
            // The session is closed in finally, even when the query throws, since this probe is
            // called again and again from polling lambdas.
            s.close();
        }
    }

    @Test
    public void signsInAndSyncsAllThenOnlyTheChanges() throws Exception {
        RunKeeperStandIn.start();
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        ActivityController<ExternalDataRunkeeperSetupActivity> controller =
                Robolectric.buildActivity(ExternalDataRunkeeperSetupActivity.class).setup();
        ExternalDataRunkeeperSetupActivity activity = controller.get();

        activity.findViewById(R.id.runkeepersrc_toggle_enable_btn).performClick();
        // Idling the main looper lets the click's fragment transaction run, so the dialog fragment
        // can then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("showauthinfodialog_fragment")).getDialog();
        dialog.findViewById(R.id.runkeeper_pre_auth_sync_period_forever_button).performClick();

        // The browser: the sign-in page sends it on to the app's redirect URI.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertTrue(browser.getDataString().startsWith("https://runkeeper.com/apps/authorize"));
        HttpURLConnection signIn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so that the 302 and its Location header, the app's redirect
        // URI, can be read directly.
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        // Delivering the redirect as an ACTION_VIEW intent to the running activity is how a
        // browser would hand it back.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location"))));

        // The first sync does not run on the test thread, so the test polls until three activity
        // records exist.
        PolymapBluetoothServerTest.await("the activities", () -> comments(app).size() == 3);
        assertTrue(comments(app).contains("30 R: Running (5200m)\nNotes: Easy run\n(Source: RunKeeper)"));
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The sync counts as done once a local sync time is stored and the
        // EXTSRC_RUNSTATE_SYNCING_DATA bit of the state is clear. Waiting for this keeps the later
        // synchronous sync from running alongside the first one.
        PolymapBluetoothServerTest.await("the sync to end", () -> prefs.getLong("extdatasrc_synctime_local_com.runkeeper", 0) > 0
                && (prefs.getInt("extdatasrc_state_com.runkeeper", 0) & ExternalDatasource.EXTSRC_RUNSTATE_SYNCING_DATA) == 0);

        // Later: one activity deleted, one added at RunKeeper; the change log brings just those.
        RunKeeperStandIn.deleteActivity(1002);
        RunKeeperStandIn.addActivity("Skiing", System.currentTimeMillis() - 3600000, 5400, 12000, "");
        // Setting the last local sync time to two minutes ago makes the change sync cover only
        // what happened after that moment. commit writes synchronously, so the next line already
        // sees the new value.
        prefs.edit()
                .putLong("extdatasrc_synctime_local_com.runkeeper", System.currentTimeMillis() - 120000).commit();
        // This sync runs on the test thread, so its result can be checked straight after, without
        // waiting.
        new RunkeeperActivityDatasource(app).syncLatestChangesToDbInThisThread();
        List<String> after = comments(app);
        // The count is still three: activity 1002 is gone, the skiing one is new, and the easy run
        // is left as it was.
        assertEquals(3, after.size());
        assertTrue(after.contains("90 R: Skiing (12km)\n(Source: RunKeeper)"));
        assertTrue(after.contains("30 R: Running (5200m)\nNotes: Easy run\n(Source: RunKeeper)"));
    }
}
