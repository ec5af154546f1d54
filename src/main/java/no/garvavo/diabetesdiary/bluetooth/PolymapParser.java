/*
 * Entry point for a received byte stream. Each parse call appends the input to one shared storage,
 * then drives a chain of parsers, header first. The current parser is run while it reports
 * progress and is replaced through getNextParser once finished. Results and record iteration are
 * read through the current parser's package, with mRIdx as the read cursor.
 */
package no.garvavo.diabetesdiary.bluetooth;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.record.Record;

public class PolymapParser {
	
	protected interface InternalParser {
		public boolean parse(ParserDataStorage mDataStorage);
		public boolean isFinished();
		public InternalParser getNextParser();
		public boolean isLastParser();
		public ParserResult getParsedPackage();
	}
	
	public class Devices {
		public static final String BREEZE2 = "Breeze2";
		public static final String FREESTYLE_LITE = "FreeStyleLite";
		public static final String ULTRAMINI = "UltraMini";
		public static final String FORA = "Fora";
		public static final String UNKNOWN = "<unknown>";
	}

	private final static String TAG = LogUtils.makeLogTag("PolymapParser");
	
	private InternalParser mCurrentParser = new PolymapHeaderParser();
	private int mRIdx = 0;
	private ParserDataStorage mDataStorage = new ParserDataStorage(); 
	
	public void parse (byte [] input) {
		mDataStorage.add(input);

		boolean process = true;
		// The loop stops when a parser returns false to wait for input, or when a finished parser
		// is the last one.
		while (process && !mCurrentParser.isFinished()) {
			process = mCurrentParser.parse(mDataStorage);
			if (mCurrentParser.isFinished() && !mCurrentParser.isLastParser()) {
				// The switch happens inside the loop, so the next parser works on bytes already
				// buffered in this same call.
				mCurrentParser = mCurrentParser.getNextParser();
			}
		}
	}
	
	public boolean isParsingFinished() {
		return mCurrentParser.isLastParser() && mCurrentParser.isFinished();
	}
	
	public String getDeviceType() {
		return mCurrentParser.getParsedPackage().deviceName;
	}
	
	public int getNrRecordsInPackage() {
		return mCurrentParser.getParsedPackage().nrRecords;		
	}
	
	public int getNrParsedRecords() {
		return mCurrentParser.getParsedPackage().records.size();
	}
	
	public Record getFirstRecord() {
		// The cursor is reset here; getNextRecord then returns records in order and null past the
		// end.
		mRIdx = 0;
		return getNextRecord();
	}

	public Record getNextRecord() {
		if (mRIdx < mCurrentParser.getParsedPackage().records.size()) {
			return mCurrentParser.getParsedPackage().records.get(mRIdx++);
		} else {
			return null;
		}
	}
}
