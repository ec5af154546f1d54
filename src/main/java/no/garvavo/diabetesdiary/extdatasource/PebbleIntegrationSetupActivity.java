/*
 * Builds the screen that configures the diary's Pebble watch integration: connection status, data
 * import, step counter precision and limit, notification timings and a three-cell watch layout
 * grid. onCreate wires each control, registers PebbleKit receivers for connect, disconnect, data
 * and ack, then calls checkPebble, which starts the watch app and sends a request. The watch
 * reply, handled in the data receiver, fills the controls from its config bytes, enables them and
 * starts a PebbleRequestTask that compares the store version with the watch version. Control
 * changes write into the shared mPbDs and call sendConfig while a progress bar shows, and the ack
 * handler hides that bar again. The steps limit and a first-run help flag live in the default
 * shared preferences.
 */
package no.garvavo.diabetesdiary.extdatasource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.triggertrap.seekarc.SeekArc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.dragdrop.DragController;
import no.garvavo.diabetesdiary.dragdrop.DragDropPresenter;
import no.garvavo.diabetesdiary.dragdrop.DragSource;
import no.garvavo.diabetesdiary.dragdrop.DropTarget;
import no.garvavo.diabetesdiary.dragdrop.ImageCell;
import no.garvavo.diabetesdiary.dragdrop.ImageCellAdapter;
import no.garvavo.diabetesdiary.statsTools.OnClickListenerStats;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PebbleIntegrationSetupActivity extends AppCompatActivity
		implements View.OnLongClickListener, View.OnClickListener,
		DragDropPresenter, View.OnTouchListener
{

	/**
	 * Shared preferences key for the step limit, stored as seekbar progress * 50 + 50; readers in
	 * this class default to 500 when it is absent.
	 */
	public static final String PEBBLE_DATASOURCE_STEPS_LIMIT = "PEBBLE_DATASOURCE_STEPS_LIMIT";

	/**
	 * Preference flag set once the help overlay has been shown automatically; while it is true,
	 * the first-layout listener no longer opens help.
	 */
	private static final String PEBBLE_POPUP_DIALOG_HASRUN_PREF_NAME = "PEBBLE_POPUP_DIALOG_HASRUN_PREF_NAME";
	/**
	 * Created in onCreate before any listener can fire; every configuration control writes its
	 * setting here and then calls sendConfig, and the data receiver loads watch config into it.
	 */
	private PebbleDatasource mPbDs = null;
	/**
	 * Selects the drag trigger: when true, a long click starts a drag and touch-down does not;
	 * when false, onTouch starts a drag on ACTION_DOWN.
	 */
	private boolean mLongClickStartsDrag = false;
	private DragController mDragController;
	private GridView mGridView;
	/**
	 * Kept so onDestroy can cancel the store version check; a new task replaces it on each
	 * accepted watch reply.
	 */
	private PebbleRequestTask mPebbleRequestTask = null;

	/**
	 * The four receivers are registered on the application context in onCreate and unregistered
	 * from it in onDestroy.
	 */
	private BroadcastReceiver mPebbleDataReceiver = null;
	private BroadcastReceiver mPebbleDisconnectedReceiver = null;
	private BroadcastReceiver mPebbleConnectedReceiver = null;
	private BroadcastReceiver mPebbleAckReceiver = null;

	/**
	 * Version reported by the watch under key 12; onPostExecute compares the store version against
	 * it.
	 */
	private int mWatchVersion;
	private int mAppStoreVersion;

	/**
	 * Maps a content view id to the help panel that setupHelpView resizes to cover that view.
	 */
	private final SparseIntArray mHelpViewMapping = new SparseIntArray()
	{
		{
			put(R.id.pebble_integration_layout, R.id.pebble_layout_help);
		}
	};

	/**
	 * Enables both seek arcs only when both are fully inside the scroll view's visible area; if
	 * either is even partly clipped, both are disabled.
	 */
	private ViewTreeObserver.OnScrollChangedListener mScrollChangeListener =
		new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				ScrollView mainScrollView = (ScrollView)findViewById(R.id.scrollViewPebble);

				SeekArc getoff =
					(SeekArc)findViewById(R.id.pebble_notification_getoff_seek);
				SeekArc sensitive =
					(SeekArc)findViewById(R.id.pebble_notification_sensitivity_seek);
				Rect getoffRect =
					new Rect(0, 0, getoff.getWidth(), getoff.getHeight());
				Rect sensitiveRect =
					new Rect(0, 0, sensitive.getWidth(), sensitive.getHeight());
				Rect getoffRectVisible = new Rect(getoffRect);
				Rect sensitiveRectVisible = new Rect(sensitiveRect);

				// getChildVisibleRect shrinks the copied rect to the part actually visible, so an
				// unchanged size means the arc is fully shown.
				mainScrollView.getChildVisibleRect(getoff, getoffRectVisible,
					null
				);
				mainScrollView.getChildVisibleRect(sensitive,
					sensitiveRectVisible, null
				);

				if (getoffRectVisible.height() >= getoffRect.height() &&
						getoffRectVisible.width() >= getoffRect.width() &&
						sensitiveRectVisible.height() >=
								sensitiveRect.height() &&
						sensitiveRectVisible.width() >= sensitiveRect.width())
				{
					getoff.setEnabled(true);
					sensitive.setEnabled(true);
				} else
				{
					getoff.setEnabled(false);
					sensitive.setEnabled(false);
				}
			}
		}
	;
	/**
	 * Guards setupHelpView, which adds to layout params with +=, so the panels are not enlarged
	 * again on later calls.
	 */
	private boolean mHelpViewSetupOnce = false;
	/**
	 * True while the help overlay is visible; onBackPressed reads it to close help instead of
	 * leaving the activity.
	 */
	private boolean mRetainShowHelp = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DiabetesDiaryApplication application =
			(DiabetesDiaryApplication)getApplication();
		application.trackScreenView(getClass().getName(), getClass().getName());

		setContentView(R.layout.pebble_help_wrapper);

		// Must follow setContentView, because handleDataOrStateChange looks up views and reads the
		// run state of this datasource.
		mPbDs = new PebbleDatasource(this);
		handleDataOrStateChange(mPbDs);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		// Setup drag and drop grid
		mDragController = new DragController(this);
		mGridView = (GridView)findViewById(R.id.pebble_screen_config);
		// The grid cells become ImageCells backed by the DragController, and the data receiver and
		// enableConfiguration later address them as children 0 to 2.
		if (mGridView != null)
		{
			mGridView.setAdapter(new ImageCellAdapter(this, mDragController));
		}

		// Listener for scroll to input components depending on if they are visible in dialog
		ScrollView mainScrollView = (ScrollView)findViewById(R.id.scrollViewPebble);
		// The scroll listener keeps the arcs disabled until they are fully visible; both also
		// start disabled below.
		ViewTreeObserver vto = mainScrollView.getViewTreeObserver();
		vto.addOnScrollChangedListener(mScrollChangeListener);

		// Setup notification seekbar view
		final SeekArc notificationGetoffTimeSeek =
			(SeekArc)findViewById(R.id.pebble_notification_getoff_seek);
		final TextView mSeekArcProgress =
			(TextView)findViewById(R.id.pebble_notification_progress);
		final SeekArc notificationSensitivitySeek =
			(SeekArc)findViewById(R.id.pebble_notification_sensitivity_seek);

		// touchListener stops the parent from intercepting touches, so dragging the arc does not
		// scroll the page.
		notificationGetoffTimeSeek.setOnTouchListener(
				touchListener);
		notificationGetoffTimeSeek.setOnSeekArcChangeListener(
				new SeekArc.OnSeekArcChangeListener()
				{

					@Override
					public void onStopTrackingTouch(SeekArc seekArc)
					{
						// Show progress
						((LinearLayout)findViewById(R.id.pebble_progressbar_view)).setVisibility(View
								.VISIBLE);
						((TextView)findViewById(R.id.pebble_progressbar_label)).setText(getResources()
								                                                               .getString(R
										                                                                          .string
													                                                                          .pebble_configuration_sending_label));

						// Both values are sent together whichever arc moved; progress p maps to p
						// * 5 + 15, so 0 gives 15 and the max of 33 gives 180.
						mPbDs.setNotificationSensitiveInterval(
								notificationSensitivitySeek.getProgress() * 5
								+ 15);
						mPbDs.setNotificationGetOffTime(
								notificationGetoffTimeSeek.getProgress() * 5
								+ 15);
						mPbDs.sendConfig();

						mSeekArcProgress.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onStartTrackingTouch(SeekArc seekArc)
					{
						mSeekArcProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onProgressChanged(SeekArc seekArc,
							int progress, boolean fromUser)
					{
						// Keeps sensitivity at or below get-off: lowering get-off to 4 while
						// sensitivity is 6 pulls sensitivity down to 4.
						if (progress < notificationSensitivitySeek.getProgress())
						{
							notificationSensitivitySeek.setProgress(progress);
						}
						// Passes progress * 5 without the offset, because setNotificationText adds
						// the 15 itself.
						setNotificationText(progress * 5, notificationSensitivitySeek.getProgress() * 5);

						mSeekArcProgress.setText(
								String.valueOf(progress * 5 + 15));
					}
				}
		);
		notificationSensitivitySeek.setOnTouchListener(touchListener);
		notificationSensitivitySeek.setOnSeekArcChangeListener(
				new SeekArc.OnSeekArcChangeListener()
				{

					@Override
					public void onStopTrackingTouch(SeekArc seekArc)
					{
						// Show progress
						((LinearLayout)findViewById(R.id.pebble_progressbar_view)).setVisibility(View
								.VISIBLE);
						((TextView)findViewById(R.id.pebble_progressbar_label)).setText(getResources()
								                                                               .getString(R
										                                                                          .string
													                                                                          .pebble_configuration_sending_label));

						mPbDs.setNotificationGetOffTime(
								notificationGetoffTimeSeek.getProgress() * 5 +
										15);
						mPbDs.setNotificationSensitiveInterval(
								notificationSensitivitySeek.getProgress() * 5
								+ 15);
						mPbDs.sendConfig();

						mSeekArcProgress.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onStartTrackingTouch(SeekArc seekArc)
					{
						mSeekArcProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onProgressChanged(SeekArc seekArc,
							int progress, boolean fromUser)
					{
						// Mirror of the get-off rule: raising sensitivity above get-off pushes
						// get-off up to match, so get-off is never less than sensitivity.
						if (progress > notificationGetoffTimeSeek.getProgress())
						{
							notificationGetoffTimeSeek.setProgress(progress);
						}
						setNotificationText(notificationGetoffTimeSeek.getProgress() * 5,
								progress * 5
						);

						mSeekArcProgress.setText(
								String.valueOf(progress * 5 + 15));
					}
				}
		);

		notificationGetoffTimeSeek.setArcRotation(180);
		// A max of 33 with the * 5 + 15 mapping limits both values to 15..180 in steps of 5.
		notificationGetoffTimeSeek.setMax(33);
		notificationGetoffTimeSeek.setEnabled(false);

		notificationSensitivitySeek.setArcRotation(180);
		notificationSensitivitySeek.setMax(33);
		notificationSensitivitySeek.setEnabled(false);

		// Setup seekbar view
		SeekBar seekBar =
			(SeekBar)findViewById(R.id.pebble_step_counter_sensitivity_seekbar);
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Show progress
						((LinearLayout)findViewById(R.id.pebble_progressbar_view)).setVisibility(View
								.VISIBLE);
						((TextView)findViewById(R.id.pebble_progressbar_label)).setText(getResources()
								                                                               .getString(R
										                                                                          .string
													                                                                          .pebble_configuration_sending_label));

						// Precision is the raw seekbar progress, with no scaling, and the data
						// receiver sets the progress back from the same value.
						mPbDs.setStepCounterPrecision(seekBar.getProgress());
						mPbDs.sendConfig();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						((TextView)findViewById(R.id.pebble_step_counter_sensitivity_value)).setText(
								String.valueOf(progress));
					}
				}
		);

		// Limit number of steps from pebble watch
		((SeekBar)findViewById(R.id.pebble_step_counter_limit)).setOnSeekBarChangeListener
				(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						SharedPreferences pref =
							PreferenceManager.getDefaultSharedPreferences(PebbleIntegrationSetupActivity.this);
						SharedPreferences.Editor sharedPrefEditor = pref.edit();
						// Stored limit = progress * 50 + 50, so progress 9 stores 500. The read
						// side sets progress to (limit - 50) / 50.
						sharedPrefEditor.putInt(PEBBLE_DATASOURCE_STEPS_LIMIT,
								seekBar.getProgress() * 50 + 50
						);
						// commit writes synchronously, so handleDataOrStateChange reads the new
						// limit if the import box is toggled right after.
						sharedPrefEditor.commit();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						((TextView)findViewById(R.id.pebble_step_counter_limit_text)).setText(
								String.valueOf(progress * 50 + 50));
					}
				}
				);

		((SeekBar)findViewById(R.id.pebble_step_counter_sensitivity_seekbar)).setEnabled(
				false);

		// Setup notification checkbox
		((CheckBox)findViewById(R.id.pebble_integration_enable_notification)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// Show progress
						((LinearLayout)findViewById(R.id.pebble_progressbar_view)).setVisibility(View
								.VISIBLE);
						((TextView)findViewById(R.id.pebble_progressbar_label)).setText(getResources()
								                                                               .getString(R
										                                                                          .string
													                                                                          .pebble_configuration_sending_label));

						// Runs for programmatic changes too, so when the data receiver checks the
						// box, the config is sent again.
						mPbDs.setNotificationEnabled(isChecked);
						mPbDs.sendConfig();
					}
				}
		);

		((ImageButton)findViewById(R.id.pebble_store_btn)).setOnClickListener(
				new OnClickListenerStats((DiabetesDiaryApplication)getApplication(),
						getClass().getSimpleName(), "PebbleIntegration"
				)
				{
					@Override
					public void onClick(View v)
					{
						// Looks for any activity that handles the pebble appstore URI; if none
						// resolves, a toast asks the user to install the Pebble app.
						PackageManager pm = getPackageManager();
						final String uri =
							"pebble://appstore/YOUR_PEBBLE_APP_ID";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(uri));
						// setFlags replaces all flags and addFlags then adds to them, so the
						// intent carries both CLEAR_TASK and NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						List<ResolveInfo> activities =
							pm.queryIntentActivities(i, 0);

						boolean isIntentSafe = activities.size() > 0;

						if (isIntentSafe)
						{
							startActivity(i);
						} else
						{
							Toast.makeText(PebbleIntegrationSetupActivity.this,
									getString(R.string
											.pebble_integration_please_install
									), Toast.LENGTH_LONG
							).show();
						}
					}
				}
		);

		// Make sure layout of this activity is loaded before trying to show
		// full-view hidden help as view-metadata is required.
		final View rootView = findViewById(android.R.id.content); // top-most
		// container id
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					// Waits for the first layout because setupHelpView needs measured sizes and
					// window positions of the wrapped views.
					public void onGlobalLayout()
					{
						// Show popup
						SharedPreferences pref =
							PreferenceManager.getDefaultSharedPreferences(PebbleIntegrationSetupActivity.this);

						// Check if popup has been shown before
						Boolean hasRun =
							pref.getBoolean(PEBBLE_POPUP_DIALOG_HASRUN_PREF_NAME
									, false
							);
						if (!hasRun)
						{
							showHelp(true, true);

							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean(PEBBLE_POPUP_DIALOG_HASRUN_PREF_NAME,
									true
							);
							editor.commit();
						}

						// Removing the listener after its first call stops help from reopening on
						// later layout passes.
						rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
								this
						);
					}
				}
		);

		// PebbleKit returns the registered receiver, which is kept so onDestroy can unregister it.
		mPebbleAckReceiver =
			PebbleKit.registerReceivedAckHandler(getApplicationContext(),
					new PebbleKit.PebbleAckReceiver(PebbleDatasource.PEBBLE_APP_UUID)
					{
						@Override
						public void receiveAck(Context context,
								int transactionId)
						{

							// Only acks with transaction id 3 hide the progress bar; acks for
							// other ids, such as the request sent by checkPebble with id 4, are
							// ignored.
							if (transactionId == 3)
							{
								// Config updated
								((LinearLayout)findViewById(R.id
										.pebble_progressbar_view
								)).setVisibility(View.INVISIBLE);
							}
						}
					}
			);

		// On connect, the status is refreshed and the config is requested again, because the
		// disconnect path hid and reset the controls.
		mPebbleConnectedReceiver = PebbleKit.registerPebbleConnectedReceiver(
				getApplicationContext(), new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						setConnectionStatus(true);
						checkPebble();
					}
				}
		);

		// On disconnect, the grid cells go back to question marks and the configuration controls
		// are hidden until a new reply arrives.
		mPebbleDisconnectedReceiver =
			PebbleKit.registerPebbleDisconnectedReceiver(getApplicationContext(),
					new BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							setConnectionStatus(false);
							enableConfiguration(false);
						}
					}
			);

		mPebbleDataReceiver = PebbleKit.registerReceivedDataHandler(getApplicationContext(),
				new PebbleKit.PebbleDataReceiver(PebbleDatasource.PEBBLE_APP_UUID)
				{
					@Override
					public void receiveData(Context context, int transactionId,
							PebbleDictionary data)
					{
						// Key 11 holds the request type; types 5 and 12 carry version and config
						boolean requestDataSuccess =
							data.contains(11) &&
									((data.getInteger(11) == 5L ||
											data.getInteger(11) == 12L));

						if (requestDataSuccess)
						{
							// Key 12 holds the watch app version as an integer; it is kept for the
							// store version comparison.
							Long appVersion = data.getInteger(12);

							mWatchVersion = appVersion.intValue();

							// Enable configuration in UI
							enableConfiguration(true);

							// Send check-for-update request
							mPebbleRequestTask = new PebbleRequestTask();
							mPebbleRequestTask.execute(
									"https://dev-portal.getpebble.com/api/applications/YOUR_PEBBLE_APP_ID"
							);

							// Key 30 holds the config bytes; setConfig loads them into mPbDs, and
							// bytes 0 to 2 also select the grid cell icons below.
							byte[] configuration =
								data.getBytes(30);
							mPbDs.setConfig(configuration);

							((LinearLayout)findViewById(R.id
									.pebble_progressbar_view
							)).setVisibility(View.INVISIBLE);

							if (mPbDs.getNotificationEnabled())
							{
								((CheckBox)findViewById(R.id
										.pebble_integration_enable_notification
								)).setChecked(true);
							}

							((TextView)findViewById(R.id
									.pebble_step_counter_sensitivity_value
							)).setText(String.valueOf(mPbDs.getStepCounterPrecision()));
							((SeekBar)findViewById(R.id
									.pebble_step_counter_sensitivity_seekbar
							)).setProgress(mPbDs.getStepCounterPrecision());
							((SeekArc)findViewById(R.id
									.pebble_notification_getoff_seek
							)).setProgress(
									mPbDs.getNotificationGetOffTime() / 5 - 3);
							((SeekArc)findViewById(R.id
									.pebble_notification_sensitivity_seek
							)).setProgress(
									mPbDs.getNotificationSensitiveInterval() /
											5 - 3);

							for (int i = 0;
									i < 3; i++)
							{
								ImageCell ic =
									(ImageCell)mGridView.getChildAt(i);
								if (ic != null)
								{
									// Values 1, 2 and 3 choose glucose, syringe and cutlery; any
									// other value leaves the cell image unchanged.
									switch (configuration[i])
									{
										case 1:
											ic.resourceId = R.drawable.glucose;
											ic.setImageDrawable(context.getResources()
													.getDrawable(R.drawable
															.glucose
													)
											);
											break;
										case 2:
											ic.resourceId = R.drawable.syringe;
											ic.setImageDrawable(context.getResources()
													.getDrawable(R.drawable
															.syringe
													)
											);
											break;
										case 3:
											ic.resourceId = R.drawable.cutlery;
											ic.setImageDrawable(context.getResources()
													.getDrawable(R.drawable
															.cutlery
													)
											);
											break;
									}
									// The cell is marked filled whatever the byte value was,
									// undoing the empty mark set by enableConfiguration(false).
									ic.mEmpty = false;
								}
							}

							((LinearLayout)findViewById(R.id
									.pebble_integration_version_layout
							)).setVisibility(View.VISIBLE);

							((ImageView)findViewById(R.id
									.pebble_integration_installed_status_indicator
							)).setImageResource(R.drawable.presence_online);

							((TextView)findViewById(R.id
									.pebble_integration_installed_status_label
							)).setText(
									getResources().getString(R.string
											.pebble_integration_version,
											(appVersion.doubleValue() / 10.0)
									)
							);

							// The ack goes out only for replies carrying request type 5 or 12;
							// other messages are neither handled nor acknowledged.
							PebbleKit.sendAckToPebble(context, transactionId);
						}
					}
				}
		);

		// onResume also calls checkPebble, so a fresh launch sends the request twice.
		checkPebble();

		onNewIntent(getIntent());
	}

	/**
	 * Takes arc progress times five without the offset and adds 15 for display; the second label
	 * is appended only when the two values differ, so 45 and 45 show just "60" in the first label.
	 */
	private void setNotificationText(int getoff, int sensitive)
	{
		final TextView textView =
			(TextView)findViewById(R.id.pebble_notification_status_text);
		String str = getResources().getString(
				R.string.pebble_notification_label_1, getoff + 15
		);

		if (!(getoff == sensitive))
		{
			str += " " + getResources().getString(
					R.string.pebble_notification_label_2, sensitive + 15);
		}
		// Html.fromHtml is applied because the combined string resources may contain markup.
		textView.setText(Html.fromHtml(str));
	}

	@Override
	public void onDestroy()
	{
		ScrollView mainScrollView = (ScrollView)findViewById(R.id.scrollViewPebble);
		mainScrollView.getViewTreeObserver()
				.removeOnScrollChangedListener(mScrollChangeListener);

		// cancel(true) interrupts the background request, and AsyncTask then skips onPostExecute.
		if (mPebbleRequestTask != null)
		{
			mPebbleRequestTask.cancel(true);
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is caught here.
		try
		{
			getApplicationContext().unregisterReceiver(mPebbleAckReceiver);
			getApplicationContext().unregisterReceiver(mPebbleDataReceiver);
			getApplicationContext().unregisterReceiver(mPebbleConnectedReceiver);
			getApplicationContext().unregisterReceiver(mPebbleDisconnectedReceiver);
		} catch (IllegalArgumentException e)
		{
		}

		super.onDestroy();
	}

	// Check the Pebble app store for an updated version
	class PebbleRequestTask extends AsyncTask<String, String, String>
	{
		/**
		 * Runs off the UI thread and fetches uri[0]; it returns the body on HTTP 200 and null on
		 * any other status or IOException, and the finally block shuts the connection manager down
		 * on every path.
		 */
		@Override
		protected String doInBackground(String... uri)
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;

			try
			{
				HttpGet httpGet = new HttpGet(uri[0]);
				response = httpclient.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else
				{
					// Close the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (IOException e)
			{
				return null;
			} finally
			{
				httpclient.getConnectionManager().shutdown();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result == null)
			{
				return;
			}
			try
			{
				// Takes applications[0].version and removes every non-digit, so "1.2" becomes 12,
				// which matches the integer form the watch reports.
				String version =
					new JSONObject(result).getJSONArray("applications")
							.getJSONObject(0)
							.getString("version")
							.replaceAll("[^0-9]", ""
							)
					;

				// Fall back to the watch version if the store version has no usable digits
				if (!version.isEmpty())
				{
					try
					{
						mAppStoreVersion = Integer.parseInt(version);
					} catch (NumberFormatException e)
					{
						mAppStoreVersion = mWatchVersion;
					}
				} else
				{
					mAppStoreVersion = mWatchVersion;
				}

				// Any difference counts, not only a higher store version; an empty or unparsable
				// store version equals the watch version and shows nothing.
				if (mAppStoreVersion != mWatchVersion)
				{
					// Update available
					updateAvailable();
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites the version label set by the data receiver and switches the indicator to the
	 * offline icon.
	 */
	private void updateAvailable()
	{
		((ImageView)findViewById(R.id.pebble_integration_installed_status_indicator)).setImageResource(
				R.drawable.presence_offline);
		((TextView)findViewById(R.id.pebble_integration_installed_status_label)).setText(
				getResources().getString(R.string.pebble_integration_update_available
				)
		);
	}

	/**
	 * Sets the status from isWatchConnected, starts the watch app and sends key 11 = 12 under
	 * transaction id 4; the answer arrives in mPebbleDataReceiver, which fills the controls.
	 */
	private void checkPebble()
	{
		boolean connected =
			PebbleKit.isWatchConnected(getApplicationContext());

		setConnectionStatus(connected);

		PebbleKit.startAppOnPebble(getApplicationContext(),
				PebbleDatasource.PEBBLE_APP_UUID
		);

		PebbleDictionary data = new PebbleDictionary();
		data.addUint16(11, (short)12);
		PebbleKit.sendDataToPebbleWithTransactionId(
				getApplicationContext(), PebbleDatasource.PEBBLE_APP_UUID,
				data, 4
		);
	}

	/**
	 * The indicator icon and the label text switch together between connected and disconnected.
	 */
	private void setConnectionStatus(boolean connected)
	{
		ImageView mPebbleConnectedStatus =
			(ImageView)findViewById(R.id.pebble_integration_connection_status_indicator);

		if (connected)
		{
			mPebbleConnectedStatus.setImageResource(R.drawable
					.presence_online
			);
			TextView tv = (TextView)findViewById(R.id
					.pebble_integration_connection_status_label
			);

			tv.setText(
					getResources().getString(R.string
							.pebble_integration_connected
					)
			);
		} else
		{
			mPebbleConnectedStatus.setImageResource(R.drawable
					.presence_offline
			);

			TextView tv = (TextView)findViewById(R.id
					.pebble_integration_connection_status_label
			);
			tv.setText(
					getResources().getString(R.string
							.pebble_integration_disconnected
					)
			);
		}
	}

	/**
	 * Disabling also resets the three grid cells to question marks marked empty and hides the
	 * version row; enabling only turns controls on and shows the settings sections, leaving the
	 * cells for the data receiver to fill.
	 */
	private void enableConfiguration(boolean enable)
	{
		if (!enable)
		{
			for (int i = 0; i < 3; i++)
			{
				ImageCell ic = (ImageCell)mGridView.getChildAt(i);
				if (ic != null)
				{
					ic.resourceId = R.drawable.question_mark;
					ic.setImageDrawable(getApplicationContext().getResources()
							.getDrawable(R.drawable.question_mark
							)
					);
					ic.mEmpty = true;
				}
			}

			LinearLayout vv = (LinearLayout)findViewById(R.id
					.pebble_integration_version_layout
			);
			if (vv != null)
			{
				vv.setVisibility(View.GONE);
			}
		}

		CheckBox cb_import =
			(CheckBox)findViewById(R.id.pebble_integration_import_activities_checkbox);
		CheckBox cb_notification = (CheckBox)findViewById(R.id
				.pebble_integration_enable_notification
		);
		SeekBar sb1 =
			(SeekBar)findViewById(R.id.pebble_step_counter_sensitivity_seekbar);
		SeekArc sb2 =
			(SeekArc)findViewById(R.id.pebble_notification_getoff_seek);
		SeekArc sb3 =
			(SeekArc)findViewById(R.id.pebble_notification_sensitivity_seek);
		LinearLayout ln1 =
			(LinearLayout)findViewById(R.id.pebble_notification_settings);
		LinearLayout ln2 =
			(LinearLayout)findViewById(R.id.pebble_stepcounter_settings);

		// Each view is null-checked before use, so a missing view is skipped.
		if (cb_import != null)
		{
			cb_import.setEnabled(enable);
		}

		if (cb_notification != null)
		{
			cb_notification.setEnabled(enable);
		}

		if (sb1 != null)
		{
			sb1.setEnabled(enable);
		}

		if (sb2 != null)
		{
			sb2.setEnabled(enable);
		}

		if (sb3 != null)
		{
			sb3.setEnabled(enable);
		}

		if (ln1 != null)
		{
			if (enable)
			{
				ln1.setVisibility(View.VISIBLE);
			} else
			{
				ln1.setVisibility(View.GONE);
			}
		}

		if (ln2 != null)
		{
			if (enable)
			{
				ln2.setVisibility(View.VISIBLE);
			} else
			{
				ln2.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume()
	{
		// Re-requesting on resume restores the controls that onPause disabled, once the watch
		// replies.
		checkPebble();
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// Disable configuration
		enableConfiguration(false);
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// While help is showing, Back only hides the overlay.
		if (mRetainShowHelp)
		{
			showHelp(false);
		} else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.option_menu_pebble_setup, menu);
		return true;
	}

	/**
	 * Attaches the import checkbox handler and sets the initial checkbox state and limit section
	 * from the datasource run state; the limit seekbar gets (limit - 50) / 50, so the default 500
	 * gives progress 9.
	 */
	private void handleDataOrStateChange(final PebbleDatasource pbDs)
	{
		SharedPreferences sp =
			PreferenceManager.getDefaultSharedPreferences(PebbleIntegrationSetupActivity.this);
		Integer pebbleStepsLimit =
			sp.getInt(PEBBLE_DATASOURCE_STEPS_LIMIT, 500);

		CheckBox cb = (CheckBox)findViewById(R.id.pebble_integration_import_activities_checkbox);
		cb.setOnClickListener(
				new OnClickListenerStats((DiabetesDiaryApplication)getApplication(),
						getClass().getSimpleName(), "Import"
				)
				{
					@Override
					public void onClick(View v)
					{
						CheckBox cb = (CheckBox)v;

						// onClick runs after the checkbox has toggled, so isChecked is the new
						// state.
						if (cb.isChecked())
						{
							// Enable data source
							pbDs.enableSource();

							SharedPreferences sp =
								PreferenceManager.getDefaultSharedPreferences(PebbleIntegrationSetupActivity
										                                             .this
								);
							// Read again on each check because the limit seekbar may have stored a
							// new value since setup.
							Integer pebbleStepsLimit = sp.getInt(
									PEBBLE_DATASOURCE_STEPS_LIMIT, 500);

							((RelativeLayout)findViewById(R.id
									.pebble_steps_limit_settings
							)).setVisibility(View.VISIBLE);
							((SeekBar)findViewById(R.id
									.pebble_step_counter_limit
							)).setProgress(
									(pebbleStepsLimit - 50) / 50);
							((TextView)findViewById(R.id
									.pebble_step_counter_limit_text
							)).setText(
									String.valueOf(pebbleStepsLimit));
						} else
						{
							// Disable data source
							pbDs.disable(false);

							((RelativeLayout)findViewById(R.id
									.pebble_steps_limit_settings
							)).setVisibility(View.GONE);
						}
					}
				}
		);

		if (pbDs.hasState(ExternalDatasource.EXTSRC_RUNSTATE_ENABLED))
		{
			cb.setChecked(true);
			((RelativeLayout)findViewById(R.id.pebble_steps_limit_settings)).setVisibility(View
					.VISIBLE);
		} else
		{
			cb.setChecked(false);
			((RelativeLayout)findViewById(R.id.pebble_steps_limit_settings)).setVisibility(View
					.GONE);
		}

		((SeekBar)findViewById(R.id.pebble_step_counter_limit)).setProgress((pebbleStepsLimit - 50) / 50);
		((TextView)findViewById(R.id.pebble_step_counter_limit_text)).setText(String.valueOf(pebbleStepsLimit));
	}

	@Override
	public void onClick(View v)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Help from the menu opens without the OK button; the overlay click still closes it.
		if (item.getItemId() == R.id.menu_help)
		{
			showHelp(true);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Grows each help panel by the wrapped view's window x offset and measured size, which are
	 * valid only after layout; the panel itself can only be a LinearLayout inside a
	 * RelativeLayout, or the casts fail.
	 */
	private void setupHelpView()
	{
		if (mHelpViewSetupOnce)
		{
			return;
		}
		mHelpViewSetupOnce = true;

		for (int i = 0; i < mHelpViewMapping.size(); ++i)
		{
			Integer key = mHelpViewMapping.keyAt(i);
			View view = findViewById(key);
			LinearLayout target = (LinearLayout)findViewById(mHelpViewMapping.get(key));

			// Adjust layout params of the wrapping help view
			RelativeLayout.LayoutParams targetLayout = (RelativeLayout.LayoutParams)target.getLayoutParams();
			int[] offsets = new int[2];
			view.getLocationInWindow(offsets);

			// Recalculate layout based on element they wrap
			targetLayout.leftMargin += (offsets[0]);
			targetLayout.width += view.getMeasuredWidth();
			targetLayout.height += view.getMeasuredHeight();

			target.setLayoutParams(targetLayout);
		}

		RelativeLayout overlay = (RelativeLayout)findViewById(R.id.help_overlay);
		overlay.setOnClickListener(
				new OnClickListenerStats((DiabetesDiaryApplication)getApplication(),
						getClass().getSimpleName(), "DiscardHelp"
				)
				{
					@Override
					public void onClick(View v)
					{
						showHelp(false);
					}
				}
		);

		/*
		 * Setup buttons and add on click actions
		 */
		Button btn = (Button)findViewById(R.id.pebble_desc_button_ok);
		btn.setOnClickListener(
				new OnClickListenerStats((DiabetesDiaryApplication)getApplication(),
						getClass().getSimpleName(), "HideHelp"
				)
				{
					@Override
					public void onClick(View v)
					{
						showHelp(false);
					}
				}
		);
	}

	/**
	 * Opens or closes the help overlay; showOk is true only on the first-run path. When opening,
	 * it also shows today's step count from mPbDs in the tip text.
	 */
	private void showHelp(boolean visible, boolean showOk)
	{
		if (visible)
		{
			setupHelpView();

			RelativeLayout layout = (RelativeLayout)findViewById(R.id.help_overlay);
			layout.setVisibility(View.VISIBLE);

			Button btn = (Button)findViewById(R.id.pebble_desc_button_ok);
			if (showOk)
			{
				btn.setVisibility(View.VISIBLE);
			} else
			{
				btn.setVisibility(View.GONE);
			}

			Calendar utcCalendar =
				Calendar.getInstance(TimeZone.getTimeZone("UTC")
				);
			// The current time is shifted by the local offset and read in UTC, so the UTC calendar
			// fields show local wall time; trimming gives local midnight, for example 23:00 UTC at
			// UTC+2 becomes 01:00 and trims to that local date.
			final long now = System.currentTimeMillis();
			utcCalendar.setTimeInMillis(now + TimeZone.getDefault()
					.getOffset(now));
			Calendar startUtc = Utils.trimToMidnight(utcCalendar);

			Calendar endUtc = (Calendar)startUtc.clone();
			endUtc.add(Calendar.DATE, 1);

			int stepsToday = mPbDs.fetchStepsSummary(startUtc, endUtc);
			// With no steps today, the tip text keeps whatever the layout already holds.
			if (stepsToday > 0)
			{
				String value =
					getResources().getString(R.string.pebble_description_tip_1);
				value += " " + stepsToday + " " + getResources().getString(
						R.string.pebble_description_tip_1_continued);
				TextView tip1 = (TextView)findViewById(R.id.pebble_desc_stat);
				tip1.setText(value);
			}
		} else
		{
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.help_overlay);
			layout.setVisibility(View.GONE);
		}
		// Recorded on both branches so onBackPressed always matches the overlay's visibility.
		mRetainShowHelp = visible;
	}

	private void showHelp(boolean visible)
	{
		showHelp(visible, false);
	}

	@Override
	public void onDragStarted(DragSource dragSource)
	{
	}

	@Override
	public void onDropCompleted(DropTarget dropTarget, boolean success)
	{
		// Only a successful drop shows the sending bar; the ack handler or the data receiver hides
		// it.
		if (success)
		{
			// Show progress
			((LinearLayout)findViewById(R.id.pebble_progressbar_view)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.pebble_progressbar_label)).setText(getResources().getString
					                                                               (R.string
							                                                                .pebble_configuration_sending_label));
		}
	}

	@Override
	public boolean isDragDropEnabled()
	{
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
	}

	@Override
	public boolean onLongClick(View v)
	{
		// The long-click path is used only when mLongClickStartsDrag is set, and it refuses views
		// that are not in touch mode.
		if (mLongClickStartsDrag)
		{
			// Prevent duplicate drag events.
			if (!v.isInTouchMode())
			{
				return false;
			}
			return startDrag(v);
		}
		return false;
	}

	/**
	 * Touch-down starts the drag only when long clicks do not, so one gesture never starts two
	 * drags.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		// Prevent duplicate drag events: when long click starts the drag,
		// touch down does not.
		if (mLongClickStartsDrag)
		{
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			return startDrag(v);
		}
		return false;
	}

	// Starts a drag and drop operation.
	public boolean startDrag(View v)
	{
		// Drag listening needs Honeycomb or later; the view gets the controller as its drag
		// listener before the drag starts, and older versions return false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			v.setOnDragListener(mDragController);
			mDragController.startDrag(v);
			return true;
		}
		return false;
	}

	/**
	 * Used by both seek arcs: on down and up it asks the parent not to intercept, then passes
	 * every event to the view's own onTouchEvent and always consumes it.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
			}
			v.onTouchEvent(event);
			return true;
		}
	};
}
