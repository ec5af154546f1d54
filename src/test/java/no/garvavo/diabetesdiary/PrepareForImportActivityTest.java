/*
 * Tests the screen that receives a diary file through a view intent. A file outside the app's
 * private data is copied byte for byte into the cache folder import_from_external_app and passed
 * on to the home screen as a new view intent. A file under the app's data directory is refused
 * with an error dialog, and the home screen is not started. The work completes asynchronously, so
 * the test waits for the screen to finish or for the error dialog before checking.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import no.garvavo.diabetesdiary.systemandsetup.SystemActivityTest;

/** A diary file opened from another app is copied to the cache and handed to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PrepareForImportActivityTest {

    private PrepareForImportActivity view(File file) {
        // Builds and sets up the screen with a view intent for a file URI, as an open action from
        // another app would deliver it.
        return Robolectric.buildActivity(PrepareForImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
    }

    private static Intent homeScreenStartedBy(PrepareForImportActivity prepare) {
        Intent started;
        // Consumes started intents until one targets the home screen, skipping any without a
        // component; it returns null once the queue is empty.
        while ((started = shadowOf(prepare).getNextStartedActivity()) != null)
            if (started.getComponent() != null
                    && HomeScreenActivity.class.getName().equals(started.getComponent().getClassName()))
                return started;
        return null;
    }

    @Test
    public void aFileIsCopiedForTheHomeScreenButNotOneFromTheAppsOwnData() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        File shared = new File(app.getExternalFilesDir(null), "Download/diary.sqlite");
        shared.getParentFile().mkdirs();
        // Five arbitrary bytes; only an exact copy is checked, not that they form a database.
        Files.write(shared.toPath(), new byte[] {1, 2, 3, 4, 5});

        PrepareForImportActivity prepare = view(shared);
        SystemActivityTest.waitFor(prepare::isFinishing);
        Intent home = homeScreenStartedBy(prepare);
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        File copy = new File(home.getData().getPath());
        assertEquals(new File(app.getCacheDir(), "import_from_external_app"), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(copy.toPath()));

        // A file inside the app's own data directory, which the screen must refuse.
        File own = new File(app.getApplicationInfo().dataDir, "private.sqlite");
        Files.write(own.toPath(), new byte[] {9});
        PrepareForImportActivity refused = view(own);
        // ProgressDialog is itself an AlertDialog, so the wait excludes it and ends only when the
        // error dialog is the latest one.
        SystemActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.error_import_export_read_db_file),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(null, homeScreenStartedBy(refused));
    }
}
