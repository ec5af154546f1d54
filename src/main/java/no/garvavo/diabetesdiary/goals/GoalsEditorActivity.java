/*
 * Shows the edit form for the goal named by the "goal_id" intent extra, followed by Delete and
 * Done buttons. The goal is looked up and the form rebuilt on every resume, and the form is
 * detached on pause so the goal's cached edit view can be reattached next time. Done shows a
 * toast, reports the goal for tracking and closes. Delete asks for confirmation, removes the goal
 * from GoalsManager, blanks the form's text fields and closes.
 */
package no.garvavo.diabetesdiary.goals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

public class GoalsEditorActivity extends DiabetesDiaryActivity {

	GoalsManager gm = GoalsManager.getInstance();
	Theme theme = Theme.getInstance();
	
	/**
	 * Null until onResume finds the goal; it stays null for an unknown id.
	 */
	Goal goal = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((DiabetesDiaryApplication) this.getApplication()).trackScreenView(this.getClass().getName(), this.getClass().getName());
		setContentView(R.layout.goals_editor_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String goalID = this.getIntent().getStringExtra("goal_id");
		goal = gm.getGoal(goalID);
		// An unknown or missing id leaves the screen with no form and no buttons.
		if (goal == null) {
			return;
		}
		this.getSupportActionBar().setTitle(goal.getGoalTitle());
		displayGoal();
	}

	@Override
	protected void onPause() {
		// Removing the children releases the cached edit view from this layout, so displayGoal can
		// add the same view again on the next resume.
		super.onPause();
		((LinearLayout) findViewById(R.id.main)).removeAllViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void displayGoal() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.main);
		// Clearing first keeps a repeated call from adding a second copy of the form.
		layout.removeAllViews();

		layout.addView(goal.getGlobalEditView());
		
		// Delete sits at the left edge and Done at the right, both sized to their content and
		// styled from the shared Theme.
		RelativeLayout buttonsLayout = new RelativeLayout(this);
		
		Button deleteGoalButton = new Button(this);
		deleteGoalButton.setText( getString(R.string.goal_delete_goal) );
		deleteGoalButton.setTextColor(theme.getColorTextButton());
		deleteGoalButton.setBackgroundResource(theme.getBackgroundResourceButton());
		RelativeLayout.LayoutParams paramsCancel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsCancel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		deleteGoalButton.setLayoutParams(paramsCancel);
		deleteGoalButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) this.getApplication(), this.getClass().getSimpleName(), "del_goal") {			
			@Override
			public void onClick(View v) {
				this.trackClick();
				showDeleteConfirmation();	
			}
		});		
		buttonsLayout.addView(deleteGoalButton);

		Button doneButton = new Button(this);
		doneButton.setText( getString(R.string.menu_done));
		doneButton.setTextColor(theme.getColorTextButton());
		doneButton.setBackgroundResource(theme.getBackgroundResourceButton());
		RelativeLayout.LayoutParams paramsDone = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsDone.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		doneButton.setLayoutParams(paramsDone);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});		
		buttonsLayout.addView(doneButton);

		layout.addView(buttonsLayout);
		
	}

	/**
	 * Besides the tracking call nothing is written here; the form's views belong to the shared
	 * Goal, so what was typed stays in them.
	 */
	private void saveAndFinish() {
		Toast.makeText(this, R.string.goal_toast_goal_saved, Toast.LENGTH_SHORT).show();
		((DiabetesDiaryApplication) this.getApplication()).trackGoal(gm.printGoalToTrack(goal));
		finish();
	}

	private void discardAndFinish() {
		Toast.makeText(this, R.string.goal_toast_goal_deleted, Toast.LENGTH_SHORT).show();
		// Blanks every EditText of the form; since those views are cached in the Goal, they no
		// longer show the old input afterwards.
		clearForm((LinearLayout)findViewById(R.id.main));
		finish();
	}
	
	// Recursively empties every EditText inside the given group
	private void clearForm(ViewGroup group)
	{
	    // Descends only into groups that have at least one child, so an EditText nested at any
	    // depth is reached.
	    for (int i = 0, count = group.getChildCount(); i < count; ++i)
	    {
	        View view = group.getChildAt(i);
	        if (view instanceof EditText)
	        {
	            ((EditText)view).setText("");
	        }
	        
	        if(view instanceof ViewGroup && (((ViewGroup)view).getChildCount() > 0))
	            clearForm((ViewGroup)view);
	    }
	}
	
	private void showDeleteConfirmation() {
	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.goal_delete_goal);
		alert.setMessage(R.string.goal_do_you_want_to_delete_this_goal);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Deletes by id first, then clears the form and finishes; "No" just closes the
				// dialog.
				gm.deleteGoal(goal.getId());
				discardAndFinish();
		  }
		});
		alert.setNegativeButton(R.string.no, null);
	
		alert.show();
	}
	

}
