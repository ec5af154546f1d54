/*
 * Screen for setting up an external activity datasource: it shows whether the source is enabled,
 * how many of its entries are stored, and buttons to enable, disable, wipe local data, start a
 * full sync or open the companion app. Every view update goes through handleDataOrStateChange,
 * which is driven by the shared mRkDs from onCreate, onResume, the preference listener, the local
 * broadcast receiver, the auth dialog callback and the finished OAuth callback task. The listener
 * and receiver are only active between onResume and onPause. A help overlay is positioned once
 * after the first layout pass and shown automatically on the first visit.
 */
package no.garvavo.diabetesdiary.extdatasource;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

/**
 * Implements the dialog listener so that AuthInfoDialogFragment can return the chosen sync start
 * time through onSyncStartTimeSelectedInDialog.
 */
public class ExternalDataRunkeeperSetupActivity extends AppCompatActivity implements AuthInfoDialogFragment.OnEnableDialogClickListener
{

	/**
	 * Key of a default-preferences boolean that records that the help overlay has already been
	 * shown automatically once.
	 */
	private final String RUNKEEPER_POPUP_DIALOG_HASRUN_PREF_NAME = "RUNKEEPER_POPUP_DIALOG_HASRUN_PREF_NAME";

	public static final int DIALOG_ID_START_RUNKEEPER_AUTH_INFO = 10000;

	/**
	 * Shared by every click listener, the preference listener and the receiver, so all of them act
	 * on the same datasource instance created in onCreate.
	 */
	private RunkeeperActivityDatasource mRkDs = null;

