/*
 * Runs a periodic upload of diary data on a single-thread scheduler and keeps its bookkeeping in
 * the default shared preferences. start creates the executor, queues a first run two seconds out
 * and registers for connectivity changes. Each run opens a SyncDBSession and checks the last
 * successful send times, the network type and a force flag to decide whether to call
 * SendToServerJob; it stores the returned per-type times and asks for the next run an hour later
 * in its finally block. Wifi connections, forceSendNow and forceSendAllDataSince queue a forced
 * run two seconds out. A readable status log lives in one preference string that runs and the
 * error handler extend.
 */
package no.garvavo.diabetesdiary.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.SyncDBSession;

import org.xmlrpc.android.XMLRPCException;

@SuppressWarnings("unused")
public class ServerManager {

    private static final String TAG = "testus";
    private static final String debugPrefix = ServerManager.class.getSimpleName()+"::";

    final static boolean LOGTOFILE = false;

    /**
     * A missing preference reads as epoch 0. The computed send deadlines then lie far in the past,
     * so the first run with connectivity sends.
     */
    private static final long DATASERVER_LASTSEND_PREF_DEFAULT = (0l);
    public static final String DATASERVER_LASTSEND_PREF_NAME_RECORDS = "serverlastsuccessfulsendrecords";
    public static final String DATASERVER_LASTSEND_PREF_NAME_TRENDS = "serverlastsuccessfulsendtrends";
    public static final String DATASERVER_LASTSEND_PREF_NAME_PERIODICS = "serverlastsuccessfulsendperiodic";
    public static final String SENDTOSERVER_PREF_NAME_STATUSTEXT = "serversendstatustext";

    private static final long SERVERSEND_DELAY = (1000*60*60); // Send every hour
    private static final long SERVERSEND_MUSTSEND_DELAY = (1000 * 60 * 60 * 22); // Or 22 hours
    /**
     * Static, so it is shared by every instance. The connectivity receiver updates it, and
     * handleServerSendError reads it to tell host errors apart from plain loss of network.
     */
    private static boolean sHasNetworkConnection = true;

    private ScheduledExecutorService mExecutorService;
    /**
     * Holds the one pending or running send. Each new schedule cancels and replaces it.
     */
    private ScheduledFuture<?> mScheduledSendToServer;
    private boolean mStarted = false;
    private final Context mContext;
    private final DBManager mDbInstance;
    private final SendToServerJob mSendToServerJob;

    public enum ServerSendErrorCode {
        SERVERSEND_CONNECTIONERROR,
        SERVERSEND_RETURNTYPEERROR,
        SERVERSEND_KEYERROR,
        SERVERSEND_ZOPEERROR,
        SERVERSEND_HOSTERROR,
        SERVERSEND_AUTHERROR,
        SERVERSEND_DATASENDDISABLED, SERVERSEND_UNKNOWNERROR;

        /**
         * Classifies only by substrings of the exception text. For example, a message containing
         * "HTTP status code: 401 != 200" becomes SERVERSEND_AUTHERROR, and anything not matched
         * becomes SERVERSEND_UNKNOWNERROR.
         */
        public static ServerSendErrorCode get(XMLRPCException e) {
            ServerSendErrorCode code;
            if (e.toString().contains("UnknownHostException")) {
                code = ServerSendErrorCode.SERVERSEND_HOSTERROR;
            }
            else if (e.toString().contains("HTTP status code: 401 != 200")) {
                code = ServerSendErrorCode.SERVERSEND_AUTHERROR;
            } else {
                code = ServerSendErrorCode.SERVERSEND_UNKNOWNERROR;
            }
            return code;
        }
    }

    public ServerManager(Context context, DBManager myDBInstance, SendToServerJob sendToServerJob) {
        mContext = context;
        mDbInstance = myDBInstance;
        mSendToServerJob = sendToServerJob;
    }

    public ServerManager(DiabetesDiaryApplication context, DBManager myDBInstance) {
        // Builds the default send job from the application object, which is passed in both
        // argument positions.
        this(context, myDBInstance, new SendToServerJob(context, context));
    }

    public void forceSendAllDataSince(Date since) {
        setSendJobStatusString( mContext, "Scheduling forceSendAllDataSince..." );
        // A null date queues a forced run whose start point defaults to the latest stored send
        // time.
        if (since == null) {
                    scheduleNewSendToServerNow(true); // Force send now
        } else {
            scheduleNewSendToServerNow(since, true); // Force send to server since 'since'
        }
    }

    public void forceSendNow() {
        forceSendAllDataSince(null);
    }

