package no.garvavo.diabetesdiary.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import no.garvavo.diabetesdiary.R;

/**
 * Lets the user choose the format of the file to import, then checks that file before the import
 * is confirmed. The hosting activity must implement ImportDialogListener.
 */
public class SelectFormatForImportDialogFragment extends DialogFragment {

    public static SelectFormatForImportDialogFragment newInstance() {
        return new SelectFormatForImportDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.select_format_for_import_title)
            .setItems(R.array.backup_format_names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckImportDialogFragment.newInstance(SelectFormatForExportDialogFragment.FORMATS[which])
                        .show(getActivity().getSupportFragmentManager(), "dialog");
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();
    }
}
