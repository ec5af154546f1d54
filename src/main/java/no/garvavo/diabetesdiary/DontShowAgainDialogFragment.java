/*
 * Shows an AlertDialog with a title, a message and a "don't show again" checkbox, and reports the
 * choice to the host activity through Listener. newInstance stores the id and resource ids in the
 * fragment arguments, which every callback reads back. The checkbox keeps mShowAgain current and
 * the OK button reports it. Cancelling reports true whatever the box shows.
 */
package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

import no.garvavo.diabetesdiary.statsTools.OnClickDialogListenerStats;

public class DontShowAgainDialogFragment extends DialogFragment {

	public interface Listener {
		void onDontShowAgainDialogFinished(Serializable id, boolean showAgain);
	}

	public static DontShowAgainDialogFragment newInstance(Serializable id, int titleResourceId, int messageResourceId) {
		Bundle args = new Bundle();
		args.putSerializable("id", id);
		args.putInt("titleId", titleResourceId);
		args.putInt("msgId", messageResourceId);
		DontShowAgainDialogFragment dialog = new DontShowAgainDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Starts true to match the checkbox, which getCheckboxView sets unchecked.
	 */
	private boolean mShowAgain = true;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getInt("titleId"));
		builder.setMessage(getArguments().getInt("msgId"));

		// Positive response

		builder.setNeutralButton(R.string.ok, new OnClickDialogListenerStats((DiabetesDiaryApplication)getActivity().getApplication(), getClass().getSimpleName(), "DontShowAgain") {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Listener)getActivity()).onDontShowAgainDialogFinished(getArguments().getSerializable("id"), mShowAgain);
				dialog.dismiss();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				((Listener)getActivity()).onDontShowAgainDialogFinished(getArguments().getSerializable("id"), true);
			}
		});

		builder.setView(getCheckboxView());

		return builder.create();
	}

	private View getCheckboxView() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_dont_show_again_checkbox, null);
		((CheckBox) view.findViewById(R.id.checkbox)).setChecked(false);
		((CheckBox) view.findViewById(R.id.checkbox))
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked box means "don't show again", so the flag is its inverse.
				mShowAgain = !isChecked;
			}
		});
		return view;
	}
}
