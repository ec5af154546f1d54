/*
 * Static helpers that build the floating "add record" menu and related views for an activity.
 * getFloattingButtonAddRecords inflates the menu layout and gives each of its six buttons a
 * listener. Each listener collapses the menu, records the click under its own label through
 * OnClickListenerStats, then opens RecordListActivity in edit mode with a record type number.
 * isFloatingButtonPresent tells whether a view already holds that menu. The goal button is only
 * inflated with no listener, and the customization and help helpers return null.
 */
package no.garvavo.diabetesdiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

/**
 * This class contain static method to place menu buttons
 *
 */

public class FloatingButtons {

    public static boolean isFloatingButtonPresent(View v){
        boolean result = false;
        // A null view, or one with no menu_add_records in its hierarchy, gives false.
        if (v!=null){
            View addRecordsButton = v.findViewById(R.id.menu_add_records);
            if (addRecordsButton !=null) {
                result = true;
            }
        }
        return result;
    }

    public static View getFloattingButtonAddRecords(final Activity act) {

        // The view is inflated without a parent, so the caller must add the returned view to its
        // own layout.
        View v = LayoutInflater.from(act).inflate(R.layout.floating_menu_records, null);
        // Declared final so every anonymous listener below can collapse the same menu.
        final FloatingActionsMenu fam = (FloatingActionsMenu) v.findViewById(R.id.menu_add_records);

        //Add glucose
        //Adding glucose record happens by editing historical record
        FloatingActionButton bgButton = (FloatingActionButton) v.findViewById(R.id.add_blood);
        bgButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(),
                act.getClass().getSimpleName(), "FB_BG") {
            @Override
            public void onClick(View v) {
                // The menu is closed before the next screen opens, so it is not left expanded when
                // the user returns.
                fam.collapse();
                this.trackClick();

                startRecordListInEditMode(act, 0);
            }
        });

        FloatingActionButton insulinButton = (FloatingActionButton) v.findViewById(R.id.add_insulin);
        insulinButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(),
                act.getClass().getSimpleName(), "FB_INSULIN") {
            @Override
            public void onClick(View v) {
                fam.collapse();
                this.trackClick();

                startRecordListInEditMode(act, 1);
            }
        });

        FloatingActionButton carbButton = (FloatingActionButton) v.findViewById(R.id.add_carb);
        carbButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(),
                act.getClass().getSimpleName(), "FB_CARB") {
            @Override
            public void onClick(View v) {
                fam.collapse();
                this.trackClick();

                DiabetesDiaryApplication mainActivity = (DiabetesDiaryApplication) act.getApplication();
                // if last record is calories then use calories instead of carbs
                if (DiabetesDiaryApplication.isLastRecordCalories) {
                    startRecordListInEditMode(act, 6);
                } else {
                    startRecordListInEditMode(act, 2);
                }
            }
        });

        FloatingActionButton actButton = (FloatingActionButton) v.findViewById(R.id.add_activity);
        actButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(),
                act.getClass().getSimpleName(), "FB_ACT") {
            @Override
            public void onClick(View v) {
                fam.collapse();
                this.trackClick();

                // Type 3 matches the activity button, following the mapping listed above
                // startRecordListInEditMode.
                startRecordListInEditMode(act, 3);
            }
        });

        FloatingActionButton weightButton = (FloatingActionButton) v.findViewById(R.id.add_weight);
        weightButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(),
                act.getClass().getSimpleName(), "FB_WEIGHT") {
            @Override
            public void onClick(View v) {
                fam.collapse();
                this.trackClick();

                startRecordListInEditMode(act, 4);
            }
        });

        FloatingActionButton medButton = (FloatingActionButton) v.findViewById(R.id.add_medication);
        medButton.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(),
                act.getClass().getSimpleName(), "FB_MEDIC") {
            @Override
            public void onClick(View v) {
                fam.collapse();
                this.trackClick();

                startRecordListInEditMode(act, 5);
            }
        });

        return v;
    }

    // Opens the record list in edit mode for the given record type
    // (0 glucose, 1 insulin, 2 carbs, 3 activity, 4 weight, 5 medication, 6 calories)
    private static void startRecordListInEditMode(Context context, int i) {
        Intent addRecordIntent = new Intent(context, RecordListActivity.class);
        addRecordIntent.putExtra("editmode", true);
        addRecordIntent.putExtra("editmodetype", i);
        // Every caller passes the Activity it was given, so the activity starts from an Activity
        // context and needs no new-task flag.
        context.startActivity(addRecordIntent);
    }

    public static View getFloatingButtonAddGoal(final Activity activity) {
        // No click listener is set here, so any reaction to a press has to be attached by the
        // caller.
        return LayoutInflater.from(activity).inflate(R.layout.floating_button_add_goal, null);
    }

    public static View getFloattingButtonCustomization(final Activity activity) {
        // Returns null, so a caller must expect no view here.
        return null;
    }

    public static View getFloattingButtonHelp(final Activity activity) {
        // Returns null as well, so a caller must not add the result to a layout unchecked.
        return null;
    }


}
