/*
 * Fora records arrive as a single byte array that is cut into 16-byte records, each read into a
 * glucose reading in mg/dL. The driver calls parse repeatedly. The first call with data present
 * moves to parsing. Parsing consumes whole records until the buffer is empty. A later call copies
 * the collected list into the shared ParserResult and marks the parser finished, after which
 * FinishedParser takes over.
 */
package no.garvavo.diabetesdiary.bluetooth;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

public class PolymapForaParser implements PolymapParser.InternalParser{
	
	ForaBluetoothCommunication fbc = new ForaBluetoothCommunication();
	private List<Record> mRecords = new ArrayList<Record>();
	private State mState = State.FORA_GET_BYTE_ARRAY;
	private ParserResult mDataPackage;
	private int mBytesToRead;
	private static final int FORA_FIELD_LEN = 8;
	/**
	 * A record is a timestamp field followed by a glucose field, 8 + 8 = 16 bytes.
	 */
	private static final int FORA_RECORD_LEN = 2 * FORA_FIELD_LEN;

	private static enum State {
		FORA_GET_BYTE_ARRAY,
		FORA_PARSE_BYTE_ARRAY,
		FORA_SAVE_RECORDS,
		FINISHED
	};

	public PolymapForaParser(ParserResult mDataPackage, int mBytesToRead) {
		this.mDataPackage = mDataPackage;
		this.mDataPackage.deviceName = "Fora";
		this.mBytesToRead = mBytesToRead;
	}

	@Override
	public boolean parse(ParserDataStorage mDataStorage) {
		switch(mState) {
		case FORA_GET_BYTE_ARRAY:
			if (mDataStorage.getByteArrayData() != null) {
				mState = State.FORA_PARSE_BYTE_ARRAY;
				return true;
			}
			break;
		case FORA_PARSE_BYTE_ARRAY:
			// Only whole records are consumed; a tail shorter than 16 bytes stays buffered and
			// keeps the state unchanged.
			while (mDataStorage.length() >= FORA_RECORD_LEN) {
				parseForaResponseByteArray(mDataStorage);
			}
			if (mDataStorage.length() == 0) {
				mState = State.FORA_SAVE_RECORDS;
				return true;		
			}
			break;
		case FORA_SAVE_RECORDS:
			// The records reach the shared package only in this step, one call after the buffer
			// drained.
			mDataPackage.records = mRecords;
			mDataPackage.nrRecords = mDataPackage.records.size();
			mState = State.FINISHED;
			break;
		default:
			break;
		}
		if(!isFinished() && mDataStorage.length() == 0){
			mState = State.FINISHED; // No end-of-data marker; an empty buffer ends parsing
		}
		return false;
	}

	public void parseForaResponseByteArray (ParserDataStorage mDataStorage) {
		if (mDataStorage.length() < FORA_RECORD_LEN) {
			return;
		}
		// The timestamp is read at offset 0 before the first consume, and the glucose field after
		// it, so each decoding call sees its own 8-byte field at the start of the buffer.
		long measureTimeStamp = fbc.getSendDateFromForaResponse(mDataStorage.getByteArrayData());
		mDataStorage.consume(FORA_FIELD_LEN);
		double mmol = fbc.getMmolFromResponse(mDataStorage.getByteArrayData());
		// The converted value is rounded to the nearest whole mg/dL.
		int mgdl = (int) Math.round(UnitTools.MmolToMgdl(mmol));
		mDataStorage.consume(FORA_FIELD_LEN);
		// The timestamp is narrowed from long to int seconds here.
		GlucoseRecord record = new GlucoseRecord((int)measureTimeStamp, mgdl, "FORA Glucometer");
		mRecords.add(record);
	}

	@Override
	public boolean isFinished() {
		return (mState == State.FINISHED);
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
