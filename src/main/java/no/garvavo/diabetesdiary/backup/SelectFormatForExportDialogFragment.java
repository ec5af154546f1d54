/*
 * Shows the list of backup formats and, when one is tapped, opens the dialog that runs the export
 * in that format; Cancel only closes the list.
 */
package no.garvavo.diabetesdiary.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import no.garvavo.diabetesdiary.R;

/**
 * Lets the user choose the export format, then starts the export in that format.
 */
public class SelectFormatForExportDialogFragment extends DialogFragment {

    /**
     * Item order of the choice list.
     */
    static final DatabaseFormat[] FORMATS = {DatabaseFormat.CSV, DatabaseFormat.SQLITE3};

    public static SelectFormatForExportDialogFragment newInstance() {
        return new SelectFormatForExportDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.select_format_for_export_title)
            .setItems(R.array.backup_format_names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped position in R.array.backup_format_names, so that array
                    // must name the formats in the order of FORMATS: position 0 exports CSV,
                    // position 1 exports SQLITE3. The import dialog indexes the same array.
                    DoExportDialogFragment.newInstance(FORMATS[which])
                        .show(getActivity().getSupportFragmentManager(), "dialog");
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();
    }
}