    private synchronized boolean hasScheduledSendToServer() {
        // A task that has started has a delay of zero or less, so a run in progress counts as not
        // scheduled. This lets the run reschedule itself from its own finally block.
        return (mScheduledSendToServer != null && !(mScheduledSendToServer.isDone()) && mScheduledSendToServer.getDelay(TimeUnit.MILLISECONDS) > (0l));
    }

    private class SendToServerAndRescheduleRunnable implements Runnable {
        private boolean mRunnableForceSend = false;
        /**
         * This initializer runs before either constructor body. The one-argument constructor
         * therefore starts from the newest of the three stored send times.
         */
        private Date mSince = getLastSuccessfulSendtime();

        public SendToServerAndRescheduleRunnable(boolean force) {
            mRunnableForceSend = force;
        }
        public SendToServerAndRescheduleRunnable(boolean force, Date since) {
            mRunnableForceSend = force;
            mSince = since;
        }
        @Override public void run() {

            addSendJobStatusString( mContext, "Scheduled job about to start." );

            final Date now = new Date();
            SyncDBSession session = null;

            try {
                session = new SyncDBSession(mDbInstance);

                // Example: mSince is 10:00. Without force, a send happens only after 11:00 on
                // wifi, or after 08:00 the next day on any network.
                final Date mustSend = new Date(mSince.getTime() + SERVERSEND_MUSTSEND_DELAY); // We must send data if possible
                final Date wifiSend = new Date(mSince.getTime() + SERVERSEND_DELAY);          // We should send data if connected to wifi
                Map<String, Date> sendUntil = getLastSuccessfulSendtimes();
                // Since getLastSuccessfulSendtime() is the newest stored time, an earlier mSince
                // resets every type's start to mSince, so data is re-sent from that point. When
                // mSince equals the newest time, each type keeps its own stored start.
                if (mSince.before(getLastSuccessfulSendtime())) {                    // Force possibility of self-porvided sending since
                    for (String sendtype : sendUntil.keySet()) {
                        sendUntil.put(sendtype, mSince);
                    }
                }
                // getNetworkType returns -1 when there is no active network. The run then only
                // logs this, but the finally block still reschedules.
                if (getNetworkType() < 0) {
                    prependSendJobStatusString( mContext, "      == NO CONNECTIVITY == \nExited.\n" );
                } else {
                    if (mRunnableForceSend || now.after(mustSend) || (now.after(wifiSend) && (getNetworkType() == ConnectivityManager.TYPE_WIFI))) {
                        setSendJobStatusString( mContext, "Send job starting... \n(Send/Mustsend/Wifi/Force) ->\n(" + wifiSend.toLocaleString() + " / " + mustSend.toLocaleString() +
                                                         " / " + ((getNetworkType() == ConnectivityManager.TYPE_WIFI) ? "Wifi" : "noWifi") + " / " + (mRunnableForceSend ? "Force" : "NotForced") + ")" );


                        Map<String, Date> sentUntil = null;
                        sentUntil = mSendToServerJob.doSendToServerData(session, sendUntil);
                        // Starts 100 seconds in the future and takes the minimum of all returned
                        // times. An empty map therefore counts as success, while any type returned
                        // as epoch 0 drives it to 0 and selects the error message.
                        long earliestSendDate = (new Date()).getTime()+100*1000;
                        // Stored times only move forward, so a forced resend from an earlier date
                        // does not pull them back.
                        setLastSuccessfulSendtimes(sentUntil);
                        for (Date d : sentUntil.values()) {
                            earliestSendDate = Math.min(earliestSendDate, d.getTime());
                        }
                        if (earliestSendDate > 0) {
                            prependSendJobStatusString( mContext, "      == SUCCESSFUL send!! (" + (mRunnableForceSend ? "Forced" : "NotForced") + ") == \n" +
                                                            "\n" +
                                                            "Sendlog follows:\n" );
                            mRunnableForceSend = false;
                        } else {
                            prependSendJobStatusString( mContext, "      == Errors in send!! == \n" +
                                                            "\n" +
                                                            "Sendlog follows:\n" );
                        }
                    }
                }
            } catch (java.lang.Exception e) {
                Log.e(TAG, debugPrefix + " Error while sending data to server: \n", e);
            } finally {
                if (session != null) {
                    session.close();
                }
                scheduleNewSendToServer(); // Reschedule new send
                // The minutes shown come from SERVERSEND_DELAY, i.e. 60. The message is written
                // even if an earlier pending run was kept.
                addSendJobStatusString( mContext, "New send scheduled in " + (SERVERSEND_DELAY/(1000*60)) + " minutes." );
            }
        }
    }

    private void scheduleNewSendToServer(long delay) {
        scheduleNewSendToServer(delay, null, false);
    }

    private void scheduleNewSendToServer() {
        scheduleNewSendToServer(SERVERSEND_DELAY);
    }

    private void scheduleNewSendToServerNow(Date since, boolean force) {
        scheduleNewSendToServer(2000, since, force);
    }

