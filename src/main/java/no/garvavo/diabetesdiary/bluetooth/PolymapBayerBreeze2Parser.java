package no.garvavo.diabetesdiary.bluetooth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

/**
 * Parses the Breeze 2 dump: ASTM frames "STX n text CR ETX|ETB cc CR LF", where cc is the hex sum
 * of the bytes from n through ETX/ETB. Result records ("R") with a glucose reading become records;
 * the terminator record ("L") publishes them. Frames with a wrong checksum are dropped.
 */
class PolymapBayerBreeze2Parser implements PolymapParser.InternalParser {

	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int ETB = 0x17;

	private static enum State {
		FRAMES,
		FINISHED
	}

	private State mState = State.FRAMES;
	private List<Record> mRecords = new ArrayList<Record>();
	private ParserResult mDataPackage;
	private int mBytesToRead;

	public PolymapBayerBreeze2Parser(ParserResult mDataPackage, int mBytesToRead) {
		this.mDataPackage = mDataPackage;
		this.mDataPackage.deviceName = PolymapParser.Devices.BREEZE2;
		this.mBytesToRead = mBytesToRead;
	}

	@Override
	public boolean parse(ParserDataStorage mDataStorage) {
		if (mState == State.FRAMES) {
			int idx = mDataStorage.indexOf("\r\n", 0);
			if (idx >= 0) {
				String text = frameText(mDataStorage, idx);
				if (text != null) {
					parseRecord(text.split("\\|", -1));
				}
				mDataStorage.consume(idx + 2);
				return true;
			}
			// A dump without terminator ends when every byte the header announced has arrived.
			if (mDataStorage.length() == 0 && mDataStorage.totalBytes() == mBytesToRead) {
				publish();
			}
		}
		return false;
	}

	/** The record text of the frame ending at idx, or null if it is no valid frame. */
	private String frameText(ParserDataStorage s, int idx) {
		if (idx < 6 || s.parseUByte(0) != STX)
			return null;
		int end = idx - 3;
		if (s.parseUByte(end) != ETX && s.parseUByte(end) != ETB)
			return null;
		int sum = 0;
		for (int i = 1; i <= end; i++)
			sum += s.parseUByte(i);
		try {
			if (Integer.parseInt(s.parseString(end + 1, 2), 16) != (sum & 0xFF))
				return null;
		} catch (NumberFormatException e) {
			return null;
		}
		// Frame number after STX, CR before ETX
		return s.parseString(2, end - 3);
	}

	private void parseRecord(String[] fields) {
		if (fields[0].equals("L")) {
			publish();
		} else if (fields[0].equals("R") && fields.length > 8 && fields[2].endsWith("Glucose")) {
			try {
				int sgv;
				String flag = "";
				if (fields[6].contains(">")) {
					sgv = 0x80000001;
					flag = "HI";
				} else if (fields[6].contains("<")) {
					sgv = 0x80000000;
					flag = "LO";
				} else if (fields[4].startsWith("mmol")) {
					sgv = (int) Math.round(UnitTools.MmolToMgdl(Double.parseDouble(fields[3])));
				} else {
					sgv = Integer.parseInt(fields[3]);
				}
				mRecords.add(new GlucoseRecord(parseDate(fields[8]), sgv, "", flag));
			} catch (NumberFormatException e) {
				// Invalid record, ignored
			}
		}
	}

	/** YYYYMMDDHHMM read as UTC, like the other parsers. */
	private int parseDate(String s) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
				Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(8, 10)),
				Integer.parseInt(s.substring(10, 12)), 0);
		return (int) (cal.getTimeInMillis() / 1000);
	}

	private void publish() {
		mDataPackage.records = mRecords;
		mDataPackage.nrRecords = mRecords.size();
		mState = State.FINISHED;
	}

	@Override
	public boolean isFinished() {
		return mState == State.FINISHED;
	}

	@Override
	public PolymapParser.InternalParser getNextParser() {
		return new FinishedParser(mDataPackage);
	}

	@Override
	public boolean isLastParser() {
		return false;
	}

	@Override
	public ParserResult getParsedPackage() {
		return mDataPackage;
	}
}
