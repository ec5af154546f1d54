package no.garvavo.diabetesdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Receives the new-records broadcast (Actions.broadcastNewRecordsBluetooth) and hands on the secs
 * of the new records, which may be an empty list.
 */
public abstract class NewRecordsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onNewRecords(intent.getIntegerArrayListExtra(Actions.EXTRA_NEW_RECORDS_DATES));
    }

    protected abstract void onNewRecords(List<Integer> secsOfNewRecords);
}
