package no.garvavo.diabetesdiary.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.diani.util.DianiUtils;

/**
 * Talks to a FORA meter over its 8-byte command/response protocol: frames 0x51, command, four data
 * bytes, 0xA3 (to the meter) or 0xA5 (from it), and the low byte of the sum of the first seven.
 * Reads the clock, sets it when it is off, reads every stored reading (date frame 0x25, value
 * frame 0x26) and turns the meter off. The readings are handed on as a Polymap dump: a 60-byte
 * header (payload length at offset 2, device type 1798 at offset 6) and the two 8-byte response
 * frames of each reading, which PolymapForaParser reads.
 */
public class ForaBluetoothCommunication {
	private static final String TAG = LogUtils.makeLogTag("ForaBluetoothCommunication");

	private static final int FRAME_START = 0x51;
	private static final int TO_METER = 0xA3;
	private static final int FROM_METER = 0xA5;

	static final int CMD_READ_TIME = 0x23;
	static final int CMD_READ_STORAGE_TIME = 0x25;
	static final int CMD_READ_STORAGE_VALUE = 0x26;
	static final int CMD_READ_NUMBER_OF_READINGS = 0x2B;
	static final int CMD_WRITE_TIME = 0x33;
	static final int CMD_TURN_OFF = 0x50;

	private static final int HEADER_LENGTH = 60;
	private static final int DEVICE_TYPE_FORA = 1798;
	private static final int MAX_CLOCK_DIFFERENCE_SECS = 60;

	public android.bluetooth.BluetoothSocket btSocket;

	public static boolean isForaDevice(BluetoothDevice device) {
		return device != null && isForaDeviceName(device.getName());
	}

	/** FORA meters announce themselves as "DIAMOND ..." (case and surrounding spaces ignored). */
	public static boolean isForaDeviceName(String name) {
		return name != null && DianiUtils.isForaDevice(name);
	}

	/**
	 * Runs the exchange on btSocket and returns the readings as a Polymap dump. If the meter stops
	 * answering, the readings read so far are returned; if not even the number of readings came,
	 * the stream is empty.
	 */
	public InputStream foraCommunication(InputStream rawIn) throws IOException {
		OutputStream out = btSocket.getOutputStream();
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int count = 0;
		try {
			byte[] clock = exchange(rawIn, out, command(CMD_READ_TIME, 0, 0, 0, 0));
			long now = System.currentTimeMillis();
			long localSecs = (now + TimeZone.getDefault().getOffset(now)) / 1000;
			if (Math.abs(getSendDateFromForaResponse(clock) - localSecs) > MAX_CLOCK_DIFFERENCE_SECS) {
				exchange(rawIn, out, setTimeCommand(localSecs));
			}
			byte[] number = exchange(rawIn, out, command(CMD_READ_NUMBER_OF_READINGS, 0, 0, 0, 0));
			count = (number[2] & 0xFF) | ((number[3] & 0xFF) << 8);
			for (int i = 0; i < count; i++) {
				byte[] date = exchange(rawIn, out, command(CMD_READ_STORAGE_TIME, i & 0xFF, (i >> 8) & 0xFF, 0, 0));
				byte[] value = exchange(rawIn, out, command(CMD_READ_STORAGE_VALUE, i & 0xFF, (i >> 8) & 0xFF, 0, 0));
				payload.write(date);
				payload.write(value);
			}
			out.write(command(CMD_TURN_OFF, 0, 0, 0, 0));
			out.flush();
		} catch (IOException e) {
			Log.d(TAG, "Communication with the meter ended early", e);
			if (count == 0)
				return new ByteArrayInputStream(new byte[0]);
		}
		byte[] header = new byte[HEADER_LENGTH];
		int length = payload.size();
		header[2] = (byte) length;
		header[3] = (byte) (length >> 8);
		header[4] = (byte) (length >> 16);
		header[5] = (byte) (length >> 24);
		header[6] = (byte) (DEVICE_TYPE_FORA & 0xFF);
		header[7] = (byte) (DEVICE_TYPE_FORA >> 8);
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		dump.write(header);
		payload.writeTo(dump);
		return new ByteArrayInputStream(dump.toByteArray());
	}

	/** Sends a command and returns the meter's valid answer to it; other frames are skipped. */
	private byte[] exchange(InputStream in, OutputStream out, byte[] command) throws IOException {
		out.write(command);
		out.flush();
		while (true) {
			byte[] frame = new byte[8];
			int read = 0;
			while (read < 8) {
				int n = in.read(frame, read, 8 - read);
				if (n < 0)
					throw new EOFException();
				read += n;
			}
			if ((frame[0] & 0xFF) == FRAME_START && frame[1] == command[1]
					&& (frame[6] & 0xFF) == FROM_METER && checksum(frame) == (frame[7] & 0xFF)) {
				return frame;
			}
		}
	}

	static byte[] command(int cmd, int d0, int d1, int d2, int d3) {
		byte[] frame = {(byte) FRAME_START, (byte) cmd, (byte) d0, (byte) d1, (byte) d2, (byte) d3, (byte) TO_METER, 0};
		frame[7] = (byte) checksum(frame);
		return frame;
	}

	static int checksum(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < 7; i++)
			sum += frame[i] & 0xFF;
		return sum & 0xFF;
	}

	/** Date and time as the meter packs them: (year-2000)<<9 | month<<5 | day, minute, hour. */
	private byte[] setTimeCommand(long localSecs) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(localSecs * 1000);
		int date = ((cal.get(Calendar.YEAR) - 2000) << 9) | ((cal.get(Calendar.MONTH) + 1) << 5) | cal.get(Calendar.DAY_OF_MONTH);
		return command(CMD_WRITE_TIME, date & 0xFF, date >> 8, cal.get(Calendar.MINUTE), cal.get(Calendar.HOUR_OF_DAY));
	}

	/** Time of a clock or date frame, in seconds, the wall-clock fields read as UTC. */
	public long getSendDateFromForaResponse(byte[] frame) {
		int date = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(2000 + ((date >> 9) & 0x7F), ((date >> 5) & 0x0F) - 1, date & 0x1F,
				frame[5] & 0x1F, frame[4] & 0x3F, 0);
		return cal.getTimeInMillis() / 1000;
	}

	/** Glucose of a value frame: mg/dL in bytes 2-3, returned in mmol/L. */
	public double getMmolFromResponse(byte[] frame) {
		int mgdl = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
		return mgdl / 18.0;
	}
}
