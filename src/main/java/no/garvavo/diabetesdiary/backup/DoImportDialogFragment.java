/*
 * Runs a database import on a background task behind a non-cancelable progress dialog and reports
 * the result. The int format from newInstance picks, in getTaskArguments, an SQLite3 or CSV
 * importer that reads from the activity's ImportDialogListener source. doInBackground returns null
 * on success, otherwise the exception message or, failing that, the exception's string form. On
 * success onPostExecute broadcasts that the database was imported and shows a confirmation;
 * otherwise it shows mapped error text.
 */
package no.garvavo.diabetesdiary.backup;

import android.os.Bundle;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.AsyncTaskProgressDialogFragment;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.MessageDialogFragment;
import no.garvavo.diabetesdiary.R;

public class DoImportDialogFragment extends AsyncTaskProgressDialogFragment<DatabaseImporter, Integer, String> {
    /**
     * Format Sqlite3.
     */
    public static final int FORMAT_SQLITE3 = 0;
    /**
     * Format CSV.
     */
    public static final int FORMAT_CSV = 1;

    /**
     * Constructor
     */
    public DoImportDialogFragment() {
    }

    /**
     * Create a new progress dialog ready to show.
     * 
     * @param format
     *            format to import from
     * @return new progress dialog
     */
    public static DoImportDialogFragment newInstance(int format) {
        DoImportDialogFragment frag = new DoImportDialogFragment();
        Bundle args = new Bundle();
        args.putInt("msgid", R.string.importing_db);
        args.putInt("format", format);
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    @Override
    protected  String doInBackground(DatabaseImporter... importer) {
        String res = null;
        
        try {
            importer[0].importDatabase();
        } catch (Exception e) {
            // Falling back to toString means a failure never yields null, so it cannot be reported
            // as success.
            res = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        
        return res;
    }

    @Override
    protected DatabaseImporter[] getTaskArguments() {
        DatabaseImporter importer = null;
 
        // Any value other than the two constants leaves the importer null.
        switch (getArguments().getInt("format")) {
            case FORMAT_SQLITE3:
                importer = new SQLite3ImporterExporter(
                    ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(),
                    ((ImportDialogListener) getActivity()).onGetImportSource());
                break;
            case FORMAT_CSV:
                importer = new CSVImporterExporter(getActivity(), 
                    ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(),
                    ((ImportDialogListener) getActivity()).onGetImportSource());
                break;
            default:
                break;
        }

        return new DatabaseImporter[] {importer};
    }

    @Override
    protected void onPostExecute(String res) {
        // The progress dialog is dismissed before any result dialog is shown.
        dismiss();
        
        if (res == null) {
            // NO EXCEPTION => all went well
            switch (getArguments().getInt("format")) {
                case FORMAT_SQLITE3:
                case FORMAT_CSV:
                    Actions.broadcastDatabaseImported(getActivity());
                    break;
                default:
                    break;
            }
            new MessageDialogFragment.Builder(getActivity()).setMsg(R.string.import_complete_ok).create()
            .show(getActivity().getSupportFragmentManager(), "dialog");
        } else {
            new MessageDialogFragment.Builder(getActivity())
                .setTitle(R.string.error_import_db_pretext)
                .setMsg(ImportExportUI.getImportExportErrorMsg(getResources(), res)).create()
                .show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

}
