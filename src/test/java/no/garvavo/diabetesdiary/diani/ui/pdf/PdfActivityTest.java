/*
 * Builds a report through PdfActivity's UI from the stored glucose readings and checks both the
 * PDF file it writes and the share intent that offers it. Two readings are stored, on the first
 * and the last day of the default range; the date picker is confirmed without change; and the
 * generate click is followed by an idle of the main looper, so that the asynchronous page load and
 * print finish before the files are listed. The last assertions read the file back through the
 * content resolver via the shared URI, which proves that URI resolves to the written PDF.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;

/**
 * Create report: the filled template goes into an offscreen WebView; once the page is loaded it is
 * printed (by the host's stand-in of the WebView engine) into filesDir/pdf_report_*.pdf, which is
 * offered to share through the FileProvider. The range confirmed in the picker holds every record of
 * its last day.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    @Test
    public void reportOfTheChosenDaysIsPrintedAndOfferedToShare() throws Exception {
        // A reading on the first and on the last day of the range (a week back to today).
        long today = MaterialDatePicker.todayInUtcMilliseconds();
        // Record times are whole seconds, so the millisecond day starts are divided by 1000; the
        // added 3600 puts each reading at 01:00 UTC on its day.
        SyncDBSession session = new SyncDBSession(((DiabetesDiaryApplication) RuntimeEnvironment.getApplication()).getDBInstance());
        session.addRecord(new GlucoseRecord((int) ((today - 7 * DAY) / 1000 + 3600), 100));
        session.addRecord(new GlucoseRecord((int) (today / 1000 + 3600), 200));
        session.close();

        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.nameTv)).getEditText().setText("Kari Nordmann");
        activity.findViewById(R.id.end_date).performClick();
        // The range picker is a DialogFragment added by a transaction; executing pending
        // transactions makes it findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("date-range-picker");
        // Confirming without changing the dates accepts the default range.
        picker.requireDialog().findViewById(R.id.confirm_button).performClick();
        activity.findViewById(R.id.generate_report_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The name must be pdf_report_, six digits, an underscore, four digits and .pdf; any other
        // file in filesDir is ignored.
        File[] pdfs = activity.getFilesDir().listFiles((dir, file) -> file.matches("pdf_report_\\d{6}_\\d{4}\\.pdf"));
        assertEquals(1, pdfs.length);
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text without
        // loss.
        String content = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-1.4") && content.endsWith("%%EOF\n"));
        // In PDF text the ' operator moves to the next line and shows the string before it, so
        // each assertion finds one report line.
        assertTrue(content.contains("(Name Kari Nordmann) '"));
        // Two readings show that the last day of the range, today, is included along with the
        // first day.
        assertTrue(content.contains("(Number of readings 2) '"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // resolveType may fall back to the content resolver; the getType check below requires the
        // type to be set on the intent itself.
        assertEquals("application/pdf", share.resolveType(activity));
        assertEquals("declared type of the shared file", "application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out through the app's FileProvider authority, not as a file path.
        assertEquals("no.garvavo.diabetesdiary.fileprovider", uri.getAuthority());
        assertEquals(pdfs[0].getName(), uri.getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals('%', in.read());
        }
    }
}
