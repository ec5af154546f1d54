/*
 * Stand-in: the WebView-to-PDF helper the report screen calls (not served by a registry). It lays
 * the WebView's print document out on A4 and writes it into a file through the platform's print
 * API (PrintDocumentAdapter).
 */
package com.webviewtopdf;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

public class PdfView {

    public interface Callback {
        void success(String path);

        void failure();
    }

    public static void createWebPrintJob(Activity activity, WebView webView, File directory, String fileName,
                                         final Callback callback) {
        final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(fileName);
        if (adapter == null) {
            callback.failure();
            return;
        }
        final File file = new File(directory, fileName);
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor;
                try {
                    directory.mkdirs();
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    end(adapter, null, file, callback, false);
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                end(adapter, descriptor, file, callback, true);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                end(adapter, descriptor, file, callback, false);
                            }

                            @Override
                            public void onWriteCancelled() {
                                end(adapter, descriptor, file, callback, false);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                end(adapter, null, file, callback, false);
            }

            @Override
            public void onLayoutCancelled() {
                end(adapter, null, file, callback, false);
            }
        }, null);
    }

    private static void end(PrintDocumentAdapter adapter, ParcelFileDescriptor descriptor, File file,
                            Callback callback, boolean written) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                written = false;
            }
        }
        adapter.onFinish();
        if (written) {
            callback.success(file.getAbsolutePath());
        } else {
            file.delete();
            callback.failure();
        }
    }
}
