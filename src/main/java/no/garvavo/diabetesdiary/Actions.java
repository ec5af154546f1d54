/*
 * Sends the app's broadcasts that announce data changes, and starts Diani sync runs. Most
 * broadcasts go system-wide but reach only receivers holding the permission named by the
 * action_broadcast_permission_name string resource. The RunKeeper broadcast goes through
 * LocalBroadcastManager and stays inside this process. Only the Bluetooth broadcast carries an
 * extra, and Diani record arrival reuses the external-data-source action instead of having its
 * own.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.diani.sync.DianiService;
import no.garvavo.diabetesdiary.diani.sync.ODataSyncReceiver;
import no.garvavo.diabetesdiary.record.Record;

public class Actions {
	/**
	 * Action strings that receivers filter on; each broadcast method below sends exactly one of
	 * them.
	 */
	public static final String
		ACTION_NEW_RECORDS_BLUETOOTH = "no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH",
		ACTION_RECORDS_UPDATE_MANUALLY = "no.garvavo.diabetesdiary.action.RECORDS_UPDATE_MANUALLY",
		ACTION_RECORDS_UPDATE_EXT_DATASOURCE = "no.garvavo.diabetesdiary.action.RECORDS_UPDATE_EXT_DATASOURCE",
		ACTION_NEW_RECORDS_PEBBLE = "no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE",
		ACTION_DATABASE_IMPORTED = "no.garvavo.diabetesdiary.action.DATABASE_IMPORTED",
		ACTION_NEW_DIASTAT_RESULT = "no.garvavo.diabetesdiary.action.NEW_DIASTAT_RESULT",
		ACTION_RUNKEEPER_DATA_CHANGED = "no.garvavo.diabetesdiary.action.RUNKEEPER_DATA_CHANGED",
		ACTION_GOALS_UPDATED = "no.garvavo.diabetesdiary.action.GOALS_UPDATED";

	/**
	 * Key of the integer list holding each new Bluetooth record's secs value, in the order of the
	 * input list.
	 */
	public static final String
		EXTRA_NEW_RECORDS_DATES = "no.garvavo.diabetesdiary.extra.NEW_RECORDS_DATES";

	public static void broadcastNewRecordsBluetooth(Context context, List<Record> records) {
		Intent intent = new Intent(Actions.ACTION_NEW_RECORDS_BLUETOOTH);
		// One entry per record, with duplicates kept; an empty record list still sends the
		// broadcast, with an empty extra.
		ArrayList<Integer> recordDates = new ArrayList<Integer>();
		for (Record r : records)
			recordDates.add(r.secs);
		intent.putIntegerArrayListExtra(EXTRA_NEW_RECORDS_DATES, recordDates);
		// The second argument is a receiver permission: a receiver that lacks it does not get this
		// intent.
		context.sendBroadcast(intent, context.getResources().getString(R.string.action_broadcast_permission_name));
	}

	public static void broadcastUpdatedRecordsManually(Context context) {
		context.sendBroadcast(new Intent(Actions.ACTION_RECORDS_UPDATE_MANUALLY),
				context.getResources().getString(R.string.action_broadcast_permission_name));
	}

	public static void broadcastUpdatedRecordsFromExternalDatasource(Context context) {
		context.sendBroadcast(new Intent(Actions.ACTION_RECORDS_UPDATE_EXT_DATASOURCE),
				context.getResources().getString(R.string.action_broadcast_permission_name));
	}

	public static void broadcastNewRecordsPebble(Context context) {
		context.sendBroadcast(new Intent(Actions.ACTION_NEW_RECORDS_PEBBLE),
				context.getResources().getString(R.string.action_broadcast_permission_name));
	}
	
	public static void broadcastDatabaseImported(Context context) {
		context.sendBroadcast(new Intent(Actions.ACTION_DATABASE_IMPORTED),
				context.getResources().getString(R.string.action_broadcast_permission_name));
	}

	public static void broadcastNewDiastatResults(Context context) {
		context.sendBroadcast(new Intent(Actions.ACTION_NEW_DIASTAT_RESULT),
				context.getResources().getString(R.string.action_broadcast_permission_name));
	}

	public static void broadcastRunKeeperDataChanged(Context context) {
		// A local broadcast reaches only receivers registered with the same LocalBroadcastManager,
		// so no permission is passed.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.sendBroadcast(new Intent(Actions.ACTION_RUNKEEPER_DATA_CHANGED));
	}

	/**
	 * Records came from the Diani service; lists refresh as for other external data sources.
	 */
	public static void broadcastNewRecordsDiani(Context context) {
		broadcastUpdatedRecordsFromExternalDatasource(context);
	}

	/**
	 * Queues a download and then an upload run of DianiService and arms the next run of the sync
	 * alarm. The download goes first: saving uploaded records moves the last-sync time on.
	 */
	public static void startDianiSync(Context context) {
		context.startService(new Intent(context, DianiService.class).setAction(DianiService.ACTION_DOWNLOAD));
		context.startService(new Intent(context, DianiService.class).setAction(DianiService.ACTION_UPLOAD));
		// Arms a single alarm through ODataSyncReceiver, 15 minutes after both service requests
		// are queued; a one-time alarm does not repeat by itself.
		ODataSyncReceiver.setOneTimeAlarm(context, DIANI_SYNC_INTERVAL_MILLIS);
	}

	/**
	 * 15 × 60 × 1000 = 900000 ms, which is fifteen minutes; the L suffix makes the product a long.
	 */
	private static final long DIANI_SYNC_INTERVAL_MILLIS = 15 * 60 * 1000L;

	public static void broadcastGoalsUpdated(Context context) {
		context.sendBroadcast(new Intent(Actions.ACTION_GOALS_UPDATED),
				context.getResources().getString(R.string.action_broadcast_permission_name));
	}
}
