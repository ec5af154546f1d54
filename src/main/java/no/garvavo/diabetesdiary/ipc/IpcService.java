/*
 * Bound service that answers other apps through a Messenger. Each incoming Message goes from
 * IncomingHandler to messageChecking, which requires a Bundle in msg.obj holding an
 * IpcRequestClient under "IPC_REQUEST" and checks authorization with IpcAuthorizationManager.
 * constructReply then dispatches on the request id: 1 returns records and 2 returns statistics.
 * Both handlers read the database on a new thread and reply to msg.replyTo with the same what
 * value, echoing the request. Failures reply with the request and its errorCode set: 10 for an
 * unsupported id, 20 for no Bundle, 30 for no request, 40 for not authorized.
 */
package no.garvavo.diabetesdiary.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.db.pojo.RecordList;
import no.garvavo.diabetesdiary.db.pojo.RecordsConverter;
import no.garvavo.diabetesdiary.db.pojo.Statistics;
import no.garvavo.diabetesdiary.db.pojo.StatisticsPerTypeOfRecord;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;
import no.garvavo.diabetesdiary.record.StepsRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;

public class IpcService extends Service {
    /**
     * Created on the first bind and shared by all later binds. Its handler is built in onBind and
     * so uses that thread's looper; the record and statistics handlers move their database work
     * onto new threads.
     */
    private Messenger messenger;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only request ids 1 and 2 are served; any other id is answered with an error reply.
     */
    public static void constructReply(Messenger replyTo, Bundle data, int what, IpcRequestClient request){
        int requestId=request.getIdRequest();
        switch(requestId){
            case 1: {
                getMessageForRecords(replyTo, data, what, request);
                break;
            }
            case 2: {
                //the following methods are in charge of perform the required actions and reply to the client
                getMessageForStats(replyTo, data, what, request);
                break;
            }
            //Every option not specified in the switch will be handle as a not supported action
            default: {
                // The client's own request object is sent back with the error code, so its
                // customId still lets the client match the reply.
                request.setErrorCode(10);
                constructErrorMessage(replyTo, what, request);
            }
        }

    }


