package no.garvavo.diabetesdiary.diani.bluetooth.fora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The meter's end of a shadowed RFCOMM socket, speaking the FORA protocol: 8-byte frames of start
 * byte 0x51, command, four data bytes, stop byte (0xA3 to the meter, 0xA5 from it) and checksum.
 */
public class ForaMeter {
    private final InputStream fromApp;
    private final OutputStream toApp;

    public ForaMeter(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    /** The next command the app sends (waits up to 10 s), its checksum checked. */
    public byte[] nextCommand() throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (fromApp.available() < 8 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        byte[] command = new byte[8];
        assertEquals(8, fromApp.read(command));
        assertEquals((byte) 0xA3, command[6]);
        assertEquals((byte) (frame(command[1], command[2], command[3], command[4], command[5])[7] - 2), command[7]);
        return command;
    }

    public void answer(byte[] frame) throws IOException {
        toApp.write(frame);
        toApp.flush();
    }

    /** The meter goes away: the app's reading ends. */
    public void hangUp() throws IOException {
        toApp.close();
    }

    /** A meter frame; data bytes as given, checksum added. */
    public static byte[] frame(int command, int d0, int d1, int d2, int d3) {
        byte[] f = {0x51, (byte) command, (byte) d0, (byte) d1, (byte) d2, (byte) d3, (byte) 0xA5, 0};
        int sum = 0;
        for (int i = 0; i < 7; i++) sum += f[i] & 0xFF;
        f[7] = (byte) sum;
        return f;
    }

    /** A meter frame with a date and time: year-2000 (7 bits), month (4), day (5), minute, hour. */
    public static byte[] timeFrame(int command, LocalDateTime t) {
        int date = ((t.getYear() - 2000) << 9) | (t.getMonthValue() << 5) | t.getDayOfMonth();
        return frame(command, date & 0xFF, date >> 8, t.getMinute(), t.getHour());
    }

    public static LocalDateTime timeOf(byte[] frame) {
        int date = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
        return LocalDateTime.of(2000 + (date >> 9), (date >> 5) & 0x0F, date & 0x1F, frame[5], frame[4]);
    }

    public static long epoch(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
