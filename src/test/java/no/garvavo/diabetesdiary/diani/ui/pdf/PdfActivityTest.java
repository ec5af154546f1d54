package no.garvavo.diabetesdiary.diani.ui.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import no.garvavo.diabetesdiary.R;

/**
 * Create report: the filled template goes into an offscreen WebView; once the page is loaded it is
 * printed into filesDir/pdf_report_*.pdf, which is offered to share through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

    /** The WebView engine's print output, which Robolectric's WebView lacks: the page as a PDF. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            final String page = getLastLoadDataWithBaseURL().data;
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
                                     LayoutResultCallback callback, Bundle extras) {
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                    WriteResultCallback callback) {
                    try {
                        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                        out.write(("%PDF-1.4\n" + page).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        callback.onWriteFinished(pages);
                    } catch (IOException e) {
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    @Config(shadows = PrintingWebView.class)
    @Test
    public void reportIsPrintedAndOfferedToShare() throws Exception {
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.nameTv)).getEditText().setText("Kari Nordmann");
        activity.findViewById(R.id.generate_report_button).performClick();
        WebView webView = ReflectionHelpers.getField(activity, "webView");
        // the engine reports the page loaded
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();

        File[] pdfs = activity.getFilesDir().listFiles((dir, file) -> file.matches("pdf_report_\\d{6}_\\d{4}\\.pdf"));
        assertEquals(1, pdfs.length);
        String content = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(content.startsWith("%PDF") && content.contains("Kari Nordmann"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.resolveType(activity));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("no.garvavo.diabetesdiary.fileprovider", uri.getAuthority());
        assertEquals(pdfs[0].getName(), uri.getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals('%', in.read());
        }
    }
}
