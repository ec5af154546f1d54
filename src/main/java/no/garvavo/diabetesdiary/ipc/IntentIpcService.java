/*
 * Receives broadcasts from other apps that either store records in the diary or open one of its
 * activities. Both actions must first pass IpcAuthorizationManager.checkAuthorization, which
 * decides from the intent's PACKAGE_IDENTIFIER extra. Records arrive either as a RecordList
 * parcelable in a PAYLOAD bundle or as single-record extras that constructRecord turns into a
 * Record. Each write runs in its own SyncDBSession and is followed by an update broadcast.
 */
package no.garvavo.diabetesdiary.ipc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.db.pojo.RecordList;
import no.garvavo.diabetesdiary.db.pojo.RecordsConverter;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.WeightRecord;

/**
 * Allows external applications to add records to the diary and to open its activities
 */
public class IntentIpcService extends BroadcastReceiver
{
    private static String sLogTag = "DD Intent IPC service";

    /**
     * RECORD_TYPE is resolved as a simple class name inside the Record package, so "GlucoseRecord"
     * becomes the GlucoseRecord class. An unknown name, a missing extra, or a class outside the
     * Record hierarchy returns null.
     */
    public Record constructRecord(Intent intent)
    {
        String type = intent.getStringExtra("RECORD_TYPE");
        Class<? extends Record> recordTypeClass = null;
        try {
            if(type != null)
				recordTypeClass = (Class<? extends Record>) Class.forName(Record.class.getPackage().getName()+"."+type); //Creates a class object for the class with the name type

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if(recordTypeClass == null || ! Record.class.isAssignableFrom(recordTypeClass))
        {
             return null;
        }

        // Missing extras default to -1, which the positive check below rejects, as it rejects
        // zero. Example: type GlucoseRecord, RECORD_VALUE 120 and RECORD_TIMESTAMP 5 yield new
        // GlucoseRecord(5, 120, comment); with RECORD_VALUE absent the result is null. The comment
        // may be null.
        int value = intent.getIntExtra("RECORD_VALUE", -1);
        int timeStamp = intent.getIntExtra("RECORD_TIMESTAMP", -1);
        String comment = intent.getStringExtra("RECORD_COMMENT");
        Record record = null;

    	if(value>0 && timeStamp >0) //Makes sure that insert methods cant be called with invalid data
    	{
            // A Record subclass other than these six also leaves record null.
            if (recordTypeClass.equals(ActivityRecord.class))
                record =  new ActivityRecord(timeStamp, value, comment);
            else if (recordTypeClass.equals(GlucoseRecord.class))
                record =  new GlucoseRecord(timeStamp, value, comment);
            else if (recordTypeClass.equals(InsulinRecord.class))
                record =  new InsulinRecord(timeStamp, value, comment);
            else if (recordTypeClass.equals(CarbRecord.class))
                record =  new CarbRecord(timeStamp, value, comment);
            else if (recordTypeClass.equals(WeightRecord.class))
                record =  new WeightRecord(timeStamp, value, comment);
            else if (recordTypeClass.equals(MedicationRecord.class))
                record =  new MedicationRecord(timeStamp, value, comment);
    	}

        return  record;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(sLogTag, "Received a new intent message");

        if (intent.getAction().equals("no.garvavo.diabetesdiary.ipc.SEND_RECORD"))
        {
            IpcAuthorizationManager authMgr = new IpcAuthorizationManager(context);

            // A refused sender gets no reply; checkAuthorization itself may open the management
            // screen for an unknown or pending package.
            if (!authMgr.checkAuthorization(intent))
            {
                return;
            }

            // When a PAYLOAD bundle is present it takes precedence, and the single-record extras
            // are ignored.
            if( intent.getBundleExtra("PAYLOAD") != null) // records received
            {
                Bundle payload = intent.getBundleExtra("PAYLOAD");
                RecordList recordListContainer = (RecordList) payload.getParcelable("RECORD_LIST");

                List<no.garvavo.diabetesdiary.db.pojo.Record> receivedRecords = recordListContainer.getRecordList();
                // The received records use the db.pojo Record type and are converted to the
                // record.Record type that SyncDBSession stores.
                List<Record> records = RecordsConverter.convertRecordsToOldRecords(receivedRecords);

                SyncDBSession session = null;
                try
                {
                    // The finally block closes the session even if addRecord throws; the exception
                    // then propagates and no update broadcast is sent.
                    session = new SyncDBSession(((DiabetesDiaryApplication) context.getApplicationContext()).getDBInstance());

                    for (Record record1 : records)
                        session.addRecord(record1);
                }
                finally
                {
                    if (session != null)
                    {
                        session.close();
                    }
                }

                // Sent only after every record has been added and the session closed, telling
                // other components the stored data changed.
                Actions.broadcastUpdatedRecordsFromExternalDatasource(context);
            }
            else
            {
                Record record = constructRecord(intent);
                if (record == null) // no record is made from invalid data, and none is stored
                {
                    return;
                }
                SyncDBSession session = null;

                try
                {
                    session = new SyncDBSession(((DiabetesDiaryApplication) context.getApplicationContext()).getDBInstance());
                    session.addRecord(record);
                }
                finally
                {
                    if (session != null)
                    {
                        session.close();
                    }
                }

                Actions.broadcastUpdatedRecordsFromExternalDatasource(context);
            }
        }
        else if (intent.getAction().equals("no.garvavo.diabetesdiary.ipc.OPEN_ACTIVITY"))
        {
            IpcAuthorizationManager authMgr = new IpcAuthorizationManager(context);

            if (!authMgr.checkAuthorization(intent))
            {
                return;
            }

            // Unlike RECORD_TYPE, ACTIVITY_NAME must be a fully qualified class name, and it must
            // resolve to an Activity subclass or the intent is dropped.
            String activityName = intent.getStringExtra("ACTIVITY_NAME");
            Class<? extends Activity> activityClass = null;

            try
            {
                if (activityName != null)
                    activityClass = (Class<? extends Activity>) Class.forName(activityName);
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }

            if (activityClass == null || !Activity.class.isAssignableFrom(activityClass))
            {
                return;
            }

            Intent openActivityIntent = new Intent(context, activityClass);
            // All caller extras are forwarded to the activity. FLAG_ACTIVITY_NEW_TASK is required
            // because a receiver's context is not an activity, and SINGLE_TOP reuses an instance
            // already at the top.
            openActivityIntent.putExtras(intent.getExtras());
            openActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(openActivityIntent);
        }
    }
}