    private void scheduleNewSendToServerNow(boolean force) {
        scheduleNewSendToServerNow(null, force);
    }

    /**
     * Does nothing once stop has nulled or shut down the executor, so a run finishing after stop
     * does not queue another.
     */
    private synchronized void scheduleNewSendToServer(long delay, Date since, boolean force) {
        if (mExecutorService != null && !(mExecutorService.isShutdown())) {
            // A pending run that fires no later than the requested delay is kept, and the new
            // force and since values are then not applied. Example: with a run pending in 2
            // seconds, an hourly request is ignored. With a run pending in 30 minutes, a 2000 ms
            // request replaces it.
            if (hasScheduledSendToServer() && delay >= mScheduledSendToServer.getDelay(TimeUnit.MILLISECONDS)) {
                Log.d(TAG, debugPrefix + " SendToServer already scheduled in " + Utils.getDelayAsString(mScheduledSendToServer.getDelay(TimeUnit.MILLISECONDS)));
            } else {
                Log.d(TAG, debugPrefix + " Scheduling next SendToServer in " + Utils.getDelayAsString(delay));
                if (mScheduledSendToServer != null) {
                    // cancel(false) does not interrupt a run in progress, so a run rescheduling
                    // itself is not cut short.
                    mScheduledSendToServer.cancel(false);
                }
                if (since == null) {
                    mScheduledSendToServer = mExecutorService.schedule(new SendToServerAndRescheduleRunnable(force), delay, TimeUnit.MILLISECONDS);
                } else {
                    mScheduledSendToServer = mExecutorService.schedule(new SendToServerAndRescheduleRunnable(force, since), delay, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    synchronized public void start() {
        if (!mStarted) {
            mStarted = true;
            // One worker thread means send runs never overlap.
            mExecutorService = Executors.newSingleThreadScheduledExecutor();

            scheduleNewSendToServer(2000);

            android.content.IntentFilter intentFilter;
            intentFilter = new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mNetworkStateReceiver, intentFilter);
        }
    }

    synchronized public void stop() {
        if (mStarted) {
            Log.d(TAG, debugPrefix + " Stopping");
            mStarted = false;


            // This is non-null here because start always scheduled a first run on the fresh
            // executor.
            mScheduledSendToServer.cancel(false);
            // shutdown lets a run in progress finish. Setting the field to null then makes that
            // run's reschedule a no-op.
            mExecutorService.shutdown();
            mExecutorService = null;

            mContext.unregisterReceiver(mNetworkStateReceiver);
        }
    }

    public int getNetworkType() {
        ConnectivityManager cm =  (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info == null) ? -1 : info.getType();
    }


    // Code started up on network activity
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Only a connected active network counts as up. Anything else clears the shared flag
            // without scheduling.
            if (info != null && info.isConnected()) {
                onNetUp(info);
            } else {
                sHasNetworkConnection = false;
            }
        }
    };

    public void onNetUp(NetworkInfo info) {
        sHasNetworkConnection = true;
        Log.v(TAG, "Connected to networktype: " + info.getType() + ", wifi has code: " + ConnectivityManager.TYPE_WIFI );
        // Only wifi triggers an immediate forced send. Other network types wait for the hourly
        // schedule.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            forceSendNow();
        }
    }

    private void setLastSuccessfulSendtimes(Map<String, Date> sendtimes) {
        Map<String, Date> oldsendtimes = getLastSuccessfulSendtimes();
        for (String type : sendtimes.keySet()) {
            // Only the three known types are written, and only when the new time is later. For
            // example, an old 10:00 with a new 09:00 stays at 10:00.
            if (oldsendtimes.containsKey(type) && (sendtimes.get(type)).after(oldsendtimes.get(type))) {
                setLastSuccessfulSendtime(type, sendtimes.get(type));
            }
        }
    }

    private void setLastSuccessfulSendtime(String type, Date date) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putLong(type, date.getTime());
        editor.commit();
    }

    private Map<String, Date> getLastSuccessfulSendtimes() {
        Map<String, Date> lastTimes = new HashMap<String, Date>();
        lastTimes.put(DATASERVER_LASTSEND_PREF_NAME_RECORDS, getLastSuccessfulSendtime(DATASERVER_LASTSEND_PREF_NAME_RECORDS));
        lastTimes.put(DATASERVER_LASTSEND_PREF_NAME_TRENDS, getLastSuccessfulSendtime(DATASERVER_LASTSEND_PREF_NAME_TRENDS));
        lastTimes.put(DATASERVER_LASTSEND_PREF_NAME_PERIODICS, getLastSuccessfulSendtime(DATASERVER_LASTSEND_PREF_NAME_PERIODICS));
        return lastTimes;
    }

