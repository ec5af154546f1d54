/*
 * Acts as the process-wide hub: it lazily builds and caches the app's shared managers and exposes
 * preference-backed feature switches. Most managers receive the single DBManager from
 * getDBInstance, so the database is opened once and shared by all of them. onCreate has to run
 * first, because it registers the Bluetooth preference listener that starts or stops
 * DiabetesDiaryService and it also sets the file logging directory. Usage analytics go through one
 * lazily created Piwik tracker, and each track method returns early unless UnitTools reports
 * tracking as activated. The has/should methods return constants and act as feature flags that
 * subclasses may override.
 */
package no.garvavo.diabetesdiary;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.net.MalformedURLException;

import no.garvavo.diabetesdiary.backup.BackupManager;
import no.garvavo.diabetesdiary.backup.DestinationProvider;
import no.garvavo.diabetesdiary.backup.ExtStorageDestinationProvider;
import no.garvavo.diabetesdiary.bluetooth.PolymapBluetoothServer;
import no.garvavo.diabetesdiary.crashdetector.CrashDetector;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.demodatabase.DemoDatabase;
import no.garvavo.diabetesdiary.diastat.CalculationManager;
import no.garvavo.diabetesdiary.extdatasource.PebbleDatasource;
import no.garvavo.diabetesdiary.fullflow.FullFlowSilentUpload;
import no.garvavo.diabetesdiary.fullflow.FullFlowUploadAlarm;
import no.garvavo.diabetesdiary.messaging.MessageManager;
import no.garvavo.diabetesdiary.server.ServerManager;
import no.garvavo.diabetesdiary.tools.TailoringPreferences;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackHelper;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.plugins.CustomDimensions;

/**
 * The Application class for the application. Takes care of holding doing global initialization and
 * keeping objects such as the database, services, BroadcastReceivers, managers, etc.
 */
public class DiabetesDiaryApplication extends MultiDexApplication {
    /**
     * Set in onCreate so that static callers can reach the Application; it stays null until the
     * framework has created this object.
     */
    private static Application baseApplication;

    /**
     * Preference key and default for sending data to a server. They are only consulted while
     * hasSendToServer returns true, which it never does in this class.
     */
    public static final String SENDTOSERVER_PREF_NAME = "sendtoserver";
    public static final boolean SENDTOSERVER_PREF_DEFAULT = true;

    /**
     * Preference key and default for diastat trends. DiabetesDiaryService watches this key to
     * start or stop the calculation manager.
     */
    public static final String DIASTAT_PREF_NAME = "diastat";
    public static final boolean DIASTAT_PREF_DEFAULT = false;

    private static final String DB_EXPORT_DIR_NAME = "exportert";
    /**
     * Resolved relative to the shared external storage root, so getBackupManager writes to
     * <root>/diabetesdiary/backup.
     */
    private static final String DB_BACKUP_DIR_NAME = "diabetesdiary" + File.separator + "backup";

    /**
     * Size limit handed to LogUtils for the log directory: 1024 * 1024 = 1,048,576 bytes.
     */
    private static final long LOG_DIR_MAX_SIZE = 1024 * 1024;

    private static final String CRASH_REPORTS_RECIPIENT = "crash-reports@diary.example";

    private static final String DEMO_DATABASE_DIR_NAME = "demodatabases";
    private static final String DEMO_DATABASE_FILENAME = "bloodglucose.sqlite";

    private static final String LOG_FILES_DIR_NAME = "logfiles";

    /**
     * Returned by getDatabaseName and passed to DBManager; the demo database file name is this
     * same base with a .sqlite suffix.
     */
    private static final String DATABASE_NAME = "bloodglucose";

    /**
     * Each of these is created on first request by its synchronized getter and then reused for the
     * rest of the process; nothing shown here resets them.
     */
    private DBManager mDbInstance;
    private BackupManager mBackupManager;
    private CrashDetector mCrashDetector;
    private PebbleDatasource mPebbleConnector;
    private MessageManager mMessageManager;
    private FullFlowUploadAlarm mFullflowAlarm;
    private CalculationManager mCalcManager;
    private ServerManager mServerManager;
    private PolymapBluetoothServer mBluetoothServer;

    private FoodTable mFoodTable;

    private DemoDatabase mDemoDatabase;

    private RecordsCache mRecordsCache;

