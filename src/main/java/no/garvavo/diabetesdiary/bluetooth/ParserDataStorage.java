package no.garvavo.diabetesdiary.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Growable byte queue shared by the parsers. Offsets are relative to the first unconsumed byte;
 * multi-byte integers are little-endian.
 */
class ParserDataStorage {
	private byte[] mData = new byte[1024];
	private int mStart = 0;
	private int mEnd = 0;
	private int mTotalBytes = 0;

	public void add(byte[] input) {
		if (input == null)
			return;
		if (mEnd + input.length > mData.length) {
			byte[] data = new byte[Math.max(mData.length, (length() + input.length) * 2)];
			System.arraycopy(mData, mStart, data, 0, length());
			mEnd = length();
			mStart = 0;
			mData = data;
		}
		System.arraycopy(input, 0, mData, mEnd, input.length);
		mEnd += input.length;
		mTotalBytes += input.length;
	}

	public int length() {
		return mEnd - mStart;
	}

	/** Bytes added since the start, consumed or not. */
	public int totalBytes() {
		return mTotalBytes;
	}

	public void consume(int n) {
		mStart += Math.min(n, length());
	}

	public int parseUByte(int offset) {
		return mData[mStart + offset] & 0xFF;
	}

	public int parseInt2(int offset) {
		return parseUByte(offset) | (parseUByte(offset + 1) << 8);
	}

	public int parseInt4(int offset) {
		return parseInt2(offset) | (parseInt2(offset + 2) << 16);
	}

	public byte[] parseBytes(int offset, int len) {
		byte[] bytes = new byte[len];
		System.arraycopy(mData, mStart + offset, bytes, 0, len);
		return bytes;
	}

	public String parseString(int offset, int len) {
		return new String(mData, mStart + offset, len, StandardCharsets.ISO_8859_1);
	}

	/** Index of needle at or after from, or -1. */
	public int indexOf(String needle, int from) {
		byte[] n = needle.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = from; i <= length() - n.length; i++) {
			int j = 0;
			while (j < n.length && mData[mStart + i + j] == n[j])
				j++;
			if (j == n.length)
				return i;
		}
		return -1;
	}

	/** The unconsumed bytes, or null when there are none. */
	public byte[] getByteArrayData() {
		return length() > 0 ? parseBytes(0, length()) : null;
	}
}
