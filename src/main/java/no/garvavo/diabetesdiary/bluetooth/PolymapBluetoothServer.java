/*
 * Runs an RFCOMM server on the default Bluetooth adapter. A background thread accepts connections
 * and hands each socket to its own reader thread, which feeds the received bytes to a
 * PolymapParser. When parsing finishes, the stream ends or a read fails, the parsed records are
 * filtered for duplicates, stored through a SyncDBSession, and announced by a status bar
 * notification and a local broadcast. start() registers a receiver for adapter, airplane-mode and
 * scan-mode changes plus a preference listener, and stop() removes them; mStarted makes repeated
 * calls do nothing. The private State decides whether a socket may be opened: startBluetoothServer
 * acts only from STOPPED, so every caller sets STOPPED first.
 */
package no.garvavo.diabetesdiary.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.RecordListActivity;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.server.ServerUtils;

/**
 * Implements a bluetooth server for receiving records from a Polymap glucose
 * meter.
 *
 * This class can be started from an activity or service, and will allow
 * a bluetooth service to run while it is started.
 * The server is restarted when bluetooth is turned on again or when the
 * service name preference changes.
 */
public class PolymapBluetoothServer {

    private static final String TAG = LogUtils.makeLogTag("PolymapBluetoothServer");

    /**
     * Guards the verbose Log.d calls; the unguarded Log.d and Log.e calls in this class log
     * whether or not it is set.
     */
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_DATAREAD = false; // set also DEBUG to true

    /**
     * The service record is registered under this UUID, and a remote device must connect with the
     * same UUID to reach the accept loop.
     */
    private static final UUID BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context mContext;
    private final DBManager mDbManager;
    /**
     * Makes start() and stop() idempotent: a second start() before stop() returns without
     * registering the receiver or listener twice.
     */
    private boolean mStarted = false;

    /**
     * Public codes sent in EXTRA_BLUETOOTH_STATE and returned by getBluetoothState. They describe
     * the radio as reported to listeners and are separate from the private State, which tracks the
     * server.
     */
    public static final int BLUETOOTH_STATE_ON = 1;
    public static final int BLUETOOTH_STATE_OFF = 2;
    public static final int BLUETOOTH_STATE_NOT_SUPPORTED = 3;
    /**
     * Holds the last value passed to broadcastBluetoothStateChanged. It stays OFF until start()
     * broadcasts and is not reset by stop().
     */
    private int mBluetoothState = BLUETOOTH_STATE_OFF;

    // State of the server
    private enum State {
        CREATED,
        ENABLING_BLUETOOTH,
        RUNNING,
        STOPPED,
        BLUETOOTH_NOT_AVAILABLE,
        BLUETOOTH_NOT_ENABLED
    }
    private State mServerState;

    private ServerSocketThread mSocketThread;
    private BluetoothAdapter mAdapter;
    /**
     * Synchronized because start() sets the adapter while the receiver and the server methods read
     * it.
     */
    private synchronized BluetoothAdapter getAdapter() { return mAdapter; }
    private synchronized void setAdapter(BluetoothAdapter adapter) { mAdapter = adapter; }

    private BroadcastReceiver mBluetoothReceiver;

    /**
     * A change to "serviceName" restarts the server so that the new name is read when the
     * listening socket is opened again. The change is ignored while start() is still registering
     * (CREATED) or an enable request is pending, so neither is interrupted. The restart passes
     * true, so if the adapter is off it may show the enable request.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("serviceName".equals(key) && getState() != State.ENABLING_BLUETOOTH && getState() != State.CREATED) {
                        restartBluetoothServer();
                    }
                }
    };

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this process get it.
     */
    public static final String ACTION_SERVICE_STATE_CHANGED =
            "no.garvavo.diabetesdiary.action.BLUETOOTH_SERVICE_CHANGED";
    public static final String EXTRA_BLUETOOTH_STATE =
            "no.garvavo.diabetesdiary.extra.BLUETOOTH_STATE";
    public static final String EXTRA_FLIGHT_MODE_STATE =
            "no.garvavo.diabetesdiary.extra.FLIGHT_MODE_STATE";

