package no.garvavo.diabetesdiary.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import no.garvavo.diabetesdiary.record.GlucoseRecord;

/** Meter dumps as the Polymap adapter sends them: a 60-byte header, then the meter's own data. */
@RunWith(RobolectricTestRunner.class)
public class PolymapParserTest {

    // 2012-03-14 09:30 and 12:00 (wall clock, kept in UTC fields)
    static final int T1 = 1331717400;
    static final int T2 = 1331726400;

    static byte[] dump(int deviceType, byte[] payload) {
        byte[] d = new byte[60 + payload.length];
        le(d, 2, payload.length, 4);
        le(d, 6, deviceType, 2);
        System.arraycopy(payload, 0, d, 60, payload.length);
        return d;
    }

    static void le(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] freestyleDump() {
        String body = "\r\nABCD1234\r\n4.000\r\nMar 14 2012 13:00:00\r\n002\r\n"
                + "105  Mar  14 2012 09:30 00 0x00\r\n"
                + "HI   Mar  14 2012 12:00 00 0x00\r\n";
        int sum = 0;
        for (byte b : ascii(body)) sum += b & 0xFF;
        return dump(12, ascii(body + String.format("0x%04X  END\r\n", sum & 0xFFFF)));
    }

    private static PolymapParser parse(byte[]... chunks) {
        PolymapParser parser = new PolymapParser();
        for (byte[] c : chunks) parser.parse(c);
        return parser;
    }

    @Test
    public void freestyleLite() {
        PolymapParser p = parse(freestyleDump());
        assertTrue(p.isParsingFinished());
        assertEquals("FreeStyleLite", p.getDeviceType());
        GlucoseRecord r = (GlucoseRecord) p.getFirstRecord();
        assertEquals(T1, r.secs);
        assertEquals(105, r.getValue());
        GlucoseRecord hi = (GlucoseRecord) p.getNextRecord();
        assertEquals(T2, hi.secs);
        assertEquals("HI", hi.getSpecialValueText());
        assertNull(p.getNextRecord());
    }

    @Test
    public void freestyleLiteWithWrongChecksumGivesNoRecords() {
        byte[] d = freestyleDump();
        d[d.length - 10] ^= 1; // a digit of the checksum line
        PolymapParser p = parse(d);
        assertTrue(p.isParsingFinished());
        assertEquals(0, p.getNrParsedRecords());
    }

    static byte[] ultraMiniRecord(int secs, int mgdl, boolean goodCrc) {
        byte[] r = {0x02, 0x10, 0x00, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0x03, 0, 0};
        le(r, 5, secs, 4);
        le(r, 9, mgdl, 4);
        le(r, 14, CRC.crc16(r, 14) ^ (goodCrc ? 0 : 1), 2);
        return r;
    }

    @Test
    public void ultraMiniKeepsRecordsWithGoodCrc() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] serial = new byte[17];
        System.arraycopy(ascii("C1234567Y"), 0, serial, 5, 9);
        b.write(serial, 0, 17);
        b.write(new byte[26 + 12 + 12 + 12], 0, 62); // software version, meter time, unit, format
        byte[] count = new byte[10];
        le(count, 5, 3, 2);
        b.write(count, 0, 10);
        b.write(ultraMiniRecord(T1, 142, true), 0, 16);
        b.write(ultraMiniRecord(T2, 99, false), 0, 16);
        b.write(ultraMiniRecord(T2, 0xfffe, true), 0, 16);
        byte[] d = dump(41, b.toByteArray());
        // in two parts, split inside a record
        PolymapParser p = parse(java.util.Arrays.copyOf(d, 160), java.util.Arrays.copyOfRange(d, 160, d.length));
        assertTrue(p.isParsingFinished());
        assertEquals("UltraMini", p.getDeviceType());
        assertEquals(3, p.getNrRecordsInPackage());
        assertEquals(2, p.getNrParsedRecords());
        assertEquals(142, ((GlucoseRecord) p.getFirstRecord()).getValue());
        assertEquals("LO", ((GlucoseRecord) p.getNextRecord()).getSpecialValueText());
        // the LifeScan CRC: CRC-CCITT from 0xFFFF, check value 0x29B1
        assertEquals(0x29B1, CRC.crc16(ascii("123456789"), 9));
    }

    @Test
    public void fora() {
        ForaBluetoothCommunication f = new ForaBluetoothCommunication();
        byte[] payload = new byte[16];
        // 2012-03-14 09:30, 126 mg/dL
        int date = (12 << 9) | (3 << 5) | 14;
        System.arraycopy(ForaBluetoothCommunication.command(0x25, date & 0xFF, date >> 8, 30, 9), 0, payload, 0, 8);
        System.arraycopy(ForaBluetoothCommunication.command(0x26, 126, 0, 0, 0), 0, payload, 8, 8);
        PolymapParser p = parse(dump(1798, payload));
        assertTrue(p.isParsingFinished());
        assertEquals("Fora", p.getDeviceType());
        GlucoseRecord r = (GlucoseRecord) p.getFirstRecord();
        assertEquals(T1, r.secs);
        assertEquals(126, r.getValue());
        assertEquals(T1, f.getSendDateFromForaResponse(payload));
    }

    static String astm(int fn, String text) {
        String body = fn + text + "\r\u0003";
        int sum = 0;
        for (byte b : ascii(body)) sum += b & 0xFF;
        return "\u0002" + body + String.format("%02X", sum & 0xFF) + "\r\n";
    }

    @Test
    public void breeze2() {
        String frames = astm(1, "H|\\^&||qvqOi8|Bayer7390^01.24\\01.04\\09.02^7390-2336773^7403-|A=1^C=63^G=1^I=0200^R=0^S=1^U=0^V=10600^X=070070070180130180070130^Y=120054252099^Z=1|1714||||||1|201203141300")
                + astm(2, "P|1")
                + astm(3, "R|1|^^^Glucose|93|mg/dL^P||A/M0/T1||201203140930")
                + astm(4, "R|2|^^^Glucose|6.5|mmol/L^P||B/X||201203141200").replace("\r\n", "")
                        .replaceFirst("..$", "00\r\n") // wrong checksum: dropped
                + astm(5, "R|3|^^^Glucose|7.0|mmol/L^P||||201203141200")
                + astm(6, "R|4|^^^Glucose|600|mg/dL^P||>||201203141200")
                + astm(7, "L|1||N");
        byte[] d = dump(13, ascii(frames));
        PolymapParser p = parse(java.util.Arrays.copyOf(d, 150), java.util.Arrays.copyOfRange(d, 150, d.length));
        assertTrue(p.isParsingFinished());
        assertEquals("Breeze2", p.getDeviceType());
        assertEquals(3, p.getNrParsedRecords());
        GlucoseRecord r = (GlucoseRecord) p.getFirstRecord();
        assertEquals(T1, r.secs);
        assertEquals(93, r.getValue());
        assertEquals(126, ((GlucoseRecord) p.getNextRecord()).getValue());
        assertEquals("HI", ((GlucoseRecord) p.getNextRecord()).getSpecialValueText());
    }

    @Test
    public void unknownDeviceIsReadToTheEndWithoutRecords() {
        PolymapParser p = parse(dump(9, new byte[100]));
        assertTrue(p.isParsingFinished());
        assertEquals(PolymapParser.Devices.UNKNOWN, p.getDeviceType());
        assertEquals(0, p.getNrParsedRecords());
        assertFalse(parse(new byte[10]).isParsingFinished());
        assertEquals(PolymapParser.Devices.UNKNOWN, parse(new byte[10]).getDeviceType());
    }
}
