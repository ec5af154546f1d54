/*
 * Exports the database on a background task behind a non-cancelable progress dialog, then reports
 * the outcome in a message dialog. newInstance stores the format. getTaskArguments turns it into
 * an SQLite3 or CSV exporter that writes to the application's export destination provider, and
 * records the expected output path in mDest. doInBackground runs the export and turns any
 * exception into its message string, with null meaning success. onPostExecute shows a success
 * message naming mDest, or error text mapped from that string.
 */
package no.garvavo.diabetesdiary.backup;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import no.garvavo.diabetesdiary.AsyncTaskProgressDialogFragment;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.MessageDialogFragment;
import no.garvavo.diabetesdiary.R;

public class DoExportDialogFragment extends AsyncTaskProgressDialogFragment<DatabaseExporter, Integer, String> {
    /**
     * Expected export path, made relative to external storage when it lies under it; stays null
     * when no path could be found.
     */
    private String mDest;

    /**
     * Constructor
     */
    public DoExportDialogFragment() {
    }

    /**
     * Create a new progress dialog ready to show.
     * 
     * @param fmt
     *            format to export in
     * @return new progress dialog
     */
    public static DoExportDialogFragment newInstance(DatabaseFormat fmt) {
        DoExportDialogFragment frag = new DoExportDialogFragment();
        Bundle args = new Bundle();
        args.putInt("msgid", R.string.exporting_db);
        args.putSerializable("format", fmt);
        frag.setArguments(args);
        // Not cancelable, so the progress dialog stays up until onPostExecute dismisses it.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    protected  String doInBackground(DatabaseExporter... exporter) {
        String res = null;
        
        try {
            exporter[0].exportDatabase();
        } catch (Exception e) {
            // A null message becomes an empty string so the run still counts as failed; the empty
            // code matches no ErrorCode, so the mapped error text is null.
            res = e.getMessage() != null ? e.getMessage() : "";
        }
        
        return res;
    }

    @Override
    protected DatabaseExporter[] getTaskArguments() {
        DatabaseExporter exporter = null;
        DatabaseFormat fmt = (DatabaseFormat) getArguments().getSerializable("format");
        switch (fmt) {
        case SQLITE3:
            exporter = new SQLite3ImporterExporter(
                ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(),
                ((DiabetesDiaryApplication) getActivity().getApplication()).getExportDestinationProvider());
            break;
        case CSV:
            exporter = new CSVImporterExporter(getActivity(), 
                ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(),
                ((DiabetesDiaryApplication) getActivity().getApplication()).getExportDestinationProvider());
            break;
        default:
            break;
        }

        if (exporter != null) {
            // Get destination path, for info to user
            File externalDir = Environment.getExternalStorageDirectory();
            File expectedDest = exporter.getExportedFile();

            if (externalDir != null && expectedDest != null) {
                // The trailing separator makes the prefix match stop at a directory boundary:
                // external dir /sdcard and file /sdcard/backup/db.csv give mDest "backup/db.csv".
                String externalDirPath = externalDir.getAbsolutePath() + File.separator;
                mDest = expectedDest.getAbsolutePath();
                
                if (mDest.startsWith(externalDirPath)) {
                    mDest = mDest.substring(externalDirPath.length());
                }
                
            }
        }
        
        return new DatabaseExporter[] {exporter};
    }

    @Override
    protected void onPostExecute(String res) {
        dismiss();
        // An empty path keeps the success string's format argument non-null when no destination
        // was found.
        if (mDest == null) {
            mDest = "";
        }
        
        if (res == null) {
            // NO EXCEPTION => all went well
            new MessageDialogFragment.Builder(getActivity())
                .setMsg(getResources().getString(R.string.export_complete_ok, mDest)).create()
                .show(getFragmentManager(), "dialog");
        } else {
            // Logs the raw error code before it is mapped to user text.
            Log.e("ERROR", " r:" +res);
            new MessageDialogFragment.Builder(getActivity())
                .setTitle(R.string.error_export_db_pretext)
                .setMsg(ImportExportUI.getImportExportErrorMsg(getResources(),res)).create()
                .show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }
}
