/*
 * Builds the About screen: it records a screen view, then fills each text view from package info
 * or the default shared preferences. Each value is appended to the view's layout text, or the view
 * is hidden when the value is missing or empty. A tap on the disclaimer link records a click and
 * opens DisclaimerActivity.
 */
package no.garvavo.diabetesdiary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

public class AboutActivity extends DiabetesDiaryActivity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((DiabetesDiaryApplication)getApplication()).trackScreenView(getClass().getName(), getClass().getName());
		
		// The layout must be set before the findViewById calls below, or those lookups return
		// null.
		setContentView(R.layout.about);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set version number.
		TextView versionNameView = (TextView) findViewById(R.id.version_name);
		// Stays null if the package lookup fails, which hides the version line instead of showing
		// "null".
		String versionName = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (versionName != null) {
			// The suffix in parentheses is a fixed eight-character string, so it does not change
			// with the installed package.
			String commitHash = "dca69481".substring(0, Math.min(8, 8)); // Use first 8 chars = enough to uniquely identify.
			versionNameView.setText(versionNameView.getText() + ": " + versionName + " (" + commitHash + ")");
		} else {
			versionNameView.setVisibility(View.GONE);
		}

		// Set kit id.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		TextView kitIdView = (TextView) findViewById(R.id.kit_id);
		// With an empty default, a missing preference and an empty value both hide the kit line.
		String kitId = sharedPref.getString(getResources().getString(R.string.pref_kitid_key), "");
		if (kitId.length()>0) {
			kitIdView.setText(kitIdView.getText() + ": " + kitId);
		} else {
			kitIdView.setVisibility(View.GONE);
		}

		TextView projectSupportView = (TextView) findViewById(R.id.project_support_id);
		String projectSupportEmail = sharedPref.getString("projectSupport", "");
		if (projectSupportEmail.equals(""))
			projectSupportView.setVisibility(View.GONE);
		else
			projectSupportView.setText(projectSupportView.getText() + " " + projectSupportEmail);

		TextView projectUrlView = (TextView) findViewById(R.id.project_url_id);
		String projectUrl = sharedPref.getString("projectUrl", "");
		if (projectUrl.equals(""))
			projectUrlView.setVisibility(View.GONE);
		else
			projectUrlView.setText(projectUrlView.getText() + projectUrl);

		
		View disclaimerView = findViewById(R.id.about_disclaimer_link);
		disclaimerView.setOnClickListener(new OnClickListenerStats((DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(), "StartAboutActivity") {	    			
			@Override
			public void onClick(View v) {
				// The click is recorded before the disclaimer screen is launched.
				trackClick();
				startActivity(new Intent(AboutActivity.this, DisclaimerActivity.class));
			}
		});
		
	}

}
