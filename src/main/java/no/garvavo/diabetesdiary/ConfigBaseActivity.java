/*
 * Base for settings screens that hide or disable views by access level, read from the "level"
 * extra of the current intent. Subclasses supply the view ids, and onStart and each new intent
 * apply the level again.
 */
package no.garvavo.diabetesdiary;

import android.content.Intent;
import android.view.View;

public class ConfigBaseActivity extends DiabetesDiaryActivity {
	
	public static final int
		EXTRA_LEVEL_USER = 0, 
		EXTRA_LEVEL_ADMIN = 1;

	public static final String
		EXTRA_LEVEL = "level";
	
	@Override
	protected void onStart() {
		super.onStart();
		
		((DiabetesDiaryApplication)getApplication()).trackScreenView(getClass().getName(), getClass().getName());
		
		updateViewAvailability();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only an admin-level intent replaces the current one, so a later user-level intent cannot
		// switch an admin screen back to user mode.
		if (intent.hasExtra(EXTRA_LEVEL) && intent.getIntExtra(EXTRA_LEVEL, EXTRA_LEVEL_USER) == EXTRA_LEVEL_ADMIN)
			setIntent(intent);
		updateViewAvailability();
	}

	private void updateViewAvailability() {
		// A missing extra counts as user level; any value other than 0 or 1 leaves every view as
		// it is.
		int level = getIntent().getIntExtra(EXTRA_LEVEL, EXTRA_LEVEL_USER);
		if (level == EXTRA_LEVEL_USER) {
			for (int viewId : getUserGoneViews())
				findViewById(viewId).setVisibility(View.GONE);
			for (int viewId : getUserDisabledViews())
				findViewById(viewId).setEnabled(false);
		} else if(level == EXTRA_LEVEL_ADMIN) {
			for (int viewId : getUserGoneViews())
				findViewById(viewId).setVisibility(View.VISIBLE);
			for (int viewId : getUserDisabledViews())
				findViewById(viewId).setEnabled(true);
		}
	}
	
	/** Views that are disabled in User mode. */
	protected int[] getUserDisabledViews() {
		return new int[0];
	}

	/** Views that are removed in User mode. */
	protected int[] getUserGoneViews() {
		return new int[0];
	}
}
