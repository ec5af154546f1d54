/*
 * Runs an automatic synchronization when its alarm broadcast arrives, and schedules that broadcast
 * through AlarmManager. setOneTimeAlarm and isAlarmSet build the same broadcast PendingIntent, so
 * the check finds the alarm the scheduler created.
 */
package no.garvavo.diabetesdiary.diani.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;

import org.threeten.bp.OffsetDateTime;

import timber.log.Timber;

public class ODataSyncReceiver extends BroadcastReceiver {

  private static final String TAG = "ODataSyncReceiver";

  // Request code of the sync PendingIntent; the same ID is reused so only one alarm exists.
  private static final int ALARMMANAGER_SYNC_ID = 2020202020;

  @Override
  public void onReceive(Context context, Intent intent) {
    Timber.i("onReceive: %s", intent.getAction());

    // A partial wake lock keeps the CPU running while the sync is started, even with the screen
    // off.
    PowerManager.WakeLock wl =
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "no.garvavo.diabetesdiary.diani:Diani_sync_timer");

    // The timeout frees the lock after ten minutes if release is never reached, for example when a
    // call below throws.
    wl.acquire(10 * 60 * 1000L); // 10 minutes timeout
    ((DiabetesDiaryApplication) context.getApplicationContext()).trackEvents("synchronization", "automatic", this.getClass().getName());
    Actions.startDianiSync(context);
    wl.release();
  }

  public static void setOneTimeAlarm(Context context, long milliSecondsBeforeTrigger) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // An equal request code and intent resolve to the same PendingIntent, and set replaces any
    // alarm already registered with it.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARMMANAGER_SYNC_ID,
        new Intent(context, ODataSyncReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    Timber.d("setOneTimeAlarm ID: " + ALARMMANAGER_SYNC_ID +
        " next trigger: " + OffsetDateTime.now().plusSeconds(milliSecondsBeforeTrigger / 1000));
    // ELAPSED_REALTIME_WAKEUP counts time since boot, so wall-clock changes do not shift the
    // trigger, and it wakes the device when it fires.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + milliSecondsBeforeTrigger, pendingIntent);
  }

  /** check if an alarm is set */
  public static boolean isAlarmSet(Context context) {
    return PendingIntent.getBroadcast(context, ALARMMANAGER_SYNC_ID, new Intent(context, ODataSyncReceiver.class),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)
        != null;
  }

}
