/*
 * Keeps a home-screen widget showing the latest glucose, insulin, carb and activity values with
 * their ages, and makes four of its areas open the record list in edit mode for that type.
 * onEnabled starts a per-minute alarm. Its broadcast, like four data-change broadcasts, reaches
 * onReceive and leads to onUpdate for every instance of this widget. onUpdate first loads the
 * newest non-deleted record of each kind into four fields, then writes values, ages and click
 * targets for each widget. The fields are shared state: the per-widget steps read whatever
 * updateWidgetData last stored.
 */
package no.garvavo.diabetesdiary.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;

public class RegbuttonsWidgetProvider extends AppWidgetProvider {

    /**
     * Action of the alarm broadcast set up in onEnabled; onReceive matches it to refresh every
     * widget, so the ages advance each minute.
     */
    public final static String ACTION_WIDGET_HEARTBEAT = "no.garvavo.diabetesdiary.action.WIDGET_HEARTBEAT";

        @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // The database is queried once per call, not once per widget, and not at all when the id
        // array is empty.
        if (N > 0) {
            updateWidgetData(context);
        }

        for (int i = 0; i < N; i++) {

            final int appWidgetId = appWidgetIds[i];

            // Order matters: updateWidgetValues does a full updateAppWidget, which replaces the
            // widget's views, so the partial updates for ages and click targets must come after it
            // or they would be lost.
            updateWidgetValues(context, appWidgetManager, appWidgetId);

            updateWidgetTimes(context, appWidgetManager, appWidgetId);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_regbuttons);

            // Each area passes a different type, which setupPendingIntent also uses as the request
            // code.
            views.setOnClickPendingIntent(R.id.home_screen_bg_area, setupPendingIntent(context, RecordListActivity.EXTRA_EDIT_BLOOD_GLUCOSE_TYPE));
            views.setOnClickPendingIntent(R.id.home_screen_ie_area, setupPendingIntent(context, RecordListActivity.EXTRA_EDIT_INSULIN_TYPE));
            views.setOnClickPendingIntent(R.id.home_screen_act_area, setupPendingIntent(context, RecordListActivity.EXTRA_EDIT_ACTIVITY_TYPE));
            views.setOnClickPendingIntent(R.id.home_screen_carb_area, setupPendingIntent(context, RecordListActivity.EXTRA_EDIT_CARB_TYPE));

            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppWidgetManager appWidgetManager;
        ComponentName thisAppWidgetComponentName;
        int[] appWidgetIds;
        // With a null action nothing is refreshed here and only the base class handles the intent.
        if (action != null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
            thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
            // All ids of this provider are fetched because these broadcasts carry no widget ids;
            // an empty array makes onUpdate do nothing.
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);

            if (action.equals(ACTION_WIDGET_HEARTBEAT)) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else

            if (action.equals("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH")
                    || action.equals("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_MANUALLY")
                    || action.equals("no.garvavo.diabetesdiary.action.DATABASE_IMPORTED")
                    || action.equals("no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE")){

                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }

