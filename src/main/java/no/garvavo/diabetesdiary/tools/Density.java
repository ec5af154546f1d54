/*
 * Picks a fixed set of layout sizes (header and normal text size, bottom and side text margins,
 * jump and personSize) from the screen's density bucket and hands them out through getters. The
 * bucket comes from Metrics.getDensity, which classifies the smaller screen dimension in pixels.
 * One shared instance is built lazily on the first getInstance call, and its values are computed
 * once in the constructor.
 */
package no.garvavo.diabetesdiary.tools;

import android.content.Context;

/**
 * Singleton class that keeps track of the pixel density of the screen.
 * <p/>
 * This can then be used for setting values depending on the pixel-density,
 * for example font-sizes.
 */
public class Density {
    private int headerTextSize;
    private int normalTextSize;
    private int textMarginBottom;
    private int textMarginSide;
    private int jump;
    private int personSize;
    /**
     * Shared by every caller and never reset, so the sizes always reflect the screen seen on the
     * first getInstance call.
     */
    private static Density instance;

    protected Density(Context context) {
        final int density = Metrics.getDensity(context);
        defineDensity(density);
    }

    /**
     * The context is used only when the instance is first created; contexts passed on later calls
     * are ignored.
     */
    public static Density getInstance(Context context) {
        if (instance == null) {
            instance = new Density(context);
        }
        return instance;
    }

    /**
     * Example: a 720x1280 screen gives a smaller side of 720, which getPixelLayout puts in XHDPI,
     * so the header size is 22, the normal size is 16, jump is 80 and personSize is 504.
     */
    private void defineDensity(final int density) {
        // There is no default branch. getPixelLayout only returns LDPI through XXXHDPI, so one
        // case always matches for values from getDensity; any other value would leave every field
        // at 0.
        switch (density) {
            case Metrics.LDPI:
                headerTextSize = 16;
                normalTextSize = 14;
                textMarginBottom = 2;
                textMarginSide = 2;
                jump = 10;
                personSize = 170;
                break;
            case Metrics.MDPI:
                headerTextSize = 16;
                normalTextSize = 14;
                textMarginBottom = 2;
                textMarginSide = 5;
                jump = 20;
                personSize = 202;
                break;
            case Metrics.HDPI:
                headerTextSize = 18;
                normalTextSize = 16;
                textMarginBottom = 7;
                textMarginSide = 10;
                jump = 40;
                personSize = 300;
                break;
            case Metrics.XHDPI:
                headerTextSize = 22;
                normalTextSize = 16;
                textMarginBottom = 10;
                textMarginSide = 10;
                jump = 80;
                personSize = 504;
                break;
            case Metrics.XXHDPI:
                headerTextSize = 24;
                normalTextSize = 18;
                textMarginBottom = 10;
                textMarginSide = 10;
                jump = 100;
                personSize = 700;
                break;
            case Metrics.XXXHDPI:
                headerTextSize = 28;
                normalTextSize = 24;
                textMarginBottom = 20;
                textMarginSide = 10;
                jump = 120;
                personSize = 1008;
                break;
        }
    }

    public int getPersonSize() {
        return personSize;
    }

    public int getHeaderTextSize() {
        return headerTextSize;
    }

    public int getNormalTextSize() {
        return normalTextSize;
    }

    public int getTextMarginBottom() {
        return textMarginBottom;
    }

    public int getTextMarginSide() {
        return textMarginSide;
    }

    public int getJump() {
        return jump;
    }
}
