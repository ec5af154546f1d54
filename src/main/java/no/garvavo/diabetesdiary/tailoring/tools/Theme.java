/*
 * Holds the look of the tailoring screens: drawable ids, colors and styled drawables chosen by a
 * theme number and a gender read from PreferenceManager, kept in one shared instance that is
 * created lazily. The constructor loads every field through the application's base context.
 * changeTheme and changeGender first write the new value to preferences, then reload the affected
 * fields, then notify the registered ThemeInterface listeners. Getters only return values cached
 * at the last load, so callers see a change only after a reload. Callbacks iterate over a copy of
 * the listener list, and a listener that throws is dropped from it.
 */
package no.garvavo.diabetesdiary.tailoring.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;

/**
 * All the calls to this class should be made toward the instance -> Singleton
 */
public class Theme {
    /**
     * Theme numbers as stored in preferences; any other stored value falls into the blue default
     * branch of both theme switches.
     */
    public static final int THEME_DEFAULT = 1;
    public static final int THEME_PINK = 2;
    public static final int THEME_GREEN = 3;
    public static final int THEME_SEPIA = 4;
    public static final int THEME_BEIGE = 5;
    public static final int THEME_VIBRANT = 6;



    /**
     * Assigned only in getInstance, so after the first call every caller shares this object and
     * its cached fields.
     */
    private static Theme instance;
    /**
     * May hold the same listener more than once; each entry receives its own callback.
     */
    private List<ThemeInterface> listeners;
    /**
     * Base context of the application, captured once; reloadTheme compares its argument against it
     * to decide whether to re-read styled attributes.
     */
    private Context defaultContext;

    private int colorTextButton;
    private int backgroundResourceButton, backgroundResourceButtonSelected;
    private int colorText;
    private int personDialog;
    private int statusBar, backgroundColorStatusBar;
    private int person1, person2, person3, person4, person5, person6;
    private int smiling, thumb, doubleThumb, rock;

    private int seekArcStyle;

    private int colorPrimary;
    private int colorPrimaryDark;
    private int colorAccent;

    private Drawable diabetesdiaryBorderButtonStyle;
    private int homePageViewPagerCircleFillColor;

    private int diabetesdiaryActionBarTitleStyle;

    private Drawable next;
    private Drawable nextSmall;
    private Drawable previous;
    private Drawable previousSmall;
    private Drawable done;

    private int mainColor;
    private int secondaryColor;







    /**
     * Must run once the application object exists, because every field is loaded here from that
     * application's base context.
     */
    protected Theme() {
        defaultContext = DiabetesDiaryApplication.getBaseApplication().getBaseContext();
        listeners = new ArrayList<>();
        instantiateTheme();
    }

