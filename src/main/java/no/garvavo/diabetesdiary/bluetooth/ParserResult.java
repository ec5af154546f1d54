package no.garvavo.diabetesdiary.bluetooth;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.record.Record;

/**
 * The package the parser chain fills in: the meter's name, the record count it announced and the
 * parsed records. It names no device until a device parser takes it over.
 */
class ParserResult {
	public String deviceName = PolymapParser.Devices.UNKNOWN;
	public int nrRecords = 0;
	public List<Record> records = new ArrayList<Record>();
}
