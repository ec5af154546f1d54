/*
 * Shows a dialog listing seven goal types; tapping one closes the dialog and opens
 * GoalsEditorActivity with a "goal_id" extra naming that goal, which the editor uses to look the
 * goal up in GoalsManager. Cancel only closes the dialog.
 */
package no.garvavo.diabetesdiary.goals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import no.garvavo.diabetesdiary.R;

public class AddGoalDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with a null parent because AlertDialog attaches the view through setView, so
		// layout params on the XML root are not applied.
		View customContentView = inflater.inflate(R.layout.goals_add_new_dialog, null);
		builder.setView(customContentView);
		builder.setTitle(R.string.goal_add_new_choose_goal);
		builder.setNegativeButton(R.string.cancel, null);
		// Each row follows the same pattern: dismiss first, then start the editor from the hosting
		// activity. Only the "goal_id" string differs, and it must be a key that
		// GoalsManager.getGoal finds, or the editor shows no goal form.
		customContentView.findViewById(R.id.activity_regularly).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent(getActivity(), GoalsEditorActivity.class);
				i.putExtra("goal_id", "goal_activity_freq");
				getActivity().startActivity(i);
			}
		});

		customContentView.findViewById(R.id.activity_duration).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent(getActivity(), GoalsEditorActivity.class);
				i.putExtra("goal_id", "goal_activity_time");
				getActivity().startActivity(i);
			}
		});

		customContentView.findViewById(R.id.bloog_glucose_level).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent(getActivity(), GoalsEditorActivity.class);
				i.putExtra("goal_id", "goal_bg_range");
				getActivity().startActivity(i);
			}
		});

		customContentView.findViewById(R.id.bloog_glucose_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent(getActivity(), GoalsEditorActivity.class);
				i.putExtra("goal_id", "goal_bg_check");
				getActivity().startActivity(i);
			}
		});

		customContentView.findViewById(R.id.carbs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent(getActivity(), GoalsEditorActivity.class);
				i.putExtra("goal_id", "goal_carbs");
				getActivity().startActivity(i);
			}
		});

		customContentView.findViewById(R.id.weight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent(getActivity(), GoalsEditorActivity.class);
				i.putExtra("goal_id", "goal_weight");
				getActivity().startActivity(i);
			}
		});
		// The long-term goal is listed here like the others, although Goal.getGlobalSummaryView
		// returns no summary view for the id "goal_long_term".
		customContentView.findViewById(R.id.longterm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent i = new Intent(getActivity(), GoalsEditorActivity.class);
				i.putExtra("goal_id", "goal_long_term");
				getActivity().startActivity(i);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

}
