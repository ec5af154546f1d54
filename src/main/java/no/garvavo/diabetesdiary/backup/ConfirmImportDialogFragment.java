/*
 * Shows a yes/no confirmation dialog before an import, built from record counts and times passed
 * in the fragment arguments. A source name of "CSV" builds a CSV importer and an append message.
 * Any other name builds an SQLite3 importer and an overwrite message that covers both the current
 * and the backup data. Yes hands off to DoImportDialogFragment with the matching format constant,
 * and no dismisses the dialog. The host activity must implement ImportDialogListener and its
 * application must be a DiabetesDiaryApplication, since both are cast directly.
 */
package no.garvavo.diabetesdiary.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.record.GlucoseRecord;

public class ConfirmImportDialogFragment extends DialogFragment {

    /**
     * String DIALOG_ARG_IMPORT_DB_NROLD.
     */
    public static final String DIALOG_ARG_IMPORT_DB_NROLD = "confirm_import_db_nrold";
    /**
     * String DIALOG_ARG_IMPORT_DB_OLDTIME.
     */
    public static final String DIALOG_ARG_IMPORT_DB_OLDTIME = "confirm_import_db_oldtime";
    /**
     * String DIALOG_ARG_IMPORT_DB_NRNEW.
     */
    public static final String DIALOG_ARG_IMPORT_DB_NRNEW = "confirm_import_db_nrnew";
    /**
     * String DIALOG_ARG_IMPORT_DB_NEWTIME.
     */
    public static final String DIALOG_ARG_IMPORT_DB_NEWTIME = "confirm_import_db_newtime";
    /**
     * String DIALOG_ARG_IMPORT_DB_SOURCENAME.
     */
    public static final String DIALOG_ARG_IMPORT_DB_SOURCENAME = "confirm_import_db_source";
    
    
    /**
     * Constructor
     */
    public ConfirmImportDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        
        int nrOld = args.getInt(DIALOG_ARG_IMPORT_DB_NROLD);
        // The record carries only the stored time, with a value of 0; the message helpers use it
        // just for its formatted date.
        GlucoseRecord recordOld = new GlucoseRecord(args.getInt(DIALOG_ARG_IMPORT_DB_OLDTIME), 0);

        int nrNew = args.getInt(DIALOG_ARG_IMPORT_DB_NRNEW);
        GlucoseRecord recordNew = new GlucoseRecord(args.getInt(DIALOG_ARG_IMPORT_DB_NEWTIME), 0);

        DatabaseImporter dbImporter;
        
        
        String msg = null;
        // The source name must be present in the arguments, and the match is case sensitive, so
        // "csv" takes the SQLite3 branch.
        if (args.getString(DIALOG_ARG_IMPORT_DB_SOURCENAME).equals("CSV")) {
            dbImporter = new CSVImporterExporter(getActivity(), 
            	((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(), 
                ((ImportDialogListener) getActivity()).onGetImportSource());
            // The append message shows only the backup count and date, so nrOld and recordOld go
            // unused on this path.
            msg = ImportExportUI.getConfirmImportAppendMessage(getResources(), nrNew, recordNew);
        } else {
            dbImporter = new SQLite3ImporterExporter(	
                ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(), 
                ((ImportDialogListener) getActivity()).onGetImportSource());
            msg = ImportExportUI.getConfirmImportOverwriteMessage(getResources(), nrOld, recordOld, nrNew, recordNew);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        // Copied to a final local so the anonymous click listener below can capture it.
        final DatabaseImporter importer = dbImporter;
        
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The importer is only asked for its name here: "CSV" maps to FORMAT_CSV and any
                // other name to FORMAT_SQLITE3. DoImportDialogFragment then builds its own
                // importer from the listener's import source.
                DoImportDialogFragment.newInstance("CSV".equals(importer.getName()) ? DoImportDialogFragment.FORMAT_CSV : DoImportDialogFragment.FORMAT_SQLITE3)
                    .show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dismiss();
            }
        });
        
        return builder.create();
    }

}
