/*
 * Fetches diary statistics and records from a remote IPC service in another package and hands them
 * to local listeners. onStartCommand binds once to the remote service through a ServiceConnection
 * that keeps the outgoing Messenger. Every request carries a reply Messenger whose IncomingHandler
 * parses the answers. getAllRecords starts an import: it fills the record type map and asks for
 * statistics, and each statistics or record list reply posts a message to importHandler, which
 * sends the next records request, so requests go out one at a time until the map is empty and
 * listeners get onImportFinished. Local components reach the instance through LocalBinder and
 * register with addListener.
 */
package no.garvavo.diabetesdiary.ipc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.db.pojo.RecordList;
import no.garvavo.diabetesdiary.db.pojo.Statistics;
import no.garvavo.diabetesdiary.db.pojo.StatisticsPerTypeOfRecord;

public class IPCClientService extends Service
{
    /**
     * Created on the first addListener and null until then, which every notifier checks before
     * iterating.
     */
    private List<IPCClientServiceListener> mListeners;

    private IBinder mBinder = new LocalBinder();
    /**
     * Set by onServiceConnected and cleared on disconnect; the request methods send through it
     * only while isBound is true.
     */
    private Messenger messenger = null;
    private ServiceConnection connection;
    private boolean isBound = false;
    /**
     * Attached to each outgoing request so the remote service answers into IncomingHandler.
     */
    private Messenger replyTo = null;

    /**
     * Import queue mapping a statistics key to the record type to request. It is static, so every
     * instance shares it, and importHandler empties it one entry per step.
     */
    private static TreeMap<Integer, Integer> recordTypes;
    private static Statistics recordStatistics;
    /**
     * True from the statistics reply that starts an import until importHandler finds the queue
     * empty; while it is true, getAllRecords returns at once.
     */
    private boolean isImportRunning;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // connection also marks a bind as done or under way, so repeated start commands do not
        // bind again; onDestroy and a failed bind reset it to null so a later start binds anew.
        if(connection == null)
        {
            connection = new RemoteServiceConnection();
            replyTo = new Messenger(new IncomingHandler());

            this.bindToRemoteIPCService();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the fresh
        // instance has a null connection and binds again here.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Also called directly by the request methods when the remote service is not bound;
        // clearing connection lets the next start command bind again.
        if(connection != null)
        {
            this.unbindService(connection);
            connection = null;
        }
    }

    /**
     * Returned from onBind, so components in the same process get the service instance directly
     * and can register listeners on it.
     */
    public class LocalBinder extends Binder
    {
        public IPCClientService getService()
        {
            return IPCClientService.this;
        }
    }

    public void addListener(IPCClientServiceListener listener){
        if(mListeners == null){
            mListeners = new ArrayList<IPCClientServiceListener>();
        }

        mListeners.add(listener);
    }

    public void removeListener(IPCClientServiceListener listener){
        if(mListeners != null && !mListeners.isEmpty()){
            mListeners.remove(listener);
        }
    }

