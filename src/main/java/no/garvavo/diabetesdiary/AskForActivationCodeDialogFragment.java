/*
 * Asks the user for an activation code in a text field and, on OK, passes it to
 * ResearchProjectEnabler.tryStaticActivationCode on the UI thread. The returned outcome decides
 * what follows: a code with no known project opens FetchConfigDialogFragment, and every other
 * outcome shows a one-button message dialog.
 */
package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class AskForActivationCodeDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		// Suggestions are turned off so the keyboard does not propose or alter the typed code.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		builder.setMessage(R.string.enable_research_project_enter_code);
		builder.setView(input);
		builder.setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				tryActivationCode(input.getText().toString());
			}
		});
		// The listener does nothing; the dialog closes by itself after any button press.
		builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}

	private void tryActivationCode(final String code) {
		switch (ResearchProjectEnabler.tryStaticActivationCode(getActivity(), code)) {
			// Unlike the other message dialogs, this one stays cancelable, so the back key or a
			// tap outside also closes it.
			case ALREADY_ACTIVATED: {
				int msgId = ResearchProjectEnabler.getDialogMsgForAlreadyActivated(code);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(msgId);
				builder.setNeutralButton(R.string.ok, null);
				builder.show();
			}
			break;
			// The code named no known project, so FetchConfigDialogFragment takes over with the
			// code as its third argument.
			case NO_SUCH_PROJECT:
				FetchConfigDialogFragment.newInstance(0, "", code).show(getFragmentManager(), "fetch_config");
				break;
			case NOT_VALID_CODE: {
				// The message resource is chosen from the code itself, here and in the already-
				// and now-activated cases, so different codes can show different texts.
				int msgId = ResearchProjectEnabler.getDialogMsgForInvalidCode(code);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(msgId);
				builder.setCancelable(false);
				builder.setNeutralButton(R.string.ok, null);
				builder.show();
			}
			break;
			case NO_INTERNET: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.hubro_internet_connection_required);
				builder.setCancelable(false);
				builder.setNeutralButton(R.string.ok, null);
				builder.show();
			}
			break;
			case NOW_ACTIVATED: {
				int now_activated_txt_id = ResearchProjectEnabler.getDialogMsgForNowActivated(code);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(now_activated_txt_id);
				builder.setCancelable(false);
				builder.setNeutralButton(R.string.ok, null);
				builder.show();
			}
			break;
			case CONNECTION_ERROR: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.hubro_connection_error);
				builder.setCancelable(false);
				builder.setNeutralButton(R.string.ok, null);
				builder.show();
			}
			break;
		}
	}
}
