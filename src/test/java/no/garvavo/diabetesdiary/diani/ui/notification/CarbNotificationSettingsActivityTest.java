/*
 * Covers the missing-carbs reminder from settings to notification. Windows are added and timed on
 * CarbNotificationSettingsActivity and saved through its done menu item. Insulin and carb entries
 * made through RecordListActivity's edit row then schedule or cancel the pending job with id 11.
 * Calling NotificationJobService.onStartJob directly plays the job firing. The posted
 * notification's content intent then opens the list, and the test checks that the row being edited
 * is a carb row.
 */
package no.garvavo.diabetesdiary.diani.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.RecordListActivityTest;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.data.notification.NotificationTime;
import no.garvavo.diabetesdiary.diani.receiver.NotificationJobService;
import no.garvavo.diabetesdiary.diani.ui.notification.carb.CarbNotificationSettingsActivity;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;

/**
 * Missing-carbs reminders: a period set on the settings screen, the job that bolus insulin saved in
 * it schedules, carbs that cancel it, and the notification that opens the carbs entry.
 */
@RunWith(RobolectricTestRunner.class)
public class CarbNotificationSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the pending jobs for id 11 and returns null when none is scheduled.
     */
    private JobInfo carbJob() {
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (job.getId() == 11) return job;
        return null;
    }

    /**
     * newIntent reuses the running list for each entry. Appending the value and clicking done
     * saves the record, and idling lets the save and any job change finish before the caller
     * checks the job.
     */
    private static void register(ActivityController<RecordListActivity> list, int type, String value) {
        list.newIntent(new Intent().putExtra("editmode", true).putExtra("editmodetype", type));
        View row = RecordListActivityTest.editRow(list.get().findViewById(R.id.list));
        ((EditText) row.findViewById(R.id.list_value)).getText().append(value);
        row.findViewById(R.id.list_done).performClick();
        idle();
    }

    /** Adds a notification window on the settings screen and lays out the list that shows it. */
    private static RecyclerView addWindow(CarbNotificationSettingsActivity settings) {
        settings.findViewById(R.id.addButton).performClick();
        idle();
        RecyclerView periods = settings.findViewById(R.id.notificationList);
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) would return null without this. 480x800 is a size large enough for the
        // first row.
        periods.measure(0, 0);
        periods.layout(0, 0, 480, 800);
        return periods;
    }

    /**
     * Opens the time picker from the button, sets the time and confirms, so the picker's callback
     * writes the time back into that window.
     */
    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void reminderIsScheduledByInsulinAndCancelledByCarbs() throws Exception {
        CarbNotificationSettingsActivity settings = Robolectric.buildActivity(CarbNotificationSettingsActivity.class).setup().visible().get();
        RecyclerView periods = addWindow(settings);
        View period = periods.getChildAt(0);
        ((EditText) period.findViewById(R.id.notifEditText)).setText("30");
        pickTime(period.findViewById(R.id.toButton), 23, 59);
        shadowOf(settings).clickMenuItem(R.id.diani_menu_done);
        assertTrue(settings.isFinishing());
        NotificationTime saved = App.getDianiSharedPreferences().getNotificationList().get(0);
        assertEquals(30, saved.getInterval());
        assertEquals("23:59", saved.getTo().toString());

        PreferenceManager.setTutorialActivityDone(app, RecordListActivity.class.getName(), true);
        ActivityController<RecordListActivity> list = Robolectric.buildActivity(RecordListActivity.class).setup().visible();
        register(list, RecordListActivity.EXTRA_EDIT_INSULIN_TYPE, "4");
        assertNotNull(carbJob());
        register(list, RecordListActivity.EXTRA_EDIT_CARB_TYPE, "40");
        assertNull(carbJob());

        // Without carbs the job shows the reminder, which opens the carbs entry and goes away.
        register(list, RecordListActivity.EXTRA_EDIT_INSULIN_TYPE, "3");
        assertNotNull(carbJob());
        // Running the job posts the reminder under tag MissingCarbs with id 10002, the pair the
        // assertions below look up.
        Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification("MissingCarbs", 10002);
        // The intent saved in the content PendingIntent is started as the activity a tap on the
        // reminder would open.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        RecordListActivity carbsEntry = Robolectric.buildActivity(RecordListActivity.class, open).setup().visible().get();
        ListView rows = carbsEntry.findViewById(R.id.list);
        View row = RecordListActivityTest.editRow(rows);
        assertNotNull(row);
        boolean editingCarbs = false;
        // The identity check relies on the adapter returning the same view object for the row
        // being edited. The flag turns true only if that row's item is a CarbRecord.
        for (int p = 0; p < rows.getAdapter().getCount(); p++)
            editingCarbs |= rows.getAdapter().getView(p, null, rows) == row && rows.getAdapter().getItem(p) instanceof CarbRecord;
        assertTrue(editingCarbs);
        // Opening the carbs entry from the reminder removes the notification.
        assertNull(shadowOf(notifications).getNotification("MissingCarbs", 10002));
    }

    @Test
    public void aSingleWindowEndingAtMidnightIsRefused() {
        CarbNotificationSettingsActivity settings = Robolectric.buildActivity(CarbNotificationSettingsActivity.class).setup().visible().get();
        RecyclerView periods = addWindow(settings);
        pickTime(periods.getChildAt(0).findViewById(R.id.fromButton), 22, 0);
        pickTime(periods.getChildAt(0).findViewById(R.id.toButton), 0, 0);
        // Measured and laid out again so the first child is rebound with the error state set after
        // the times were picked.
        periods.measure(0, 0);
        periods.layout(0, 0, 480, 800);
        assertEquals("22:00-00:00 shows an error", View.VISIBLE,
                periods.getChildAt(0).findViewById(R.id.errorButton).getVisibility());
        shadowOf(settings).clickMenuItem(R.id.diani_menu_done);
        assertTrue("22:00-00:00 must not be saved", !settings.isFinishing());
    }
}
