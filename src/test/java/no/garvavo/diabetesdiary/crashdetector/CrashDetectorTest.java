/*
 * Starts a CrashDetector and sends an exception to the default uncaught-exception handler. It
 * checks that the exception is passed on to the handler installed before start, and that a report
 * is handed to CrashReportActivity in an intent. It then builds that activity and confirms its
 * dialog. The resulting send intent must carry the recipient, a readable content URI for the
 * report file and file contents equal to the report. The handler is JVM-wide state, so it is
 * swapped and restored in finally.
 */
package no.garvavo.diabetesdiary.crashdetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;

/** An uncaught exception: a report is built and offered for sending by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class CrashDetectorTest {

    @Test
    public void anUncaughtExceptionBecomesAReportToSend() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before start so the detector has a recording handler to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            CrashDetector detector = new CrashDetector(app, "crash-reports@diary.example");
            detector.start();
            IllegalStateException crash = new IllegalStateException("meter gone");
            // Calls whatever handler the detector installed. The Thread is never started and only
            // supplies the name that the report quotes.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("reader"), crash);
            detector.stop();
            // The exception is passed on unchanged, exactly once.
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        Intent started = shadowOf(app).getNextStartedActivity();
        String report = started.getStringExtra(CrashReportActivity.EXTRA_REPORT);
        // Report lines end in CRLF.
        assertTrue(report, report.startsWith("NEW ERROR REPORT\r\n\r\nUncaught exception from Thread 'reader'\r\n"));
        assertTrue(report, report.contains("Git commit: dca69481\r\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: meter gone\r\n\tat "));

        // FileProvider keeps the roots it resolved once per process; each test has its own files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        CrashReportActivity activity = Robolectric.buildActivity(CrashReportActivity.class, started).setup().get();
        // The activity shows a dialog on setup; its positive button starts the sending.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("declared type of the text report", "text/plain", send.getType());
        assertArrayEquals(new String[] {"crash-reports@diary.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://no.garvavo.diabetesdiary.fileprovider/files/crashreport.txt", attachment.toString());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The attached file must hold exactly the report text, read back as UTF-8.
        assertEquals(report, new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("crashreport.txt").toPath()), StandardCharsets.UTF_8));
    }
}
