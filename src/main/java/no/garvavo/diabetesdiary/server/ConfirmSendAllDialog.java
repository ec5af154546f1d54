package no.garvavo.diabetesdiary.server;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Date;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;

/**
 * Asks whether all data should be sent to the server again, and on yes forces a send of everything
 * since the epoch.
 */
public class ConfirmSendAllDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.confirm_send_all_message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((DiabetesDiaryApplication) getActivity().getApplication()).getServerManager()
                        .forceSendAllDataSince(new Date(0));
                }
            })
            .setNegativeButton(R.string.no, null)
            .create();
    }
}
