/*
 * Holds the Bluetooth GATT UUIDs the app uses for generic access, device information and glucose,
 * and maps them to readable names. Each UUID is built by inserting a 16-bit assigned number into
 * the Bluetooth base UUID template. The static block fills one HashMap at class load, and lookup
 * turns any UUID into a label, falling back to the UUID text.
 */
package no.garvavo.diabetesdiary.diani.bluetooth;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BtConstants {

	/**
	 * The %s takes four hex digits, so "1808" yields 00001808-0000-1000-8000-00805f9b34fb. Static
	 * initializers run in textual order, so this must stay above the fields that format it, or
	 * String.format would receive null.
	 */
	private static String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";
	/**
	 * The client characteristic configuration descriptor, which is written to turn on
	 * notifications or indications for a characteristic.
	 */
	public static final UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Package-private, so only this package can reach these ids. UUID.fromString accepts the
	 * upper-case hex, while toString gives lower case.
	 */
	static UUID UUID_SERVICE_GENERIC_ACCESS = UUID.fromString(String.format(BASE_UUID, "1800"));
	static UUID UUID_CHARACTERISTIC_DEVICE_NAME = UUID.fromString(String.format(BASE_UUID, "2A00"));
	static UUID UUID_CHARACTERISTIC_APPEARANCE = UUID.fromString(String.format(BASE_UUID, "2A01"));
	static UUID UUID_CHARACTERISTIC_PERIPHERAL_PRIVACY_FLAG = UUID.fromString(String.format(BASE_UUID, "2A02"));

	static UUID UUID_SERVICE_DEVICE_INFORMATION_SERVICE = UUID.fromString(String.format(BASE_UUID, "180A"));
	static UUID UUID_CHARACTERISTIC_SYSTEM_ID = UUID.fromString(String.format(BASE_UUID, "2A23"));
	static UUID UUID_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString(String.format(BASE_UUID, "2A24"));
	static UUID UUID_CHARACTERISTIC_SERIAL_NUMBER_STRING = UUID.fromString(String.format(BASE_UUID, "2A25"));
	static UUID UUID_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString(String.format(BASE_UUID, "2A26"));
	static UUID UUID_CHARACTERISTIC_HARDWARE_REVISION_STRING = UUID.fromString(String.format(BASE_UUID, "2A27"));
	static UUID UUID_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString(String.format(BASE_UUID, "2A28"));
	static UUID UUID_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString(String.format(BASE_UUID, "2A29"));
	static UUID UUID_CHARACTERISTIC_REGULATORY_CERTIFICATION_DATA_LIST = UUID.fromString(String.format(BASE_UUID, "2A2A"));
	/**
	 * PNP ID gets no entry in attributes, so lookup returns its UUID text.
	 */
	static UUID UUID_CHARACTERISTIC_PNP_ID = UUID.fromString(String.format(BASE_UUID, "2A50"));

	static UUID UUID_SERVICE_GLUCOSE = UUID.fromString(String.format(BASE_UUID, "1808"));
	static UUID UUID_CHARACTERISTIC_GLUCOSE_MEASUREMENT = UUID.fromString(String.format(BASE_UUID, "2A18"));
	static UUID UUID_CHARACTERISTIC_GLUCOSE_MEASUREMENT_CONTEXT = UUID.fromString(String.format(BASE_UUID, "2A34"));
	static UUID UUID_CHARACTERISTIC_GLUCOSE_FEATURE = UUID.fromString(String.format(BASE_UUID, "2A51"));
	static UUID UUID_CHARACTERISTIC_RECORD_ACCESS_CONTROL_POINT = UUID.fromString(String.format(BASE_UUID, "2A52"));

	/**
	 * Keyed by UUID value equality, so a UUID read from a device matches the constants here even
	 * when it is a different object.
	 */
	private static Map<UUID, String> attributes = new HashMap<>();
	static {
		attributes.put(UUID_SERVICE_DEVICE_INFORMATION_SERVICE, "Device Information Service");
		attributes.put(UUID_SERVICE_GLUCOSE, "Glucose Service");
		attributes.put(UUID_SERVICE_GENERIC_ACCESS, "Generic access service");

		attributes.put(UUID_CHARACTERISTIC_SYSTEM_ID, "System ID");
		attributes.put(UUID_CHARACTERISTIC_MODEL_NUMBER_STRING, "Model number String");
		attributes.put(UUID_CHARACTERISTIC_SERIAL_NUMBER_STRING, "Serial number String");
		attributes.put(UUID_CHARACTERISTIC_FIRMWARE_REVISION_STRING, "Firmware revision String");
		attributes.put(UUID_CHARACTERISTIC_HARDWARE_REVISION_STRING, "Hardware revision String");
		attributes.put(UUID_CHARACTERISTIC_SOFTWARE_REVISION_STRING, "Software revision String");
		attributes.put(UUID_CHARACTERISTIC_MANUFACTURER_NAME_STRING, "Manufacturer name String");
		attributes.put(UUID_CHARACTERISTIC_REGULATORY_CERTIFICATION_DATA_LIST, "Regulatory certification DataList");

		attributes.put(UUID_CHARACTERISTIC_GLUCOSE_MEASUREMENT, "Glucose measurement");
		attributes.put(UUID_CHARACTERISTIC_GLUCOSE_MEASUREMENT_CONTEXT, "Glucose measurement context");
		attributes.put(UUID_CHARACTERISTIC_GLUCOSE_FEATURE, "Glucose feature");
		attributes.put(UUID_CHARACTERISTIC_RECORD_ACCESS_CONTROL_POINT, "Record access control point");

		attributes.put(UUID_CHARACTERISTIC_DEVICE_NAME, "Device name");
		attributes.put(UUID_CHARACTERISTIC_APPEARANCE, "Appearance");
		attributes.put(UUID_CHARACTERISTIC_PERIPHERAL_PRIVACY_FLAG, "Peripheral privacy flag");
	}

	/**
	 * Unknown UUIDs come back as text: for example, lookup(UUID_CHARACTERISTIC_PNP_ID) returns
	 * "00002a50-0000-1000-8000-00805f9b34fb". A null argument misses the map and then throws
	 * NullPointerException at uuid.toString().
	 */
	public static String lookup(UUID uuid) {
		String name = attributes.get(uuid);
		if (TextUtils.isEmpty(name))
			return uuid.toString();
		else
			return name;
	}
}
