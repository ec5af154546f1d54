package no.garvavo.diabetesdiary.bluetooth;

/**
 * CRC-CCITT (polynomial 0x1021, start value 0xFFFF) of the LifeScan frames, stored little-endian
 * in a frame's last two bytes.
 */
class CRC {

	public static int crc16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	public static boolean checkCRC(byte[] frame) {
		if (frame == null || frame.length < 3)
			return false;
		int stored = (frame[frame.length - 2] & 0xFF) | ((frame[frame.length - 1] & 0xFF) << 8);
		return crc16(frame, frame.length - 2) == stored;
	}
}
