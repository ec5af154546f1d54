/*
 * Static helpers used across the app: package and device facts (version, phone identifier,
 * airplane mode, Bluetooth discoverability), a file copy, text for time spans and record ages,
 * calendar trimming to midnight, small list and array helpers, dp-to-pixel conversion and
 * read-only access to fixed server constants. Apart from the nested HighLighter, the helpers keep
 * no shared state. HighLighter is stateful: it recolors a set of views on touch down and restores
 * them on release, and it keeps the previous text colors between those two events.
 */
package no.garvavo.diabetesdiary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ListIterator;
import java.util.TimeZone;

public class Utils {

    /**
     * These server constants are private and can only be reached through the getters further down.
     */
    private static final String HUBRO_API_KEY = "API_KEY_PLACEHOLDER";
    private static final String HUBRO_TAILORING_ID_HEADER = "tailoring-id";
    private static final String HUBRO_SERVER_URL = "api.example";
    private static final String HUBRO_VERSION_NAME_HEADER = "version-name";
    private static final String HUBRO_VERSION_CODE_HEADER = "version-code";
    private static final String HUBRO_API_KEY_HEADER = "api-key";
    private static final int HUBRO_CONNECTION_TIMEOUT = 10000;

    /**
     * Returns the name of this application.
     */
    public static String getApplicationName(Context context) {
        return context.getResources().getString(R.string.app_name);
    }