    private Date getLastSuccessfulSendtime(String type) {
        return new Date(PreferenceManager.getDefaultSharedPreferences(mContext).getLong(type, DATASERVER_LASTSEND_PREF_DEFAULT));
    }

    public Date getLastSuccessfulSendtime() {
        // Takes the newest of the three per-type times. This is the default start point for a run
        // and the threshold that triggers the reset at the start of a run.
        return new Date( Math.max(Math.max( getLastSuccessfulSendtime(ServerManager.DATASERVER_LASTSEND_PREF_NAME_RECORDS).getTime(),
                                           getLastSuccessfulSendtime(ServerManager.DATASERVER_LASTSEND_PREF_NAME_TRENDS).getTime()),
                                  getLastSuccessfulSendtime(ServerManager.DATASERVER_LASTSEND_PREF_NAME_PERIODICS).getTime()));
    }

    public void resetLastSuccessfulSendtimes() {
        Map<String, Date> sendtimes = getLastSuccessfulSendtimes();
        for (String type : sendtimes.keySet()) {
            // Setting every type to epoch 0 makes the next run's start point 0. Its 22-hour
            // deadline is then long past, so the next connected run sends everything.
            setLastSuccessfulSendtime(type, new Date(0));
        }
    }

    static public void handleServerSendError(Context context, DiabetesDiaryApplication application, ServerSendErrorCode errorCode, String errmsg) {
        String msg;
        switch(errorCode) {
            case SERVERSEND_CONNECTIONERROR:
                msg = "Sendjob reported connection error: " + errmsg;
                addSendJobStatusString(context, "ERROR: " + msg);
                break;
            case SERVERSEND_RETURNTYPEERROR:
                msg = "Sendjob reported Type error: " + errmsg;
                addSendJobStatusString(context, "ERROR: " + msg);
                break;
            case SERVERSEND_ZOPEERROR:
                msg = "Sendjob reported Zope error: " + errmsg;
                addSendJobStatusString(context, "ERROR: " + msg);
                break;
            case SERVERSEND_HOSTERROR:
                // When the receiver has seen the network go down, an unknown-host failure is
                // reported as a connection error instead. The early return avoids logging twice.
                if (sHasNetworkConnection) {
                    msg = "Sendjob reported UNKNOWNHOSTNAME error: " + errmsg;
                    addSendJobStatusString(context, "ERROR: " + msg);
                } else {
                    handleServerSendError(context, application, ServerSendErrorCode.SERVERSEND_CONNECTIONERROR, errmsg);
                    return;
                }
                break;
            case SERVERSEND_AUTHERROR:
                msg = "Sendjob reported AUTH error: " + errmsg;
                addSendJobStatusString(context, "ERROR: " + msg);
                break;
            case SERVERSEND_DATASENDDISABLED:
                msg = "Sendjob reported datasend disabled error: " + errmsg;
                // Besides logging, this case turns off sending through the application object.
                application.enableSendToServer(false);
                msg += "\n ServerSend has been disabled in Shared Preferences. ";

                addSendJobStatusString(context, "ERROR: " + msg);
                break;
            case SERVERSEND_KEYERROR:
            // Key errors share the unknown-error message.
            case SERVERSEND_UNKNOWNERROR:
            default:
                msg = "Sendjob reported unknown error: \n" + errmsg;

                addSendJobStatusString(context, "ERROR: " + msg);
                break;
        }
        Log.d( TAG, debugPrefix + " SENDTOSERVERERROR - " + msg );
    }

    public static void setSendJobStatusString(Context context, String status) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Replaces the whole log with one timestamped entry, which starts a fresh log for each
        // send that goes ahead.
        editor.putString(ServerManager.SENDTOSERVER_PREF_NAME_STATUSTEXT, "__" + (new Date()).toLocaleString() + "__\n" + status);
        editor.commit();
    }

    public static String getSendJobStatusString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ServerManager.SENDTOSERVER_PREF_NAME_STATUSTEXT,"");
    }

    public static void addSendJobStatusString(Context context, String status) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Appends the new timestamped entry after a blank line, below the existing text.
        editor.putString(ServerManager.SENDTOSERVER_PREF_NAME_STATUSTEXT, getSendJobStatusString(context) +
                                                                          "\n\n__" + (new Date()).toLocaleString() + "__\n" + status);
        editor.commit();
    }

    public static void prependSendJobStatusString(Context context, String status) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Places the new entry above the existing text, so the run's outcome heads the log written
        // during the send.
        editor.putString(ServerManager.SENDTOSERVER_PREF_NAME_STATUSTEXT, "__" + (new Date()).toLocaleString() + "__\n" + status +
                                                                                  "\n" + getSendJobStatusString(context));
        editor.commit();
    }
}
