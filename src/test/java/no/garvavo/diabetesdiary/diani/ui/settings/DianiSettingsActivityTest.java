/*
 * Checks two parts of DianiSettingsActivity: the account preference screen shows the stored user
 * name, box number and deployment name as summaries, and the glucose limits dialog stores the
 * limits typed into it. Both tests build the activity first, because the preference fragment and
 * the dialog's fragment manager come from it.
 */
package no.garvavo.diabetesdiary.diani.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.App;

/**
 * The Diani account screen and the glucose limits dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DianiSettingsActivityTest {

    @Test
    public void accountScreenShowsTheStoredAccount() {
        // The account is stored before the activity is built, because the summaries are read when
        // the screen is made.
        App.getDataManager().setUsername("anna");
        App.getDataManager().setDdbkBoxNumber(100001);
        App.getDianiSharedPreferences().setString("DEPCONF_DEPLOYMENT_NAME", "Demo deployment");
        DianiSettingsActivity activity = Robolectric.buildActivity(DianiSettingsActivity.class).setup().get();
        // The preference fragment is placed in the content view, so its id finds it.
        PreferenceFragmentCompat account = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        assertEquals("anna", account.findPreference("USER_NAME").getSummary());
        // The numeric box number is shown as text.
        assertEquals("100001", account.findPreference("BOX_NUMBER_DDBK").getSummary());
        assertEquals("Demo deployment", account.findPreference("DEPCONF_DEPLOYMENT_NAME").getSummary());
        assertEquals(activity.getString(R.string.pref_header_diani), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void glucoseLimitsAreStored() {
        DianiSettingsActivity activity = Robolectric.buildActivity(DianiSettingsActivity.class).setup().get();
        // The dialog is shown by the test through the activity's fragment manager; idling the
        // looper lets the fragment create its AlertDialog.
        GlucoseLimitsDialog limits = new GlucoseLimitsDialog();
        limits.show(activity.getSupportFragmentManager(), "limits");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) limits.getDialog();
        // With no stored limit, the lower field starts at 4.0.
        assertEquals("4.0", ((EditText) dialog.findViewById(R.id.glucose_limits_lower)).getText().toString());
        ((EditText) dialog.findViewById(R.id.glucose_limits_lower)).setText("3.5");
        ((EditText) dialog.findViewById(R.id.glucose_limits_upper)).setText("9");
        // The positive button parses both fields and stores them; "9" with no decimal is stored as
        // 9.0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3.5, App.getDataManager().getLowerLimit(), 0.001);
        assertEquals(9.0, App.getDataManager().getUpperLimit(), 0.001);
    }
}