    /**
     * Returns the version name of this application.
     */
    public static String getApplicationVersionName(Context context) {
        // Returns null instead of throwing when the package lookup fails.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null)
                return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Returns the version code for this application.
     */
    public static Integer getApplicationVersionCode(Context context) {
        // The int code is boxed so that null can signal a failed lookup.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null)
                return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Returns the IMEI string for this phone.
     */
    public static String getImei(Context context)
    {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getDeviceId();
    }

    /**
     * Left-pads with '*' up to length, then keeps the last length characters: for length 4,
     * "12345678" gives "5678", "12" gives "**12", and a null ID gives "****".
     */
    public static String getShortImei(Context context, int length) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String imei = telephonyManager.getDeviceId();
        if (imei == null)
            imei = "";
        // Prepend imei
        while (imei.length() < length) {
            imei = "*" + imei;
        }
        // Get the last length letters
        imei = imei.substring(imei.length() - length);
        return imei;
    }

    /**
     * Detect if Airplane mode is enabled.
     *
     * @param context
     * @return true if in flight mode
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static boolean isInFlightMode(Context context) {
        // Reads the airplane flag and treats a missing setting as 0, which means not in flight
        // mode.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isBluetoothDiscoverable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False when the device has no Bluetooth adapter.
        return (bluetoothAdapter != null && bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    public static int getNotificationIcon() {
        // From Lollipop on the silhouette drawable is used; older versions get the full app icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.app_icon_silhouette : R.drawable.app_icon;
    }

    /**
     * Copies one byte at a time through buffered streams. Copying a file onto itself returns at
     * once, because opening the output stream would truncate the input first. Errors from close
     * are swallowed, so an exception thrown while copying is the one that propagates.
     */
    public static void copyFile(File input, File output) throws IOException, FileNotFoundException {
        // Do not copy to itself
        if (input.equals(output))
            return;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(input));
            bos = new BufferedOutputStream(new FileOutputStream(output));

            int b = bis.read();
            while (b != -1) {
                bos.write(b);
                b = bis.read();
            }
            // Flushes buffered bytes before the finally block closes the streams.
            bos.flush();

        } finally {
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                }
            if (bos != null)
                try {
                    bos.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds. Once a larger unit appears, every
     * smaller one follows even when zero, so 90061000 gives "1 days, 1 hours, 1 minutes, 1
     * seconds", 86400000 gives "1 days, 0 hours, 0 minutes, 0 seconds" and 5000 gives "5 seconds".
     */
    public static String getDelayAsString(long backoff) {
        long daysLeft = backoff / 86400000L;

        String str = "";
        if (daysLeft > 0)
            str = daysLeft + " days, ";
        long remainder = backoff % 86400000L;
        long hoursLeft = remainder / 3600000L;
        if (str.length() > 0 || hoursLeft > 0)
            str += hoursLeft + " hours, ";
        remainder = remainder % 3600000L;
        long minutesLeft = remainder / 60000L;
        if (str.length() > 0 || minutesLeft > 0)
            str += minutesLeft + " minutes, ";
        str += (remainder % 60000L / 1000L) + " seconds";
        return str;
    }

    /**
     * delta is in seconds, and the method picks the largest unit that fits, counting months as 30
     * days and years as 365, so 259200 gives 3 days through the time_day plural. Hours start only
     * at two hours, so 5400 seconds shows as 90 minutes; under a minute gives "<" plus the
     * one-minute text.
     */
    public static CharSequence prettyRecordAge(Context context, int delta) {
        CharSequence when;
        Resources res = context.getResources();
        if (delta >= 365*24*60*60) {
            int years = (delta / (365 * 24 * 60 * 60));
            when = res.getQuantityString(R.plurals.time_year, years, years);
        } else if (delta >= 30*24*60*60) {
            int months = (delta / (30 * 24 * 60 * 60));
            when = res.getQuantityString(R.plurals.time_month, months, months);
        } else if (delta >= 7*24*60*60) {
            int weeks = (delta / (7 * 24 * 60 * 60));
            when = res.getQuantityString(R.plurals.time_week, weeks, weeks);
        } else if (delta >= 24*60*60) {
            int days = (delta / (24 * 60 * 60));
            when = res.getQuantityString(R.plurals.time_day, days, days);
        } else if (delta >= 2*60*60) {
            int hours = (delta / (60 * 60));
            when = res.getQuantityString(R.plurals.time_hour, hours, hours);
        } else if (delta >= 1*60) {
            int minutes = (delta / (60));
            when = res.getQuantityString(R.plurals.time_minute, minutes, minutes);
        } else {
            when = "<" + res.getQuantityString(R.plurals.time_minute, 1, 1);
        }
        return when;
    }

    /**
     * Prefixes ">" for a value of 1 and uses the plural word only for values above 1, so zero gets
     * the singular word.
     */
    private static String prettyAgePluralizer(int val, String single, String plural) {
        StringBuilder sb = new StringBuilder();
        if (val == 1)
            sb.append(">"); // If singular, this is rounded up.

        sb.append(Integer.toString(val)).append(" ").append(val > 1 ? plural : single);
        return sb.toString();
    }

    /**
     * Trims a calendar so it will have no time component. The result is that the calendar
     * will point to 00:00 on the specified date.
     *
     * @param c the calendar to trim.
     * @return result of trimming
     */
    public static Calendar trimToMidnight(Calendar c) {
        // The date fields are read before clear() wipes every field, then set back, so hour,
        // minute, second and millisecond fall back to zero in the calendar's own time zone. The
        // calendar passed in is changed in place and also returned.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        c.clear();

        c.set(year, month, day);
        return c;
    }

    /**
     * Gets a calendar, with time set to now, and trims the time component. Same as calling:
     * trimToMidnight(GregorianCalendar.getInstance());
     *
     * Timezone of phone is used.
     *
     * @return the trimmed calendar
     */
    public static Calendar getStartOfToday() {
        return getStartOfToday(TimeZone.getDefault());
    }

    /**
     * Gets a calendar, with time set to now, and trims the time component.
     * @param timeZone timezone to use for user
     * @return Calendar with time set to current time and time component trimmed
     */
    public static Calendar getStartOfToday(TimeZone timeZone) {
        // The current time is set and then trimmed, which gives midnight of the current date as
        // seen in timeZone; near midnight this date can differ from the device's.
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(System.currentTimeMillis());
        return trimToMidnight(c);
    }


    /**
     * A null list or delimiter throws NullPointerException at once; an empty list gives "", and
     * ["a","b"] with "," gives "a,b" with no trailing delimiter.
     */
    public static String join(List<String> elements, final String delimiter) {
        if (elements == null || delimiter == null)
            throw new NullPointerException();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            sb.append(elements.get(i));
            if (i < (elements.size() - 1))
                sb.append(delimiter);
        }

        return sb.toString();
    }

    /**
     * start is inclusive and end exclusive, so the result holds end - start values; an end below
     * start gives a negative size and throws NegativeArraySizeException.
     */
    public static double[] copyOfRangeDoubleArray(double[] original, int start, int end) {
        int length = end - start;
        double[] result = new double[length];
        System.arraycopy(original, start, result, 0, length);
        return result;
    }

