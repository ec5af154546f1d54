/*
 * Groups the byte values used to build and read glucose record-access requests into opcode,
 * operator and filter-type sets.
 */
package no.garvavo.diabetesdiary.diani.bluetooth;

/**
 * Record access control point values for the glucose service
 */
public class GlucoseCommands {

	/**
	 * The last two codes are ones the device sends back, not requests.
	 */
	public static class OpCode {
		static public byte reportStoredRecords = 0x01;
		static public byte deleteStoredRecords = 0x02;
		static public byte abortOperation = 0x03;
		static public byte reportNumberOfStoredRecords = 0x04;
		static public byte numberOfStoredRecordsResponse = 0x05;
		static public byte responseCode = 0x06;
	}

	/**
	 * Follows the opcode byte. A request for every record pairs reportStoredRecords with
	 * allRecords, giving 0x01 0x01.
	 */
	public static class Operator {
		static public byte allRecords = 0x01;
		static public byte lessThanOrEqual = 0x02;
		static public byte greaterThanOrEqual = 0x03;
		static public byte withingRangeOf = 0x04;
		static public byte firstRecord = 0x05;
		static public byte lastRecord = 0x06;
		static public byte nullOrEmpty = 0x00;
	}

	public static class FilterType {
		static public byte sequenceNumber = 0x01;
		static public byte userFacingTime = 0x02;
	}
}