    /**
     * Records the code before sending it, so getBluetoothState matches the last broadcast. The
     * flight-mode extra is read fresh on every call.
     */
    private void broadcastBluetoothStateChanged(int state) {
        mBluetoothState = state;
        Intent intent = new Intent(ACTION_SERVICE_STATE_CHANGED);
        intent.putExtra(EXTRA_BLUETOOTH_STATE, state);
        intent.putExtra(EXTRA_FLIGHT_MODE_STATE, Utils.isInFlightMode(mContext));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public PolymapBluetoothServer(Context context, DBManager dbManager) {
        mContext = context;
        mDbManager = dbManager;
    }

    /**
     * While CREATED, every event is ignored. An adapter state change or scan-mode change to ON
     * starts the server when it is not RUNNING. A change to OFF broadcasts OFF and stops a running
     * server. TURNING_ON and TURNING_OFF match neither branch and change nothing.
     */
    private BroadcastReceiver createBluetoothReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG) Log.d(TAG, "onReceive: " + String.valueOf(intent.getAction()));
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        if (getState() != State.CREATED) {
                            Bundle extras = intent.getExtras();
                            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                            // The state is reset to STOPPED because startBluetoothServer acts only
                            // from STOPPED. For example, after BLUETOOTH_NOT_ENABLED or
                            // ENABLING_BLUETOOTH, turning the radio on moves the state to STOPPED
                            // and then RUNNING. false is passed because the adapter is already on.
                            if (getState() != State.RUNNING && state == BluetoothAdapter.STATE_ON) {
                                setState(State.STOPPED);
                                startBluetoothServer(false);
                                broadcastBluetoothStateChanged(BLUETOOTH_STATE_ON);
                            } else if (state == BluetoothAdapter.STATE_OFF) {
                                broadcastBluetoothStateChanged(BLUETOOTH_STATE_OFF);
                                if (getState() == State.RUNNING) {
                                    stopBluetoothServer();
                                }
                            }
                        }
                    } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                        // Only re-broadcasts the adapter's current on/off state with the new
                        // flight-mode extra; the server itself is not started or stopped here.
                        if (getAdapter() != null) {
                            boolean on = getAdapter().getState() == BluetoothAdapter.STATE_ON;
                            broadcastBluetoothStateChanged(on ? BLUETOOTH_STATE_ON : BLUETOOTH_STATE_OFF);
                        }
                    } else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                        // Same handling as the adapter state change, but reads the adapter's
                        // current state instead of an intent extra.
                        if (getState() != State.CREATED) {
                            if (getState() != State.RUNNING && getAdapter().getState() == BluetoothAdapter.STATE_ON) {
                                setState(State.STOPPED);
                                startBluetoothServer(false);
                                broadcastBluetoothStateChanged(BLUETOOTH_STATE_ON);
                            } else if (getAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                                broadcastBluetoothStateChanged(BLUETOOTH_STATE_OFF);
                                if (getState() == State.RUNNING) {
                                    stopBluetoothServer();
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * The order matters. The adapter is fetched first, and CREATED makes the receiver and
     * preference listener ignore anything that fires while they are being registered. STOPPED then
     * lets startBluetoothServer act. The broadcast says ON only if the server reached RUNNING. For
     * example, an adapter that is TURNING_ON leaves the state STOPPED and broadcasts OFF; the
     * later STATE_ON event starts the server. When enableBluetooth is true, an off adapter outside
     * flight mode triggers the system enable request.
     */
    public void start(boolean enableBluetooth) {
        if (!mStarted) {
            mStarted = true;
            if (DEBUG) Log.d(TAG, "PolymapBluetoothServer: start");
            setAdapter(BluetoothAdapter.getDefaultAdapter());
            if (getAdapter() == null) {
                setState(State.BLUETOOTH_NOT_AVAILABLE);
            } else {
                setState(State.CREATED);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            mBluetoothReceiver = createBluetoothReceiver();
            mContext.registerReceiver(mBluetoothReceiver, filter);
            PreferenceManager.getDefaultSharedPreferences(mContext).
                    registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
            setState(State.STOPPED);
            startBluetoothServer(enableBluetooth);

            if (DEBUG) Log.d(TAG, "Starting Bluetooth, server state=" + getState());
            if (getAdapter() != null) {
                broadcastBluetoothStateChanged(getState() == State.RUNNING ? BLUETOOTH_STATE_ON : BLUETOOTH_STATE_OFF);
            } else {
                broadcastBluetoothStateChanged(BLUETOOTH_STATE_NOT_SUPPORTED);
            }

        }
    }

    /**
     * Undoes start() in reverse order. The preference listener is removed first, so a preference
     * change cannot restart the socket after it has been stopped.
     */
    public void stop() {
        if (mStarted) {
            if (DEBUG) Log.d(TAG, "PolymapBluetoothServer: stop");
            mStarted = false;

            PreferenceManager.getDefaultSharedPreferences(mContext).
                    unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
            stopBluetoothServer();
            if (mBluetoothReceiver != null) {
                mContext.unregisterReceiver(mBluetoothReceiver);
                mBluetoothReceiver = null;
            }
        }
    }

    /**
     * Returns the last broadcast code, not a live query of the adapter.
     */
    public int getBluetoothState() {
        return mBluetoothState;
    }

    private synchronized void setState(State state) {
        if (DEBUG) Log.d(TAG, "PolymapBluetoothServer: setState() " + mServerState + " -> " + state);
        mServerState = state;
    }

    private synchronized State getState() {
        return mServerState;
    }

    /**
     * ENABLING_BLUETOOTH makes the preference listener and startBluetoothServer ignore calls until
     * the receiver sees STATE_ON and starts the server. FLAG_ACTIVITY_NEW_TASK is needed because
     * mContext need not be an Activity.
     */
    private void tryEnabledBluetooth() {
        setState(State.ENABLING_BLUETOOTH);
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Acts only with an adapter and from STOPPED. An off or turning-off adapter leads either to an
     * enable request or to BLUETOOTH_NOT_ENABLED. A turning-on adapter leaves STOPPED so the later
     * STATE_ON event starts the server. Otherwise a listening thread is started. Returns the
     * resulting state. It locks the same monitor as setState and getState, which is reentrant.
     */
    private synchronized State startBluetoothServer(boolean tryEnableBluetooth) {
        if (getAdapter() != null && getState() == State.STOPPED) {
            if (getAdapter().getState() == BluetoothAdapter.STATE_OFF || getAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                if (tryEnableBluetooth && !Utils.isInFlightMode(mContext)) {
                    tryEnabledBluetooth();
                } else {
                    setState(State.BLUETOOTH_NOT_ENABLED);
                }
            } else if (getAdapter().getState() == BluetoothAdapter.STATE_TURNING_ON) {
                if (DEBUG) Log.d(TAG, "Bluetooth turning on..");
            } else {
                // Cancels any previous listening thread first, so at most one ServerSocketThread
                // from this method is listening at a time.
                if (mSocketThread != null) {
                    mSocketThread.cancel();
                    mSocketThread = null;
                }

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Read on every start, so a restart triggered by the preference listener registers
                // the new service name.
                String btServiceName = pref.getString("serviceName", "");
                mSocketThread = new ServerSocketThread(btServiceName, getAdapter());
                mSocketThread.start();
                // RUNNING is set as soon as the thread starts, before its socket exists. If
                // opening the socket fails, run() calls onSocketError, which moves the state back
                // to STOPPED.
                setState(State.RUNNING);
            }
        }
        return getState();
    }

    /**
     * Forces STOPPED so startBluetoothServer always rebuilds the listening thread, and passes true
     * so an off adapter triggers the enable request.
     */
    private synchronized State restartBluetoothServer() {
        setState(State.STOPPED);
        return startBluetoothServer(true);
    }

    private synchronized void stopBluetoothServer() {
        if (mSocketThread != null) {
            mSocketThread.cancel();
            mSocketThread = null;
        }
        setState(State.STOPPED);
    }

    /**
     * Owns the listening socket and the list of per-connection threads. cancel() from another
     * thread sets the flag and then closes the server socket, which makes the blocked accept()
     * throw. Because the flag is already set, run() then exits without reporting an error.
     */
    private class ServerSocketThread extends Thread {
        private final String mServiceName;
        private final BluetoothAdapter mAdapter;
        private BluetoothServerSocket mServerSocket;
        private boolean mCanceled = false;

        /**
         * Guarded by this thread object's monitor in closeConnections and onSocketThreadComplete.
         */
        private List<SocketThread> mConnections = new ArrayList<>();

        public ServerSocketThread(String serviceName, BluetoothAdapter adapter) {
            if (DEBUG) Log.d(TAG, "ServerSocketThread");
            mServiceName = serviceName;
            mAdapter = adapter;
        }

        @Override
        public void run() {
            if (DEBUG) Log.d(TAG, "run");
            setName("ServerSocketThread");
            try {
                // If registering the listening socket fails, control jumps to the outer catch and
                // then to onSocketError, since the thread was not canceled.
                BluetoothServerSocket serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(
                        mServiceName, BLUETOOTH_UUID);
                setServerSocket(serverSocket);
                while (!isCanceled()) {
                    try {
                        // Each accepted socket gets its own SocketThread, so this loop returns to
                        // accept() at once. Any exception ends the loop.
                        BluetoothSocket socket = acceptConnection(serverSocket);
                        handleConnection(socket);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException on socket thread", e);
                        break;
                    } catch (Exception e) {
                        Log.d(TAG, "other exception on socket thread", e);
                        break;
                    }
                }
                // Runs after both a cancel and an error. closeServerSocket swaps the field out
                // under the lock, so it closes the socket at most once even if cancel() races with
                // this call.
                closeServerSocket();
            } catch (IOException e) {
                // do nothing
            }

            // A loop that ended on its own error moves the outer state to STOPPED, so the
            // receiver's next ON event can open a new server.
            if (isCanceled() == false) {
                onSocketError();
            }
        }

        private void handleConnection(BluetoothSocket socket) {
            SocketThread thread = new SocketThread(this, socket);
            mConnections.add(thread);
            thread.start();
        }

        private BluetoothSocket acceptConnection(BluetoothServerSocket serverSocket) throws IOException {
            if (serverSocket == null) {
                return null;
            }
            if (DEBUG) Log.d(TAG, "accepting connections..");
            BluetoothSocket theSocket = serverSocket.accept();
            if (theSocket != null) {
                if (DEBUG) Log.d(TAG, "accept() returns.." + theSocket.getRemoteDevice() +
                        " server state=" + PolymapBluetoothServer.this.getState());
            } else {
                if (DEBUG) Log.d(TAG, "accept() did not return a socket.");
            }
            return theSocket;
        }

        /**
         * The flag is set before the sockets are closed, so the exception they cause in the loops
         * is read as a cancel rather than an error. An IOException from closing is dropped.
         */
        public void cancel() {
            if (DEBUG) Log.d(TAG, "cancel");
            synchronized (this) {
                mCanceled = true;
            }
            try {
                closeConnections();
                closeServerSocket();
            } catch (IOException ex) {
                // do nothing
            }
        }

        private synchronized boolean isCanceled() {
            return mCanceled;
        }

        private synchronized void setServerSocket(BluetoothServerSocket socket) {
            mServerSocket = socket;
        }

        /**
         * The field is read and cleared under the lock, and closing happens outside it; a second
         * caller finds null and does nothing.
         */
        private void closeServerSocket() throws IOException {
            BluetoothServerSocket serverSocket;
            synchronized (this) {
                serverSocket = mServerSocket;
                mServerSocket = null;
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        }

        /**
         * Cancels every open connection thread without waiting for it; each thread later calls
         * onSocketThreadComplete, which finds nothing left to remove.
         */
        public synchronized void closeConnections() {
            for (SocketThread thread : mConnections) {
                if (DEBUG) Log.d(TAG, "ServerSocketThread: closing SocketThread: " + thread);
                thread.cancel();
            }
            mConnections.clear();
        }

        /**
         * Called by each SocketThread as it ends, so the list holds only live connections.
         */
        public synchronized void onSocketThreadComplete(SocketThread thread) {
            if (DEBUG) Log.d(TAG, "ServerSocketThread: socket thread complete " + thread);
            mConnections.remove(thread);
            Log.d(TAG, "Remaining nr of connections: " + mConnections.size());
        }
    }

    /**
     * Handles one connection: it reads bytes into its own parser, then stores the result unless it
     * was canceled. The socket and streams are kept in fields guarded by this object, so that
     * cancel(), the safeguard and write() can reach them from other threads.
     */
    private class SocketThread extends Thread {
        /**
         * Milliseconds: a read that gets nothing for 10 seconds has its connection closed.
         */
        private static final int DEFAULT_READ_TIMEOUT = 10000;

        private final ServerSocketThread mServerThread;
        private BluetoothSocket mSocket = null;
        private InputStream mInStream = null;
        private OutputStream mOutStream = null;

        private boolean mCanceled = false;

        // For Fora
        private ForaBluetoothCommunication fbc = new ForaBluetoothCommunication();

        /**
         * One parser per connection, so the parse state of simultaneous devices never mixes.
         */
        private final PolymapParser mParser = new PolymapParser();

        public SocketThread(ServerSocketThread serverThread, BluetoothSocket socket) {
            mServerThread = serverThread;
            mSocket = socket;

        }

        /**
         * An IOException from opening the streams ends the thread quietly, but completion is still
         * reported so the server removes this thread from its list.
         */
        @Override
        public void run() {
            setName("SocketThread");

            try {
                handleConnection(mSocket);
            } catch (IOException e) {
                // do nothing
            }

            mServerThread.onSocketThreadComplete(this);
        }

        /**
         * Copies the stream reference under the lock and returns without writing if the connection
         * was already closed. Write failures are logged, not thrown.
         */
        public void write(byte[] data) {
            try {
                OutputStream out;
                synchronized(this) {
                    out = mOutStream;
                }
                if (out == null) {
                    return;
                }
                if (DEBUG) Log.d(TAG, "Writing data, size=" + data.length);
                out.write(data);
            } catch (IOException ex) {
                Log.e(TAG, "Exception during write", ex);
            }
        }

        /**
         * Sets the flag before closing, so handleConnection skips onDataComplete and nothing from
         * a canceled connection is stored.
         */
        public void cancel() {
            if (DEBUG) Log.d(TAG, "cancel()");
            synchronized(this) {
                mCanceled = true;
            }
            try {
                closeConnection();
            } catch (IOException ex) {
                // do nothing
            }
        }

        private synchronized boolean isCanceled() {
            return mCanceled;
        }

        /**
         * All three fields are taken and cleared under the lock and closed outside it. A second
         * call, for example from the safeguard after a cancel, finds nulls and closes nothing.
         */
        private void closeConnection() throws IOException {
            InputStream inStream;
            OutputStream outStream;
            BluetoothSocket socket;

            synchronized(this) {
                inStream = mInStream;
                mInStream = null;
                outStream = mOutStream;
                mOutStream = null;
                socket = mSocket;
                mSocket = null;
            }

            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        }

        /**
         * Sleeps for the timeout and then closes the whole connection, which makes the blocked
         * read throw an IOException. Interrupting it during the sleep ends it without closing
         * anything.
         */
        private class SafeguardThread extends Thread {
            private final int timeout;

            public SafeguardThread(int timeout) {
                this.timeout = timeout;
            }

            @Override
            public void run() {
                try {
                    Thread.sleep(timeout);
                    if (DEBUG) Log.d(TAG, "Safeguard: Closing bluetooth connection from run() of safeguard thread");
                    closeConnection();
                } catch (InterruptedException e) {
                    if (DEBUG) Log.d(TAG, "Safeguard: Cancelled bluetooth connection", e);
                } catch (IOException e) {
                    // do nothing
                }
            }

            public void cancel() {
                interrupt();
            }

        }

        /**
         * A new safeguard guards each read and is interrupted in finally, whether the read returns
         * or throws. For example, a device silent for 10000 ms has its socket closed. The read
         * throws, handleConnection ends its loop, and because the connection was not canceled, the
         * data parsed so far is still stored.
         */
        private int readWithTimeout(InputStream inputStream, byte[] data) throws IOException {
            SafeguardThread safeguardThread = new SafeguardThread(DEFAULT_READ_TIMEOUT);
            if (DEBUG) Log.d(TAG, "Starting safeguard thread..");
            safeguardThread.start();
            try {
                return inputStream.read(data);
            } finally {
                safeguardThread.cancel();
                if (DEBUG) Log.d(TAG, "Safeguard thread cancelled");
            }
        }

        /**
         * Handle a connection:
         * repeatedly read through the input stream until the parser is
         * finished, the connection is cancelled, end of stream or a read error
         *
         * @param theSocket
         */
        private void handleConnection(BluetoothSocket theSocket) throws IOException {
            if (DEBUG) Log.d(TAG, "handleConnection: " + theSocket);
            if (theSocket == null) {
                return;
            }
            // The streams are published under the lock before any read, so cancel() and the
            // safeguard can close them while this thread is blocked.
            BluetoothSocket socket = theSocket;
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            synchronized (this) {
                mSocket = socket;
                mInStream = inputStream;
                mOutStream = outputStream;
            }
            if (DEBUG) Log.d(TAG, "Socket connection from device: " + mSocket.getRemoteDevice());

            // For a device accepted by ForaBluetoothCommunication.isForaDevice, the socket is
            // handed to fbc. Every later read goes to the stream that foraCommunication returns
            // instead of the socket's own stream.
            if (ForaBluetoothCommunication.isForaDevice(mSocket.getRemoteDevice())) {
                if (DEBUG) Log.d(TAG, "Connecting to Fora bluetooth meter.");
                // Handle all communication between Fora and bluetooth client.
                fbc.btSocket = mSocket;
                inputStream = fbc.foraCommunication(inputStream);
            }

            boolean eof = false;
            // Each read copies exactly bytesRead bytes into a fresh array, so the parser never
            // sees leftover bytes from an earlier, longer read.
            byte[] packetBuffer = new byte[8192];
            while(!eof) {
                try {
                    int bytesRead = readWithTimeout(inputStream, packetBuffer);
                    if (DEBUG) Log.d(TAG, "read " + bytesRead + " bytes");
                    // A read of 0 bytes neither ends the loop nor calls the parser; only -1, a
                    // finished parse, a cancel or an exception stop it.
                    if (bytesRead > 0) {
                        byte[] data = new byte[bytesRead];
                        System.arraycopy(packetBuffer, 0, data, 0, bytesRead);
                        if (onDataRead(data) || isCanceled()) {
                            // Break if the parser has found an end marker, or if connection was
                            // cancelled
                            eof = true;
                        }
                    } else if (bytesRead == -1) {
                        // End of input stream reached
                        eof = true;
                    }
                } catch (IOException e) {
                    // Covers read failures, including the socket being closed by the safeguard;
                    // the loop ends but onDataComplete below still runs if the connection was not
                    // canceled.
                    eof = true; // break while loop after onDataComplete
                }
            }

            if (isCanceled() == false) {
                onDataComplete();
            }

            // Closes the connection when reading ends on its own; after a cancel this finds the
            // fields already cleared.
            try {
                closeConnection();
            } catch (IOException ex) {
                // do nothing
            }
        }

        /**
         * Called when data has been read from input stream.
         *
         * @param data
         * @return true if no more data needs to be read, false if more data is expected
         */
        private synchronized boolean onDataRead(byte[] data) {
            // Each chunk continues the parser's existing state; the return value tells
            // handleConnection whether to stop reading.
            mParser.parse(data);
            return mParser.isParsingFinished();
        }

        /**
         * Called when input stream should be (properly) closed.
         */
        private synchronized void onDataComplete() {
            if (DEBUG) Log.d(TAG, "onDataComplete()");
            if (mParser == null) {
                if (DEBUG) Log.d(TAG, "mParser is null");
                return;
            }

            // The session is opened before the device type is checked, so the finally block closes
            // it on every path. A parser reporting "<unknown>" gets the refusal and none of its
            // records are stored. Otherwise the ack is written before the records are added.
            // Database failures are logged and end the call without rethrowing.
            SyncDBSession session = null;
            try {
                if (DEBUG) Log.d(TAG, "Parsed " + mParser.getNrParsedRecords() + " records.");
                session = new SyncDBSession(mDbManager);
                if (mParser.getDeviceType().compareTo("<unknown>") == 0) {
                    if (DEBUG) Log.d(TAG, "Unknown device - refuse connection..");
                    sendRefuse();
                } else {
                    sendAck();
                    addRecords(mParser, session);
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "Exception while adding records to DB", e);
            } catch (DBException e) {
                Log.e(TAG, "Exception while adding records to DB", e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }

        /**
         * Walks the parser's records with getFirstRecord and getNextRecord until null. Each one is
         * copied, made read-only and given its server key before the duplicate check, because
         * glucoseRecordExists queries by that key. Non-glucose records are always added. The
         * notification and broadcast happen only when at least one record is new.
         */
        private void addRecords(PolymapParser parser, SyncDBSession session) {
            if (mParser.getNrParsedRecords() > 0) {
                List<Record> records = new ArrayList<>();
                Record record = mParser.getFirstRecord();
                while (record != null) {
                    // Ensure this instance of the parsed record is permanent
                    record = record.copyOf();
                    // Now add it to records for inserting into DB
                    record.setValueReadOnly(true);
                    // Make sure that the server key is calculated and set
                    record.setServerKey(ServerUtils.generateServerKey(record, false));
                    // Add record for insertion into database, skipping glucose records
                    // that are already stored
                    if (!(record instanceof GlucoseRecord) ||
                            !glucoseRecordExists(session, (GlucoseRecord)record)) {
                        records.add(record);
                    }
                    record = mParser.getNextRecord();
                }
                if (records.size() > 0) {
                    if (DEBUG) Log.d(TAG, "Add/update " + records.size() + " records");
                    session.addRecords(records);
                    notifyNewRecords(records);
                }
            }
        }

        /**
         * A glucose record counts as stored if a row has the same secs and value, or the same
         * server key. For example, a reading at secs 1000 with value 6 matches an existing row
         * with those two values even when the server keys differ. The query strings are built by
         * concatenation, with the server key inside double quotes.
         */
        private boolean glucoseRecordExists(SyncDBSession session, GlucoseRecord glucoseRecord) {
            boolean exists;
            exists = session.queryRecords(GlucoseRecord.class,
                Query.where(FieldName.RECORD_SECS + "=" + glucoseRecord.secs + " AND " +
                        FieldName.GLUCOSERECORD_VALUE + "=" + glucoseRecord.getValue())).size() > 0;
            if (!exists) {
                exists = session.queryRecords(GlucoseRecord.class,
                    Query.where(FieldName.RECORD_SERVERKEY + "=\"" + glucoseRecord.getServerKey() + "\"")).size() > 0;
            }
            return exists;
        }

        protected void sendRefuse() {
            // No ack for the Polymap unit
            if (DEBUG) Log.d(TAG, "sendRefuse()");
            write(new byte[] {});
        }

        protected void sendAck() {
            // No ack for the Polymap unit
            if (DEBUG) Log.d(TAG, "sendAck()");
            write(new byte[] {});
        }
    }

    /**
     * Called from a connection's thread once records are stored. titleText becomes the entry's
     * title, while the ticker always shows the app name.
     */
    protected void sendStatusBarNotification(Intent intent,
                                             String titleText, String statusBarText) {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int iconId = Utils.getNotificationIcon();

        String title = titleText;
        long when = System.currentTimeMillis();

        String appName = mContext.getResources().getString(R.string.app_name);


        // Request code 0 and flags 0 are used for every call.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(iconId) // the status icon
                .setContentTitle(title) // the label of the entry
                .setColor(ContextCompat.getColor(mContext, R.color.chart_blue)) // the accent color
                .setContentText(statusBarText) // the contents of the entry
                .setTicker(appName) // the text that flashes in the status bar
                .setWhen(when)
                .setAutoCancel(true) // the notification should be auto-canceled when the user clicks it in the panel
                .setContentIntent(contentIntent); // the intent to send when the entry is clicked
        Notification notification = notificationBuilder.build();

        // Fixed id: a new notification replaces the previous one
        int id = 1;
        notificationManager.notify(id, notification);
    }


    /**
     * Opens RecordListActivity with a dedicated action when tapped. The list of stored records
     * goes out as a local broadcast so components in this process can react.
     */
    protected void notifyNewRecords(List<Record> records) {
        Intent intent = new Intent(mContext, RecordListActivity.class);
        intent.setAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");

        Resources res = mContext.getResources();
        String statusBarText = res.getString(R.string.new_record_title);
        sendStatusBarNotification(intent,
                Utils.getApplicationName(mContext), statusBarText);

        // send a local broadcast about the new records
        Actions.broadcastNewRecordsBluetooth(mContext, records);
    }

    /**
     * Called from the listening thread after it stops on an error. Only the state changes;
     * mSocketThread keeps its reference until the next start cancels and replaces it.
     */
    private synchronized void onSocketError() {
        if (DEBUG) Log.d(TAG, "onSocketError");
        setState(State.STOPPED);
    }
}
