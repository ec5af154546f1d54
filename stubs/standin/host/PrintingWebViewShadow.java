/*
 * Stand-in: the device's WebView engine as far as the PDF report needs it, which the host lacks
 * (Robolectric's WebView renders and prints nothing). A page given to loadDataWithBaseURL is
 * reported loaded to the WebViewClient, as the engine does once it has rendered it, and
 * createPrintDocumentAdapter prints the page as a plain PDF: its text (head, scripts and styles left
 * out, table cells apart, each row on a line) in Helvetica, 60 lines to an A4 page. In force for
 * every run through robolectric.properties.
 */
package standin.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(WebView.class)
public class PrintingWebViewShadow extends ShadowWebView {

    private static final int LINES_PER_PAGE = 60;
    private static final int CHARS_PER_LINE = 95;
    // the single-byte encoding of the PDF's standard fonts
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        final List<String> lines = lines(getLastLoadDataWithBaseURL() == null ? "" : getLastLoadDataWithBaseURL().data);
        final int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build(), true);
            }

            @Override
            public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal cancel,
                                WriteResultCallback callback) {
                try {
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    out.write(pdf(lines, pages));
                    out.flush();
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    /** The page's text, a line for each row or block, cut to the page's width. */
    private static List<String> lines(String html) {
        String marked = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "")
                .replaceAll("(?i)</t[dh]>", " ")
                .replaceAll("(?i)</tr>", "<br>");
        List<String> lines = new ArrayList<>();
        for (String line : Html.fromHtml(marked, Html.FROM_HTML_MODE_LEGACY).toString().split("\n")) {
            line = line.trim();
            do {
                lines.add(line.substring(0, Math.min(line.length(), CHARS_PER_LINE)));
                line = line.substring(Math.min(line.length(), CHARS_PER_LINE));
            } while (!line.isEmpty());
        }
        return lines;
    }

    /** Catalog, page tree, font, then each page and its content stream, the cross-reference table and the trailer. */
    private static byte[] pdf(List<String> lines, int pages) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        out.write("%PDF-1.4\n".getBytes(WIN_ANSI));
        StringBuilder kids = new StringBuilder();
        for (int page = 0; page < pages; page++) kids.append(4 + 2 * page).append(" 0 R ");
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int page = 0; page < pages; page++) {
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * page) + " 0 R >>");
            StringBuilder text = new StringBuilder("BT /F1 10 Tf 12 TL 40 802 Td\n");
            for (String line : lines.subList(page * LINES_PER_PAGE, Math.min(lines.size(), (page + 1) * LINES_PER_PAGE)))
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            text.append("ET");
            object(out, offsets, "<< /Length " + text.toString().getBytes(WIN_ANSI).length + " >>\nstream\n" + text + "\nendstream");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(WIN_ANSI));
        return out.toByteArray();
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) throws IOException {
        offsets.add(out.size());
        out.write((offsets.size() + " 0 obj\n" + body + "\nendobj\n").getBytes(WIN_ANSI));
    }
}