    private class RemoteServiceConnection implements ServiceConnection
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Binding is asynchronous, so a request made before this callback is not queued; it
            // reports the not-bound error instead.
            messenger = new Messenger(service);
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            messenger = null;
            isBound = false;
        }
    }

    private class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The bundle was written by another process, so the app's class loader is needed to
            // unmarshal the IpcRequestClient and RecordList parcelables.
            msg.getData().setClassLoader(RecordList.class.getClassLoader());
            IpcRequestClient requestClient = msg.getData().getParcelable("IPC_REQUEST");

            if (requestClient == null) {
                sendErrorToListeners(103); // Bad answer IPC
                return;
            }
            else if (requestClient.isAuthRefused()) {
                sendErrorToListeners(40); // Refused IPC
                return;
            }
            else if (requestClient.getIdRequest() == 2)
            {
                // Statistics reply. A null payload triggers a fresh statistics request; otherwise
                // listeners get the statistics and the import chain starts with one message to
                // importHandler.
                recordStatistics = msg.getData().getParcelable("stats");

                if(recordStatistics != null)
                {
                    sendStatisticsToListeners(recordStatistics);
                    // Set before posting, so importHandler, which runs later on its looper, sees
                    // the import as running.
                    isImportRunning = true;
                    Message statMsg = Message.obtain();
                    importHandler.sendMessage(statMsg);
                }
                else
                {
                    getRecordStatistics();
                }
            }
            // Records reply. Listeners get the list, then another importHandler message requests
            // the next record type, so each import step waits for the previous answer.
            if (requestClient.getIdRequest() == 1)
            {
                msg.getData().setClassLoader(RecordList.class.getClassLoader());
                RecordList recordList = msg.getData().getParcelable("res");

                if(recordList != null)
                {
                    sendRecordsToListener(recordList);
                    Message statMsg = Message.obtain();
                    importHandler.sendMessage(statMsg);
                }
            }
        }
    }

    /**
     * Sends request 1 for one record type. The rst and ret range is added only when both dates are
     * nonzero, so getRecordsList(0, 0, t) asks for every record of type t. The START_SERVICE
     * broadcast goes out on every call, before the bound check.
     */
    public void getRecordsList(long startDate, long endDate, int idRecordType)
    {
        Intent intent = new Intent();
        intent.setAction("no.garvavo.diabetesdiary.ipc.START_SERVICE");
        sendBroadcast(intent);

        IpcRequestClient result = new IpcRequestClient();
        result.setIdRequest(1);

        if (isBound)
        {
            Bundle payload = new Bundle();
            payload.putParcelable("IPC_REQUEST", result);
            payload.putString("PACKAGE_IDENTIFIER", getApplicationContext().getPackageName());
            payload.putInt("rt", idRecordType);
            if(startDate != 0 && endDate != 0)
            {
                payload.putLong("rst", startDate);
                payload.putLong("ret", endDate);
            }

            // The what code 1 matches the request id inside the bundle, and replyTo routes the
            // answer to IncomingHandler.
            Message msg = Message.obtain(null, 1, payload);
            try
            {
                msg.replyTo = replyTo;
                messenger.send(msg);
            }
            catch (RemoteException e)
            {
                sendErrorToListeners(103); // BAD ANSWER IPC
            }
        }
        else
        {
            // onDestroy unbinds and clears connection, so the next onStartCommand binds anew.
            sendErrorToListeners(102); // IPC not bound
            this.onDestroy();
        }
    }

    /**
     * Follows the same pattern as getRecordsList, but sends request 2 with no type or range; the
     * statistics in the reply decide which record types an import asks for.
     */
    public void getRecordStatistics()
    {
        Intent intent = new Intent();
        intent.setAction("no.garvavo.diabetesdiary.ipc.START_SERVICE");
        sendBroadcast(intent);

        IpcRequestClient result = new IpcRequestClient();
        result.setIdRequest(2);

        if(isBound)
        {
            Bundle payload = new Bundle();
            payload.putParcelable("IPC_REQUEST", result);
            payload.putString("PACKAGE_IDENTIFIER", getApplicationContext().getPackageName());
            Message msg = Message.obtain(null, 2, payload);
            try
            {
                msg.replyTo = replyTo;
                messenger.send(msg);
            }
            catch (RemoteException e)
            {
                sendErrorToListeners(103); // BAD ANSWER IPC
            }
        }
        else
        {
            sendErrorToListeners(102); // IPC not bound
            this.onDestroy();
        }
    }


    /**
     * A TreeMap iterates its keys in ascending order 1, 2, 3, 5, 9, 10, 11. When every key has a
     * nonzero total, the requests therefore go out for types 2, 1, 3, 5, 8, 7, 9 in that order.
     */
    public void getAllRecords()
    {
        if(isImportRunning)
            return;

        // Maps the record type key of the statistics to the record type requested from the remote service
        recordTypes = new TreeMap<>();

        recordTypes.put(2, 1);

        recordTypes.put(3, 3);

        recordTypes.put(5, 5);

        recordTypes.put(9, 8);

        recordTypes.put(10, 7);

        recordTypes.put(1, 2);

        recordTypes.put(11, 9);

         getRecordStatistics();
    }

    /**
     * Runs one import step per message on the looper of the thread that creates the service. Each
     * message first checks for a finished import. It then takes entries from the head of the queue
     * until one with a nonzero total has been requested; entries with no statistics or zero
     * records are dropped without a request.
     */
    public Handler importHandler = new Handler() {

        public void handleMessage(Message msg)
        {
            boolean isRequestSend = false;

            // Reached on the message after the last records reply, when the queue is empty but the
            // import flag is still set.
            if(recordTypes != null && recordTypes.isEmpty() && isImportRunning)
            {
                if(recordStatistics != null)
                {
                    // If key 11 has statistics showing zero records, record type 9 is requested
                    // here; the message its reply posts then finds isImportRunning already false.
                    StatisticsPerTypeOfRecord stats = recordStatistics.getStatsPerRecordType().get(11);

                    if(stats != null && stats.getTotalNumberOfRecords() == 0)
                    {
                        getRecordsList(0l, 0l, 9);
                    }
                }

                isImportRunning = false;

                // Posting to the main looper shows the toast on the UI thread, whichever looper
                // this handler runs on.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.ipc_import_success), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Requests the next record type that has records, one request per message
            while(recordTypes != null && !recordTypes.isEmpty() && !isRequestSend && recordStatistics != null)
            {
                // Example: with the queue headed by 1→2, key 1 is removed and, if its statistics
                // show records, type 2 is requested and the loop stops. If key 1 has zero records,
                // the loop goes on to key 2 within the same message.
                Integer key = recordTypes.firstEntry().getKey();
                Integer value = recordTypes.firstEntry().getValue();
                recordTypes.remove(key);

                StatisticsPerTypeOfRecord stats = recordStatistics.getStatsPerRecordType().get(key);

                if(stats != null)
                {
                    if(stats.getTotalNumberOfRecords() != 0)
                    {
                        getRecordsList(0l, 0l, value);
                        isRequestSend = true;
                    }
                }
            }

            // True in the same message as the completion branch above, and also when every
            // remaining entry had no records to request.
            if(recordTypes != null && recordTypes.isEmpty() && !isRequestSend)
            {
                if(mListeners != null && mListeners.size() > 0)
                {
                    Iterator<IPCClientServiceListener> itr = mListeners.iterator();

                    while(itr.hasNext())
                    {
                        IPCClientServiceListener listener = itr.next();
                        listener.onImportFinished();
                    }
                }
            }

            super.handleMessage(msg);
        }
    };


    /**
     * Binds only when the tailoring package is installed. Below API 19 the remote package name
     * serves as the intent action; from API 19 on the intent names the remote IpcService component
     * explicitly.
     */
    private void bindToRemoteIPCService()
    {
        Intent intent;
        if(Tools.isTailoringPackageInstalled(getApplicationContext()))
        {
            if (Build.VERSION.SDK_INT < 19)
            {
                intent = new Intent(Tools.getRemoteVersionPackageName(this));
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                intent = new Intent();
                intent.setComponent(new ComponentName(Tools.getRemoteVersionPackageName(this), "no.garvavo.diabetesdiary.ipc.IpcService"));
                bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
        else
        {
            // Clearing connection lets a later onStartCommand try the bind again.
            isBound = false;
            connection = null;
            sendErrorToListeners(101); // BINDING_IMPOSSIBLE;
        }
    }


    /**
     * The three notifiers share one shape: they do nothing without listeners and otherwise call
     * each listener in registration order. A callback must not add or remove listeners, because
     * the ArrayList iterator throws when its list changes during iteration.
     */
    private void sendErrorToListeners(int errorCode){
        if(mListeners == null || mListeners.size() <= 0)
            return;

        Iterator<IPCClientServiceListener> itr = mListeners.iterator();

        while(itr.hasNext()){
            IPCClientServiceListener aListener = (IPCClientServiceListener) itr.next();
            aListener.onError(errorCode);
        }
    }

    private void sendStatisticsToListeners(Statistics statistics)
    {
        if(mListeners == null || mListeners.size() <= 0)
            return;

        Iterator<IPCClientServiceListener> itr = mListeners.iterator();

        while(itr.hasNext()){
            IPCClientServiceListener aListener = (IPCClientServiceListener) itr.next();
            aListener.onStatisticsReceived(statistics);
        }
    }

    private void sendRecordsToListener(RecordList recordList)
    {
        if(mListeners == null || mListeners.size() <= 0)
            return;

        Iterator<IPCClientServiceListener> itr = mListeners.iterator();

        while(itr.hasNext()){
            IPCClientServiceListener aListener = (IPCClientServiceListener) itr.next();
            aListener.onRecordListReceived(recordList);
        }
    }

}
