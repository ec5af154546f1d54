/*
 * Schedules a delayed missing-carbs reminder and posts or cancels its notification. It also holds
 * small helpers for record timestamps, byte dumps, service and permission checks, device-name and
 * address validation, and unit conversion. Scheduling uses JobScheduler on Lollipop and newer and
 * AlarmManager below it, and both are keyed by JOB_ID so the cancel paths find what the schedule
 * paths created. The job carries its date and interval as extras, which cancelJob reads back to
 * decide whether to cancel.
 */
package no.garvavo.diabetesdiary.diani.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.regex.Pattern;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.receiver.NotificationJobService;
import no.garvavo.diabetesdiary.diani.receiver.ShowCarbNotificationReceiver;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;

import timber.log.Timber;

public class DianiUtils {
    private static final int NOTIFICATION_ID = 10002;
    private static final String NOTIFICATION_TAG = "MissingCarbs";

    private static final int JOB_ID = 11;
    private static final int MINUTE_MILLIS = 60 * 1000;
    public static final String DEVICE_NAME_FORA = "DIAMOND";
    public static final String GLUCOSE_COMMENT = "FORA Glucometer";
    public static final int PREFERENCES_VERSION = 1;


    /**
     * The reminder is due interval minutes after date. Calling this again replaces the pending
     * reminder rather than adding a second one.
     */
    public static void scheduleNotificationJob(OffsetDateTime date, int interval) {
        Timber.d("scheduleNotificationJob");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            scheduleJob(date, interval);
        else scheduleAlarmReceiver(date, interval);
    }

    /**
     * On Lollipop and newer, the job is cancelled only when date falls inside its window. Below
     * that, the alarm is cancelled whatever date is passed.
     */
    public static void removeNotificationJob(OffsetDateTime date) {
        Timber.d("removeNotificationJob");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cancelJob(date);
        else cancelAlarmReceiver();
    }

    private static void scheduleJob(OffsetDateTime date, int interval) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("interval", interval);
        bundle.putString("date", date.toString());
        long dateMillis = date.toEpochSecond();
        long nowMillis = OffsetDateTime.now().toEpochSecond();

        // Both values are epoch seconds. The difference is cast to int and then divided, so it
        // truncates to whole minutes before the interval is added. Example: date 600 s from now
        // with interval 30 gives 10 + 30 = 40 minutes, a latency of 2,400,000 ms.
        int diffMinutes = ((int) (dateMillis - nowMillis) / 60) +  interval;
        // Minimum latency and override deadline are equal, so the job is due at exactly that
        // delay. Persisting keeps the job across reboots.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(App.getBaseApplication(), NotificationJobService.class))
                .setExtras(bundle)
                .setMinimumLatency(diffMinutes * MINUTE_MILLIS)
                .setOverrideDeadline(diffMinutes * MINUTE_MILLIS)
                .setPersisted(true)
                .build();

