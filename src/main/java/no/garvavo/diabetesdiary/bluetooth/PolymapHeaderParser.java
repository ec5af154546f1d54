/*
 * Reads the fixed 60-byte header at the start of the stream, taking from it the payload length and
 * a device type code, then picks the device-specific parser for the rest. The ParserResult created
 * here is passed to that parser, so the whole chain fills one package. The first parse call only
 * moves to READING_HEADER and returns true, and the driver's loop then tries the header in the
 * same pass.
 */
package no.garvavo.diabetesdiary.bluetooth;

class PolymapHeaderParser implements PolymapParser.InternalParser {
	private static final int HEADER_LENGTH = 60;
	private static enum State {
		WAITING_FOR_HEADER,
		READING_HEADER,
		FINISHED
	}
	
	private static final int DEVICE_TYPE_UNKNOWN = 0;
	
	private static final int DEVICE_TYPE_BAYERBREEZE2 = 13;
	private static final int DEVICE_TYPE_FREESTYLE_LITE = 12;
	private static final int DEVICE_TYPE_ULTRA = 9;
	private static final int DEVICE_TYPE_ULTRA2 = 25;
	private static final int DEVICE_TYPE_ULTRAMINI = 41;
	private static final int DEVICE_TYPE_FORA = 1798;
	
	private State mState = State.WAITING_FOR_HEADER;
	private int mDeviceType = DEVICE_TYPE_UNKNOWN;
	private int mBytesToRead = 0;
	private ParserResult mDataPackage;
	
	
	public PolymapHeaderParser() {
		mDataPackage = new ParserResult();
	}

	public boolean parse(ParserDataStorage mDataStorage) {
		switch(mState) {
		case WAITING_FOR_HEADER:
			mState = State.READING_HEADER;
			return true;
		case READING_HEADER:
			if (parseHeader(mDataStorage)){
				mState = State.FINISHED;
				return true;
			}
			break;
		case FINISHED:
			break;
		}
		return false;
	}
	
	private boolean parseHeader(ParserDataStorage mDataStorage) {
		if (mDataStorage.length()>= HEADER_LENGTH) {
			// The 4-byte length at offset 2 covers only the payload, so 60 is added to make it a
			// total comparable with the storage's byte count.
			mBytesToRead = mDataStorage.parseInt4(2);
			mBytesToRead += HEADER_LENGTH; 
			// A 2-byte device code at offset 6; for example, 41 selects the UltraMini parser.
			mDeviceType = mDataStorage.parseInt2(6);
			mDataStorage.consume(HEADER_LENGTH);
			return true;
		}
		return false;
	}

	public boolean isFinished() {
		return (mState == State.FINISHED);
	}

	public PolymapParser.InternalParser getNextParser() {
		// Codes 9 and 25, and any unmatched code including the default 0, go to the parser that
		// discards the payload.
		switch (mDeviceType) {
		case DEVICE_TYPE_BAYERBREEZE2:
			return new PolymapBayerBreeze2Parser(mDataPackage, mBytesToRead);
		case DEVICE_TYPE_FORA:
			return new PolymapForaParser(mDataPackage, mBytesToRead);
		case DEVICE_TYPE_ULTRAMINI:
			return new PolymapUltraMiniParser(mDataPackage, mBytesToRead);
		case DEVICE_TYPE_FREESTYLE_LITE:
			return new PolymapFreestyleLiteParser(mDataPackage, mBytesToRead);
		case DEVICE_TYPE_ULTRA:
			return new PolymapUnknownDeviceParser(mDataPackage, mBytesToRead);
		case DEVICE_TYPE_ULTRA2:
			return new PolymapUnknownDeviceParser(mDataPackage, mBytesToRead);
		default:
			return new PolymapUnknownDeviceParser(mDataPackage, mBytesToRead);
		}
	}
	
	public boolean isLastParser() {
		return false;
	}

	@Override
	public ParserResult getParsedPackage() {
		return mDataPackage;
	}
}
