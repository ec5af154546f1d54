/*
 * Lists the user's goals as consult cards and offers a floating button that opens
 * AddGoalDialogFragment. On every resume the list is rebuilt from the GoalsManager singleton,
 * showing only goals whose isCorrect flag is set, and on pause the cards are removed again. That
 * removal matters because each Goal caches its consult view, and a view can only be added to a new
 * parent after leaving the old one.
 */
package no.garvavo.diabetesdiary.goals;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;
import no.garvavo.diabetesdiary.tailoring.tools.DialogTutorial;
import no.garvavo.diabetesdiary.tailoring.tools.FloatingButtons;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;

public class GoalsActivity extends DiabetesDiaryActivity {

    /**
     * Shared singleton, so the editor sees the same Goal objects and the same cached views.
     */
    private GoalsManager gm = GoalsManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DiabetesDiaryApplication) this.getApplication()).trackScreenView(this.getClass().getName(), this.getClass().getName());
        setContentView(R.layout.goals_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        
        RelativeLayout mainlayout = (RelativeLayout) findViewById(R.id.master);
        
        View floatingButtonAddGoal = FloatingButtons.getFloatingButtonAddGoal(this);
        // OnClickListenerStats records the "add_goal" click through trackClick before the dialog
        // is shown.
        floatingButtonAddGoal.findViewById(R.id.fab_add_goal).setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) this.getApplication(), this.getClass().getSimpleName(), "add_goal") {
			@Override
			public void onClick(View v) {
				this.trackClick();
				DialogFragment newFragment = new AddGoalDialogFragment();
				newFragment.show(getSupportFragmentManager(), "add_new_activity_goal");
			}
		});
        floatingButtonAddGoal.bringToFront();
		mainlayout.addView(floatingButtonAddGoal);
   
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter iF = new IntentFilter();
        iF.addAction("no.garvavo.diabetesdiary.action.GOALS_UPDATED");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up goals added, edited or deleted in GoalsEditorActivity, which
        // returns to this screen by finishing.
        updateGoalsVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        LinearLayout goalsLayout = (LinearLayout) (findViewById(R.id.linearlayoutgoals));
        // Detaches the cached consult views so the next updateGoalsVisibility can add them again
        // without a view-already-has-a-parent error.
        goalsLayout.removeAllViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            showTutorial();
        }
        // Passing every item on to super keeps the home/up action working.
        return super.onOptionsItemSelected(item);
    }

    // Marks the goals tutorial as viewed and shows it
    private void showTutorial() {
        PreferenceManager.setTutorialActivityDone(this, GoalsActivity.class.getName(), true);
        String msg = getString(R.string.tail_tut_tutorial) + " " + getString(R.string.menu_my_goals);
        List<Integer> resources = new ArrayList<Integer>();
        resources.add(R.drawable.tutorial_goals);
        DialogTutorial dialog = new DialogTutorial(this, resources, msg);
        dialog.show();
    }

    /**
     * Clears the container first, so calling it twice never duplicates cards, then adds one
     * consult card per correct goal in the map's iteration order.
     */
    private void updateGoalsVisibility() {
        LinearLayout goalsLayout = (LinearLayout) (findViewById(R.id.linearlayoutgoals));
        goalsLayout.removeAllViews();

        Map<String, Goal> goals = gm.getGoals();
        Iterator<Map.Entry<String, Goal>> it = goals.entrySet().iterator();

        Goal currentGoal;
        View currentGoalGlobalView;
        while (it.hasNext()) {

            currentGoal = it.next().getValue();
            // If the goal has been evaluated as correct (status is properly
            // filled with existing user parameters), then display it
            if (currentGoal.getIsCorrect() != false) {

                currentGoalGlobalView = currentGoal.getGlobalConsultView();
                if (currentGoalGlobalView != null) {
                    goalsLayout.addView(currentGoalGlobalView);
                }

            }
        }
    }

}
