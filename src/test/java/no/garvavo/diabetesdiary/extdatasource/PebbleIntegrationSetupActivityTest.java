/*
 * Checks PebbleIntegrationSetupActivity against simulated watch traffic. The activity's own
 * requests are read back from the broadcasts the app sent, and watchAnswers delivers a settings
 * reply as an INTENT_APP_RECEIVE broadcast. PebbleAppStoreStandIn gets a published version before
 * each activity is built, which decides whether the status label offers an update or shows the
 * installed version. The arc test turns a target progress into a touch angle for touch(), then
 * reads the changed settings back from what the activity sent.
 */
package no.garvavo.diabetesdiary.extdatasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.dragdrop.ImageCell;
import standin.PebbleAppStoreStandIn;

/** The watch set-up screen: the watch's configuration is shown and a turned arc is sent back. */
@RunWith(RobolectricTestRunner.class)
public class PebbleIntegrationSetupActivityTest {

    /**
     * Scans all broadcasts in the order they were sent and keeps the last INTENT_APP_SEND with the
     * given transaction id, decoding its JSON. It returns null if no such broadcast was sent.
     */
    private static PebbleDictionary lastSentToWatch(DiabetesDiaryApplication app, int transaction) throws Exception {
        PebbleDictionary sent = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Constants.INTENT_APP_SEND.equals(i.getAction()) && i.getIntExtra(Constants.TRANSACTION_ID, -1) == transaction)
                sent = PebbleDictionary.fromJson(i.getStringExtra(Constants.MSG_DATA));
        return sent;
    }

    private static void touch(SeekArc arc, int action, double degrees) {
        // The radius is half the view's smaller side less 10 px, so the point stays 10 px inside
        // the view's inscribed circle.
        double r = Math.min(arc.getWidth(), arc.getHeight()) / 2.0 - 10;
        float x = (float) (arc.getWidth() / 2.0 + r * Math.cos(Math.toRadians(degrees)));
        // Angle 0 points right, and since screen y grows downward, angles grow clockwise.
        float y = (float) (arc.getHeight() / 2.0 + r * Math.sin(Math.toRadians(degrees)));
        // Down and up are both sent at the same point and time, so the arc sees a tap at that
        // angle.
        arc.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** The watch app 2.3 answers: screens glucose, insulin, carbs; reminders on; get-off 60, sensitivity 30 min */
    private static void watchAnswers(DiabetesDiaryApplication app) {
        PebbleDictionary reply = new PebbleDictionary();
        reply.addInt16(11, (short) 12);
        reply.addInt16(12, (short) 23);
        reply.addBytes(30, new byte[] {1, 2, 3, 1, 100, 30, 60});
        app.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE).putExtra(Constants.APP_UUID, PebbleDatasource.PEBBLE_APP_UUID)
                .putExtra(Constants.TRANSACTION_ID, 9).putExtra(Constants.MSG_DATA, reply.toJsonString()));
        // idleFor moves the clock on by 100 ms as well as running due tasks, so delayed work set
        // off by the reply also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aNewerVersionInTheStoreIsShownAsAnUpdate() throws Exception {
        PebbleAppStoreStandIn.start();
        // 2.4 is newer than the 2.3 the watch reports below, so an update is expected.
        PebbleAppStoreStandIn.publish("YOUR_PEBBLE_APP_ID", "Diabetes Diary", "2.4");
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        PebbleIntegrationSetupActivity activity = Robolectric.buildActivity(PebbleIntegrationSetupActivity.class).setup().visible().get();
        watchAnswers(app);
        TextView status = activity.findViewById(R.id.pebble_integration_installed_status_label);
        String update = activity.getString(R.string.pebble_integration_update_available);
        // Polls for up to 500 rounds of 20 ms, about 10 s in all, idling the main looper each
        // round so a label update posted from the store check can run.
        for (int i = 0; i < 500 && !update.contentEquals(status.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(update, status.getText().toString());
    }

    @Test
    public void showsTheWatchSettingsAndSendsAChangedOne() throws Exception {
        PebbleAppStoreStandIn.publish("YOUR_PEBBLE_APP_ID", "Diabetes Diary", "2.3"); // no update, if asked
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        PebbleIntegrationSetupActivity activity = Robolectric.buildActivity(PebbleIntegrationSetupActivity.class).setup().visible().get();
        // The first request, transaction 4, is expected as soon as the activity is set up, before
        // the watch has answered.
        assertEquals(12L, (long) lastSentToWatch(app, 4).getUnsignedIntegerAsLong(11)); // asks the watch for its settings

        watchAnswers(app);
        GridView grid = activity.findViewById(R.id.pebble_screen_config);
        // The grid cells follow the screens in the reply: cell 0 is glucose and cell 2 is carbs,
        // shown by the cutlery icon.
        assertEquals(R.drawable.glucose, ((ImageCell) grid.getChildAt(0)).resourceId);
        assertEquals(R.drawable.cutlery, ((ImageCell) grid.getChildAt(2)).resourceId);

        // The label shows the watch's version 2.3 through the pebble_integration_version string.
        assertEquals(activity.getString(R.string.pebble_integration_version, 2.3),
                ((TextView) activity.findViewById(R.id.pebble_integration_installed_status_label)).getText().toString());

        // turning the get-off arc to 90 minutes (progress 15 of 33 on a 300 degree arc turned by 180)
        SeekArc getoff = activity.findViewById(R.id.pebble_notification_getoff_seek);
        // Progress 9 is where the reply's get-off time of 60 leaves the arc.
        assertEquals(9, getoff.getProgress());
        // 15 of 33 steps across 300 degrees is about 136.4 degrees; adding 120 gives about 256.4,
        // the screen angle passed to touch().
        double degrees = 15 / 33.0 * 300 + 120;
        touch(getoff, MotionEvent.ACTION_DOWN, degrees);
        touch(getoff, MotionEvent.ACTION_UP, degrees);
        // Only the last byte, the get-off time, changes, from 60 to 90; the settings go back to
        // the watch under transaction 3.
        assertArrayEquals(new byte[] {1, 2, 3, 1, 100, 30, 90}, lastSentToWatch(app, 3).getBytes(30));
    }

    /** The step-limit slider stands where the stored limit is: 500 (the default) is progress 9, as progress * 50 + 50 is stored. */
    @Test
    public void stepLimitSliderStandsAtTheStoredLimit() {
        PebbleAppStoreStandIn.publish("YOUR_PEBBLE_APP_ID", "Diabetes Diary", "2.3"); // no update, if asked
        // No watch reply is sent here, so the slider can only show the stored or default limit.
        PebbleIntegrationSetupActivity activity = Robolectric.buildActivity(PebbleIntegrationSetupActivity.class).setup().visible().get();
        SeekBar limit = activity.findViewById(R.id.pebble_step_counter_limit);
        assertEquals("progress of the stored limit 500", 9, limit.getProgress());
        assertEquals("500", ((TextView) activity.findViewById(R.id.pebble_step_counter_limit_text)).getText().toString());
    }
}