	/**
	 * Maps each described view's id to the id of the help layout drawn over it; setupHelpView
	 * walks this map to place the layouts.
	 */
	private final SparseIntArray mHelpViewMapping = new SparseIntArray()
	{
		{
			put(R.id.ext_runkeepersrc_layout, R.id.ext_runkeepersrc_layout_help);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ext_datasource_runkeeper_help_wrapper);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mRkDs = new RunkeeperActivityDatasource(this);

		// Fills labels and buttons from the current datasource state before any listener exists,
		// so the first frame already shows the right state.
		handleDataOrStateChange(mRkDs);

		((TextView) findViewById(R.id.ext_runkeepersrc_name_label)).setText(
				mRkDs.mOAuthSource.mDisplayName);

		((TextView) findViewById(R.id.ext_runkeepersrc_name_label)).setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override public boolean onLongClick(View v)
					{
						((EditText) findViewById(
								R.id.runkeeper_statustext_textview)).setVisibility(View.VISIBLE);
						// Returning false leaves the long click unconsumed, so other handling of
						// the event still runs after the hidden status text is revealed.
						return false;
					}
				});

		((ImageButton) findViewById(R.id.runkeeper_start_btn)).setOnClickListener(
				new OnClickListenerStats(
						(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
						"RunkeeperButton")
				{
					@Override public void onClick(View v)
					{
						// The launch intent is null when the package is not installed; the
						// activity query also covers an intent that resolves to nothing, and
						// either case shows the install toast instead of starting the app.
						PackageManager pm = getPackageManager();
						Intent launchIntent = pm.getLaunchIntentForPackage(
								"com.fitnesskeeper.runkeeper.pro");
						boolean isIntentSafe = false;

						if (launchIntent != null)
						{
							List<ResolveInfo> activities = pm.queryIntentActivities(
									launchIntent, 0);
							isIntentSafe = activities.size() > 0;
						}

						if (isIntentSafe)
						{
							startActivity(launchIntent);
						}
						else
						{
							Toast.makeText(ExternalDataRunkeeperSetupActivity.this, getString(
									R.string.external_datasource_runkeeper_please_install), Toast.LENGTH_LONG)
									.show();
						}
					}
				});

		// Help layouts are placed using window positions and measured sizes, which are only valid
		// after layout, so the first-run check waits for a global layout pass.
		final View rootView = findViewById(android.R.id.content);
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
						ExternalDataRunkeeperSetupActivity.this);
				if (!sp.getBoolean(RUNKEEPER_POPUP_DIALOG_HASRUN_PREF_NAME, false))
				{
					showHelp(true, true);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(RUNKEEPER_POPUP_DIALOG_HASRUN_PREF_NAME, true);
					// commit writes synchronously, so the flag is stored before the overlay can be
					// dismissed and will not trigger again on the next visit.
					editor.commit();
				}
				// Removing the listener makes this run once; global layout fires on every
				// relayout, and without removal the preference would be re-read each time.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		};
		vto.addOnGlobalLayoutListener(listener);

		// Handles an OAuth callback URI when the activity is started fresh by it; later callbacks
		// arrive through onNewIntent directly.
		onNewIntent(getIntent());
	}

	/**
	 * Keeps the UI updated when the datasource's status text, state or
	 * error flag changes in the shared preferences.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener()
			{

				@Override public void onSharedPreferenceChanged(SharedPreferences sp, String key)
				{

					// Status text, run-state and error keys are each built from a shared prefix
					// plus the datasource's queue name, so only changes to this datasource's keys
					// touch the UI.
					if (key.equalsIgnoreCase(
							RunkeeperActivityDatasource.EXTSRC_STATUS_STRING_PREFIX + RunkeeperActivityDatasource.sQName))
					{
						((TextView) findViewById(
								R.id.runkeeper_statustext_textview))
								.setText(sp.getString(key, RunkeeperActivityDatasource.EXTSRC_STATUS_STRING_DEFAULT));

					}
					else if (key.equals(
							RunkeeperActivityDatasource.PREF_NAME_EXTSRC_STATE_PREFIX + RunkeeperActivityDatasource.sQName))
					{
						// A state change can alter the label, indicator and both buttons at once,
						// so the whole view is rebuilt rather than a single field.
						handleDataOrStateChange(mRkDs);
					}
					else if (key.equalsIgnoreCase(
							ExternalDatasource.PREF_NAME_EXTSRC_HAS_ERROR_PREFIX + RunkeeperActivityDatasource.sQName) &&
							sp.getBoolean(key, true))
					{
						// The default of true means that a missing error flag also reveals the
						// status text.
						showStatusTextView();
					}
				}
			};

	public void showStatusTextView()
	{
		((EditText) findViewById(R.id.runkeeper_statustext_textview)).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Updates the status label, indicator and buttons when the datasource
	 * changes state or its stored data changes.
	 */
	private void handleDataOrStateChange(final RunkeeperActivityDatasource rkDs)
	{
		TextView datasourceStatusText = (TextView) findViewById(R.id.ext_runkeepersrc_status_label);
		Button actionButton = (Button) findViewById(R.id.runkeepersrc_toggle_enable_btn);
		Button deleteButton = (Button) findViewById(R.id.runkeepersrc_toggle_wipedata_btn);

		// The entry count decides whether the second button offers wiping data; when the source is
		// enabled and the count is zero or less, it offers a full sync instead.
		int numEntries = rkDs.countAllEntriesForDatasource();
		TextView entriesTextView = (TextView) findViewById(R.id.ext_runkeepersrc_activities_label);
		String itemsStored = getString(R.string.external_datasource_items_stored);

		entriesTextView.setText(numEntries + " " + String.format(itemsStored,
				"RunKeeper", getString(R.string.app_name)));

		ImageView statusIndicator =
				(ImageView) findViewById(R.id.ext_runkeepersrc_status_indicator);

		if (numEntries > 0)
		{
			deleteButton.setEnabled(true);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setText(getString(R.string.external_datasource_flush_all_data));
			deleteButton.setOnClickListener(
					new OnClickListenerStats(
							(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
							"RemoveLocalData")
					{
						@Override public void onClick(View v)
						{
							rkDs.clearAllDatasourceRecordsFromDb();
						}
					});
		}
		else
		{
			deleteButton.setEnabled(false);
			deleteButton.setVisibility(View.INVISIBLE);
		}

		// The checks below run in sequence and each later matching state overwrites the text or
		// listeners set before it; for example a source in the enabling state first gets the
		// disabled text and then has it replaced by the enabling text and a cancel listener.
		if (rkDs.hasState(ExternalDatasource.EXTSRC_RUNSTATE_ENABLED))
		{
			datasourceStatusText.setText(R.string.external_datasource_enabled);
			actionButton.setText(R.string.external_datasource_disable);
			statusIndicator.setImageResource(R.drawable.presence_online);
			actionButton.setOnClickListener(
					new OnClickListenerStats(
							(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
							"Disable")
					{
						@Override public void onClick(View v)
						{
							// A running sync is first moved to the cancelling state before the
							// current runnable is cancelled and the source disabled.
							if (rkDs.hasState(
									ExternalDatasource.EXTSRC_RUNSTATE_SYNCING_DATA))
							{
								rkDs.setState(
										ExternalDatasource.EXTSRC_RUNSTATE_CANCELLING_SYNC);
							}
							rkDs.cancelCurrentRunnable();
							rkDs.disable(false);
						}
					});

			if (numEntries <= 0)
			{
				deleteButton.setEnabled(true);
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setText(getString(R.string.external_datasource_full_sync));
				deleteButton.setOnClickListener(
						new OnClickListenerStats(
								(DiabetesDiaryApplication) getApplication(),
								getClass().getSimpleName(), "FetchActivities")
						{

							@Override public void onClick(View v)
							{
								rkDs.syncAllRecordsToDb();
							}
						});
			}
		}
		else
		{
			datasourceStatusText.setText(R.string.external_datasource_disabled);
			actionButton.setText(R.string.external_datasource_enable);
			statusIndicator.setImageResource(R.drawable.presence_offline);
			actionButton.setOnClickListener(
					new OnClickListenerStats(
							(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
							"EnableAuthInfo")
					{
						@Override public void onClick(View v)
						{
							showAuthInfoDialog();
						}
					});
		}
		if (rkDs.hasState(ExternalDatasource.EXTSRC_RUNSTATE_ENABLING))
		{
			datasourceStatusText.setText(R.string.external_datasource_enabling);
			actionButton.setText(R.string.external_datasource_cancel_enable);
			actionButton.setOnClickListener(
					new OnClickListenerStats(
							(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
							"CancelEnabling")
					{
						@Override public void onClick(View v)
						{
							rkDs.cancelEnabling();
						}
					});
		}

		// Syncing, cancelling and flushing all hide and disable the second button, overriding the
		// wipe or full-sync setup above, so no second data operation can be started from here
		// while one runs.
		if (rkDs.hasState(ExternalDatasource.EXTSRC_RUNSTATE_SYNCING_DATA))
		{
			datasourceStatusText.setText(R.string.external_datasource_syncing);
			deleteButton.setVisibility(View.INVISIBLE);
			deleteButton.setEnabled(false);
		}
		
		if (rkDs.hasState(ExternalDatasource.EXTSRC_RUNSTATE_CANCELLING_SYNC))
		{
			datasourceStatusText.setText(R.string.external_datasource_cancelling_sync);
			deleteButton.setVisibility(View.INVISIBLE);
			deleteButton.setEnabled(false);
		}

		if (rkDs.hasState(ExternalDatasource.EXTSRC_RUNSTATE_FLUSHING_DATA))
		{
			datasourceStatusText.setText(R.string.external_datasource_flushing);
			deleteButton.setVisibility(View.INVISIBLE);
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * Shows the authorisation info dialog.
	 */
	private void showAuthInfoDialog()
	{
		FragmentManager ft = getSupportFragmentManager();
		AuthInfoDialogFragment df = new AuthInfoDialogFragment();
		// The dialog reports back through onSyncStartTimeSelectedInDialog on this activity.
		df.show(ft, "showauthinfodialog_fragment");
	}

	/**
	 * Called when a sync start time was selected in the auth info dialog.
	 * Stores it as the sync start limit and enables the datasource.
	 * 
	 * @param startTime   The selected sync start time.
	 */
	@Override
	public void onSyncStartTimeSelectedInDialog(Date startTime)
	{
		// The start limit is stored in epoch milliseconds before enabling, so the source has its
		// limit when enabling begins.
		mRkDs.putSyncStartLimit(startTime.getTime());
		mRkDs.enableSource();
		handleDataOrStateChange(mRkDs);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The callback URI carries the queue name; the saved token is looked up under
		// "oauth_token_" plus that name and must equal a fixed marker before the callback is
		// processed.
		Uri callbackUri = intent.getData();
		final String qName = OAuthHandler.getQNameFromUri(callbackUri);
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		String oT = prefs.getString(
				"oauth_token_" + qName, "token not set");
		if (qName != null && oT.equals("waITautH"))
		{
			// Params must be passed in the order Activity, SharedPreferences, Intent, matching the
			// casts in doInBackground; handleCallbackIntent runs off the main thread.
			new AsyncTask<Object, Integer, String>()
			{

				SharedPreferences prefs;

				@Override
				protected String doInBackground(Object... params)
				{
					Activity activity = (Activity) params[0];
					prefs = (SharedPreferences) params[1];
					Intent callbackIntent = (Intent) params[2];
					return OAuthHandler.handleCallbackIntent(activity, callbackIntent);
				}

				// Runs on the main thread; only a non-empty result replaces the stored token and
				// marks the source enabled, but the views are refreshed in either case so a failed
				// attempt is also reflected.
				protected void onPostExecute(String result)
				{
					if (result != null && result.length() > 0)
					{
						SharedPreferences.Editor e = prefs.edit();
						e.putString("oauth_token_" + qName, result);
						e.commit();
						mRkDs.setEnabled();
					}

					handleDataOrStateChange(mRkDs);
				}
			}.execute(this, prefs, intent);
		}

	}

	/**
	 * Rebuilds the views whenever the data-changed broadcast arrives, for example after a sync or
	 * wipe changes the stored entry count.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			handleDataOrStateChange(mRkDs);
		}
	};

	@Override public void onResume()
	{
		super.onResume();
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(this);
		// Registration here is paired with unregistration in onPause, so updates only reach a
		// visible activity.
		sp.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
		((TextView) findViewById(
				R.id.runkeeper_statustext_textview))
				.setText(sp.getString(
						ExternalDatasource.EXTSRC_STATUS_STRING_PREFIX + RunkeeperActivityDatasource.sQName, RunkeeperActivityDatasource.EXTSRC_STATUS_STRING_DEFAULT));

		handleDataOrStateChange(mRkDs);

		LocalBroadcastManager.getInstance(this).
				registerReceiver(mBroadcastReceiver,
						new IntentFilter("no.garvavo.diabetesdiary.action.RUNKEEPER_DATA_CHANGED"));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onBackPressed()
	{
		// mRetainShowHelp is true while the overlay is visible, so back first closes the help and
		// only a second press leaves the screen.
		if (mRetainShowHelp)
			showHelp(false);
		else
			super.onBackPressed();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu_runkeeper_setup, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The menu help item shows the overlay without its OK button; home finishes the activity;
		// both cases still fall through to the superclass handler.
		if (id == R.id.menu_help)
			showHelp(true);
		if (id == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Positions each help layout over the view it describes by adding that
	 * view's window position and measured size to the help layout's
	 * parameters, and sets up the help overlay's click listeners. Runs once.
	 */
	private boolean mHelpViewSetupOnce = false;

	/**
	 * Offsets are added to the existing layout parameters, so a second run would double them; for
	 * example a help layout with leftMargin 8 over a view at x 40 and width 200 becomes leftMargin
	 * 48 and gets width plus 200, and a rerun would give leftMargin 88.
	 */
	private void setupHelpView()
	{
		if (mHelpViewSetupOnce)
		{
			return;
		}
		else
		{
			mHelpViewSetupOnce = true;
		}

		for (int i = 0; i < mHelpViewMapping.size(); i++)
		{
			Integer viewId = mHelpViewMapping.keyAt(i);
			View btnHelp = findViewById(viewId);

			LinearLayout llHelp =
					(LinearLayout) findViewById(mHelpViewMapping.get(viewId));
			RelativeLayout.LayoutParams lpHelp =
					(RelativeLayout.LayoutParams) llHelp.getLayoutParams();
			int[] loc = new int[2];
			btnHelp.getLocationInWindow(loc);
			// The help layout is assumed to sit in a RelativeLayout; window coordinates are used
			// so the offset matches where the described view is actually drawn.
			lpHelp.leftMargin += loc[0];
			lpHelp.width += btnHelp.getMeasuredWidth();
			lpHelp.height += btnHelp.getMeasuredHeight();
			llHelp.setLayoutParams(lpHelp);
		}

		((RelativeLayout) findViewById(R.id.help_overlay)).setOnClickListener(
				new OnClickListenerStats(
						(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
						"ShowHelp")
				{
					@Override
					public void onClick(View v)
					{
						showHelp(false);
					}
				});

		((TextView) findViewById(R.id.ext_runkeepersrc_desc_play_url)).setOnClickListener(
				new OnClickListenerStats(
						(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
						"OpenPlayStore")
				{
					@Override
					public void onClick(View v)
					{
						openHelpUrl("https://play.google.com/store/apps/details?id=com.fitnesskeeper.runkeeper.pro");
					}
				});

		((TextView) findViewById(R.id.ext_runkeepersrc_desc_homepage_url)).setOnClickListener(
				new OnClickListenerStats(
						(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
						"OpenRunkeeperWeb")
				{
					@Override
					public void onClick(View v)
					{
						openHelpUrl("http://www.runkeeper.com");
					}
				});

		((Button) findViewById(R.id.ext_runkeepersrc_desc_button_ok)).setOnClickListener(
				new OnClickListenerStats(
						(DiabetesDiaryApplication) getApplication(), getClass().getSimpleName(),
						"ShowHelp")
				{
					@Override
					public void onClick(View v)
					{
						showHelp(false);
					}
				});
	}

	/**
	 * Tracks whether the help overlay is currently shown; onBackPressed reads it to decide whether
	 * back closes help or leaves the screen.
	 */
	private boolean mRetainShowHelp = false;

	/**
	 * Showing the overlay runs setupHelpView first so the layouts are positioned; the OK button
	 * appears only when showOkButton is true, which is the case on the automatic first-run
	 * display.
	 */
	private void showHelp(final boolean enabled, final boolean showOkButton)
	{

		if (enabled)
		{
			setupHelpView();
			((RelativeLayout) findViewById(R.id.help_overlay)).setVisibility(View.VISIBLE);
			Button b = (Button) findViewById(R.id.ext_runkeepersrc_desc_button_ok);
			if (showOkButton)
			{
				b.setVisibility(View.VISIBLE);
			}
			else
			{
				b.setVisibility(View.GONE);
			}
		}
		else
		{
			((RelativeLayout) findViewById(R.id.help_overlay)).setVisibility(View.GONE);
		}
		// Set on both paths so the flag always follows the overlay's visibility.
		mRetainShowHelp = enabled;
	}

	/**
	 * Used by the menu, overlay tap, OK button and back press, none of which need the OK button
	 * shown.
	 */
	private void showHelp(final boolean enabled)
	{
		showHelp(enabled, false);
	}

	private void openHelpUrl(String location)
	{
		// Opens the URL with whichever app handles ACTION_VIEW for it, typically a browser or
		// store app.
		Intent urlLocation = new Intent(Intent.ACTION_VIEW);
		urlLocation.setData(Uri.parse(location));
		startActivity(urlLocation);
	}
}