    /**
     * The first call builds and loads the instance; later calls return that same object without
     * reloading anything.
     */
    public static Theme getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new Theme();
        return instance;
    }

    /**
     * Duplicates are not filtered, so adding a listener twice makes it receive two callbacks per
     * change.
     */
    public void addListener(ThemeInterface listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * List.remove(Object) drops only the first matching entry, so a listener added twice stays
     * registered once after one call.
     */
    public void removeListener(ThemeInterface listener) {
        if ( listeners != null && listeners.size() >= 1) {
            listeners.remove(listener);
        }
    }
    /**
     * Listeners that throw are removed
     */
    public void sendCallBack( int i ) {
        if ( listeners != null && listeners.size() >= 1 ) {
            // Iterating over a copy lets removeListener, or a listener unregistering itself during
            // its callback, change the real list without breaking this loop.
            for (ThemeInterface li : new ArrayList<>(listeners)) {

                try {
                    li.onThemeChanged(i);
                } catch (Exception e) {
                    // Only Exception is caught; the failing listener is removed and the remaining
                    // listeners are still notified.
                    removeListener(li);
                }
            }
        }
    }
    /**
     * Same delivery and removal rules as sendCallBack, but it calls onPersonChanged with the
     * gender value.
     */
    public void sendCallBackPerson( int i ) {
        if ( listeners != null && listeners.size() >= 1 ) {
            for (ThemeInterface li : new ArrayList<>(listeners)) {

                try {
                    li.onPersonChanged(i);
                } catch (Exception e) {
                    removeListener(li);
                }
            }
        }
    }

    /**
     * Always reads through defaultContext; used by the constructor and by changeTheme, and reloads
     * all three groups of fields.
     */
    private void instantiateTheme() {
        Context context = defaultContext;
        int theme = PreferenceManager.getTheme(context);
        instantiateColor(theme);
        instantiatePerson();
        instanciateResourcesFromXML(theme, context);
    }
    /**
     * A null context falls back to defaultContext. Styled-attribute fields are re-read only for a
     * different context, so a call with null or the base context refreshes only the color and
     * person fields. It notifies no listeners.
     */
    public void reloadTheme(Context context) {
        if (context == null) {
            context = defaultContext;
        }
        int theme = PreferenceManager.getTheme(context);
        instantiateColor(theme);

        instantiatePerson();
        if ( !context.equals(defaultContext) ) {
            instanciateResourcesFromXML(theme, context);
        }
    }
    /**
     * Every theme sets white button text and dark gray body text; only the drawable ids and the
     * status-bar color resource differ.
     */
    private void instantiateColor(int theme) {
        switch (theme) {
            case THEME_PINK:
                colorTextButton = Color.WHITE;
                backgroundResourceButton = R.drawable.tailoring_pink_button;
                backgroundResourceButtonSelected = R.drawable.tailoring_pink_button_selected;

                colorText = Color.DKGRAY;
                personDialog = R.drawable.tail_speech_balloon_pink;
                statusBar = R.drawable.statusbar_pink;
                backgroundColorStatusBar = R.color.tailoring_dark_pink;

                break;
            case THEME_GREEN:
                colorTextButton = Color.WHITE;
                backgroundResourceButton = R.drawable.tailoring_green_button;
                backgroundResourceButtonSelected = R.drawable.tailoring_green_button_selected;

                colorText = Color.DKGRAY;
                personDialog = R.drawable.tail_speech_balloon_green;
                statusBar = R.drawable.statusbar_green;
                backgroundColorStatusBar = R.color.tailoring_dark_green;
                break;
            case THEME_SEPIA:
                colorTextButton = Color.WHITE;
                backgroundResourceButton = R.drawable.tailoring_sepia_button;
                backgroundResourceButtonSelected = R.drawable.tailoring_sepia_button_selected;

                colorText = Color.DKGRAY;
                personDialog = R.drawable.tail_speech_balloon_sepia;
                statusBar = R.drawable.statusbar_sepia;
                backgroundColorStatusBar = R.color.tailoring_dark_sepia;
                break;
            case THEME_BEIGE:
                colorTextButton = Color.WHITE;
                backgroundResourceButton = R.drawable.tailoring_beige_button;
                backgroundResourceButtonSelected = R.drawable.tailoring_beige_button_selected;

                colorText = Color.DKGRAY;
                personDialog = R.drawable.tail_speech_balloon_beige;
                statusBar = R.drawable.statusbar_beige;
                backgroundColorStatusBar = R.color.tailoring_dark_beige;
                break;
            case THEME_VIBRANT:
                colorTextButton = Color.WHITE;
                backgroundResourceButton = R.drawable.tailoring_vibrant_button;
                backgroundResourceButtonSelected = R.drawable.tailoring_vibrant_button_selected;

                colorText = Color.DKGRAY;
                personDialog = R.drawable.tail_speech_balloon_vibrant;
                statusBar = R.drawable.statusbar_vibrant;
                backgroundColorStatusBar = R.color.tailoring_dark_vibrant;
                break;
            // Example: a stored value of 0 or 7 matches no case above and gets the blue resources.
            case THEME_DEFAULT:
            default:
                colorTextButton = Color.WHITE;
                backgroundResourceButton = R.drawable.tailoring_blue_button;
                backgroundResourceButtonSelected = R.drawable.tailoring_blue_button_selected;

                colorText = Color.DKGRAY;
                personDialog = R.drawable.tail_speech_balloon;
                statusBar = R.drawable.statusbar;
                backgroundColorStatusBar = R.color.tailoring_dark_blue;
                break;
        }
    }
    /**
     * Resolves the theme number to a style and reads its attributes into fields; the index passed
     * to each getter below is the position of that attribute in the array.
     */
    private void instanciateResourcesFromXML(int theme, Context context) {
        /**
         * Attributes
         */
        int themeForXML;
        switch (theme) {
            case THEME_PINK:
                themeForXML = R.style.Theme_TailoringPink;
                break;
            case THEME_GREEN:
                themeForXML = R.style.Theme_TailoringGreen;
                break;
            case THEME_SEPIA:
                themeForXML = R.style.Theme_TailoringSepia;
                break;
            case THEME_BEIGE:
                themeForXML = R.style.Theme_TailoringBeige;
                break;
            case THEME_VIBRANT:
                themeForXML = R.style.Theme_TailoringVibrant;
                break;
            case THEME_DEFAULT:
            default:
                themeForXML = R.style.Theme_TailoringBlue;
                break;
        }
        // Reordering or inserting attributes in this array shifts every index read below, so the
        // reads must be updated to match.
        TypedArray a = context.obtainStyledAttributes(themeForXML, new int[] {
                R.attr.seekArcStyle, R.attr.colorPrimary, R.attr.colorPrimaryDark, R.attr.colorAccent,
                R.attr.diabetesdiaryBorderButtonStyle, R.attr.homePageViewPagerCircleFillColor,
                R.attr.diabetesdiaryActionBarTitleStyle,
                R.attr.next, R.attr.next_small, R.attr.previous, R.attr.previous_small, R.attr.done,
                R.attr.main_color, R.attr.secondary_color });

        seekArcStyle = a.getResourceId(0, -1);

        // The fallback -1 is 0xFFFFFFFF as an int, which is opaque white, so a style lacking a
        // color attribute yields white rather than an error.
        colorPrimary = a.getColor(1, -1);
        colorPrimaryDark = a.getColor(2, -1);
        colorAccent = a.getColor(3, -1);

        // getDrawable returns null when the style does not define the attribute, so this field and
        // the arrow and done drawables can be null.
        diabetesdiaryBorderButtonStyle = a.getDrawable(4);

        homePageViewPagerCircleFillColor = a.getColor(5, -1);

        diabetesdiaryActionBarTitleStyle = a.getResourceId(6, -1);

        next = a.getDrawable(7);
        nextSmall = a.getDrawable(8);
        previous = a.getDrawable(9);
        previousSmall = a.getDrawable(10);
        done = a.getDrawable(11);

        mainColor = a.getColor(12, -1);
        secondaryColor = a.getColor(13, -1);

        // All values are copied into fields first, because the TypedArray must not be read after
        // it is recycled.
        a.recycle();
    }

    /**
     * Gender comes from the base context; any value other than 2, including one never set, selects
     * the tom drawables.
     */
    private void instantiatePerson() {
        int gender = PreferenceManager.getGender(DiabetesDiaryApplication.getBaseApplication().getBaseContext());

        // gender 2 selects the female character
        if (gender == 2) {
            // person1 to person6 are full-figure images that getPerson serves; the last four
            // fields are head images that getThumbnail serves.
            person1 = R.drawable.suzi_hi;
            person2 = R.drawable.suzi_smiling;
            person3 = R.drawable.suzi_tasklist;
            person4 = R.drawable.suzi_thumb;
            person5 = R.drawable.suzi_double_thumb;
            person6 = R.drawable.suzi_rock;
            smiling = R.drawable.suzi_head_smile;
            thumb = R.drawable.suzi_head_single_thumb;
            doubleThumb = R.drawable.suzi_head_double_thumb;
            rock = R.drawable.suzi_head_rock;
        } else {
            person1 = R.drawable.tom_hi;
            person2 = R.drawable.tom_smiling;
            person3 = R.drawable.tom_tasklist;
            person4 = R.drawable.tom_thumb;
            person5 = R.drawable.tom_double_thumb;
            person6 = R.drawable.tom_rock;
            smiling = R.drawable.tom_head_smile;
            thumb = R.drawable.tom_head_thumb;
            doubleThumb = R.drawable.tom_head_double_thumb;
            rock = R.drawable.tom_head_rock;
        }
    }

    /**
     * Notifies all the listeners
     */
    public void changeTheme(int theme) {
        // An unchanged theme returns early, so nothing is reloaded and no listener is called.
        if (PreferenceManager.getTheme(DiabetesDiaryApplication.getBaseApplication().getBaseContext())==theme)
           return;
        // Written before reloading because instantiateTheme reads the theme back from preferences.
        PreferenceManager.setTheme(DiabetesDiaryApplication.getBaseApplication().getBaseContext(), theme);
        // Runs through defaultContext, so the styled-attribute fields are re-read from the base
        // context too.
        instantiateTheme();
        // Listeners run after every field is updated, so getters called from onThemeChanged
        // already return the new theme.
        sendCallBack(theme);
    }
    /**
     * Follows the same write-then-reload order as changeTheme, but only the person and head fields
     * are refreshed; theme fields stay as they are.
     */
    public void changeGender(int gender) {
        if ( PreferenceManager.getGender(DiabetesDiaryApplication.getBaseApplication().getBaseContext())==gender)
            return;
        PreferenceManager.setGender(DiabetesDiaryApplication.getBaseApplication().getBaseContext(), gender);
        instantiatePerson();

        sendCallBackPerson(gender);
    }

    public int getSeekArcStyle() {
        return seekArcStyle;
    }

    /**
     * The color getters return resolved ARGB values from the style, or white (-1) when the
     * attribute was absent.
     */
    public int getColorPrimary() {
        return colorPrimary;
    }

    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public Drawable getDiabetesdiaryBorderButtonStyle() {
        return diabetesdiaryBorderButtonStyle;
    }

    public int getHomePageViewPagerCircleFillColor() {
        return homePageViewPagerCircleFillColor;
    }

    /**
     * A style resource id, or -1 when the attribute was absent.
     */
    public int getDiabetesdiaryActionBarTitleStyle() {
        return diabetesdiaryActionBarTitleStyle;
    }

    /**
     * Each call returns the same Drawable object from the last load, so a change one caller makes
     * to it is seen by every other caller.
     */
    public Drawable getNext() {
        return next;
    }

    public Drawable getNextSmall() {
        return nextSmall;
    }

    public Drawable getPrevious() {
        return previous;
    }

    public Drawable getPreviousSmall() {
        return previousSmall;
    }

    public Drawable getDone() {
        return done;
    }

    public int getMainColor() {
        return mainColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }



    /**
     * A resolved color value, while the two button getters below return drawable resource ids.
     */
    public int getColorTextButton() {
        return colorTextButton;
    }

    public int getBackgroundResourceButton() {
        return backgroundResourceButton;
    }

    public int getBackgroundResourceButtonSelected() {
        return backgroundResourceButtonSelected;
    }

    public int getColorText() {
        return colorText;
    }

    /**
     * Numbers 1 to 6 map to the person fields; -1 and any other value return the transparency
     * drawable, e.g. getPerson(7).
     */
    public int getPerson(int personNumber) {
        switch (personNumber) {
            case 1:
                return getPerson1();
            case 2:
                return getPerson2();
            case 3:
                return getPerson3();
            case 4:
                return getPerson4();
            case 5:
                return getPerson5();
            case 6:
                return getPerson6();
            case -1:
                return R.drawable.transparency;
            default:
                return R.drawable.transparency;
        }
    }

    public int getPerson1() {
        return person1;
    }

    public int getPerson2() {
        return person2;
    }

    public int getPerson3() {
        return person3;
    }

    public int getPerson4() {
        return person4;
    }

    public int getPerson5() {
        return person5;
    }

    public int getPerson6() {
        return person6;
    }

    /**
     * Set by the theme, not by the gender.
     */
    public int getPersonDialog() {
        return personDialog;
    }


    /**
     * Indexes 1 to 4 map to the head images; -1, 0 or 5 return the transparency drawable.
     */
    public int getThumbnail(int index) {
        if (index == -1)
            return R.drawable.transparency;
        switch (index) {
            case 1:
                return getTNSmiling();
            case 2:
                return getTNThumb();
            case 3:
                return getTNDoubleThumb();
            case 4:
                return getTNRock();
            default:
                return R.drawable.transparency;
        }
    }
    public int getTNSmiling() {
        return smiling;
    }
    public int getTNThumb() {
        return thumb;
    }
    public int getTNDoubleThumb() {
        return doubleThumb;
    }
    public int getTNRock() {
        return rock;
    }




    /**
     * A drawable resource id chosen by the theme.
     */
    public int getStatusBarDrawable() {
        return statusBar;
    }
    /**
     * A color resource id, not a color value; it must be resolved through the resources before it
     * is used as a color.
     */
    public int getBackGroundColorStatusBar() {
        return backgroundColorStatusBar;
    }

}
