/*
 * Starts the app's Bluetooth server under Robolectric and acts as a meter that connects over
 * RFCOMM and sends a dump. It then checks that the two readings are stored as glucose records,
 * that exactly one notification is posted, and that sending the same dump again adds no records.
 * The ListeningAdapter shadow captures the server socket the app opens, and send needs that socket
 * to create an incoming connection. The server must therefore be started, and its socket seen by
 * await, before send is called. await polls while draining the main looper, so work the server
 * posts to the main thread can run.
 */
package no.garvavo.diabetesdiary.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

/**
 * The background import: a meter behind the Polymap adapter connects to the app's RFCOMM server
 * (Robolectric's Bluetooth shadows) and sends its dump.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PolymapBluetoothServerTest.ListeningAdapter.class)
public class PolymapBluetoothServerTest {

    /** Bluetooth adapter shadow that keeps the server socket the app listens on. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Static and volatile because the server opens it on its own thread while the test thread
         * polls it.
         */
        static volatile BluetoothServerSocket serverSocket;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Delegates to Robolectric's shadow, so the socket returned to the app is a shadowed
            // one that deviceConnected can later feed.
            serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            return serverSocket;
        }
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, so it waits at least 10 seconds before giving up,
     * and idles the main looper on each round.
     */
    public static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The loop also ends after its last round, so the condition is checked once more to tell
        // success from a timeout.
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
    }

    public static List<Record> glucoseRecords(DiabetesDiaryApplication app) {
        // Opens a fresh session on each call and closes it in finally, so repeated polling from
        // await does not leave sessions open even when the query throws.
        SyncDBSession s = new SyncDBSession(app.getDBInstance());
        try {
            return s.queryRecords(GlucoseRecord.class);
        } finally {
            s.close();
        }
    }

    /** Connects as the meter, sends the dump and waits until the app has closed the connection. */
    static void send(BluetoothAdapter adapter, byte[] dump) throws Exception {
        // Makes the server socket's pending accept return a socket for this remote device; it
        // fails if serverSocket is still null.
        BluetoothSocket socket = shadowOf(ListeningAdapter.serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // Bytes written to the feeder are what the app reads from its socket's input stream.
        shadowOf(socket).getInputStreamFeeder().write(dump);
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        try {
            // Discards what the app writes until end of stream or an IOException, so send returns
            // only once the app has closed its end of the connection.
            while (fromApp.read() >= 0) { }
        } catch (IOException closed) {
            // the app's end is gone
        }
    }

    @Test
    public void storesADumpOnceAndNotifies() throws Exception {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Cleared so that await waits for the socket opened by this start and not for one left by
        // an earlier test in the same process.
        ListeningAdapter.serverSocket = null;
        app.getBluetoothServer().start(false);
        await("the server socket", () -> ListeningAdapter.serverSocket != null);

        send(adapter, PolymapParserTest.freestyleDump());
        // The dump holds one numeric reading and one HI reading, so two records are expected.
        await("the records", () -> glucoseRecords(app).size() == 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // send returns only after the app has closed the connection, so the count can be checked
        // at once without await; it stays 2 because the repeated readings are not stored again.
        send(adapter, PolymapParserTest.freestyleDump());
        assertEquals(2, glucoseRecords(app).size());
        app.getBluetoothServer().stop();
    }
}
