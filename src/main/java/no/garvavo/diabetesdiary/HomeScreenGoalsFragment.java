/*
 * Shows the user's goals on the home screen: one text line for the long-term goal and, below it,
 * the summary views of the other goals that are filled in and active, all read from GoalsManager
 * each time. When no goal qualifies, a clickable placeholder message appears instead. The display
 * is rebuilt when the view is created, on every resume, and once a minute while the fragment is
 * started, through a Runnable that reposts itself on a Handler. onStop empties the goals container
 * and cancels that Runnable. onResume rebuilds the container.
 */
package no.garvavo.diabetesdiary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.garvavo.diabetesdiary.goals.AddGoalDialogFragment;
import no.garvavo.diabetesdiary.goals.Goal;
import no.garvavo.diabetesdiary.goals.GoalsActivity;
import no.garvavo.diabetesdiary.goals.GoalsManager;

public class HomeScreenGoalsFragment extends Fragment {

	/**
	 * Milliseconds between periodic refreshes. The first periodic refresh also waits this long
	 * after onStart.
	 */
	private static final long PERIODIC_UPDATE_DELAY = 60000; // 1 min

	protected Handler mHandler;
	private Runnable mUpdateRunnable;

	private GoalsManager gm;


	public HomeScreenGoalsFragment() {
		// No goals are cached in the fragment. Every refresh reads them again from this manager.
		gm = GoalsManager.getInstance();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A Handler built without a Looper binds to the calling thread's looper. Here that is the
		// main thread, so update() always runs on the UI thread.
		mHandler = new Handler();
		mUpdateRunnable = new Runnable(){
			@Override
			public void run() {
				update();
				// The Runnable reposts itself, so the one post in onStart starts a chain that runs
				// until removeCallbacks in onStop.
				mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);

			}
		};
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.home_screen_goals_fragment, null);
    	// getView() is still null inside onCreateView, so the new view is filled directly here
    	// rather than through update().
    	displayGoal(v);
      	return v;
    }
	
	@Override
	public void onResume() {		
		super.onResume();
		// Refreshes at once, because the periodic chain only fires after its first delay.
		update();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		mHandler.postDelayed(mUpdateRunnable, PERIODIC_UPDATE_DELAY);		
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Drops the added goal views while stopped. onResume refills the container.
		if(getView() != null)
			removeGoalsView(getView());
		mHandler.removeCallbacks(mUpdateRunnable);

	}

	
	private void update() {
		// The Runnable or onResume can fire before the view exists or after it is gone. Without a
		// view there is nothing to fill.
		if(getView() == null)
			return;
		displayGoal(getView());
	}
	
	/**
	 * Load summary view of active goal in the view 
	 * and display it
	 */
	private void displayGoal(View view){
		HashMap<String,Goal> goals = this.gm.getGoals();

		// When there are no goals, the method returns early. The long-term line and the container
		// stay as they were, and no placeholder is added.
		if(goals == null || goals.size()<1)
			return;
		// goal long term button
		Goal g = this.gm.getGoal("goal_long_term");
		TextView tv = (TextView) view.findViewById(R.id.goallongtermview);
		// The line text is the title followed by the saved "goal_long_term_a" preference, or an
		// empty string if that preference is missing.
		if(g!=null && g.getIsCorrect() && g.getIsActive()){

			tv.setText(this.getActivity().getString(R.string.goal_long_term_title) + ": "
					+ this.gm.getSharedPreferences(getActivity()).getString("goal_long_term_a", ""));
			tv.setVisibility(View.VISIBLE);

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	 			    Intent i = new Intent(getActivity(), GoalsActivity.class);
				    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    i.putExtra("goal_id", "goal_long_term");
				    getActivity().startActivity(i);
				}
			});
		}
		else{
			tv.setVisibility(View.GONE);
		}

		
		// Clears the container before re-adding views. Without this, every one-minute refresh
		// would append another copy of each summary.
		removeGoalsView(view);
		
		// setup goal container
		LinearLayout llgc = (LinearLayout) view.findViewById(R.id.goalslayout);

		int nbFilledGoal = 0;
	    int nbActiveCorrectGoal = 0;
		TextView noActiveGoal;
		Goal goal;
		
		Iterator it = goals.entrySet().iterator();
	    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        goal = (Goal) pairs.getValue();
		        
		        // The long-term goal counts as filled, so it alone is enough to avoid the "no
		        // goal" placeholder.
		        if(goal.getIsCorrect())
		        	nbFilledGoal++;
		        
		        // not display long term goal            	
		        if(goal.getId().equals("goal_long_term")){
		        	// The long-term goal has its own text view above, so here it only counts
		        	// toward nbActiveCorrectGoal when it is filled in and active.
		        	if(goal.getIsCorrect() && goal.getIsActive())
		        		nbActiveCorrectGoal++;
		        	continue;
		        }
		        
	        	// display active goals
		        if(goal.getIsCorrect() && goal.getIsActive() && goal.getGlobalSummaryView()!=null){
		        	// Counts only goals whose summary view was actually added, plus the long-term
		        	// goal counted above.
		        	nbActiveCorrectGoal++;
		        	llgc.addView(goal.getGlobalSummaryView());
		        }
		}
	    
	    // display no goal yet
		if(nbFilledGoal<=0){

			// No goal is filled in, so this placeholder opens the add-goal dialog. Example: all
			// goals are unfilled, so nbFilledGoal = 0 and this branch runs.
			noActiveGoal = new TextView(getActivity());
			noActiveGoal.setText(getString(R.string.goal_no_goal));
			noActiveGoal.setTextColor(Color.BLACK);
			noActiveGoal.setGravity(Gravity.CENTER);
			noActiveGoal.setPadding(0, 0, 0, 6);
			
	    	noActiveGoal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new AddGoalDialogFragment();
				    newFragment.show(getActivity().getSupportFragmentManager(),"add_new_activity_goal");
				}
			});	 
			llgc.addView(noActiveGoal);	 
	    }
	    else if(nbActiveCorrectGoal<=0){
	    	// Some goals are filled but none is shown. Example: one filled goal that is inactive
	    	// gives nbFilledGoal = 1 and nbActiveCorrectGoal = 0. This placeholder then opens
	    	// GoalsActivity.
	    	noActiveGoal = new TextView(getActivity());
	    	noActiveGoal.setText(getString(R.string.goal_no_goal_to_display));
	    	noActiveGoal.setTextColor(Color.BLACK);
			noActiveGoal.setGravity(Gravity.CENTER);
			noActiveGoal.setPadding(0, 0, 0, 6);	 
			noActiveGoal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		 		    Intent i = new Intent(getActivity(), GoalsActivity.class);
			   		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   		getActivity().startActivity(i);	
				}
			});	 
			llgc.addView(noActiveGoal);
	    }
	}

	private void removeGoalsView(View view){
		
		// onStop calls this only with a non-null view, but displayGoal passes its argument as is.
		if (view == null)
            return;

        // Clean goals container of all views
        LinearLayout llgc = (LinearLayout) view.findViewById(R.id.goalslayout);
		llgc.removeAllViews();
	
	}


}
