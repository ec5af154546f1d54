/*
 * Parses the FreeStyle Lite text dump line by line. It reads a leading CRLF, then serial, software
 * and meter date/time lines, then an entry-count line ended by a blank line. After that come
 * glucose lines up to one ending in " END", and last the checksum. Each parse call performs at
 * most one step and returns true if it advanced, so the driver keeps calling; false means more
 * bytes are needed. Every byte consumed before the checksum line feeds a 16-bit running sum, and
 * the records are handed to the package only if that sum matches.
 */
package no.garvavo.diabetesdiary.bluetooth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

public class PolymapFreestyleLiteParser implements PolymapParser.InternalParser {
	
	private static enum State {
		LEADING_CRLF,
		SERIAL_NR,
		SOFTWARE_VERSION,
		METER_DATE_TIME,
		NR_LOG_ENTRIES,
		GLUCOSE_DATA,
		CHECKSUM,
		FINISHED,
		ERROR
	}
	
	private State mState = State.LEADING_CRLF;
	/**
	 * Sum of every byte consumed through consumeAddToChecksum, kept in 0..0xFFFF.
	 */
	private int mCalculatedChecksum = 0;
	private List<Record> mRecords = new ArrayList<Record>();
	private ParserResult mDataPackage;
	private int mBytesToRead;
	
	
	public PolymapFreestyleLiteParser(ParserResult mDataPackage, int mBytesToRead) {
		this.mDataPackage = mDataPackage;
		this.mDataPackage.deviceName = "FreeStyleLite";
		this.mBytesToRead = mBytesToRead;
	}

	public boolean parse(ParserDataStorage mDataStorage) {
		switch(mState) {
		case LEADING_CRLF:
			// Two bytes are awaited so a missing CRLF can be told apart from one that has not
			// arrived yet.
			if (mDataStorage.length() >= 2) {
				int idx = mDataStorage.indexOf("\r\n", 0);
				if (idx == 0) {
					mState = State.SERIAL_NR;
					consumeAddToChecksum(mDataStorage, 2);
				} else {
					//LEADING_ERROR
					mState = State.ERROR;
				}
				return true;
			}
			break; // Not ready yet
		case SERIAL_NR:
			int idx = mDataStorage.indexOf("\r\n", 0);
			if (idx >= 0) {
				consumeAddToChecksum(mDataStorage, idx+2);
				mState = State.SOFTWARE_VERSION;
				return true;
			}
			break; // Not ready yet
		case SOFTWARE_VERSION:
			idx = mDataStorage.indexOf("\r\n", 0);
			if (idx >= 0) {
				consumeAddToChecksum(mDataStorage, idx+2);
				mState = State.METER_DATE_TIME;
				return true;
			}
			break; // Not ready yet
		case METER_DATE_TIME:
			idx = mDataStorage.indexOf("\r\n", 0);
			if (idx >= 0) {
				consumeAddToChecksum(mDataStorage, idx+2);
				mState = State.NR_LOG_ENTRIES;
				return true;
			}
			break; // Not ready yet
		case NR_LOG_ENTRIES:
			// Terminators are tried from longest to shortest, and idx2 is the byte count through
			// the terminator. For example, "150\r\n\r\n" gives idx 3, so 7 bytes are consumed.
			if (mDataStorage.length()>=6) {
				//try CRLFCRLF
				int idx2 = -1;
				idx = mDataStorage.indexOf("\r\n\r\n", 0);
				if (idx >=0)
					idx2 = idx+4;
				else {
					//try CRLFLF
					idx = mDataStorage.indexOf("\r\n\n", 0);
					if (idx >=0)
						idx2 =idx+3;
					else {
						// try LF
						idx = mDataStorage.indexOf("\n", 0);
						if (idx >=0)
							idx2 =idx+1;
					}
				}
					
				if (idx2 >= 0) {
					consumeAddToChecksum(mDataStorage, idx2);
					mState = State.GLUCOSE_DATA;	
					return true;
				}

			}
			break;
		case GLUCOSE_DATA:
			idx = mDataStorage.indexOf("\r\n", 0);
			if (idx >= 0) {
				// The " END" line is left in the buffer for the CHECKSUM state and never enters
				// the running sum.
				if (idx >= 4 && (mDataStorage.parseString(idx-4, 4).compareTo(" END") == 0)) {
					mState = State.CHECKSUM;
					return true;
				}
					
				// Fields are split on whitespace: the value or HI/LO, then month, day, year and
				// HH:MM. Lines with fewer than five fields make no record but are still consumed.
				String [] items = mDataStorage.parseString(0, idx).split("\\s+");
				if (items.length >=5) {
					try {
						int timeOfDay;
						int sgv;
						String flag = "";
						if (items[0].compareTo("HI") == 0) {
							// HI and LO readings are stored as the sentinel values 0x80000001 and
							// 0x80000000, the same ones the UltraMini parser uses.
							sgv = 0x80000001;
							flag = "HI";
						} else if (items[0].compareTo("LO") == 0) {
							sgv = 0x80000000;
							flag = "LO";
						} else {
							sgv = Integer.valueOf(items[0]);
						}
						timeOfDay = parseDateString(items[1], items[2], items[3], items[4]);
						GlucoseRecord record = new GlucoseRecord(timeOfDay, sgv, "", flag);
						mRecords.add(record);
					} catch (NumberFormatException e) {
						// Invalid record, ignored
					}
				}
				// Every data line, including skipped ones, is added to the checksum.
				consumeAddToChecksum(mDataStorage, idx+2);
				return true;
			}
			break; // Not ready yet
		case CHECKSUM:
			idx = mDataStorage.indexOf(" END\r\n", 0);
			if (idx >= 0) {
				// The first six characters of the " END" line are read with Integer.decode, which
				// also accepts a 0x hex prefix.
				int checksum = Integer.decode(mDataStorage.parseString(0, 6));
				if (checksum == mCalculatedChecksum) {
					// Checksum ok
					mDataPackage.records = mRecords;
					mRecords = null;
					mDataPackage.nrRecords = mDataPackage.records.size();
					mState = State.FINISHED;
				}
				// On a mismatch the state stays CHECKSUM and the records are never published, so
				// the parser can then finish only through the byte-count check below.
				mDataStorage.consume(idx+6); //Consume even if checksum fail
				
				return true;
			}
			break; // Not ready yet
		case ERROR:
			// After a bad start, incoming bytes are thrown away until the expected total has been
			// received.
			if (mDataStorage.length() > 0) {
				mDataStorage.consume(mDataStorage.length());
				return true;	
			}
			break;
		case FINISHED:
		default:
			break;
		}
		if (!isFinished() && mDataStorage.length() == 0){
			// mBytesToRead includes the 60-byte header added by the header parser, so it is
			// compared against the running total.
			if (mDataStorage.totalBytes() == mBytesToRead) {
				mState = State.FINISHED;
			}
		}
		return false;
	}
	
