/*
 * Drives ForaPairingCommunication with no socket: sendCommand is overridden to collect each
 * checksummed command. The first test checks the command builders and the response parsers against
 * frames built by hand. The second feeds answers to manageResponse and reads which command the
 * pairing logic sends next.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.fora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;

import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.epoch;
import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.frame;
import static no.garvavo.diabetesdiary.diani.bluetooth.fora.ForaMeter.timeFrame;

/**
 * The FORA frames the pairing state machine sends and reads (frames built by ForaMeter).
 */
@RunWith(RobolectricTestRunner.class)
public class ForaProtocolTest {

    private final List<byte[]> sent = new ArrayList<>();
    /**
     * Built with null, and connect does nothing, so no Bluetooth is used; disconnect only changes
     * the state, which the last test reads.
     */
    private final ForaPairingCommunication meter = new ForaPairingCommunication(null) {
        @Override
        public void sendCommand(byte[] command) {
            sent.add(createAndAddCheckSum(command));
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
            setConnectionState(ConnectionState.DISCONNECTED);
        }
    };

    /**
     * Byte 1 of every frame is its command code.
     */
    private byte lastCommand() {
        return sent.get(sent.size() - 1)[1];
    }

    @Test
    public void commandsAndParsers() {
        // The checksum is the low byte of the sum of the first seven bytes: 0x51 + 0x23 + 0xA3 =
        // 0x117 gives 0x17, and for turn-off 0x51 + 0x50 + 0xA3 = 0x144 gives 0x44.
        assertArrayEquals(new byte[]{0x51, 0x23, 0, 0, 0, 0, (byte) 0xA3, 0x17},
                meter.createAndAddCheckSum(meter.readTimeCommand()));
        // Index 258 is 0x0102, written low byte first as 0x02, 0x01.
        assertArrayEquals(new byte[]{0x51, 0x25, 0x02, 0x01, 0, 0, (byte) 0xA3, (byte) (0x51 + 0x25 + 3 + 0xA3)},
                meter.createAndAddCheckSum(meter.readStoragePartOneCommand(258)));
        assertArrayEquals(new byte[]{0x51, 0x50, 0, 0, 0, 0, (byte) 0xA3, 0x44},
                meter.createAndAddCheckSum(meter.turnDeviceOffCommand()));

        // the clock command carries the phone's time in the meter's format
        long now = epoch(LocalDateTime.now());
        // The meter's time format has minutes but no seconds, so the round trip can lose up to a
        // minute, which the 61 s bound allows.
        long set = meter.getDateTime(meter.setTimeCommand()).toEpochSecond();
        assertTrue(Math.abs(now - set) < 61);

        LocalDateTime reading = LocalDateTime.of(2023, 5, 17, 8, 30);
        assertEquals(epoch(reading), meter.getSendDateFromForaResponse(timeFrame(0x25, reading)));
        // Data bytes are read low byte first: 0x2C, 0x01 make 0x012C = 300, and 0x7E, 0x01 make
        // 0x017E = 382.
        assertEquals(300, meter.getNumberOfStoredReadings(frame(0x2B, 0x2C, 0x01, 0, 0)));
        assertEquals(382, meter.getMgdlFromResponse(frame(0x26, 0x7E, 0x01, 0, 0)));

        byte[] badChecksum = frame(0x2B, 1, 0, 0, 0);
        badChecksum[7]++;
        byte[] toMeter = frame(0x2B, 1, 0, 0, 0);
        toMeter[6] = (byte) 0xA3;
        assertTrue(meter.validateResponse(frame(0x2B, 1, 0, 0, 0)));
        assertFalse(meter.validateResponse(badChecksum));
        // A frame with a command's stop byte 0xA3 is not accepted as a meter answer.
        assertFalse(meter.validateResponse(toMeter));
    }

    @Test
    public void pairingSetsTheClockOnlyWhenItIsOff() {
        // Adding 30 s before truncating rounds to the nearest minute, the finest time a frame can
        // carry.
        LocalDateTime now = LocalDateTime.now().plusSeconds(30).truncatedTo(ChronoUnit.MINUTES);

        meter.manageResponse(timeFrame(0x23, now));
        // A meter clock equal to the phone's leads straight to turn-off, 0x50; a clock two hours
        // off leads to set-time, 0x33.
        assertEquals(0x50, lastCommand());

        meter.manageResponse(timeFrame(0x23, now.minusHours(2)));
        assertEquals(0x33, lastCommand());
        // a broken answer makes the command go again
        byte[] broken = frame(0x33, 0, 0, 0, 0);
        broken[7]++;
        // The checksum no longer matches, so the answer is rejected and 0x33 goes out again, the
        // third command in all.
        meter.manageResponse(broken);
        assertEquals(0x33, lastCommand());
        assertEquals(3, sent.size());

        // an answer in two pieces is read once whole
        byte[] ack = timeFrame(0x33, now);
        // Three bytes are not a whole frame, so no command is sent until the other five arrive.
        meter.manageResponse(new byte[]{ack[0], ack[1], ack[2]});
        assertEquals(3, sent.size());
        meter.manageResponse(new byte[]{ack[3], ack[4], ack[5], ack[6], ack[7]});
        assertEquals(0x50, lastCommand());

        // While connected, the turn-off answer ends the session through disconnect and sends
        // nothing more, so the count stays at four.
        meter.setConnectionState(ConnectionState.CONNECTED);
        meter.manageResponse(frame(0x50, 0, 0, 0, 0));
        assertEquals(ConnectionState.DISCONNECTED, meter.getConnectionState());
        assertEquals(4, sent.size());
    }
}
