/*
 * Parses the UltraMini fixed-length binary dump. It reads a serial block (17 bytes), a software
 * version (26), the meter time (12), MDU (12), MDF (12) and a record count (10). After these come
 * 16-byte records until the buffer is empty and the header's byte total has been reached. The
 * record count goes to nrRecords, and each record is checked by CRC before being appended directly
 * to the package's records list, which must therefore already exist. getNextParser returns null
 * until the parser is finished.
 */
package no.garvavo.diabetesdiary.bluetooth;

import android.util.Log;

import java.util.Arrays;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.record.GlucoseRecord;

class PolymapUltraMiniParser implements PolymapParser.InternalParser {
	private static String TAG = LogUtils.makeLogTag("UltraMiniParser");
	private static final int ULTRAMINI_SERIAL_LEN = 17;
	private static final int ULTRAMIN_MDU_LEN = 12;
	private static final int ULTRAMINI_NRRECORDS_LEN = 10;
	private static final int ULTRAMINI_RECORD_LEN = 16;

	private static final int ULTRAMINI_LOWBG = 0xfffe;
	private static final int ULTRAMINI_HIGHBG = 0xffff;
	private static final String ULTRAMINI_LOW_TEXT = "LO";
	private static final String ULTRAMINI_HIGH_TEXT = "HI";
	
	private static enum State {
		ULTRAMINI_READING_SERIAL,
		ULTRAMINI_READING_SWV,
		ULTRAMINI_READING_MTIME,
		UTLRAMINI_READING_MDU,
		ULTRAMINI_READING_MDF,
		ULTRAMINI_READING_NRECORDS,
		ULTRAMINI_READING_RECORDS,
		FINISHED
	}
	private State mState = State.ULTRAMINI_READING_SERIAL;
	private ParserResult mDataPackage;
	private int mBytesToRead;
	
	public PolymapUltraMiniParser(ParserResult mDataPackage, int mBytesToRead) {
		this.mDataPackage = mDataPackage;
		this.mDataPackage.deviceName = "UltraMini";	
		this.mBytesToRead = mBytesToRead;
	}
	
	public boolean parse(ParserDataStorage mDataStorage) {
		switch(mState) {
		case ULTRAMINI_READING_SERIAL:
			if (parseUltraminiSerial(mDataStorage)) {
				mState = State.ULTRAMINI_READING_SWV;
				return true;
			}
			break;
		case ULTRAMINI_READING_SWV:
			if (mDataStorage.length()>=26) {
				mState = State.ULTRAMINI_READING_MTIME;
				mDataStorage.consume(26);
				return true;
			}
			break;
		case ULTRAMINI_READING_MTIME:
			if (mDataStorage.length()>=12) {
				mState = State.UTLRAMINI_READING_MDU;
				mDataStorage.consume(12);
				return true;
			}
			break;
		case UTLRAMINI_READING_MDU:
			if (parseUltraminiMDU(mDataStorage)) {
				mState = State.ULTRAMINI_READING_MDF;
				return true;
			}
			break;
		case ULTRAMINI_READING_MDF:
			if (mDataStorage.length()>=12) {
				mState = State.ULTRAMINI_READING_NRECORDS;
				mDataStorage.consume(12);
				return true;
			}
			break;
		case ULTRAMINI_READING_NRECORDS:
			if (parseUltraminiNRecords(mDataStorage)) {
				mState = State.ULTRAMINI_READING_RECORDS;
				return true;
			}
			break;
		case ULTRAMINI_READING_RECORDS:
			if (parseRecord(mDataStorage))
				return true;
			break;
		default:
			break; // FINISHED
		}
		// The check runs on every call that made no progress, so finishing needs both the expected
		// total received and every byte consumed.
		if (mDataStorage.length() == 0 && mDataStorage.totalBytes() == mBytesToRead) {
			mState = State.FINISHED;
		}
		return false;
	}

	@Override
	public boolean isFinished() {
		return (mState == State.FINISHED);
	}

	@Override
	public PolymapParser.InternalParser getNextParser() {
		// The driver asks for the next parser only after isFinished is true, so null is not
		// reached through it.
		if (isFinished())
			return new FinishedParser(mDataPackage);
		else
			return null;
	}

	@Override
	public ParserResult getParsedPackage() {
		return mDataPackage;
	}
	
	private boolean parseUltraminiSerial(ParserDataStorage v) {
		if (v.length() >= ULTRAMINI_SERIAL_LEN) {
			v.parseString(5,9);
			v.consume(ULTRAMINI_SERIAL_LEN);
			return true;
		}
		return false;
	}	
	
	private boolean parseUltraminiMDU(ParserDataStorage v) {
		if (v.length()>=ULTRAMIN_MDU_LEN) {
			v.parseUByte(5);
			v.consume(ULTRAMIN_MDU_LEN);
			return true;
		}
		return false;
	}
	
	private boolean parseUltraminiNRecords(ParserDataStorage v) {
		if (v.length()>=ULTRAMINI_NRRECORDS_LEN) {
			// The record count is a 2-byte value at offset 5 and is stored as reported, separate
			// from how many records pass the CRC.
			mDataPackage.nrRecords = v.parseInt2(5);
			v.consume(ULTRAMINI_NRRECORDS_LEN);
			return true;
		}
		return false;
	}

	private boolean parseRecord(ParserDataStorage v) {
		if (v.length()>=ULTRAMINI_RECORD_LEN) {
			// The timestamp is 4 bytes at offset 5 and the glucose value 4 bytes at offset 9
			// within the record.
			int timeOfDay = v.parseInt4(5);
			int sgv = v.parseInt4(9);
			String flag = "";
			// 0xfffe maps to the LO sentinel 0x80000000 and 0xffff to the HI sentinel 0x80000001.
			if (sgv == ULTRAMINI_LOWBG){
				sgv = 0x80000000;
				flag = ULTRAMINI_LOW_TEXT;
			} else if (sgv == ULTRAMINI_HIGHBG) {
				sgv = 0x80000001;
				flag = ULTRAMINI_HIGH_TEXT;
			}
			byte [] record = v.parseBytes(0, ULTRAMINI_RECORD_LEN);
			// The CRC covers all 16 record bytes. A failed record is logged and dropped but still
			// consumed, so parsing moves on to the next one.
			if (CRC.checkCRC(record)) {
				GlucoseRecord d = new GlucoseRecord(timeOfDay, sgv, "", flag);
				mDataPackage.records.add(d);
			} else {
				Log.e(TAG, "Checksum failed for record "+Arrays.toString(record));
			}
			v.consume(ULTRAMINI_RECORD_LEN);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isLastParser() {
		return false;
	}

}
