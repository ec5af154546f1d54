/*
 * Drives a basal insulin reminder through its whole life on one Robolectric main looper: it is
 * created on its screen, across a screen turn with the time picker open, then rescheduled by the
 * boot receiver, fired, answered through both notification actions, edited and deleted. The stored
 * reminder list, the alarms in the shadow AlarmManager and the diary database are the shared
 * state, and each step checks the state the previous one left. The steps must run in this order,
 * because each acts on the reminder, alarm or notification the earlier steps produced.
 */
package no.garvavo.diabetesdiary.diani.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.RecordListActivityTest;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.data.notification.InsulinNotification;
import no.garvavo.diabetesdiary.diani.receiver.DianiAutoStartReceiver;
import no.garvavo.diabetesdiary.diani.receiver.ShowBasalInsulinNotificationReceiver;
import no.garvavo.diabetesdiary.diani.ui.notification.basal.InsulinNotificationActivity;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;

/**
 * A basal insulin reminder added on its screen (the time picked across a screen turn), fired by its
 * alarm (its notification's Add saves the dose, its Edit opens a basal record of it), set again at
 * boot, edited and deleted (its alarm goes).
 */
@RunWith(RobolectricTestRunner.class)
public class InsulinNotificationActivityTest {

    /**
     * Robolectric's application; both the boot receiver and the fired alarm need it as their
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned after the recreate, because the old instance no longer holds the views that are
     * shown.
     */
    private InsulinNotificationActivity activity;

    /**
     * Runs every message queued on the main looper, so that clicks, dialogs and broadcasts finish
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the stored reminders on each call, so each check sees what the screen has just saved.
     */
    private List<InsulinNotification> reminders() {
        return App.getDianiSharedPreferences().getInsulinNotificationsList();
    }

    /**
     * Picks, from all scheduled alarms, the first whose PendingIntent targets
     * ShowBasalInsulinNotificationReceiver, so alarms with other targets are ignored; null means
     * no reminder alarm is set.
     */
    private ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (ShowBasalInsulinNotificationReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out; without the 480 by 800
     * layout, getChildAt(0) would be null.
     */
    private void openFirstReminder() {
        RecyclerView list = activity.findViewById(R.id.insulin_notification_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Clicking the first row opens that reminder in the editor.
        list.getChildAt(0).performClick();
        idle();
    }

    /**
     * Writes the dose into the same field the editor reads on save.
     */
    private void setDose(String dose) {
        EditText value = activity.findViewById(R.id.valueEt);
        value.setText(dose);
    }

    /**
     * One test on purpose: the edit and delete steps need the reminder, alarm and records that the
     * earlier steps produced.
     */
    @Test
    public void reminderIsAddedFiredEditedAndDeleted() throws Exception {
        ActivityController<InsulinNotificationActivity> controller =
                Robolectric.buildActivity(InsulinNotificationActivity.class).setup().visible();
        activity = controller.get();
        activity.findViewById(R.id.createInsulinNotificationFab).performClick();
        idle();
        setDose("14");
        ((EditText) activity.findViewById(R.id.commentEt)).setText("evening");
        // Opens the TimePickerDialog that the recreate below must bring back.
        activity.findViewById(R.id.timeEt).performClick();
        idle();
        // The screen is turned while the time picker is open; the picker comes back.
        activity = controller.recreate().get();
        idle();
        // The latest dialog after the recreate must be the restored picker; the cast fails if the
        // turn lost it.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        // Confirming 21:30 must reach the recreated activity, which the asserted time "21:30"
        // proves.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.saveFab).performClick();
        idle();

        // The first and, at this point, only stored reminder.
        InsulinNotification reminder = reminders().get(0);
        assertEquals(14.0, reminder.getValue(), 0.001);
        // The saved time comes from the picker restored after the turn.
        assertEquals("21:30", reminder.getTime().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertNotNull(alarm);

        // A restart drops the alarms; the boot receiver sets them again.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertNull(reminderAlarm());
        // Calls the receiver directly with the boot action, just as the system would after a
        // restart.
        new DianiAutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarm = reminderAlarm();
        assertNotNull(alarm);

        // The alarm fires: a notification whose Add action saves the dose as basal insulin.
        alarm.operation.send();
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the reminder's own id, which is how the test finds it.
        Notification shown = shadowOf(notifications).getNotification(reminder.getId());
        // The first action is Add; sending it runs its PendingIntent.
        shown.actions[0].actionIntent.send();
        idle();
        SyncDBSession session = new SyncDBSession(((DiabetesDiaryApplication) app).getDBInstance());
        // The comment "evening" set on the reminder picks out only the records that the reminder
        // created.
        List<Record> saved = session.queryRecords(InsulinRecord.class, Query.where("comments = 'evening'"));
        session.close();
        assertEquals(1, saved.size());
        assertTrue(((InsulinRecord) saved.get(0)).isBasal());
        assertEquals(14f, ((InsulinRecord) saved.get(0)).units, 0.001);
        // Add takes away the notification, but the alarm stays scheduled for later reminders.
        assertNull(shadowOf(notifications).getNotification(reminder.getId()));
        assertNotNull(reminderAlarm());

        // Its Edit action opens the diary on a new basal insulin record of the dose.
        Intent[] edit = shadowOf(shown.actions[1].actionIntent).getSavedIntents();
        // Marks the diary's tutorial as done, so the list shows at once.
        PreferenceManager.setTutorialActivityDone(app, RecordListActivity.class.getName(), true);
        RecordListActivity diary = Robolectric.buildActivity(RecordListActivity.class, edit[edit.length - 1]).setup().visible().get();
        // The diary opens with a row in edit mode.
        assertNotNull(RecordListActivityTest.editRow(diary.findViewById(R.id.list)));
        session = new SyncDBSession(((DiabetesDiaryApplication) app).getDBInstance());
        saved = session.queryRecords(InsulinRecord.class, Query.where("comments = 'evening'"));
        session.close();
        // Opening Edit saved a second basal record of 14 units, next to the one Add saved.
        assertEquals(2, saved.size());
        for (Record record : saved) {
            assertTrue(((InsulinRecord) record).isBasal());
            assertEquals(14f, ((InsulinRecord) record).units, 0.001);
        }

        // Edited from the list.
        openFirstReminder();
        setDose("16");
        activity.findViewById(R.id.saveFab).performClick();
        idle();
        // Saving an opened reminder replaces it: there is still one reminder, now with 16 units.
        assertEquals(1, reminders().size());
        assertEquals(16.0, reminders().get(0).getValue(), 0.001);

        // Deleted: the reminder and its alarm are gone.
        openFirstReminder();
        // The remove item of the editor's menu deletes the open reminder.
        shadowOf(activity).clickMenuItem(R.id.diani_menu_basal_remove);
        idle();
        assertTrue(reminders().isEmpty());
        // Deleting also cancels its alarm, so none of the scheduled alarms targets the reminder
        // receiver.
        assertNull(reminderAlarm());
    }
}
