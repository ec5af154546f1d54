package no.garvavo.diabetesdiary.tailoring.tools;

/**
 * Throwing from either callback gets the listener removed from Theme.
 */
public interface ThemeInterface {

    /**
     * Should be called any time the theme is changed
     */
    public void onThemeChanged(int theme);

    /**
     * Called when the gender of the displayed person is changed
     */
    public void onPersonChanged(int person);
}