    /**
     * Built on first use by getTracker. It stays null if creation failed with a malformed URL, so
     * the next call tries again.
     */
    private Tracker mPiwikTracker;
    private static final String TRACKER_URL = "https://stats.example/stats/piwik.php";
    private static final int TRACKER_SIDE_ID = 3;

    /**
     * Tracker action category for link
     */
    public static final String TRACKER_CATEGORY_LINK = "link";

    /**
     * Tracker action category for image
     */
    public static final String TRACKER_CATEGORY_IMAGE = "image";

    /**
     * Tracker action category for button
     */
    public static final String TRACKER_CATEGORY_BUTTON = "button";

    /**
     * Tracker action category for chart
     */
    public static final String TRACKER_CATEGORY_CHART = "chart";

    /**
     * Tracker action category for menu
     */
    public static final String TRACKER_CATEGORY_MENU = "menu";

    /**
     * Tracker action category for dialog
     */
    public static final String TRACKER_CATEGORY_DIALOG = "dialog";

    /**
     * Tracker action category for external link
     */
    public static final String TRACKER_CATEGORY_EXTERNAL_LINK = "extlink";

    /**
     * Tracker action category for network change, for example when switching from online to offline and viceversa.
     */
    public static final String TRACKER_CATEGORY_NETWORK_CHANGE = "network";

    /**
     * Tracker action type for click
     */
    public static final String TRACKER_ACTION_CLICK = "click";

    /**
     * Tracker action type for long press
     */
    public static final String TRACKER_ACTION_LONG_CLICK = "longclick";

    /**
     * Tracker action type for swipe
     */
    public static final String TRACKER_ACTION_SWIPE = "swipe";

    /**
     * Tracker action type for network going online
     */
    public static final String TRACKER_ACTION_ONLINE = "online";



    /**
     * Custom dimension indices sent with the tracker: trackCustomization fills 1 to 4 and
     * trackGoal fills 5.
     */
    private final int DIMENSION_GENDER = 1;
    private final int DIMENSION_THEME = 2;
    private final int DIMENSION_DIABETES_TYPE = 3;
    private final int DIMENSION_FOCUS_AREA = 4;
    private final int DIMENSION_GOAL = 5;

    /**
     * Returns the cached tracker, or else builds one from TRACKER_URL and the site id and attaches
     * the user id when the identification code qualifies. A MalformedURLException returns null
     * without caching anything. Any other exception is logged and whatever was already assigned is
     * returned, so a tracker built before setUserId threw is still cached. The method is
     * synchronized so that two threads cannot create two trackers.
     */
    private synchronized Tracker getTracker() {
        if(mPiwikTracker != null) return mPiwikTracker;
        try {
            mPiwikTracker = Piwik.getInstance(this).newTracker(TRACKER_URL, TRACKER_SIDE_ID);
            String userId = getUserIdForPiwik();
            if(userId != null) mPiwikTracker.setUserId(userId);
        }catch (MalformedURLException e) {
            Log.e("PIWIK:", "url is malformed", e);
            return null;
        }
        catch (Exception e)
        {
            Log.e("PIWIK:", "Exception", e);
        }
        return mPiwikTracker;
    }

    /**
     * Derives the analytics user id from the tailoring identification code. Only a code of exactly
     * 7 characters qualifies, and its first character is dropped, so "A123456" becomes "123456"; a
     * null code or any other length gives null.
     */
    public String getUserIdForPiwik() {
        TailoringPreferences tailoringPreferences = new TailoringPreferences(this);
        String identificationCode = tailoringPreferences.getIdentificationCode();
        if(null != identificationCode && identificationCode.length() == 7) {
            return identificationCode.substring(1);
        }
        return null;
    }

    /**
     * Re-applies the user id to the tracker after the identification code changes, and does
     * nothing when the code does not qualify.
     */
    public void setPiwikUserId() {
        String userId = getUserIdForPiwik();
        if(userId != null) getTracker().setUserId(userId);
    }

