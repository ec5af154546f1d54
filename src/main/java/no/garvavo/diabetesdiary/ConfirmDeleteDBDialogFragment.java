package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import no.garvavo.diabetesdiary.database.DBManager;

/**
 * Asks whether the whole diary should be deleted. On yes the database is replaced by an empty one
 * and the import broadcast tells the screens to reload.
 */
public class ConfirmDeleteDBDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.confirm_delete_db_title)
            .setMessage(R.string.confirm_delete_db_message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DiabetesDiaryApplication app = (DiabetesDiaryApplication) getActivity().getApplication();
                    // An import of nothing: the file is deleted and the schema made anew.
                    app.getDBInstance().importFromExternalFormat(new DBManager.ImportFromExternalTask() {
                        @Override
                        public void doImport(SQLiteDatabase db) {
                        }
                    });
                    Actions.broadcastDatabaseImported(app);
                    Toast.makeText(app, R.string.delete_db_done, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.no, null)
            .create();
    }
}
