/*
 * Builds the inflated views for the app's floating action menus. getFloattingButtonAddRecords
 * inflates a horizontal or vertical record menu and shows only the buttons for record kinds the
 * user monitors according to PreferenceManager. It wires each button to log a stats click and open
 * RecordListActivity in edit mode for that kind. The most recently built menu is kept in a static
 * field so that other code can reach it through getFam. The views are returned unattached, so the
 * caller must add them to its own layout.
 */
package no.garvavo.diabetesdiary.tailoring.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class FloatingButtons {
	public static final String INTENT_ADD_RECORD = "fabr";
	
	/**
	 * Every getFloattingButtonAddRecords call overwrites this. The click handlers collapse the
	 * menu they were built with.
	 */
	private static FloatingActionsMenu fam;
	
	public static FloatingActionsMenu getFam() {
		return fam;
	}
	
	/**
	 * Searches for the records menu id anywhere under v, so the result is true for a view built by
	 * getFloattingButtonAddRecords and for any layout that contains one.
	 */
	public static boolean isFloatingButtonPresent(View v){
		if(v == null) return false;
		
		return v.findViewById(R.id.menu_add_records) != null;
	}
	
	/**
	 * horizontal picks the layout. When expand is true the menu stays open after a button is
	 * tapped; when it is false the menu collapses first. Each button's visibility is read only
	 * once here, so a later preference change appears only in a newly built view.
	 */
	public static View getFloattingButtonAddRecords(final Activity act, final boolean horizontal, final boolean expand){
		int layoutId = horizontal ? R.layout.floating_menu_records_horizontal : R.layout.floating_menu_records_vertical;
		
		// Inflated with a null parent, so the layout params from the XML root are not applied
		// until the caller attaches the view.
		View v = LayoutInflater.from(act).inflate(layoutId, null);
		final FloatingActionsMenu menu = (FloatingActionsMenu) v.findViewById(R.id.menu_add_records);
		fam = menu;
		
		FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.add_blood);
		fab.setVisibility(PreferenceManager.isUserMonitoringBloodGlucose(act) ? View.VISIBLE : View.GONE);
		// The cast requires the activity's Application to be a DiabetesDiaryApplication. Each
		// stats listener gets the activity's simple class name and a per-button tag, and every
		// handler runs the same order: collapse if needed, record the click, then start the list.
		fab.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "FB_BG") {
			@Override
			public void onClick(View v) {
				if(!expand) menu.collapse();
				trackClick();
				startRecordListInEditMode(act, RecordListActivity.EXTRA_EDIT_BLOOD_GLUCOSE_TYPE);
			}
		});
		
		fab = (FloatingActionButton) v.findViewById(R.id.add_insulin);
		fab.setVisibility(PreferenceManager.isUserMonitoringInsulin(act) ? View.VISIBLE : View.GONE);
		fab.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "FB_INSULIN") {
			@Override
			public void onClick(View v) {
				if(!expand) menu.collapse();
				trackClick();
				startRecordListInEditMode(act, RecordListActivity.EXTRA_EDIT_INSULIN_TYPE);
			}
		});
		
		fab = (FloatingActionButton) v.findViewById(R.id.add_carb);
		fab.setVisibility(PreferenceManager.isUserMonitoringCarbs(act) ? View.VISIBLE : View.GONE);
		fab.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "FB_CARB") {
			@Override
			public void onClick(View v) {
				if(!expand) menu.collapse();
				trackClick();
				startRecordListInEditMode(act, RecordListActivity.EXTRA_EDIT_CARB_TYPE);
			}
		});
		
		fab = (FloatingActionButton) v.findViewById(R.id.add_cal);
		fab.setVisibility(PreferenceManager.isUserMonitoringCalories(act) ? View.VISIBLE : View.GONE);
		fab.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "FB_CAL") {
			@Override
			public void onClick(View v) {
				if(!expand) menu.collapse();
				trackClick();
				startRecordListInEditMode(act, RecordListActivity.EXTRA_EDIT_CALORIE_TYPE);
			}
		});
		
		fab = (FloatingActionButton) v.findViewById(R.id.add_activity);
		fab.setVisibility(PreferenceManager.isUserMonitoringActivity(act) ? View.VISIBLE : View.GONE);
		fab.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "FB_ACT") {
			@Override
			public void onClick(View v) {
				if(!expand) menu.collapse();
				trackClick();
				startRecordListInEditMode(act, RecordListActivity.EXTRA_EDIT_ACTIVITY_TYPE);
			}
		});
		
		fab = (FloatingActionButton) v.findViewById(R.id.add_weight);
		fab.setVisibility(PreferenceManager.isUserMonitoringWeight(act) ? View.VISIBLE : View.GONE);
		fab.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "FB_WEIGHT") {
			@Override
			public void onClick(View v) {
				if(!expand) menu.collapse();
				trackClick();
				startRecordListInEditMode(act, RecordListActivity.EXTRA_EDIT_WEIGHT_TYPE);
			}
		});
		
		fab = (FloatingActionButton) v.findViewById(R.id.add_medication);
		fab.setVisibility(PreferenceManager.isUserMonitoringMedication(act) ? View.VISIBLE : View.GONE);
		fab.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) act.getApplication(), act.getClass().getSimpleName(), "FB_MEDIC") {
			@Override
			public void onClick(View v) {
				if(!expand) menu.collapse();
				trackClick();
				startRecordListInEditMode(act, RecordListActivity.EXTRA_EDIT_MEDICATION_TYPE);
			}
		});
		
		return v;
	}
	
	public static View getFloattingButtonCustomization( Activity act ){
		return null;
	}

	public static View getFloattingButtonHelp(Activity act){
		return null;
	}
	
	/**
	 * Unlike the record menu, this view gets no listeners here, so the caller must wire its
	 * clicks.
	 */
	public static View getFloatingButtonAddGoal( Activity act){
		return LayoutInflater.from(act).inflate(R.layout.floating_button_add_goal, null);
	}
	
	/**
	 * The extras use literal keys, so whatever reads them must use the same strings editmode and
	 * editmodetype. Callers pass the Activity itself, so no new-task flag is set.
	 */
	private static void startRecordListInEditMode(Context context, int editModeType){
		Intent intent = new Intent(context, RecordListActivity.class);
		intent.putExtra("editmode", true);
		intent.putExtra("editmodetype", editModeType);
		context.startActivity(intent);
	}
}