    /**
     * Stores the consent as the string "YES" or "NO" rather than as a boolean. commit writes
     * synchronously, and its success result is ignored.
     */
    public void enableUsageTracking(boolean enable) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        if(enable) editor.putString(getString(R.string.piwik_tracking_preference_key), "YES");
        else editor.putString(getString(R.string.piwik_tracking_preference_key), "NO");
        editor.commit();
    }

    /**
     * Screen paths get a leading slash, so screen "diary" is tracked as "/diary". A null or empty
     * screen or title means nothing is sent.
     */
    public void trackScreenView(String screen, String title) {
        if(!UnitTools.isTrackingActivated(this)) return;

        if(screen != null && screen.length() >= 1 && title != null && title.length() >= 1) {
            TrackHelper.track().screen("/" + screen).title(title).with(getTracker());
        }
    }

    /** Tracks an event with the given category, action and name. **/
    public void trackEvents(String category, String action, String name) {
        if(!UnitTools.isTrackingActivated(this)) return;
        // All three fields must be non-null and non-empty, or the event is silently dropped.
        if(category != null && category.length() >= 1 && action != null && action.length() >= 1 && name != null && name.length() >= 1) {
            TrackHelper.track().event(category, action).name(name).with(getTracker());
        }
    }

    /**
     * Sends the user's tailoring profile as custom dimensions: gender, theme and diabetes type as
     * their string values, and the monitored areas as a comma-joined list of codes.
     */
    public void trackCustomization() {
        if(!UnitTools.isTrackingActivated(this)) return;

        // Each monitored area appends its code plus a comma; for example, blood glucose and carbs
        // give "bg,carbs,".
        String focusArea = "";
        if(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringActivity(this)) focusArea += "act,";
        if(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringBloodGlucose(this)) focusArea += "bg,";
        if(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringInsulin(this)) focusArea += "ie,";
        if(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringCarbs(this)) focusArea += "carbs,";
        if(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringWeight(this)) focusArea += "weight,";
        if(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringCalories(this)) focusArea += "cals,";
        if(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.isUserMonitoringMedication(this)) focusArea += "med,";
        // Strips the trailing comma, turning "bg,carbs," into "bg,carbs". When no area is
        // monitored the string stays empty and is sent as is.
        if(focusArea.length() > 1)
        {
            focusArea = focusArea.substring(0, focusArea.length() - 1);
        }

        CustomDimensions trackMe = new CustomDimensions()
                .set(DIMENSION_GENDER, String.valueOf(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.getGender(this)))
                .set(DIMENSION_THEME, String.valueOf(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.getTheme(this)))
                .set(DIMENSION_DIABETES_TYPE, String.valueOf(no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager.getDiabetesType(this)))
                .set(DIMENSION_FOCUS_AREA, focusArea);
        getTracker().track(trackMe);
    }

    /**
     * Reports a goal id alone in dimension 5; a null or empty id is skipped.
     */
    public void trackGoal(String id) {
        if(!UnitTools.isTrackingActivated(this)) return;

        if(id != null && id.length() >= 1 ) {
            getTracker().track(new CustomDimensions().set(DIMENSION_GOAL, id));
        }
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, so an anonymous
     * listener passed in directly could be garbage-collected. Only the Bluetooth key is handled,
     * and even that is ignored when shouldAlwaysRunService is true, because then the service is
     * not tied to this preference.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mBluetoothPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (getResources().getString(R.string.bluetooth_pref_enabled_key).equals(key) && !shouldAlwaysRunService()) {
                if (sharedPreferences.getBoolean(
                        getResources().getString(R.string.bluetooth_pref_enabled_key),
                        getResources().getBoolean(R.bool.bluetooth_pref_enabled_default))) {
                    // Starts the service without asking it to turn on the device's Bluetooth
                    // radio.
                    startServiceIfNecessary(false);
                } else {
                    // Turning Bluetooth off stops the whole service, and its onDestroy then stops
                    // every manager it started, not only the Bluetooth server.
                    stopService(new Intent(DiabetesDiaryApplication.this, DiabetesDiaryService.class));
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered at process start so that Bluetooth preference changes are acted on for the
        // whole life of the process.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mBluetoothPrefListener);

        // getBaseApplication returns null until this assignment has run.
        baseApplication = this;

        PRNGFixes.apply();

        // Log files go to a "logfiles" subdirectory of the app-specific external files directory,
        // or of the internal files directory when external storage is unavailable, limited to
        // LOG_DIR_MAX_SIZE.
        File logBaseDir = getExternalFilesDir(null);
        if (logBaseDir == null) {
            logBaseDir = getFilesDir();
        }
        LogUtils.setFileLoggingDirectory(new File(logBaseDir + File.separator + LOG_FILES_DIR_NAME), LOG_DIR_MAX_SIZE);

    }

    /**
     * Accessor for the main database-object. If the database is not already initialized, it will
     * be initialized when this method is called.
     *
     * @return the database manager
     */
    public synchronized DBManager getDBInstance() {
        // All getters synchronize on this same instance, so concurrent first calls still produce
        // one DBManager. Getters that need the database call this while already holding the lock,
        // which Java's reentrant monitors allow.
        if (mDbInstance == null) {
            mDbInstance = new DBManager(this, getDatabaseName());
        }
        return mDbInstance;
    }

    /**
     * Backups go to the shared external storage root under diabetesdiary/backup rather than to the
     * app-specific directory; getFilename supplies no name (null).
     */
    public synchronized BackupManager getBackupManager() {
        if (mBackupManager == null) {
            mBackupManager = new BackupManager(getDBInstance(),
                    new ExtStorageDestinationProvider() {
                        @Override
                        public File getDestDirectory() {
                            // The path is rebuilt on every call, so it reflects the storage root
                            // at the moment a backup asks for it.
                            return new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                                    File.separator + DB_BACKUP_DIR_NAME);
                        }

                        @Override
                        public String getFilename() {
                            return null;
                        }
                    }
            );
        }
        return mBackupManager;
    }

    /**
     * Unlike the other getters, this returns a new provider on every call. The directory is
     * resolved inside getDestDirectory and is null when external storage is unavailable, so
     * callers must handle a null directory; for an available app directory D the result is
     * D/exportert.
     */
    public synchronized DestinationProvider getExportDestinationProvider() {
        return new ExtStorageDestinationProvider() {
            @Override
            public File getDestDirectory() {
                File dir = getExternalFilesDir(null);
                if (dir != null) {
                    return new File(dir.getAbsolutePath() + File.separator + DB_EXPORT_DIR_NAME);
                }
                return null;
            }

            @Override
            public String getFilename() {
                return null;
            }
        };
    }

    /**
     * Crash reports are addressed to CRASH_REPORTS_RECIPIENT. The service starts the detector only
     * when hasCrashDetector is true.
     */
    public synchronized CrashDetector getCrashDetector() {
        if (mCrashDetector == null) {
            mCrashDetector = new CrashDetector(this,
                    CRASH_REPORTS_RECIPIENT
            );
        }
        return mCrashDetector;
    }

    public synchronized PebbleDatasource getPebbleConnector() {
        if (mPebbleConnector == null) {
            mPebbleConnector = new PebbleDatasource(this);
        }
        return mPebbleConnector;
    }

    public synchronized MessageManager getMessageManager() {
        if (mMessageManager == null) {
            mMessageManager = new MessageManager(this);
        }
        return mMessageManager;
    }

    /**
     * Built with an empty Bundle. DiabetesDiaryService calls this getter only to get the alarm
     * created.
     */
    public synchronized FullFlowUploadAlarm getFullflowAlarm() {
        if (mFullflowAlarm == null) {
            Bundle b = new Bundle();
            mFullflowAlarm = new FullFlowUploadAlarm(this, b);
        }
        return mFullflowAlarm;
    }

    /**
     * Shares the single DBManager. The service starts or stops this manager as the diastat
     * switches change.
     */
    public synchronized CalculationManager getDiastatCalcManager() {
        if (mCalcManager == null) {
            mCalcManager = new CalculationManager(this, getDBInstance());
        }
        return mCalcManager;
    }

    public synchronized ServerManager getServerManager() {
        if (mServerManager == null) {
            mServerManager = new ServerManager(this, getDBInstance());
        }
        return mServerManager;
    }

    public synchronized PolymapBluetoothServer getBluetoothServer() {
        if (mBluetoothServer == null) {
            mBluetoothServer = new PolymapBluetoothServer(this, getDBInstance());
        }
        return mBluetoothServer;
    }

    public synchronized FoodTable getFoodTable() {
        if (mFoodTable == null) {
            mFoodTable = new FoodTable(this);
        }
        return mFoodTable;
    }

    /**
     * The demo database lives at <app external files>/demodatabases/bloodglucose.sqlite and is
     * handed the main DBManager. Its directory is null when external storage is unavailable.
     */
    public synchronized DemoDatabase getDemoDatabase() {
        if (mDemoDatabase == null) {
            mDemoDatabase = new DemoDatabase(new ExtStorageDestinationProvider() {
                @Override
                public File getDestDirectory() {
                    File demoDbDir = getExternalFilesDir(null);
                    if (demoDbDir != null) {
                        return new File(demoDbDir.getAbsolutePath() + File.separator + DEMO_DATABASE_DIR_NAME);
                    }
                    return null;
                }
                @Override
                public String getFilename() {
                    return DEMO_DATABASE_FILENAME;
                }
            },
            getDBInstance());
        }
        return mDemoDatabase;
    }
    



    /**
     * Created with no arguments, so it holds only in-memory state that is shared by every caller.
     */
    public synchronized RecordsCache getRecordsCache() {
        if (mRecordsCache == null) {
            mRecordsCache = new RecordsCache();
        }
        return mRecordsCache;
    }

    /**
     * An unset preference falls back to R.bool.bluetooth_pref_enabled_default; the service and
     * both listeners use this same reading.
     */
    public boolean isBluetoothEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getResources().getString(R.string.bluetooth_pref_enabled_key),
                        getResources().getBoolean(R.bool.bluetooth_pref_enabled_default));
    }

    public boolean isDiastatTrendsEnabled() {
        return PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(DIASTAT_PREF_NAME, DIASTAT_PREF_DEFAULT);
    }

    public void enableDiastatTrends(final boolean enabled) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(DIASTAT_PREF_NAME, enabled);

        editor.commit();
    }

    public void setDefaultPreferenceValues() {
        // With readAgain set to false, defaults from allpreferences are applied only the first
        // time this ever runs, and they never overwrite values already stored.
        PreferenceManager.setDefaultValues(this, R.xml.allpreferences, false);
    }

    public boolean isSendToServerEnabled() {
        // Reports false whenever hasSendToServer is false, whatever value is stored; in this class
        // hasSendToServer is always false.
        return hasSendToServer() && PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(SENDTOSERVER_PREF_NAME, SENDTOSERVER_PREF_DEFAULT);
    }

    public void enableSendToServer(final boolean enabled) {
        // A no-op unless hasSendToServer is true, so this class never writes the stored
        // preference.
        if (hasSendToServer()) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean(SENDTOSERVER_PREF_NAME, enabled);

            editor.commit();
        }
    }


    /**
     * Starts DiabetesDiaryService when any feature needs it. Because isDiastatPeriodsEnabled
     * returns true here, the condition holds on every call unless a subclass overrides it. The
     * requested Bluetooth flag travels as the service's int extra, 1 or 0.
     */
    public void startServiceIfNecessary(boolean bluetoothEnable) {
        if (shouldAlwaysRunService() || isBluetoothEnabled() || hasPebble()
                || isDiastatPeriodsEnabled() || isDiastatTrendsEnabled()) {
            // shouldNeverEnableDeviceBluetooth returns true in this class, so the service is
            // always sent 0 unless a subclass overrides it.
            if (shouldNeverEnableDeviceBluetooth()) {
                bluetoothEnable = false;
            }
            Intent serviceIntent = new Intent(this, DiabetesDiaryService.class);
            serviceIntent.putExtra(DiabetesDiaryService.EXTRA_ENABLE_DEVICE_BLUETOOTH,
                    bluetoothEnable ? DiabetesDiaryService.EXTRA_ENABLE_DEVICE_BLUETOOTH_TRUE
                            : DiabetesDiaryService.EXTRA_ENABLE_DEVICE_BLUETOOTH_FALSE);
            startService(serviceIntent);
        }
    }

    /**
     * Accessor for the base Application of this app.
     *
     * @return the base application
     */
    public static Application getBaseApplication() {
        return baseApplication;
    }

    public boolean isShareLiveEnabled() {
        // When unset, the share-live and full-flow switches fall back to their resource defaults.
        boolean enabled = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(getResources().getText(R.string.pref_sharelive_enabled_key).toString(), getResources().getBoolean(R.bool.pref_sharelive_enabled_default));
        return enabled;
    }
    
    public boolean isFullFlowEnabled() {
        boolean enabled = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(getResources().getText(R.string.pref_fullflow_enabled_key).toString(), getResources().getBoolean(R.bool.pref_fullflow_enabled_default));
        return enabled;
    }

    public void enableFullFlow(final boolean enabled) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(getResources().getText(R.string.pref_fullflow_enabled_key).toString(), enabled);

        editor.commit();
    }

    /**
     * Saves the upload flag and identification code before anything reads them. setPiwikUserId
     * derives the user id from that code, so reordering these steps would register the previous
     * id. The silent upload runs next, and usage tracking is switched on last.
     */
    public void enableTailoring(boolean databaseUploadEnabled, String idcode) {
        TailoringPreferences tailoringPreferences = new TailoringPreferences(this);
        tailoringPreferences.setDatabaseUploadEnabled(databaseUploadEnabled);
        tailoringPreferences.setIdentificationCode(idcode);
        FullFlowSilentUpload fullFlowSilentUpload = new FullFlowSilentUpload(this);
        fullFlowSilentUpload.doUpload();
        setPiwikUserId(); //Register User ID in Piwik
        enableUsageTracking(true); //Initially enable usage tracking
    }

    /**
     * Writes the switch and the provider URL in a single commit so that both change together.
     */
    public void enableShareLive(boolean enabled, String providerURL) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(getResources().getText(R.string.pref_sharelive_enabled_key).toString(), enabled);
        editor.putString(getResources().getText(R.string.sharelive_providerurl).toString(), providerURL);

        editor.commit();
    }

    public String getShareLiveProviderURL() {
        // Falls back to a built-in provider URL when none has been saved.
        return PreferenceManager
                .getDefaultSharedPreferences(this)
                .getString(getResources().getText(R.string.sharelive_providerurl).toString(), "https://sharelive-provider.example/CMD/");
    }

    /**
     * Stores false under the QoE key, after which isFiStarQoEEnabled returns false instead of the
     * resource default.
     */
    public void disableFiStarQoE() {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(getResources().getText(R.string.pref_fistar_qoe_enabled_key).toString(), false);

        editor.commit();
    }

    public boolean isFiStarQoEEnabled() {
        boolean enabled = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(getResources().getText(R.string.pref_fistar_qoe_enabled_key).toString(), getResources().getBoolean(R.bool.pref_fistar_qoe_enabled_default));
        return enabled;
    }
 
  

    /**
     * Accessor for the name of the database used.
     * 
     * @return the database name
     */
    public static String getDatabaseName() {
        return DATABASE_NAME;
    }

    /**
     * Determines if the app is to run BackupManager as part of DiabetesDiaryService.
     * @return true if BackupManager is used.
     */
    public boolean hasBackup() {
        return false;
    }

    /**
     * Determines if the app uses CrashDetector
     * @return true if CrashDetector is used
     */
    public boolean hasCrashDetector() {
        return false;
    }

    /**
     * Determines if the Pebble-feature is to be used in the app.
     * @return true if the Pebble-feature is used in the app
     */
    public boolean hasPebble() {
        // Also counts as a reason for startServiceIfNecessary to launch the service, and makes the
        // service start and stop the connector.
        return true;
    }

    /**
     * Determines if MessageManager and dependencies are to be used.
     * @return true if MessageManager is used.
     */
    public boolean hasMessageManager() {
        return true;
    }

    /**
     * Determines if support for the "send to server" function should be included.
     * @return true if support for sending data to server is included
     */
    public boolean hasSendToServer() {
        // False here, which keeps the service's server manager from starting and makes
        // enableSendToServer a no-op.
        return false;
    }

    /**
     * Determines if the app shows a first start screen.
     * @return true if the app has a first start screen.
     */
    public boolean hasFirstStartScreen() {
        return true;
    }

    /**
     * Determines if support for the diastat situations functionality should be included.
     * @return true if support for diastat situations functionality is included
     */
    public boolean isDiastatSituationsEnabled() {
        return true;
    }

    /**
     * Determines if support for the diastat periods functionality should be included
     * @return true if support for diastat periods functionality is included
     */
    public boolean isDiastatPeriodsEnabled() {
        // Because this is true, startServiceIfNecessary always starts the service, and the service
        // always runs the calculation manager.
        return true;
    }

    /**
     * If this method returns true, the service is always started and changes to the Bluetooth
     * preference do not start or stop it.
     * @return true if the DiabetesDiaryService should always be running.
     */
    protected boolean shouldAlwaysRunService() {
        return false;
    }

    /**
     * If this method returns true, the service is never asked to enable the device's Bluetooth.
     * @return true if the app should never enable Bluetooth
     */
    protected boolean shouldNeverEnableDeviceBluetooth() {
        // Forces startServiceIfNecessary to send 0 for the Bluetooth extra.
        return true;
    }

    /**
     * Determines if an old default kit ID should be cleaned up.
     * @return true if an old default kit ID should be cleaned up
     */
    protected boolean shouldCleanUpOldDefaultKitId() {
        return false;
    }

}
