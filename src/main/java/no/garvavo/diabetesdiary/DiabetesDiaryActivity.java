/*
 * Base activity that applies the stored colour theme in onCreate, recreates itself on resume if
 * that stored theme has changed, and starts the IPC service. It also offers one shared message
 * dialog: showMessageDialog packs a message and title, as resource ids or plain strings, into a
 * Bundle; onCreateDialog builds a blank alert; onPrepareDialog fills it from the Bundle each time
 * it is shown. checkStartup runs the startup sequence for subclasses: old kit id cleanup,
 * preference defaults, food table, then either the disclaimer screen started for a result or the
 * customization screen. onActivityResult finishes the activity when that disclaimer is cancelled.
 */
package no.garvavo.diabetesdiary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Locale;

import no.garvavo.diabetesdiary.ipc.IpcService;
import no.garvavo.diabetesdiary.tailoring.activities.CustomizationActivity;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;
import no.garvavo.diabetesdiary.tailoring.tools.ThemeInterface;

public class DiabetesDiaryActivity extends AppCompatActivity implements ThemeInterface {
    protected static final int DIALOG_ID_NONE = 0;
    protected static final int DIALOG_ID_MESSAGE = 1;
    /**
     * Ids from this base upward are kept clear of the ids handled here, so values of 10 or more
     * never match DIALOG_ID_MESSAGE in onCreateDialog or onPrepareDialog.
     */
    protected static final int DIALOG_ID_SUBCLASS_BASE = 10;

    /**
     * Request code checked in onActivityResult; only this code together with RESULT_CANCELED leads
     * to finish.
     */
    protected final static int ACTIVITY_RESULT_FIRST_START_ACTIVITY = 0;
    protected final static int ACTIVITY_RESULT_SUBCLASS_BASE = 10;

    /**
     * Stays -1 until onCreate reads the stored theme; onResume compares the stored preference
     * against it to spot a change.
     */
    private int currentTheme;
    private Theme themeInstance;

    private static final String MESSAGE_DIALOG_ARG_MESSAGE_ID = "message_id";
    private static final String MESSAGE_DIALOG_ARG_TITLE_ID = "title_id";
    private static final String MESSAGE_DIALOG_ARG_MESSAGE = "message";
    private static final String MESSAGE_DIALOG_ARG_TITLE = "title";
    /**
     * Request code handed to requestPermissions in verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The Theme singleton is fetched at construction so setGlobalTheme can reload it from
     * onCreate.
     */
    public DiabetesDiaryActivity (){
        themeInstance = Theme.getInstance();
        currentTheme = -1;
    }

    /**
     * Only the write permission is checked; when it is missing, read and write are requested
     * together. The request is asynchronous, so the caller carries on before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check theme before setting content view
        currentTheme = PreferenceManager.getTheme(this);
        // Must run before a subclass calls setContentView, since setTheme only affects views
        // inflated afterwards.
        this.setGlobalTheme(currentTheme);

        //start IPC service
        startService(new Intent(this, IpcService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the theme preference changed while this activity was in the background, recreate runs
        // onCreate again so the new theme is applied.
        if (currentTheme != PreferenceManager.getTheme(this))
            recreate();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Builds the message dialog with blank text; the real text is set in onPrepareDialog on
        // each showDialog call. Any other id returns null, so subclass dialog ids need their own
        // override.
        if (id == DIALOG_ID_MESSAGE) {
            return createBuilderEmptyMessageDialog().create();
        }
        else
            return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == DIALOG_ID_MESSAGE) {
            AlertDialog messageDialog = (AlertDialog)dialog;
            // Resource ids take precedence over strings. The int overloads always supply both ids
            // and the String overload supplies an empty title; if neither key is present, the
            // dialog keeps its previous text.
            if (args.containsKey(MESSAGE_DIALOG_ARG_MESSAGE_ID)) {
                messageDialog.setMessage(getResources().getText(args.getInt(MESSAGE_DIALOG_ARG_MESSAGE_ID)));
                messageDialog.setTitle(getResources().getText(args.getInt(MESSAGE_DIALOG_ARG_TITLE_ID)));
            }
            else if (args.containsKey(MESSAGE_DIALOG_ARG_MESSAGE)) {
                messageDialog.setMessage(args.getString(MESSAGE_DIALOG_ARG_MESSAGE));
                messageDialog.setTitle(args.getString(MESSAGE_DIALOG_ARG_TITLE));
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Any other request code or result is ignored here.
        if (request == ACTIVITY_RESULT_FIRST_START_ACTIVITY && result == RESULT_CANCELED) {
            // User did not accept the first start screen, quit now
            finish();
        }
    }

    protected void checkStartup() {
        // Set up the application
        // Start the Diabetes Diary service, if it's not running already
        startService(new Intent(this, IpcService.class));

        // Runs the kit id cleanup only when the application reports it is needed.
        if (((DiabetesDiaryApplication)getApplication()).shouldCleanUpOldDefaultKitId())
            cleanUpOldDefaultKitID();

        // Set preference default values and create the food table if necessary
        ((DiabetesDiaryApplication)getApplication()).setDefaultPreferenceValues();
        ((DiabetesDiaryApplication)getApplication()).getFoodTable().createIfNecessary();

        // If this application has a first start screen, and the user has not asked
        // not to show the first start screen again, start the activity now (and finish
        // when the user has accepted the terms)
        if (((DiabetesDiaryApplication)getApplication()).hasFirstStartScreen() &&
                android.preference.PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean(getResources().getString(R.string.pref_show_firststartscreen_key),
                        getResources().getBoolean(R.bool.pref_show_firststartscreen_default))
                && !((DiabetesDiaryApplication)getApplication()).isDiastatTrendsEnabled()){
            // This activity is started with startActivityForResult since it can make the user
            // exit the application, which should be handled in this activity instead of in the
            // target activity
            Intent firstStartIntent = new Intent(this, DisclaimerActivity.class);
            firstStartIntent.putExtra("FIRST_START", true);

            startActivityForResult(firstStartIntent, ACTIVITY_RESULT_FIRST_START_ACTIVITY);
            // Returning skips the configuration screen and startServiceIfNecessary for this call;
            // onActivityResult here acts only on the cancelled case.
            return;
        }

        // Start the configuration activity if we are still configuring
        // (which is synchronized through shared preferences)
        if (!PreferenceManager.getConfigurationProcess(this)) {
            // Launched whenever getConfigurationProcess returns false, with plain startActivity
            // since no result is read back.
            Intent configIntent = new Intent(this, CustomizationActivity.class);
            startActivity(configIntent);
        }

        ((DiabetesDiaryApplication)getApplication()).startServiceIfNecessary(true);
    }

    /**
     * Resets the kit id preference to its resource default when it holds one of two literal
     * placeholder values; commit writes the change synchronously.
     */
    protected void cleanUpOldDefaultKitID(){
        final String KITID_CLEANUP = "Not set";
        final String KITID_CLEANUP_NO = "Ikke angitt";
        String kitid = android.preference.PreferenceManager.getDefaultSharedPreferences(this).
                getString(getResources().getString(R.string.pref_kitid_key),
                        getResources().getString(R.string.pref_kitid_default));
        // Any other stored value, including the default itself, is left as it is.
        if (kitid.equals(KITID_CLEANUP) || kitid.equals(KITID_CLEANUP_NO)){
            //get editor and set to default
            android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().
                    putString(getResources().getString(R.string.pref_kitid_key), getResources().getString(R.string.pref_kitid_default)).
                    commit();
        }

    }



