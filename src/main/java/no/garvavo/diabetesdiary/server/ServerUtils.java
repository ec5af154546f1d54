package no.garvavo.diabetesdiary.server;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.WeightRecord;

/**
 * Builds the short keys that identify records, trends and periods.
 */
public class ServerUtils {

    /**
     * 9 bytes are 72 bits, exactly 12 base64 characters, so no padding is ever produced.
     */
    private static final int NR_BYTES_IN_KEY = 9;

    /**
     * Creates a server_key encoded using base64.
     * If not random, a server_key consists of:
     * - 1 byte for type of Record (top bit set to 1)
     * - 4 bytes of seconds since epoch
     * - 4 bytes of value depended on type
     * If random, it is the first 9 bytes of an MD5 digest with the top bit cleared.
     * =================================================
     * Totally 9 bytes of data => 12 chars of URL-safe base64 without padding or line wrapping.
     */
    public static String generateServerKey(Record record, boolean random) {
        // Rejected explicitly because the instanceof chain would otherwise report an unsupported
        // type.
        if (record == null) {
            throw new NullPointerException();
        }
        int value;
        int type;
        byte[] data = new byte[NR_BYTES_IN_KEY];

        if (record instanceof GlucoseRecord) {
            type = 0;
            value = ((GlucoseRecord) record).getValue();
        } else if (record instanceof InsulinRecord) {
            type = 1;
            // Units are a double; Double.hashCode folds its 64 bits into the 4-byte value field.
            value = Double.valueOf(((InsulinRecord) record).units).hashCode();
        } else if (record instanceof CarbRecord) {
            type = 2;
            value = ((CarbRecord) record).getValue();
        } else if (record instanceof ActivityRecord) {
            type = 3;
            value = ((ActivityRecord) record).getValue();
        } else if (record instanceof WeightRecord) {
            type = 4;
            value = ((WeightRecord) record).getValue();
        } else if (record instanceof MedicationRecord) {
            type = 5;
            value = ((MedicationRecord) record).getValue();
        } else if (record instanceof CaloriesRecord) {
            type = 6;
            value = ((CaloriesRecord) record).getValue();
        } else {
            // Any other Record subtype has no type number and cannot get a key.
            throw new RuntimeException("Unsupported type of Record");
        }

        if (random) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // Only the low byte of the type is hashed, which covers types 0 to 6.
                md.update((byte)type);
                md.update(ByteBuffer.allocate(4).putInt(record.secs).array());
                md.update(ByteBuffer.allocate(4).putInt(value).array());
                // The random UUID makes keys differ even for records with equal type, time and
                // value.
                md.update(UUID.randomUUID().toString().getBytes());
                System.arraycopy(md.digest(), 0, data, 0, NR_BYTES_IN_KEY);
            } catch (NoSuchAlgorithmException e) {
                // Falls back to the first 9 bytes of a random UUID's text form.
                System.arraycopy(UUID.randomUUID().toString().getBytes(), 0, data, 0, NR_BYTES_IN_KEY);
            }
            // A cleared top bit marks a random key; deterministic keys always have it set.
            data[0] &= 0x7f;    // To indicate this is random data clear first bit.
        }
        else {
            // Type goes in the low bits with the top bit set, e.g. a CarbRecord gives 0x82.
            data[0] = (byte)type;
            data[0] |= 0x80;    // To indicate this is a special key set first bit.
            // ByteBuffer is big-endian by default: seconds fill bytes 1-4 and the value fills
            // bytes 5-8. The same type, secs and value always give the same key.
            System.arraycopy(ByteBuffer.allocate(4).putInt(record.secs).array(), 0, data, 1, 4);
            System.arraycopy(ByteBuffer.allocate(4).putInt(value).array(), 0, data, 5, 4);
        }

        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP );
    }

    /**
     * The trend itself is not used. The key is 9 bytes of a random UUID's text, and its top bit is
     * not set explicitly.
     */
    public static String generateServerKey(Trend trend) {
        byte[] data = new byte[NR_BYTES_IN_KEY];
        System.arraycopy(UUID.randomUUID().toString().getBytes(), 0, data, 0, NR_BYTES_IN_KEY);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP );
    }

    /**
     * The period itself is not used. The key is built the same way as for trends.
     */
    public static String generateServerKey(Period period) {
        byte[] data = new byte[NR_BYTES_IN_KEY];
        System.arraycopy(UUID.randomUUID().toString().getBytes(), 0, data, 0, NR_BYTES_IN_KEY);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP );
    }
}
