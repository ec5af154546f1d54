/*
 * Downloads stored glucose readings from a FORA meter as a reply-driven exchange: the second byte
 * of each 8-byte reply picks the next command, which is kept in oldCommand and sent. A waiting
 * reply leads to a clock set when the time differs, then a count request; the count reply sets
 * readingIndex, and each reading is then fetched as part 1 (date) followed by part 2 (value).
 * Accepted readings collect in records until the first one already in the database or the last
 * index, when a turn-off is sent. The turn-off acknowledgement saves the collected records and
 * notifies the app. Subclasses supply the transport by overriding connect, disconnect and
 * sendCommand.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.fora.download;

import android.bluetooth.BluetoothDevice;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.bluetooth.base.ForaDevice;
import no.garvavo.diabetesdiary.diani.enums.SourceType;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

import timber.log.Timber;

/**
 * This class is a 'state machine' for reading data from a device.
 * It reads the stored readings, saves the new ones and then turns the device off.
 */

public abstract class DownloadCommunication extends ForaDevice {

    /**
     * Readings accepted in this session; replaced by a presized list when the count arrives and
     * written to the database only on the turn-off acknowledgement.
     */
    private List<Record> records = new ArrayList<>();
    /**
     * Holds the reading between its part 1 and part 2 replies; set back to null after part 2
     * unless a duplicate stops the download.
     */
    private GlucoseRecord currentRecord;
    /**
     * Number of stored readings reported by the device; counter runs up to this bound.
     */
    private int readingIndex = 0;
    /**
     * Index of the next reading to request; it starts at 0 for each instance and is only ever
     * incremented.
     */
    private int counter = 0;

