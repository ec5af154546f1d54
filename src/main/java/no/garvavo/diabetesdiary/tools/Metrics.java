package no.garvavo.diabetesdiary.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Helpers for screen size, density buckets and dp/px conversion.
 */
public class Metrics {

    /**
     * Only getDensityLayout returns this, for a dpi of 0 or less. getPixelLayout never returns it.
     */
    public static final int UNKNOWN = -1;
    public static final int LDPI = 0;
    public static final int MDPI = 1;
    public static final int HDPI = 2;
    public static final int XHDPI = 3;
    public static final int XXHDPI = 4;
    public static final int XXXHDPI = 5;


    /**
     * Size of the default display in pixels. The platform may leave out system decorations, so
     * this can be smaller than the panel.
     */
    public static Point getSizeOfScreenInPx(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static int getDensity(Context context) {
        Point size = getSizeOfScreenInPx(context);
        // Using the shorter side keeps the bucket unchanged on rotation. For example, 1080x1920
        // gives 1080 and so XXHDPI.
        int smallestPixelSize = Math.min(size.x, size.y);

        return getPixelLayout(smallestPixelSize);
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param context Context to get resources and device specific display metrics
     * @param px      A value in px (pixels) unit. Which we need to convert into dp
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPxToDp(Context context, float px) {
        if (context != null) {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // For example, 300 px at density 2.0 gives 150 dp.
            float dp = px / metrics.density;
            return dp;
        }
        // A null context gives 0 rather than an exception.
        return 0;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(Context context, float dp) {
        if (context != null) {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // For example, 10 dp at density 3.0 gives 30 px.
            float px = dp * metrics.density;
            return px;
        }
        return 0;
    }

    /**
     * Upper bounds are inclusive: 160 gives MDPI and 161 gives HDPI. Anything above 480 is
     * XXXHDPI.
     */
    public static int getDensityLayout(final int density) {
        if (density <= 0) {
            return Metrics.UNKNOWN;
        } else if (density <= 120) {
            return Metrics.LDPI;
        } else if (density <= 160) {
            return Metrics.MDPI;
        } else if (density <= 240) {
            return Metrics.HDPI;
        } else if (density <= 320) {
            return Metrics.XHDPI;
        } else if (density <= 480) {
            return Metrics.XXHDPI;
        }
        return Metrics.XXXHDPI;
    }

    /**
     * Upper bounds are exclusive: 720 gives XHDPI, and 1400 or more gives XXXHDPI. Widths of 0 or
     * below fall to LDPI.
     */
    public static int getPixelLayout(final int width) {
        if (width < 320) {
            return Metrics.LDPI;
        } else if (width < 480) {
            return Metrics.MDPI;
        } else if (width < 720) {
            return Metrics.HDPI;
        } else if (width < 1080) {
            return Metrics.XHDPI;
        } else if (width < 1400) {
            return Metrics.XXHDPI;
        }
        return Metrics.XXXHDPI;
    }

}