    protected AlertDialog.Builder createBuilderEmptyMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null listener means pressing OK only closes the dialog.
        builder.setNeutralButton(getResources().getText(R.string.ok), null);
        // Title and message start blank and are filled in later by onPrepareDialog.
        builder.setTitle("").setMessage("");
        return builder;
    }

    protected void showMessageDialog(int message, int title) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_DIALOG_ARG_MESSAGE_ID, message);
        args.putInt(MESSAGE_DIALOG_ARG_TITLE_ID, title);
        showDialog(DIALOG_ID_MESSAGE, args);
    }

    protected void showMessageDialog(int message) {
        // Passes R.string.empty as the title so the resource-id branch in onPrepareDialog still
        // finds a title id to resolve.
        showMessageDialog(message, R.string.empty);
    }

    protected void showMessageDialog(String message) {
        Bundle args = new Bundle();
        args.putString(MESSAGE_DIALOG_ARG_MESSAGE, message);
        args.putString(MESSAGE_DIALOG_ARG_TITLE, "");
        showDialog(DIALOG_ID_MESSAGE, args);
    }

    /**
     * Sets the window background and the style for the given theme.
     */
    private void setGlobalTheme(int theme) {

        int windowColour;
        int styleColour;

        // Stored theme numbers 2 to 6 each select their own background and style; any other value,
        // such as -1 or 1, falls back to blue.
        switch (theme) {
            case 2:
                windowColour = R.color.background_pink;
                styleColour = R.style.Theme_TailoringPink;
                break;
            case 3:
                windowColour = R.color.background_green;
                styleColour = R.style.Theme_TailoringGreen;
                break;
            case 5:
                windowColour = R.color.background_beige;
                styleColour = R.style.Theme_TailoringBeige;
                break;
            case 4:
                windowColour = R.color.background_sepia;
                styleColour = R.style.Theme_TailoringSepia;
                break;
            case 6:
                windowColour = R.color.background_vibrant;
                styleColour = R.style.Theme_TailoringVibrant;
                break;

            default:
                windowColour = R.color.background_blue;
                styleColour = R.style.Theme_TailoringBlue;
                break;
        }

        // Set up the window background and the general theme
        getWindow().setBackgroundDrawableResource(windowColour);
        setTheme(styleColour);

        // Runs after setTheme so the shared Theme instance reloads from this activity with the new
        // style in place.
        themeInstance.reloadTheme(this);
    }

    /**
     * Left empty, so a person change has no effect here unless a subclass overrides it.
     */
    @Override
    public void onPersonChanged(int personId) {
    }

    /**
     * A basic function to check if the app has been run before. Check if
     * value exists for that
     */
    protected boolean checkIfFirstTimeDateRegistered() {
        // True once a first-use date greater than zero has been stored; zero or less counts as
        // never registered.
        return PreferenceManager.getDateFirstUse(this) > 0;
    }

    /**
     * Runs only when no unit preference exists yet, so an existing choice is never overwritten.
     */
    protected void setPreferredBloodUnit() {
        if (!android.preference.PreferenceManager.getDefaultSharedPreferences(this).
                contains(getString(R.string.blood_glucose_unit_pref_key))) {
            String unit = "MMOL";
            // Only a default locale exactly equal to en_US gets MGDL; every other locale, such as
            // en_GB or plain English without a country, gets MMOL.
            if (Locale.getDefault().equals(Locale.US))
                unit = "MGDL";
            UnitTools.setPreferredUnit(this, unit);
        }
    }

    /**
     * Applies the new theme directly without updating currentTheme, so onResume still compares the
     * stored preference against the theme read in onCreate.
     */
    @Override
    public void onThemeChanged(int theme) {
        this.setGlobalTheme(theme);
    }
}