	public boolean isFinished() {
		return (mState == State.FINISHED);
	}

    public PolymapParser.InternalParser getNextParser() {
    	return new FinishedParser(mDataPackage);
    }
    
    public boolean isLastParser() {
    	return false;
    }

	@Override
	public ParserResult getParsedPackage() {
		return mDataPackage;
	}
	
	private void consumeAddToChecksum(ParserDataStorage r, int len) {
		for (int i=0; i< len; i++) {
			// Bytes are summed as unsigned values from the buffer start before consuming; for
			// example, "\r\n" adds 13 + 10 = 23.
			mCalculatedChecksum += r.parseUByte(i);
			mCalculatedChecksum %= 0x10000;
		}
		r.consume(len);
	}
	
	private int parseDateString(String month, String day, String year, String time) {
		// The fields are read as UTC with seconds set to 0. The current milliseconds left in the
		// calendar are dropped by the division by 1000.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Integer.parseInt(year), parseMonth(month), Integer.parseInt(day), Integer.parseInt(time.split(":")[0]), Integer.parseInt(time.split(":")[1]), 0);
		long millis = cal.getTimeInMillis();
		return (int)(millis/1000);
	}
	
	private int parseMonth(String month) {
		// Calendar months are zero-based, June and July need their four-letter keys, and lookup is
		// case-insensitive through the uppercasing below.
		HashMap<String, Integer> months = new HashMap<String, Integer>() {
			private static final long serialVersionUID = 1L;

			{
	          put("JAN", 0);
	          put("FEB", 1);
	          put("MAR", 2);
	          put("APR", 3);
	          put("MAY", 4);
	          put("JUNE", 5);
	          put("JULY", 6);
	          put("AUG", 7);
	          put("SEP", 8);
	          put("OCT", 9);
	          put("NOV", 10);
	          put("DEC", 11);
	        }
	      };
	    return months.get(month.toUpperCase(Locale.US));
	}

}