        JobScheduler jobScheduler = (JobScheduler) App.getBaseApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            // Scheduling under JOB_ID replaces any pending job with that id, so at most one
            // reminder job is pending.
            jobScheduler.schedule(jobInfo);
        }
    }

    private static void cancelJob(OffsetDateTime date) {
        JobScheduler jobScheduler = (JobScheduler) App.getBaseApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            List<JobInfo> allJobs = jobScheduler.getAllPendingJobs();

            for (JobInfo jobInfo : allJobs) {
                if (jobInfo.getId() == JOB_ID) {
                    PersistableBundle bundle = jobInfo.getExtras();
                    int interval = bundle.getInt("interval", -1);
                    String strDate =  bundle.getString("date", null);
                    // A job with no stored date cannot be checked against a window, so nothing is
                    // cancelled.
                    if (TextUtils.isEmpty(strDate)) return;
                    OffsetDateTime savedDate = OffsetDateTime.parse(strDate);

                    // Both bounds are exclusive. Example: a job saved for 12:00 with interval 30
                    // is cancelled for date 12:10 but kept for exactly 12:00 or 12:30. A missing
                    // interval reads as -1, which gives an empty window.
                    if (date.isAfter(savedDate) && date.isBefore(savedDate.plusMinutes(interval))) {
                        Timber.d("CancelJob");
                        jobScheduler.cancel(jobInfo.getId());
                    }
                    break;
                }
            }
        }
    }

    public static void createCarbNotification() {
        Context context = App.getBaseApplication();
        // Notification channels exist only from Oreo on. The channel is created only when absent,
        // so later calls leave an existing channel's settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "DianiCarbs";
            CharSequence name = "DianiCarbsChannel";
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel for displaying notifications from DD");
            channel.enableVibration(true);
            channel.enableLights(true);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null)
                    notificationManager.createNotificationChannel(channel);
            }
        }

        Resources res = context.getResources();
        Bitmap picture = BitmapFactory.decodeResource(res, R.drawable.app_icon);
        String text = res.getString(R.string.missing_carbs_notification_title);
        String bigText = res.getString(R.string.missing_carbs_notification_placeholder_text);
        // Tapping the notification and pressing its add-carbs action both fire this intent. It
        // opens the record list with these edit-mode extras and uses request code 3.
        PendingIntent replyPIntent = PendingIntent.getActivity(context, 3, new Intent(context, RecordListActivity.class).putExtra("editmode", true).putExtra("editmodetype", 3).putExtra("cancelNotification", true), PendingIntent.FLAG_IMMUTABLE);

        // The builder's channel id must match the channel created above for the notification to
        // show on Oreo and newer. Priority 1 is the high priority that older versions use in place
        // of channel importance. The vibration pattern starts with a 1000 ms pause, then
        // alternates 1000 ms buzzes and pauses.
        Notification notification =
                new NotificationCompat.Builder(context, "DianiCarbs")
                        .setSmallIcon(Utils.getNotificationIcon())
                        .setContentTitle(text)
                        .setContentText(bigText)
                        .setPriority(1)
                        .setLargeIcon(picture)
                        .setContentIntent(replyPIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText).setBigContentTitle(text))
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .addAction(R.drawable.app_icon_silhouette, context.getString(R.string.action_add_carbs), replyPIntent)
                        .setAutoCancel(true)
                        .build();

        notify(context, notification);
    }

    private static void notify(Context context, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting under the same tag and id replaces a reminder already shown instead of
            // stacking a second one.
            nm.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
        }
    }

    public static void cancelCarbNotification() {
        Context context = App.getBaseApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Uses the same tag and id as notify, which is how the posted reminder is found.
            nm.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
        }
    }

    private static void scheduleAlarmReceiver(OffsetDateTime date, int interval) {
        Context context = App.getBaseApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ShowCarbNotificationReceiver.class);
        // The receiver intent and request code JOB_ID must match those in cancelAlarmReceiver so
        // that both build the same PendingIntent. Setting an alarm again with it replaces the
        // earlier one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, JOB_ID, intent, PendingIntent.FLAG_IMMUTABLE);

        if (alarmManager != null) {
            // Wakes the device at date plus interval minutes of wall-clock time. Example: interval
            // 30 adds 1,800,000 ms.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    (date.toInstant().toEpochMilli() + (interval * MINUTE_MILLIS)),
                    alarmIntent);
        }
    }

    private static void cancelAlarmReceiver() {
        Context context = App.getBaseApplication();
        Intent intent = new Intent(context, ShowCarbNotificationReceiver.class);
        // The scheduled alarm is found by rebuilding an equal PendingIntent. No time window is
        // checked here.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, JOB_ID, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * The seconds count is local wall-clock time, and the correction is the user's UTC offset in
     * minutes. Subtracting the offset gives the real instant, which is then shown in that offset.
     * Example: 3600 with correction 60 gives an offset of 3600 s, instant 0, and
     * 1970-01-01T01:00+01:00. datetimeOffsetToRecordSecs reverses this.
     */
    public static OffsetDateTime getOffsetDateTime(int secondsSince01011970InReg, int userTimezoneCorrection) {
        int offsetSeconds = userTimezoneCorrection * 60;

        Instant sentTime = Instant.ofEpochSecond(secondsSince01011970InReg - offsetSeconds);
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(offsetSeconds);
        ZoneId zone = ZoneId.ofOffset("UTC", offset);

        return OffsetDateTime.ofInstant(sentTime, zone);
    }

    /**
     * Each byte becomes "0x" plus two hex digits, space-padded, followed by a space. Negative
     * bytes print unsigned, so -1 gives "0xff " and 10 gives "0x a ".
     */
    public static String getStringFromByteArray(byte[] array) {
        if (array == null || array.length == 0)
            return "null or empty";
        final StringBuilder builder = new StringBuilder();
        for (byte b : array) {
            builder.append(String.format("0x%2x", b));
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * Matches each running service on its fully qualified class name. On newer Android versions
     * only the app's own services are listed, which still covers its own service classes.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Trims surrounding spaces and compares case-insensitively, so "  Diamond Mini" matches. A
     * null name throws NullPointerException.
     */
    public static boolean isForaDevice(String deviceName) {
        String deviceNameFora = DEVICE_NAME_FORA;
        String anUghDacName = deviceName.trim();
        return anUghDacName.toLowerCase().startsWith(deviceNameFora.toLowerCase());
    }

    /**
     * Adds the offset to the epoch seconds to get local wall-clock seconds. Example:
     * 1970-01-01T01:00+01:00 gives 0 + 3600 = 3600.
     */
    public static long datetimeOffsetToRecordSecs(OffsetDateTime datetime) {
        return datetime.toEpochSecond() + datetime.getOffset().getTotalSeconds();
    }

    public static boolean isValidUrl(String url) {
        return isValidIpAddress(url) || isValidDomain(url);
    }

    public static boolean isValidIpAddress(String ipAddress) {
        final Pattern ip = Pattern.compile( "\\b(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\b(:[0-9]{1,5})?(\\/.*)?$\\b");
        return ip.matcher(ipAddress).matches();
    }

    public static boolean isValidDomain(String ipAddress) {
        // Lowercase alphanumeric labels are joined by single dots or hyphens and must end in a
        // top-level domain of 2–5 letters. Uppercase input such as "Example.com" does not match.
        final Pattern domain = Pattern.compile( "[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$");
        return domain.matcher(ipAddress).matches();
    }

    /**
     * Check that all required permissions for scanning, connecting, and interacting with Bluetooth devices are acquired.
     */
    public static boolean hasBluetoothCommunicationPermissions(Context context) {
        // From Android 12, scanning and connecting each need their own runtime permission
        // alongside fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow up to Android 12, fine location is the runtime permission Bluetooth
            // scanning needs.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        // Below Marshmallow, permissions are granted at install, so there is nothing to check at
        // runtime.
        return true;
    }

    public static double kgPerLiterToMgPerDeciLiter(double kgPerLiter) {
        // 1 kg is 10^6 mg and 1 L is 10 dL, so the factor is 10^5. Example: 0.001 kg/L gives 100
        // mg/dL.
        return kgPerLiter * 100000.0D;
    }

    public static double molPerLiterToMmolPerLiter(double molPerLiter) {
        // Example: 0.0055 mol/L gives 5.5 mmol/L.
        return molPerLiter * 1000.0D;
    }
}
