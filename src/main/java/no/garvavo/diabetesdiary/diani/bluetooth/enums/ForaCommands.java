/*
 * Named FORA meter commands, each holding a byte array that getValue returns as the same array
 * reference, not a copy.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.enums;

public enum ForaCommands {
	READ_TIME(new byte[] {}),
	TURN_OFF(new byte[] {}),
	CLEAR_MEMORY(new byte[] {}),
	NUMBER_OF_STORED_READINGS(new byte[] {}),
	SERIAL_NUMBER_PART_1(new byte[] {}),
	READ_STORAGE_PART_1(new byte[] {}),
	READ_STORAGE_PART_2(new byte[] {});

	byte[] value;

	ForaCommands(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}
}
