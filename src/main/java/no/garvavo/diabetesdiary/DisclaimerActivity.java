package no.garvavo.diabetesdiary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

/**
 * Shows the disclaimer either as the first-start screen (EXTRA_FIRST_START true) or as an ordinary
 * screen with an Up button.
 */
public class DisclaimerActivity extends DiabetesDiaryActivity {
	
	public static final String EXTRA_FIRST_START = "FIRST_START";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		((DiabetesDiaryApplication)getApplication()).trackScreenView(getClass().getName(), getClass().getName());
		setContentView(R.layout.disclaimer_activity);

		((Button) findViewById(R.id.first_start_ok_button)).setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				
				SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(DisclaimerActivity.this).edit();
				settings.putBoolean(getResources().getString(R.string.pref_show_firststartscreen_key), false);
				// commit() writes synchronously, so the flag is stored before checkStartup() runs.
				settings.commit();
				
				DisclaimerActivity.this.setResult(RESULT_OK);
				DisclaimerActivity.this.finish();
				// finish() only requests closing, so this call still runs.
				DisclaimerActivity.this.checkStartup();
			}
		});
		
		// A missing extra means ordinary mode.
		final boolean firstStart = getIntent().getBooleanExtra(EXTRA_FIRST_START, false);
		
		/*	
		 * a) if we show the screen on first start, we need to hide the action bar, so the user sees only the content. 
		 * b) otherwise we do ordinary thing: create an action bar with home button (and back arrow)
		 * 	disable first start screen mode header views
		 * 
		 */
		
		ActionBar actionBar = getSupportActionBar();
		
		if (firstStart) {
			actionBar.hide();
		}		
		else {
			actionBar.setDisplayHomeAsUpEnabled(true);
			findViewById(R.id.header_container).setVisibility(View.GONE);			
			findViewById(R.id.first_start_igotit_text).setVisibility(View.GONE);
			findViewById(R.id.ok_button).setVisibility(View.GONE);
			findViewById(R.id.ok_text).setVisibility(View.GONE);		
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED and leaves the first-start flag unchanged. Only the OK
		// button clears it and reports RESULT_OK.
		setResult(RESULT_CANCELED);
		super.onBackPressed();	
	}
	
	

}