    /**
     * The error reply carries only the request under "IPC_REQUEST", and the client reads errorCode
     * from it.
     */
    public static void constructErrorMessage(Messenger replyTo, int what, IpcRequestClient error) {
        Message msg = Message.obtain(null, what);
        msg.getData().putParcelable("IPC_REQUEST", error);
        sendMessage(replyTo, msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The Messenger is built on the first bind only, so every bind returns the same binder and
        // handler.
        if (messenger == null) {
            synchronized (IpcService.class) {
                if (messenger == null)
                    messenger = new Messenger(new IncomingHandler());
            }
        }
        return messenger.getBinder();
    }


    /** Gets the statistics about the application.
     *
     * @param incomingMessenger The reference to send the data back to the client
     * @param data The data sent in the message
     * @param what the type of message
     */
    private static void getMessageForStats(final Messenger incomingMessenger, final Bundle data,
                                           final int what, final IpcRequestClient request) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Statistics stats=new Statistics();
                Log.d("IPCService Diabetes Diary", "[Request] Statistics.");
                // The current time is in milliseconds and is divided by 1000 because RECORD_SECS
                // is compared in seconds; 604800 is 7 × 24 × 3600.
                long now=Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
                long secsLastWeek=now/1000- 604800L; //one week
                // The month window is four weeks (2419200 s) and the year window is 52 weeks (364
                // days), not calendar periods.
                long secsLastMonth=now/1000- 4*604800L; //four weeks
                long secsLastYear=now/1000- 31449600L; //52 weeks

                DiabetesDiaryApplication app = (DiabetesDiaryApplication) DiabetesDiaryApplication.getBaseApplication();
                SyncDBSession dbSession = new SyncDBSession(app.getDBInstance());

                // Every selection excludes deleted records. The time windows set only a lower
                // bound, so records dated after now are counted in every window too.
                String selectionTotal = FieldName.RECORD_DELETED + "=0";
                String selectionWeek = FieldName.RECORD_DELETED + "=0 AND " + FieldName.RECORD_SECS
                        + ">=" + secsLastWeek;
                String selectionMonth = FieldName.RECORD_DELETED + "=0 AND " + FieldName.RECORD_SECS
                        + ">=" + secsLastMonth;
                String selectionYear = FieldName.RECORD_DELETED + "=0 AND " + FieldName.RECORD_SECS
                        + ">=" + secsLastYear;


                List<String> selections = new ArrayList<String>();
                selections.add(selectionTotal);
                selections.add(selectionWeek);
                selections.add(selectionMonth);
                selections.add(selectionYear);
                // Keys are the record-type codes reported in the statistics, and each maps to the
                // classes counted for it. These codes differ from the ones getMessageForRecords
                // accepts (glucose is 2 here but 1 there), so the two tables cannot be swapped.
                SparseArray<Set<Class<? extends Record>>> map = new SparseArray<Set<Class<? extends Record>>>();

                // All record classes except StepsRecord; this set is used only to find the oldest
                // record.
                Set<Class<? extends Record>> setAllRecords=new HashSet<Class<? extends Record>>(SyncDBSession.ALL_RECORD_CLASSES);
                Set<Class<? extends Record>> setActivity = new HashSet<Class<? extends Record>>();
                Set<Class<? extends Record>> setGlucose = new HashSet<Class<? extends Record>>();
                Set<Class<? extends Record>> setCarb = new HashSet<Class<? extends Record>>();
                Set<Class<? extends Record>> setCalories = new HashSet<Class<? extends Record>>();
                Set<Class<? extends Record>> setInsulin = new HashSet<Class<? extends Record>>();
                Set<Class<? extends Record>> setWeight = new HashSet<Class<? extends Record>>();
                Set<Class<? extends Record>> setMedication = new HashSet<Class<? extends Record>>();

                //Remove unused class steps
                setAllRecords.remove(StepsRecord.class);

                //we add all the record model class types to a set to map it to a criteria given it here.
                setActivity.add(ActivityRecord.class);
                // Type 1 counts both activity classes together.
                setActivity.add(ContinuousActivityRecord.class);
                setGlucose.add(GlucoseRecord.class);
                setCarb.add(CarbRecord.class);
                setCalories.add(CaloriesRecord.class);
                setInsulin.add(InsulinRecord.class);
                setWeight.add(WeightRecord.class);
                setMedication.add(MedicationRecord.class);


                //we map the record type with the records models
                map.put(1, setActivity);
                map.put(2, setGlucose);
                map.put(3, setCarb);
                map.put(11, setCalories);
                map.put(5, setInsulin);
                map.put(10, setWeight);
                map.put(9, setMedication);

                // SparseArray iterates keys in ascending order (1, 2, 3, 5, 9, 10, 11), so the
                // per-type entries are added in that order. Each type runs four count queries:
                // total, week, month and year.
                for(int i=0;i<map.size();i++){
                    StatisticsPerTypeOfRecord s1=new StatisticsPerTypeOfRecord();
                    int record_type=map.keyAt(i);
                    s1.setRecordType(record_type);
                    s1.setTotalNumberOfRecords(countResultOfQuery(dbSession, map.get(record_type), selectionTotal));
                    s1.setNumberOfRecordsPreviousWeek(countResultOfQuery(dbSession, map.get(record_type), selectionWeek));
                    s1.setNumberOfRecordsPreviousMonth(countResultOfQuery(dbSession, map.get(record_type), selectionMonth));
                    s1.setNumberOfRecordsPreviousYear(countResultOfQuery(dbSession, map.get(record_type), selectionYear));
                    stats.addStatsPerRecordType(s1);
                }

                // LIMIT 1 is appended inside the ORDER BY text and applies per record type, so the
                // oldest non-deleted record of each type is fetched; they are sorted to find the
                // oldest of all.
                List<no.garvavo.diabetesdiary.record.Record> records;
                records = dbSession.queryRecords(setAllRecords,
                        Query.where(selectionTotal),
                        Query.orderby(FieldName.RECORD_SECS + " ASC LIMIT 1")
                );

                // The session can be closed here because the oldest-record rows are already
                // loaded; sorting needs no database.
                dbSession.close();
                Collections.sort(records, RecordDateComparator.OLDEST_FIRST);
                // With no records at all, the first-record date is left unset.
                if(records.size()>0) {
                    // Record seconds are converted to milliseconds; for example, 1000 s becomes
                    // 1000000 ms.
                    stats.setFirstRecordSavingDate(records.get(0).secs*1000L);
                }
                long end=Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
                // Measures the whole run in milliseconds, from the start of the queries to this
                // point.
                stats.setQueryTimeInMillis(end-now);
                stats.generateTotalNumberFromType();
                Message msg = Message.obtain(null, what);
                msg.getData().putParcelable("stats", stats);
                // The request is echoed so that the client can match the reply by its customId.
                if(request!=null){msg.getData().putParcelable("IPC_REQUEST", request);}
                sendMessage(incomingMessenger, msg);
            }
        };
        // Each statistics request starts its own thread, and the reply is sent from that thread.
        new Thread(r).start();
    }

    /**
     * Counts by loading every matching record into memory and taking the list size, so the cost
     * grows with the number of records.
     */
    private static int countResultOfQuery(SyncDBSession dbSession, Set<Class<? extends Record>> l, String query){
        List<no.garvavo.diabetesdiary.record.Record> records=new ArrayList<no.garvavo.diabetesdiary.record.Record>();
        records = dbSession.queryRecords(l,
                Query.where(query)
        );
        return records.size();

    }





    /** Gets some records based on the criteria selected by the client.
     *
     * @param incomingMessenger The reference to send the data back to the client
     * @param data The data sent in the message
     * @param what the type of message
     */
    private static void getMessageForRecords(final Messenger incomingMessenger, final Bundle data,
                                      final int what, final IpcRequestClient request) {
        Log.d("GET MESSAGES RECORDS", "w:"+what);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // "rt" selects the record type, and the default of -1 means all types. "rst" and
                // "ret" are the inclusive start and end bounds compared with RECORD_SECS, and 0
                // means that bound is not applied.
                int recordType=data.getInt("rt", -1);
                long start=data.getLong("rst", 0); //start date
                long end=data.getLong("ret", 0); //end date
                Log.d("IPCService DD master", "[Request] RecordType:" + recordType + " Start:" + start + " End:" + end);

                Set<Class<? extends Record>> set = new HashSet<Class<? extends Record>>();
                switch(recordType){
                    //-1 is managed as a request to get all the records of the user
                    case -1:{
                        // The "all" set is a copy, so removing StepsRecord does not change
                        // SyncDBSession.ALL_RECORD_CLASSES.
                        set=new HashSet<Class<? extends Record>>(SyncDBSession.ALL_RECORD_CLASSES);
                        //Remove class for Steps records
                        set.remove(StepsRecord.class);
                        break;
                    }
                    case 5:{
                        set.add(InsulinRecord.class);
                        break;
                    }
                    case 3:{
                        set.add(CarbRecord.class);
                        break;
                    }
                    case 9:{
                        set.add(CaloriesRecord.class);
                        break;
                    }
                    case 1:{
                        set.add(GlucoseRecord.class);
                        break;
                    }
                    case 2:{
                        set.add(ActivityRecord.class);
                        break;
                    }
                    case 4:{
                        set.add(ContinuousActivityRecord.class);
                        break;
                    }
                    case 8:{
                        set.add(MedicationRecord.class);
                        break;
                    }
                    case 7:{
                        set.add(WeightRecord.class);
                        break;
                    }

                    //Any other type leaves the set empty
                    default:
                        break;
                }
                // Collects every page; records stays newest first across pages because each page
                // continues below the previous end.
                List<no.garvavo.diabetesdiary.db.pojo.Record> records=new ArrayList<no.garvavo.diabetesdiary.db.pojo.Record>();
                List<no.garvavo.diabetesdiary.db.pojo.Record> subList;
                try {



                    DiabetesDiaryApplication app = (DiabetesDiaryApplication) DiabetesDiaryApplication.getBaseApplication();
                    SyncDBSession dbSession = new SyncDBSession(app.getDBInstance());
                    boolean cond=false;
                    // Fetches pages of up to 1000 records, newest first. A full page moves end to
                    // the date of its oldest record and drops that date's records, so the next page
                    // fetches them again whole; if the whole page shares one date, end moves one
                    // below it. A page shorter than 1000 ends the loop.
                    do{
                        ////////////////////////////////////////////////////////////////////////
                        //Header for the query
                        ////////////////////////////////////////////////////////////////////////
                        String selection = FieldName.RECORD_DELETED + "=0";
                        //If start is greater than 0, add the start date filtering constraint
                        if (start > 0) {
                            selection += " AND " + FieldName.RECORD_SECS + ">=" + start;
                        }
                        //If end is greater than 0, add the end date filtering constraint
                        if (end > 0) {
                            // end is inclusive and is lowered after each full page, which moves
                            // the query window down to older records.
                            selection += " AND " + FieldName.RECORD_SECS + "<=" + end;
                        }

                        subList=new ArrayList<no.garvavo.diabetesdiary.db.pojo.Record>();
                        subList= RecordsConverter.convertOldRecordsToNewRecords(dbSession.queryRecords(set,
                                Query.where(selection),
                                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                                Query.limit(1000)));
                        records.addAll(subList);
                        // A page of fewer than 1000 rows means nothing older remains, so paging
                        // stops and the session is closed.
                        if(subList.size()<1000){
                            cond=true;
                            dbSession.close();
                        }
                        else{
                            long lastDate=subList.get(subList.size()-1).getDate();
                            // Example: a full page whose 1000 rows all have date D is kept whole,
                            // and end becomes D−1 so that the next page starts strictly older.
                            if(subList.get(0).getDate()==lastDate){
                                end=lastDate-1; //new end date
                            }else{
                                // Example: a full page ending with dates 500, 500, 500 has those
                                // three rows removed from the tail of records, and end becomes
                                // 500, so the next page with <=500 fetches them again together
                                // with the rest of that date.
                                while(records.get(records.size()-1).getDate()==lastDate){
                                    records.remove(records.size()-1);
                                }
                                end=lastDate; //new end date
                            }
                        }
                    }while(!cond);
                }catch(Exception e){
                    // Any exception stops paging; the records gathered so far are still
                    // deduplicated and sent.
                    Log.e("IPCService Diabetes Diary", "Exception when querying:", e);
                }
                Log.d("IPCService Diabetes Diary", "Total Number of records get:" + records.size());
                // An empty result sends no reply at all, so the client gets no message for an
                // empty query.
                if(records.isEmpty()) return;
                //Avoids sending consecutive entries that are equal.
                List<no.garvavo.diabetesdiary.db.pojo.Record> nonEqualRecords=new ArrayList<no.garvavo.diabetesdiary.db.pojo.Record>();
                no.garvavo.diabetesdiary.db.pojo.Record previousRecord=null;
                for(no.garvavo.diabetesdiary.db.pojo.Record rec:records){
                    // Only records equal to the one just kept are dropped, using Record.equals;
                    // equal records that are not next to each other are all sent.
                    if(previousRecord==null || !previousRecord.equals(rec)) {
                        nonEqualRecords.add(rec);
                        previousRecord = rec;
                    }
                }
                if(nonEqualRecords.size()!=records.size()) Log.w("IPC DD", "Number of equal records removed:" + (records.size() - nonEqualRecords.size()));


                //Because the records are correctly ordered in the previous step, we split these entries in different blocks and send them to the client
                for(int k=0;k*1000<nonEqualRecords.size();k++){
                    RecordList list=new RecordList();
                    // The end index is capped at the list size so that the last block can be
                    // shorter.
                    List<no.garvavo.diabetesdiary.db.pojo.Record> listRecords=nonEqualRecords.subList(k*1000, (k + 1) * 1000>nonEqualRecords.size() ? nonEqualRecords.size() : (k + 1) * 1000);
                    list.setRecordList(listRecords);
                    Message msg = Message.obtain(null, what);
                    msg.getData().putParcelable("res", list);
                    if(request!=null){msg.getData().putParcelable("IPC_REQUEST", request);}
                    sendMessage(incomingMessenger, msg);
                }

            }
        };
        new Thread(r).start();
    }

    /**
     * Hands every incoming message to messageChecking on the looper of the thread that created it.
     */
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            messageChecking(msg);
        }
    }

    public static void messageChecking(Message msg){

        // A null message is ignored without any reply.
        if (msg == null) { return;}
        Log.d("IPCService DD master", "Service invoked! What:" + msg.what);
        final Object obj = msg.obj;
        // msg.obj must be a Bundle; a null obj also fails the instanceof test.
        if(obj==null || !(obj instanceof Bundle)){
            Log.d("IPCService DD master", "Bundle not present.");
            IpcRequestClient request=new IpcRequestClient();
            request.setErrorCode(20);
            // This error reply and the one for error 30 use what 0, not the client's msg.what.
            constructErrorMessage(msg.replyTo, 0, request);
            return;
        }

        final Bundle data = (Bundle) obj;
        // Sets the class loader so the Bundle can rebuild IpcRequestClient from another process;
        // without it, unparcelling can fail to find the class.
        data.setClassLoader(IpcRequestClient.class.getClassLoader());
        if(data.getParcelable("IPC_REQUEST")==null){
            Log.d("IPCService DD master", "IpcRequestClientNotPresent.");
            IpcRequestClient request=new IpcRequestClient();
            request.setErrorCode(30);
            constructErrorMessage(msg.replyTo, 0, request);
            return;
        }
        final IpcRequestClient req=data.getParcelable("IPC_REQUEST");
        final IpcAuthorizationManager manager =new IpcAuthorizationManager((DiabetesDiaryApplication)DiabetesDiaryApplication.getBaseApplication());
         final Messenger incomingMessenger=msg.replyTo;
         int what=msg.what;

        // Authorization is checked against the whole message, and only after the request has been
        // found.
        if(!manager.checkAuthorization(msg)){
            //Not authorized to send a valid message.
            req.setErrorCode(40);
            // A refused request is answered with the client's own what value and its request,
            // which now carries error code 40.
            constructErrorMessage(incomingMessenger, what, req);
        }
        else {
            constructReply(incomingMessenger, data, what, req);
        }

    }



    private static void sendMessage(final Messenger incomingMessenger, final Message msg) {
        // With no replyTo messenger, the reply is silently dropped.
        if (incomingMessenger == null || msg == null) {
            return;
        }
        try {
            incomingMessenger.send(msg);
        } catch (final RemoteException e) {
            // A RemoteException, for example when the client process is gone, is only logged, and
            // the reply is lost.
            Log.d("IPCService DD master", "Can not reply:" + e.getMessage());
        }
    }

}