        // The base class still handles the standard widget broadcasts, such as the system update
        // request that calls onUpdate with its own ids.
        super.onReceive(context, intent);

    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        // The first trigger is immediate, then every 60 000 ms; RTC alarms do not wake the device,
        // so while it sleeps the ages stop refreshing until an alarm is delivered.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        /* Trigger the heartbeat once per minute */
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000 * 60,
                createUpdateIntent(context));
    }

    @Override
    public void onDisabled(final Context context) {
        super.onDisabled(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel finds the alarm because createUpdateIntent rebuilds an equal PendingIntent: same
        // request code 0, action and target class.
        am.cancel(createUpdateIntent(context));
    }

    private PendingIntent createUpdateIntent(final Context context) {
        Intent intent = new Intent(ACTION_WIDGET_HEARTBEAT);
        // Explicit, as implicit broadcasts no longer reach manifest receivers from API 26
        intent.setClass(context, RegbuttonsWidgetProvider.class);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this intent, so onEnabled and
        // onDisabled refer to the same alarm target.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void updateWidgetTimes(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_regbuttons);

        long nowtime = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        // Seconds on a local clock: UTC milliseconds plus the zone's offset at this instant,
        // divided by 1000; each age is this minus the record's secs. Example: nowtime 10 000 ms at
        // offset 3 600 000 ms gives secsNow 3610, and a record with secs 3000 is 610 seconds old.
        int secsNow = (int) ((nowtime + tz.getOffset(nowtime)) / 1000);

        if (mLatestGlucose != null) {
            views.setTextViewText(R.id.home_screen_bg_value_age, Utils.prettyRecordAge(context, secsNow - mLatestGlucose.secs));
        } else {
            // Empty text clears an age left from an earlier update when no record of that kind is
            // loaded.
            views.setTextViewText(R.id.home_screen_bg_value_age, "");
        }
        if (mLatestInsulin != null) {
            views.setTextViewText(R.id.home_screen_ie_value_age, Utils.prettyRecordAge(context, secsNow - mLatestInsulin.secs));
        } else {
            views.setTextViewText(R.id.home_screen_ie_value_age, "");
        }
        if (mLatestCarb != null) {
            views.setTextViewText(R.id.home_screen_carb_value_age, Utils.prettyRecordAge(context, secsNow - mLatestCarb.secs));
        } else {
            views.setTextViewText(R.id.home_screen_carb_value_age, "");
        }
        if (mLatestAct != null) {
            views.setTextViewText(R.id.home_screen_act_value_age, Utils.prettyRecordAge(context, secsNow - mLatestAct.secs));
        } else {
            views.setTextViewText(R.id.home_screen_act_value_age, "");
        }

        // Push update for this widget to the home screen
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    private void updateWidgetValues(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // A fresh RemoteViews per call; updateLatestRecord writes empty text for a null field, so
        // a missing record blanks its value.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_regbuttons);

        updateLatestRecord(context, views, R.id.home_screen_recent_bg_value, mLatestGlucose);
        updateLatestRecord(context, views, R.id.home_screen_recent_ie_value, mLatestInsulin);
        updateLatestRecord(context, views, R.id.home_screen_recent_carb_value, mLatestCarb);
        updateLatestRecord(context, views, R.id.home_screen_recent_act_value, mLatestAct);

        // Push update for this widget to the home screen
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Latest record of each kind, written by updateWidgetData and read by the per-widget update
     * methods; null means none was found or loading failed before it was set.
     */
    private GlucoseRecord mLatestGlucose = null;
    private InsulinRecord mLatestInsulin = null;
    private CarbRecord mLatestCarb = null;
    private ActivityRecord mLatestAct = null;

    private void updateWidgetData(Context context) {
        SyncDBSession db = null;
        try {
			/*
			 * Get database object.
			 */
            db = new SyncDBSession(((DiabetesDiaryApplication) (context.getApplicationContext())).getDBInstance());

            // Setup list of latest records and sort by time
            List<Record> recentRecords = new ArrayList<Record>();
            // Each query returns at most one record, the newest non-deleted one by secs, so the
            // list holds up to four records, one per query.
            recentRecords.addAll(db.queryRecords(GlucoseRecord.class,
                    Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                    Query.orderby(FieldName.RECORD_SECS + " DESC"),
                    Query.limit(1)));
            // Activity and continuous activity records are queried together, so limit 1 yields the
            // newest across both classes. The set is built with an anonymous HashSet subclass and
            // its instance initializer.
            recentRecords.addAll(db.queryRecords(new HashSet<Class<? extends Record>>() {
                {
                    add(ActivityRecord.class);
                    add(ContinuousActivityRecord.class);
                }
            },
                    Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                    Query.orderby(FieldName.RECORD_SECS + " DESC"),
                    Query.limit(1)));
            recentRecords.addAll(db.queryRecords(InsulinRecord.class,
                    Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                    Query.orderby(FieldName.RECORD_SECS + " DESC"),
                    Query.limit(1)));
            recentRecords.addAll(db.queryRecords(CarbRecord.class,
                    Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                    Query.orderby(FieldName.RECORD_SECS + " DESC"),
                    Query.limit(1)));

            // Sorting oldest first means that, should two records set the same field, the newer
            // one is assigned last and wins.
            Collections.sort(recentRecords, RecordDateComparator.OLDEST_FIRST);

            // A record matching none of the four checks is skipped, and a field without a record
            // keeps its earlier value. Any exception is only logged; since this loop runs after
            // all queries, a failure in any query leaves every field unchanged.
            for (Record r : recentRecords) {
                if (r instanceof GlucoseRecord && !(r.getMarkedAsDeleted())) {
                    mLatestGlucose = (GlucoseRecord) r;
                } else if (r instanceof InsulinRecord && !(r.getMarkedAsDeleted())) {
                    mLatestInsulin = (InsulinRecord) r;
                } else if (r instanceof CarbRecord && !(r.getMarkedAsDeleted())) {
                    mLatestCarb = (CarbRecord) r;
                } else if (r instanceof ActivityRecord && !(r.getMarkedAsDeleted())) {
                    mLatestAct = (ActivityRecord) r;
                }
            }
        } catch (Exception e) {
            // Could not get database object
            Log.e(TAG, "updateWidgetData() - Could not get database instance");
        } finally {
            // The session is closed whether or not a query failed; if creating it threw, db is
            // still null and there is nothing to close.
            if (db != null) db.close();
        }

    }

    private void updateLatestRecord(Context context, RemoteViews views, int viewResourceId, Record record) {
        String value = "";

        // A null record passes no instanceof check, so the view gets empty text. Only the glucose
        // formatter takes the context.
        if (record instanceof GlucoseRecord) {
            GlucoseRecord r = (GlucoseRecord) record;
            value = UnitTools.formatValueShort(context, r);
        } else if (record instanceof InsulinRecord) {
            InsulinRecord r = (InsulinRecord) record;
            value = UnitTools.formatValueShort(r);
        } else if (record instanceof CarbRecord) {
            CarbRecord r = (CarbRecord) record;
            value = UnitTools.formatValueShort(r);
        } else if (record instanceof ActivityRecord) {
            ActivityRecord r = (ActivityRecord) record;
            value = UnitTools.formatValueShort(r);
        }

        views.setTextViewText(viewResourceId, value);
    }

    private PendingIntent setupPendingIntent(final Context context, final int type) {
        final Intent intent = new Intent(context, RecordListActivity.class);
        intent.putExtra("editmode", true);
        intent.putExtra("editmodetype", type);

        // The type doubles as request code so the four areas get distinct PendingIntents; intents
        // differing only in extras would otherwise match and share one PendingIntent, making every
        // area open the same type.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, type, intent, 0);

        return pendingIntent;
    }

    /**
     * Log tag for the error logged in updateWidgetData.
     */
    private static final String TAG = LogUtils.makeLogTag("RegbuttonsWidgetProvider");

}
