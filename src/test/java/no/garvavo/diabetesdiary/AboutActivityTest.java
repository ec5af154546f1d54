/*
 * Robolectric test of AboutActivity. It sets a version name on the shadowed package info and
 * stores a kit id and project URL in the default preferences. It then checks the texts the
 * activity shows and that the disclaimer link starts DisclaimerActivity.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionKitAndProjectAndOpensTheDisclaimer() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // Changing the shadow's package info sets the version name the activity reads, without a
        // real install.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        // commit writes synchronously, so the values are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_kitid_key), "KIT0002")
                .putString("projectUrl", "https://project.example/KIT0002").commit();
        // setup runs the activity through create, start and resume, so the views are filled in
        // before the asserts.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version: 2.1 (dca69481)", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Kit ID: KIT0002", ((TextView) about.findViewById(R.id.kit_id)).getText().toString());
        // With this setup the support line stays hidden.
        assertEquals(View.GONE, about.findViewById(R.id.project_support_id).getVisibility());
        assertEquals("Project web page: https://project.example/KIT0002",
                ((TextView) about.findViewById(R.id.project_url_id)).getText().toString());
        about.findViewById(R.id.about_disclaimer_link).performClick();
        // The click only records the start intent. The next started activity must be
        // DisclaimerActivity.
        assertEquals(DisclaimerActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
