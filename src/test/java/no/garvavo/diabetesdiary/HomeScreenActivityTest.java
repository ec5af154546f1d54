/*
 * Robolectric tests for the home screen. Each test seeds the diary database, opens the screen
 * through the splash screen and waits for its background reads. It then checks view text,
 * drawables, started intents, menu items and dialog fragments. The tests share the application's
 * database and singletons, so setUp forces UTC and clears the goals singleton before any screen is
 * built, and tearDown puts the time zone back. The helpers are meant to run in order: add records
 * first, then open and settle, then click or select. Two tests instead open the screen with a
 * diary file handed over through a view intent.
 */
package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.backup.CheckImportDialogFragment;
import no.garvavo.diabetesdiary.backup.ConfirmImportDialogFragment;
import no.garvavo.diabetesdiary.bluetooth.PolymapBluetoothServerTest;
import no.garvavo.diabetesdiary.bluetooth.ForaImportActivity;
import no.garvavo.diabetesdiary.chart.GlobalChartActivity;
import no.garvavo.diabetesdiary.chart.GlucoseChartActivity;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.demodatabase.DoImportDialogFragment;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.sync.ODataSyncReceiver;
import no.garvavo.diabetesdiary.diani.ui.SplashActivity;
import no.garvavo.diabetesdiary.diani.ui.pdf.PdfActivity;
import no.garvavo.diabetesdiary.diani.ui.settings.DianiSettingsActivity;
import no.garvavo.diabetesdiary.fullflow.FullFlowDialogFragment;
import no.garvavo.diabetesdiary.goals.GoalsManager;
import no.garvavo.diabetesdiary.messaging.MessageInboxActivity;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.WeightRecord;
import no.garvavo.diabetesdiary.sharelive.ShareLiveActivity;
import no.garvavo.diabetesdiary.systemandsetup.SystemActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    /**
     * Set when the test object is constructed, before setUp changes the default, so tearDown
     * restores the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private DiabetesDiaryApplication app;
    /**
     * Current time in whole seconds, the unit the record constructors take here; tests place
     * records relative to it, e.g. now - 2 * 3600 is two hours ago.
     */
    private int now;

    @Before
    public void setUp() throws Exception {
        // The screens mix local and UTC day limits; on UTC they agree.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        // GoalsManager is a singleton bound to the application; each test has a new application.
        Field goals = GoalsManager.class.getDeclaredField("instance");
        goals.setAccessible(true);
        // Because the field is static, the target argument is null; the value written is also
        // null.
        goals.set(null, null);
        now = (int) (System.currentTimeMillis() / 1000);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Writes all given records through one database session; the finally block closes the session
     * even when addRecord throws part way through.
     */
    private void add(Record... records) {
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        try {
            for (Record r : records) session.addRecord(r);
        } finally {
            session.close();
        }
    }

    /** Lets the database reads queued by the home screen finish and reach the views. */
    private static void settle(HomeScreenActivity home) throws InterruptedException {
        // Runs three rounds. Each round queues a marker task on the home screen's fetch executor,
        // waits up to 20 seconds for it, then idles the main looper so results posted back from
        // the reads reach the views. A later round picks up work that an earlier round's callbacks
        // queued.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            home.getFetchFromDatabaseExecutor().execute(done::countDown);
            // await returns false on timeout, which fails the test instead of hanging it.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent nextStarted(HomeScreenActivity home) {
        // Returns and consumes the next recorded start intent, or null when none is left.
        return shadowOf(home).getNextStartedActivity();
    }

    private static void drainStarted(HomeScreenActivity home) {
        // Empties the recorded start intents, so later nextStarted calls see only what the test's
        // own clicks start.
        while (nextStarted(home) != null) { }
    }

    private HomeScreenActivity openAfterOnboarding() throws InterruptedException {
        // With a deployment URL and a box number set before the splash screen runs, the splash
        // screen starts the home screen, as the assertion below checks.
        App.getDataManager().setDeploymentUrl("https://deployment.example/api");
        App.getDianiSharedPreferences().setDdbkBoxNumber(7);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // Building with the splash screen's own intent keeps whatever it carries; visible()
        // attaches the window, which the decor-view lookups in the tests rely on.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().visible().get();
        settle(home);
        // Any activities the home screen started while settling are dropped, so each test begins
        // with an empty queue.
        drainStarted(home);
        return home;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLatestValuesAndTodaysGlucoseStats() throws Exception {
        // Thirty seconds old, so it is the latest reading, and the expected age text is the one
        // for 30 seconds.
        GlucoseRecord latest = new GlucoseRecord(now - 30, 250);
        Calendar midnight = Calendar.getInstance();
        Utils.trimToMidnight(midnight);
        // Timestamp exactly at today's midnight, which under the UTC default set in setUp is 00:00
        // UTC, so it falls on today's entry of the fasting page.
        GlucoseRecord fasting = new GlucoseRecord((int) (midnight.getTimeInMillis() / 1000), 90);
        fasting.setLabel(TimeLabel.BEFORE_BREAKFAST);
        // Today's glucose readings are 90, 60 and 250. The count assertions below therefore expect
        // one reading in each band, and the expected average is (90 + 60 + 250) / 3 = 400 / 3,
        // about 133.3.
        add(fasting, new GlucoseRecord(now - 2 * 3600, 60), latest,
                new InsulinRecord(now - 600, 4f), new CarbRecord(now - 7200, 45, ""),
                new WeightRecord(now - 2 * 86400, 81500, ""));
        HomeScreenActivity home = openAfterOnboarding();

        View root = home.getWindow().getDecorView();
        assertEquals(UnitTools.formatValueShort(home, latest), text(root, R.id.home_screen_recent_bg_value));
        assertEquals(Utils.prettyRecordAge(home, 30).toString(), text(root, R.id.home_screen_bg_value_age));
        assertEquals(UnitTools.formatValueShort(new InsulinRecord(now - 600, 4f)), text(root, R.id.home_screen_recent_ie_value));
        assertEquals(UnitTools.formatValueShort(new WeightRecord(now - 2 * 86400, 81500, "")), text(root, R.id.home_screen_recent_weight_value));
        // No medication record was added, so the medication value stays empty.
        assertEquals("", text(root, R.id.home_screen_recent_medication_value));
        assertEquals("1", text(root, R.id.home_screen_nr_high_glucose));
        assertEquals("1", text(root, R.id.home_screen_nr_normal_glucose));
        assertEquals("1", text(root, R.id.home_screen_nr_low_glucose));
        assertEquals(UnitTools.bgValOutStr(home, 400f / 3), text(root, R.id.home_screen_med_glucose));
        // The fasting page shows today's value labelled before breakfast, with the in-range drop.
        ViewGroup days = (ViewGroup) root.findViewById(R.id.numbers_container);
        // Today's entry is taken from the last child of the day row.
        View today = days.getChildAt(days.getChildCount() - 1);
        assertEquals(home.getString(R.string.today), text(today, R.id.time));
        assertEquals(UnitTools.formatValueShort(home, fasting), text(today, R.id.value));
        // getCreatedFromResId compares the resource each drawable was loaded from, because the
        // Drawable objects themselves cannot be compared by content.
        assertEquals(R.drawable.blood_glucose_drop_medium_normal_no_times,
                shadowOf(((ImageView) today.findViewById(R.id.glucose_icon_image)).getDrawable()).getCreatedFromResId());
        // The other chart pages draw too.
        ViewPager pager = home.findViewById(R.id.home_screen_pager);
        // Jumps to page index 2 without animation; settle then lets that page's data reads finish
        // before the chart containers are counted.
        pager.setCurrentItem(2, false);
        settle(home);
        // Exactly one child in each container shows its chart view was added once, not repeated.
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.home_screen_chart)).getChildCount());
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.periodic_fragment_container)).getChildCount());
        // With no goal set, the goal card offers to add one.
        assertEquals(home.getString(R.string.goal_no_goal),
                ((TextView) ((ViewGroup) root.findViewById(R.id.goalslayout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void buttonsOpenRecordEditingAndTheGlucoseChartWithCachedRecords() throws Exception {
        // Two glucose readings and one insulin dose; only the glucose ones should reach the chart
        // cache checked below.
        add(new GlucoseRecord(now - 600, 120), new GlucoseRecord(now - 300, 140), new InsulinRecord(now - 60, 3f));
        HomeScreenActivity home = openAfterOnboarding();
        home.findViewById(R.id.home_screen_bg_area).performClick();
        // Tapping the glucose area opens record editing with edit type 2, the code the record list
        // test pairs with glucose records.
        assertEquals(2, nextStarted(home).getIntExtra("editmodetype", -1));
        home.findViewById(R.id.add_insulin).performClick();
        Intent edit = nextStarted(home);
        assertEquals(RecordListActivity.class.getName(), edit.getComponent().getClassName());
        // Type 5 is the code the record list test pairs with insulin records.
        assertEquals(5, edit.getIntExtra("editmodetype", -1));

        home.findViewById(R.id.diabetes_chart_btn).performClick();
        // settle runs first, so work the click queued on the fetch executor completes before the
        // start intent and the cache are checked.
        settle(home);
        Intent chart = nextStarted(home);
        assertEquals(GlucoseChartActivity.class.getName(), chart.getComponent().getClassName());
        assertFalse(chart.getBooleanExtra("trend_toggle", true));
        // The cache is keyed by the receiving activity class; it holds the two glucose records but
        // not the insulin dose.
        List<Record> cached = app.getRecordsCache().getRecordsFor(GlucoseChartActivity.class);
        assertEquals(2, cached.size());

        // Opening from the trend area sets trend_toggle to true, while the chart button left it
        // false.
        home.findViewById(R.id.home_screen_latest_trend_container).performClick();
        settle(home);
        assertTrue(nextStarted(home).getBooleanExtra("trend_toggle", false));
    }

    @Test
    public void insulinAndMedicationRowsOpenTheRecordListOnce() throws Exception {
        HomeScreenActivity home = openAfterOnboarding();
        home.findViewById(R.id.home_screen_ie_area).performClick();
        Intent edit = nextStarted(home);
        assertEquals(RecordListActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5, edit.getIntExtra("editmodetype", -1));
        // A second recorded start here would mean one tap launched the list twice; null proves
        // exactly one start.
        assertEquals("insulin row opened a second screen", null, nextStarted(home));
        home.findViewById(R.id.home_screen_medication_area).performClick();
        // Type 9 is the code the record list test pairs with medication records.
        assertEquals(9, nextStarted(home).getIntExtra("editmodetype", -1));
        assertEquals("medication row opened a second screen", null, nextStarted(home));
    }

    private static boolean visible(RoboMenu menu, int id) {
        // findItem returns null for an id missing from the menu, which would make this throw.
        return menu.findItem(id).isVisible();
    }

    @Test
    public void recordListAndChartButtonsShowTheirOwnImages() throws Exception {
        View root = openAfterOnboarding().getWindow().getDecorView();
        Drawable list = ((ImageButton) root.findViewById(R.id.home_screen_list_btn)).getDrawable();
        Drawable chart = ((ImageButton) root.findViewById(R.id.diabetes_chart_btn)).getDrawable();
        // Each button's image is checked by its source resource, so two swapped buttons or one
        // shared image would fail.
        assertEquals(R.drawable.home_screen_list, shadowOf(list).getCreatedFromResId());
        assertEquals(R.drawable.home_screen_chart, shadowOf(chart).getCreatedFromResId());
    }

    @Test
    public void logFilesAreSentThroughTheFileProvider() throws Exception {
        // FileProvider keeps the roots it resolved once per process; each test has its own folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        HomeScreenActivity home = openAfterOnboarding();
        // The sync alarm fires; the app's log lines go to the log files.
        new ODataSyncReceiver().onReceive(home, new Intent(home, ODataSyncReceiver.class));
        drainStarted(home);
        RoboMenu menu = new RoboMenu(home);
        // Create, then prepare, as the framework calls them; visibility is decided in the prepare
        // step, as the menu test shows by calling only onPrepareOptionsMenu again.
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        assertTrue(visible(menu, R.id.home_menu_log_files));
        select(home, R.id.home_menu_log_files);
        // Picks the first list entry of the dialog the log files item opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The started intent carries the send intent in EXTRA_INTENT, the way a chooser intent
        // carries its target, and the file travels as EXTRA_STREAM.
        Intent send = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI shows the file came through the FileProvider; reading it back through the
        // content resolver proves it resolves to the log data.
        assertEquals("content", file.getScheme());
        try (InputStream in = home.getContentResolver().openInputStream(file)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("onReceive"));
        }
    }

    private void select(HomeScreenActivity home, int id) {
        // executePendingTransactions makes dialog fragments committed by the menu handler findable
        // by tag at once, instead of only after the next looper pass.
        shadowOf(home).clickMenuItem(id);
        home.getSupportFragmentManager().executePendingTransactions();
    }

    private Class<?> startedBy(HomeScreenActivity home, int id) throws ClassNotFoundException {
        select(home, id);
        // Turns the started component name into a class for comparison; if nothing was started,
        // nextStarted returns null and this line throws.
        return Class.forName(nextStarted(home).getComponent().getClassName());
    }

    private Fragment dialog(HomeScreenActivity home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog pin() {
        // The PIN prompt is the latest dialog Robolectric recorded, so it must be read right after
        // the menu item opens it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enterPin(String pin) {
        // The loop descends through first children from the custom view until it reaches an
        // EditText, so the PIN field must lie on that first-child chain.
        View field = pin().findViewById(android.R.id.custom);
        while (!(field instanceof EditText)) field = ((ViewGroup) field).getChildAt(0);
        ((EditText) field).setText(pin);
    }

    @Test
    public void menuOpensScreensAndShowsOptionalItemsWhenEnabled() throws Exception {
        HomeScreenActivity home = openAfterOnboarding();
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        // Before any feature is enabled, all four optional items are hidden.
        assertFalse(visible(menu, R.id.home_menu_share_live));
        assertFalse(visible(menu, R.id.home_menu_full_flow));
        assertFalse(visible(menu, R.id.home_menu_tailoring_import));
        assertFalse(visible(menu, R.id.home_menu_demo_database));

        // Each following step enables one item: share live, full flow, an installed package with
        // the tailoring package name, and a demodatabases/bloodglucose.sqlite file in the external
        // files folder.
        app.enableShareLive(true, "https://sharelive-provider.example/CMD/");
        app.enableFullFlow(true);
        PackageInfo other = new PackageInfo();
        other.packageName = "no.garvavo.diabetesdiarytailoring";
        shadowOf(home.getPackageManager()).installPackage(other);
        File demo = new File(app.getExternalFilesDir(null), "demodatabases/bloodglucose.sqlite");
        demo.getParentFile().mkdirs();
        assertTrue(demo.createNewFile());
        // Only onPrepareOptionsMenu runs again, so the four items must be re-evaluated there to
        // turn visible.
        home.onPrepareOptionsMenu(menu);
        assertTrue(visible(menu, R.id.home_menu_share_live));
        assertTrue(visible(menu, R.id.home_menu_full_flow));
        assertTrue(visible(menu, R.id.home_menu_tailoring_import));
        assertTrue(visible(menu, R.id.home_menu_demo_database));

        assertEquals(SettingsActivity.class, startedBy(home, R.id.home_menu_settings));
        assertEquals(DianiSettingsActivity.class, startedBy(home, R.id.home_menu_account));
        assertEquals(GlobalChartActivity.class, startedBy(home, R.id.home_menu_global_chart));
        assertEquals(PdfActivity.class, startedBy(home, R.id.home_menu_pdf_report));
        assertEquals(MessageInboxActivity.class, startedBy(home, R.id.home_menu_messages));
        assertEquals(ShareLiveActivity.class, startedBy(home, R.id.home_menu_share_live));
        assertEquals(ForaImportActivity.class, startedBy(home, R.id.home_menu_fora_import));
        assertEquals(AboutActivity.class, startedBy(home, R.id.home_menu_about));
        // Dialog items are checked by the fragment under their tag, not by a started intent.
        select(home, R.id.home_menu_full_flow);
        assertTrue(dialog(home, "fullflow_dialog") instanceof FullFlowDialogFragment);
        select(home, R.id.home_menu_activation_code);
        assertTrue(dialog(home, "activation_code") instanceof AskForActivationCodeDialogFragment);
        select(home, R.id.home_menu_demo_database);
        // The demo database dialog uses the generic "dialog" tag, the same one the import dialogs
        // use in the tests below.
        assertTrue(dialog(home, "dialog") instanceof DoImportDialogFragment);
        select(home, R.id.home_menu_tailoring_import);
        assertEquals(home.getString(R.string.tailoring_version_detected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The system area asks for the PIN: a wrong one is refused, the user PIN opens it.
        select(home, R.id.home_menu_system);
        // A PIN that does not match is refused with a toast and starts nothing.
        enterPin("1234");
        pin().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast and the start are checked only after the main looper has run what the click
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.home_screen_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted(home));
        select(home, R.id.home_menu_system);
        enterPin("0000");
        pin().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent system = nextStarted(home);
        assertEquals(SystemActivity.class.getName(), system.getComponent().getClassName());
        // The accepted PIN opens the system area at user level, passed as EXTRA_LEVEL.
        assertEquals(ConfigBaseActivity.EXTRA_LEVEL_USER, system.getIntExtra(ConfigBaseActivity.EXTRA_LEVEL, -1));
    }

    /** Another app hands over a copy of a diary with one reading. */
    private Intent viewOfADiaryCopy() throws Exception {
        // One reading goes into the live database before the copy is made, so the copy holds that
        // record.
        add(new GlucoseRecord(now - 600, 120));
        // This is the cache folder PrepareForImportActivity copies handed-over files into, so the
        // intent matches what that screen passes on.
        File copy = new File(app.getCacheDir(), "import_from_external_app/diary-1.sqlite");
        copy.getParentFile().mkdirs();
        // The live database file itself becomes the diary copy.
        Utils.copyFile(app.getDatabasePath(DiabetesDiaryApplication.getDatabaseName()), copy);
        return new Intent(app, HomeScreenActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(copy));
    }

    @Test
    public void diaryFileFromAnotherAppGoesToTheImportCheck() throws Exception {
        Intent view = viewOfADiaryCopy();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, view).setup().get();
        // Idling lets the import check run and replace itself with the confirm dialog checked
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        // The check has read the handed-over file and asks to confirm, with its record count.
        Fragment confirm = dialog(home, "dialog");
        assertTrue(confirm instanceof ConfirmImportDialogFragment);
        assertEquals(1, confirm.getArguments().getInt("confirm_import_db_nrnew"));

        // The demo database item installs the handed-over file as the demo database.
        ((ConfirmImportDialogFragment) confirm).dismiss();
        // External storage is marked mounted before the demo database item runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(home, R.id.home_menu_demo_database);
        // The demo database dialog takes the handed-over file as its source.
        assertEquals(view.getData().getPath(), dialog(home, "dialog").getArguments().getString("src_filename"));
        // Polls up to 200 times, 100 ms apart (about 20 seconds), while the install runs in the
        // background, until a message dialog has replaced the dialog under the "dialog" tag. The
        // loop itself never fails; the assertion after it does.
        for (int i = 0; i < 200 && !(dialog(home, "dialog") instanceof MessageDialogFragment); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message dialog's msg argument tells success from failure.
        assertEquals(app.getString(R.string.demo_database_install_ok), dialog(home, "dialog").getArguments().getString("msg"));
        assertTrue(app.getDemoDatabase().srcExists());
    }

    @Test
    public void anImportCheckEndingWhileTheScreenIsAwayIsShownOnceAfterRecreation() throws Exception {
        Intent view = viewOfADiaryCopy();
        // The check starts, and the screen goes away before its result is handed over.
        ActivityController<HomeScreenActivity> screen = Robolectric.buildActivity(HomeScreenActivity.class, view)
                .create().start().postCreate(null).resume();
        // Commits the pending fragment transaction, so the check dialog is findable by tag now.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        Fragment check = dialog(screen.get(), "dialog");
        assertTrue(check instanceof CheckImportDialogFragment);
        screen.pause().stop();
        // Waits until the check fragment's mTaskResult field is set, meaning the check finished
        // while the screen was stopped and kept its result instead of showing it.
        PolymapBluetoothServerTest.await("the held-back result", () -> ReflectionHelpers.getField(check, "mTaskResult") != null);
        Bundle state = new Bundle();
        // State is saved before destroy, so the fragment manager can restore the check fragment
        // into the new screen.
        screen.saveInstanceState(state).destroy();

        // The same view intent plus the saved state, as a recreation would deliver them.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, view).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        // All fragments tagged "dialog" are counted, because findFragmentByTag returns only one
        // and would hide a duplicate.
        List<Fragment> dialogs = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "dialog".equals(f.getTag())).collect(java.util.stream.Collectors.toList());
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0) instanceof ConfirmImportDialogFragment);
        assertEquals(1, dialogs.get(0).getArguments().getInt("confirm_import_db_nrnew"));
    }

    @Test
    public void bluetoothLineShowsWhileBluetoothIsOffAndAsksToTurnItOn() throws Exception {
        // The Bluetooth preference is turned on before the screen opens, so the screen is built
        // with it enabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.bluetooth_pref_enabled_key), true).commit();
        HomeScreenActivity home = openAfterOnboarding();
        View line = home.findViewById(R.id.home_screen_bluetooth_status);

        // A local broadcast with state value 2 makes the line visible, and a tap on it asks the
        // system to enable Bluetooth.
        Intent changed = new Intent("no.garvavo.diabetesdiary.action.BLUETOOTH_SERVICE_CHANGED")
                .putExtra("no.garvavo.diabetesdiary.extra.BLUETOOTH_STATE", 2);
        LocalBroadcastManager.getInstance(home).sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, line.getVisibility());
        line.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted(home).getAction());

        // putExtra replaces the state on the same intent with 1, which hides the line as
        // INVISIBLE, keeping its place in the layout, rather than GONE.
        LocalBroadcastManager.getInstance(home).sendBroadcast(changed.putExtra("no.garvavo.diabetesdiary.extra.BLUETOOTH_STATE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, line.getVisibility());
    }
}