    /**
     * Scales by the system display density and rounds to the nearest pixel, so 16 dp at a density
     * of 2.0 gives 32 px.
     */
    public static int dpToPx(int dp)
    {
        // NOTE! Might not work on every device.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String getHubroApiKey () {
        return HUBRO_API_KEY;
    }

    public static String getHubroTailoringIdHeader() {
        return HUBRO_TAILORING_ID_HEADER;
    }

    public static String getHubroServerUrl() {
        return HUBRO_SERVER_URL;
    }

    public static String getHubroVersionCodeHeader() {
        return HUBRO_VERSION_CODE_HEADER;
    }

    public static String getHubroVersionNameHeader() {
        return HUBRO_VERSION_NAME_HEADER;
    }

    public static String getHubroApiKeyHeader() {
        return HUBRO_API_KEY_HEADER;
    }

    public static int getHubroConnectionTimeout() {
        return HUBRO_CONNECTION_TIMEOUT;
    }

    /**
     * Sets a highlight color on a View when pressed
     * simple way to do this:  submitRecordButton.setOnTouchListener(new HighLighter());
     */
    public static class HighLighter implements View.OnTouchListener {
        /**
         * Views that get recolored on each touch; an empty list is filled with the touched view on
         * the first event.
         */
        private List<View> mForwardTo = null;
        /**
         * Fallback text color, the last one recorded, used when a TextView has no entry in
         * mOldColors.
         */
        private int mOldColor = 0;
        /**
         * The text color each TextView had at its last press, restored on release.
         */
        private final Map<View, Integer> mOldColors = new HashMap<>();

        public HighLighter() {
            mForwardTo = new ArrayList<>();
        }
        /**
         * Highlights only the given view, whichever view the listener is attached to.
         */
        HighLighter(View viewToForwardTo) {
            mForwardTo = Arrays.asList(viewToForwardTo);
        }
        /**
         * Keeps a reference to the given list, so later changes to it change which views are
         * recolored.
         */
        HighLighter(List<View> viewsToForwardTo) {
            mForwardTo = viewsToForwardTo;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // After this the list holds at least one view, which the first it.next() in each
            // branch relies on.
            if(mForwardTo.isEmpty())
                mForwardTo.add(v);

            // On down, each view is highlighted by its kind: image views get a color filter, text
            // views get a new text color after the old one is saved, and any other view gets a
            // background color.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ListIterator<View> it = mForwardTo.listIterator();
                    View vv = it.next();
                    while(vv != null) {
                        if(vv instanceof ImageView) {
                            ((ImageView)vv).setColorFilter(ContextCompat.getColor(vv.getContext(), R.color.pressed_high_light));
                        } else if(vv instanceof TextView) {
                            TextView tv = (TextView) vv;
                            mOldColor = tv.getCurrentTextColor();
                            mOldColors.put(tv, mOldColor);
                            tv.setTextColor(ContextCompat.getColor(vv.getContext(), R.color.pressed_high_light));
                        } else {
                            vv.setBackgroundColor(ContextCompat.getColor(vv.getContext(), R.color.pressed_high_light));
                        }
                        if(it.hasNext()) {
                            vv = it.next();
                        } else {
                            vv = null;
                        }
                    }
                    break;
                }
                // Release, cancel and outside touches undo the highlight: the filter is cleared,
                // text colors come back from mOldColors, and other views get background 0, which
                // is fully transparent rather than their earlier background.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    ListIterator<View> it = mForwardTo.listIterator();
                    View vv = it.next();
                    while(vv != null) {
                        if(vv instanceof ImageView) {
                            ((ImageView)vv).setColorFilter(0);
                        } else if(vv instanceof TextView) {
                            Integer oldColor = mOldColors.get(vv);
                            ((TextView) vv).setTextColor(oldColor != null ? oldColor : mOldColor);
                        } else {
                            vv.setBackgroundColor(0);
                        }
                        if(it.hasNext()) {
                            vv = it.next();
                        } else {
                            vv = null;
                        }
                    }
                    break;
                }
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling, such
            // as clicks, still runs.
            return false;
        }
    }
}
