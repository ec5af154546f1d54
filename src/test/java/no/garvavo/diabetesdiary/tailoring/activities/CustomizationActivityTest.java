/*
 * Runs the customization wizard page by page (gender, theme, name, diabetes type, monitored areas,
 * done). After each choice it checks what the tailoring PreferenceManager has stored and whether
 * the Next button is shown. Views are found by their visible text through a depth-first search of
 * the wizard's fragment container. After each click or Next the main looper is idled, so that page
 * changes and stored values are in place before the asserts. Theme's singleton is reset before
 * each test, so the theme checks see a Theme built for the current application.
 */
package no.garvavo.diabetesdiary.tailoring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import no.garvavo.diabetesdiary.DisclaimerActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

/** The customization wizard: each page's choice is stored, and the chosen theme is applied. */
@RunWith(RobolectricTestRunner.class)
public class CustomizationActivityTest {

    @Before
    public void newThemeSingleton() throws Exception {
        // Theme is a process-wide singleton holding the application context; each test has its own
        Field instance = Theme.class.getDeclaredField("instance");
        // The static field is cleared through reflection, so the next Theme.getInstance() call
        // builds a fresh instance.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type whose text
     * equals text; a null text matches any view of that type. When text is given, the view is cast
     * to TextView, so the type must be a TextView or a subclass.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Fails with the label as the message when no view shows it. Idling afterwards lets the
     * click's work finish before the asserts.
     */
    private static void click(Activity a, int textId) {
        View v = find(a.findViewById(R.id.configuration_fragment), TextView.class, a.getString(textId));
        assertNotNull(a.getString(textId), v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void next(Activity a) {
        // Next must already be visible, which the wizard shows only once the page allows going on.
        assertEquals(View.VISIBLE, a.findViewById(R.id.next).getVisibility());
        a.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wizardStoresTheChoicesAndAppliesTheTheme() {
        CustomizationActivity a = Robolectric.buildActivity(CustomizationActivity.class).setup().get();
        // The extra idle lets the first page be added to the fragment container.
        ShadowLooper.idleMainLooper();

        // Gender: Next appears only after a choice
        assertEquals(View.INVISIBLE, a.findViewById(R.id.next).getVisibility());
        click(a, R.string.tail_gender_woman);
        assertEquals(PreferenceManager.USER_GENDER_FEMALE, PreferenceManager.getGender(a));
        next(a);

        // Theme: pink is stored and applied to this and later screens
        click(a, R.string.tail_theme_pink);
        assertEquals(Theme.THEME_PINK, PreferenceManager.getTheme(a));
        int pink = ContextCompat.getColor(a, R.color.tailoring_pink);
        assertEquals(pink, Theme.getInstance().getMainColor());
        // An activity created after the choice must resolve the main_color attribute of its theme
        // to pink, which shows the theme reaches later screens.
        Activity later = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        TypedArray attrs = later.getTheme().obtainStyledAttributes(new int[] {R.attr.main_color});
        assertEquals(pink, attrs.getColor(0, 0));
        attrs.recycle();
        next(a);

        // Name
        EditText name = find(a.findViewById(R.id.configuration_fragment), EditText.class, null);
        name.setText("Kari");
        // The name is stored when the editor action DONE is sent, not while typing.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Kari", PreferenceManager.getUserName(a));
        next(a);

        // Diabetes type 1 sets the monitored areas to match
        click(a, R.string.tail_pref_diabetes_type_1);
        assertEquals(1, PreferenceManager.getDiabetesType(a));
        assertTrue(PreferenceManager.isUserMonitoringInsulin(a));
        assertTrue(PreferenceManager.isUserMonitoringCarbs(a));
        assertFalse(PreferenceManager.isUserMonitoringCalories(a));
        next(a);

        // Monitored areas: weight can be added; calories is refused while carbs are monitored
        click(a, R.string.add_record_weight);
        assertTrue(PreferenceManager.isUserMonitoringWeight(a));
        // Calories is refused while carbs are monitored: the preference stays off, the checkbox is
        // left unchecked, and a toast explains why.
        click(a, R.string.add_record_calories);
        assertFalse(PreferenceManager.isUserMonitoringCalories(a));
        assertFalse(find(a.findViewById(R.id.configuration_fragment), CheckBox.class, a.getString(R.string.add_record_calories)).isChecked());
        assertEquals(a.getString(R.string.tail_cannot_monitor_both_cals_carbs), ShadowToast.getTextOfLatestToast());
        next(a);

        // Done page, then the wizard is over
        assertNotNull(find(a.findViewById(R.id.configuration_fragment), TextView.class, a.getString(R.string.tail_done)));
        // The configuration-process flag stays false until Next is pressed on the done page; then
        // it is set and the wizard activity finishes.
        assertFalse(PreferenceManager.getConfigurationProcess(a));
        next(a);
        assertTrue(PreferenceManager.getConfigurationProcess(a));
        assertTrue(a.isFinishing());
    }
}