    /**
     * Package-private, so only subclasses in this package can build it.
     */
    DownloadCommunication(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    /**
     * Every path that leaves command non-null ends in one send below, so each handled reply
     * triggers at most one command.
     */
    @Override
    public void manageResponse(byte[] response) {
        byte[] command = null;
        // Fragments shorter than 8 bytes are appended to buffer and handled only once the total is
        // exactly 8, e.g. a 5-byte read followed by a 3-byte read.
        if (response.length < 8) {
            Timber.w("Response is not in valid format. Length=%s", response.length);
            Timber.w("Waiting for next");
            buffer = addTwoByteArrays(buffer, response);
            Timber.i("Buffer.length=%s", buffer.length);
            if (buffer.length == 8) {
                response = buffer.clone();
            } else {
                return;
            }

        } else if (response.length > 8) {
            // Oversized replies preset a resend of the previous command; a matching case in the
            // switch can still replace it.
            command = oldCommand.clone();
            buffer = new byte[0];
        }

        // A reply that fails validation arms a resend of the previous command and forces the
        // selector to 0, which hits the default case, so only the resend goes out.
        if (!validateResponse(response)) {
            command = oldCommand.clone();
            response[1] = 0;
        }
        // Clearing here makes the next fragment start a new frame.
        buffer = new byte[0];

        // Replies of 8 bytes or more go straight to this switch; oldCommand must already be set
        // before any invalid or oversized reply arrives.
        switch (response[1]) {
            // If device is waiting for command (After choosing a mode or pause)
            case 35:
                // When the clock differs it is set first; the date-set acknowledgement (51) then
                // continues with the count request.
                if (isTimeDifferent(response)) {
                    command = setTimeCommand();
                } else {
                    command = numberOfStoredReadingsCommand();
                }
                break;
            // ACK Number of stored readings
            case 43:
                // A count of 0 skips straight to turn-off, so nothing is saved and only the
                // turn-off acknowledgement notifies the app.
                readingIndex = getNumberOfStoredReadings(response);
                Timber.i("numberOfStoredReadings=%s", readingIndex);
                records = new ArrayList<>(readingIndex);
                if (readingIndex > 0) {
                    // counter picks which stored reading the device returns.
                    command = readStoragePartOneCommand(counter);
                } else {
                    command = turnDeviceOffCommand();
                }
                break;
            // ACK Record data, part 1 of 2 bytes. The second part can be requested with Read_Storage_Part_2.
            case 37:
                // The value starts as 0.0 and is filled from part 2; the text passed here is the
                // same text the duplicate lookup in isRecordInDb filters on.
                long date = getSendDateFromForaResponse(response);
                currentRecord = new GlucoseRecord(date, 0.0, "FORA Glucometer");
                command = readStoragePartTwoCommand(counter);
                break;
            // ACK Part 2 of 2 byte record data.
            case 38:
                int mgdlValue = getMgdlFromResponse(response);
                // Values outside 9 to 1800 mg/dL are dropped, but counter still advances, so a
                // reading of 5 is skipped and the next index is requested.
                if (mgdlValue < 9 || mgdlValue > 1800) {
                    Timber.d("Record.value is %s. Should be in 9-1800 range.", mgdlValue);
                    Timber.d("Skipping record");
                } else {
                    currentRecord.setValue(mgdlValue);
                    currentRecord.setValueReadOnly(true);
                    currentRecord.setSourceType(SourceType.DEVICE.ordinal());
                    currentRecord.setServerKey(UUID.randomUUID().toString());

                    Timber.d("Record number=%s", counter);
                    Timber.d(currentRecord.toString());

                    // The first reading already in the database ends the download: break leaves
                    // the switch before counter++, and the readings gathered so far are saved when
                    // the turn-off is acknowledged.
                    if (isRecordInDb(currentRecord.secs, currentRecord.getValue(), response)) {
                        Timber.d("Record already in DB, disconnecting");
                        command = turnDeviceOffCommand();
                        break;
                    }
                    records.add(currentRecord);
                }
                // Clearing the record and advancing counter also happens for skipped readings.
                currentRecord = null;
                counter++;
                // With readingIndex 3, indices 0, 1 and 2 are requested; after the third part 2,
                // counter is 3 and turn-off is sent instead.
                if (counter < readingIndex) {
                    command = readStoragePartOneCommand(counter);
                } else {
                    command = turnDeviceOffCommand();
                }
                break;
            // These acknowledgements send nothing, so the exchange waits for the next reply.
            case 36:
            case 39:
            case 40:
                // data not needed
                break;
            // ACK Date is set
            case 51:
                command = numberOfStoredReadingsCommand();
                break;
            // Reply 84 answers with a time read request.
            case 84:
                command = readTimeCommand();
                break;
            // ACK Device is turned off. To wake it up press any button on the device keypad.
            case 80:
                // Saving happens only here, so readings collected before a link loss without this
                // acknowledgement are not stored.
                if (records != null && !records.isEmpty()) {
                    saveRecords(this.records);
                }
                Timber.i("Device turned off");
                notifyCommunicationClosed();
                break;
            // Reply 82 answers with a turn-off.
            case 82:
                command = turnDeviceOffCommand();
                break;
            default:
                Timber.d("Unknown ACK byte = 0x%2x", response[1]);
                break;
        }
        // A copy of the sent command is kept so a later invalid or oversized reply can repeat it.
        if (command != null) {
            oldCommand = command.clone();
            sendCommand(command);
        }
    }

    /**
     * Finds glucose records with the device text and the same date in seconds, then treats one as
     * a duplicate if its value matches either the new mg/dL value or the value rebuilt from a
     * mmol/L round trip of the reply bytes. Database errors leave the list empty, so the reading
     * counts as new and is kept.
     */
    private boolean isRecordInDb(long seconds, float value, byte[] response) {

        List<Record> recordList = new ArrayList<>();
        SyncDBSession syncDBSession = null;
        try {
            // Open the db session
            syncDBSession = new SyncDBSession(((DiabetesDiaryApplication) DiabetesDiaryApplication.getBaseApplication()).getDBInstance());
            // create query by the date and the device
            Query query = Query.where("comments == 'FORA Glucometer' AND date == " + seconds);
            recordList = syncDBSession.queryRecords(GlucoseRecord.class, query);
        } catch (SQLiteException e) {
            // problems with the db, treated as no matching record
        } catch (DBException e) {
            // problems with the db!
            Timber.e(e, "isRecordInDb exception");
        } finally {
            // close db session
            if (syncDBSession != null) {
                syncDBSession.close();
            }
        }
        //check if database has record with new or old mg/dL value
        if (!recordList.isEmpty()) {
            for (Record record : recordList) {
                if (record instanceof GlucoseRecord) {
                    GlucoseRecord glucoseRecord = (GlucoseRecord) record;
                    int mgdlValue = glucoseRecord.getValue();
                    // The float parameter is compared with the stored int, so 120.0 matches 120.
                    if (value == mgdlValue) {
                        Timber.d("");
                        return true;
                    } else {
                        // Second match: reply bytes 2 and 3 read as mmol/L at one decimal,
                        // converted back to mg/dL and truncated to int.
                        double mmolValue = getMmolOld(response);
                        int mgdlOldValue = (int) UnitTools.MmolToMgdl(mmolValue);
                        if (mgdlValue == mgdlOldValue) {
                            Timber.d("mgdlValue == mgdlOldValue");
                            return true;
                        }
                    }
                }
            }
        }
        // No rows, or no row with a matching value, counts as not yet stored.
        return false;
    }


    /**
     * Adds all records in one session; on a database error they are lost apart from the log line.
     */
    private void saveRecords(List<Record> records) {
        SyncDBSession syncDBSession = null;
        try {
            // Open the db session
            syncDBSession = new SyncDBSession(((DiabetesDiaryApplication) DiabetesDiaryApplication.getBaseApplication()).getDBInstance());
            // add new records to the db
            syncDBSession.addRecords(records);
            // The broadcast goes out only when addRecords returned without throwing, and it
            // carries an empty list.
            Actions.broadcastNewRecordsBluetooth(App.getBaseApplication(), Collections.emptyList());
        } catch (SQLiteException | DBException e) {
            // problems with the db, records are not saved
            Timber.e(e, "saveRecords exception");
        } finally {
            // close db session
            if (syncDBSession != null) {
                syncDBSession.close();
            }
        }
    }

    /**
     * Joins reply bytes 2 and 3, divides by 18 and rounds down to one decimal; a raw value of 100
     * gives 100 / 18 * 10 = 55.55, floored to 55, then 5.5.
     */
    private Double getMmolOld(byte[] response) {
        byte[] part1 = {response[2]};
        byte[] part2 = {response[3]};
        byte[] mmolBytes = addTwoByteArrays(part1, part2);
        int mmolOldValueInt = convertByteToInt(mmolBytes);
        return Math.floor((double) mmolOldValueInt / 18d * 10d) / 10d;
    }

    /**
     * Public so the BLE subclass can also call it when GATT reports a disconnect.
     */
    public void notifyCommunicationClosed() {
        App.getInstance().notifyNewRecords();
    }

}
