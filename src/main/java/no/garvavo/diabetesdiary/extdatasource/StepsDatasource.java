package no.garvavo.diabetesdiary.extdatasource;

import no.garvavo.diabetesdiary.record.Record;

/**
 * Implemented by datasources that write step records into the local database. updateStepsRecords
 * reports success through its boolean result.
 */
public interface StepsDatasource {

    /**
     * Insert new Steps records to the local database
     *
     * @param record The Record containing the data to insert
     */
    public void insertStepsRecord(Record record);

    /**
     * Update values in a single local DB record with the supplied record
     *
     * @param record The Record containing the data to update the local record with
     */
    public void updateStepsRecord(Record record);

    /**
     * Update values in a local DB record with the supplied values
     *
     * @param localRecordId The database ID of the record to update
     * @param timeBytes     The byte[] array containing the timestamp for the record to be updated
     *
     * @return Boolean, if update was successful or not
     */
    public boolean updateStepsRecords(int localRecordId, byte[] timeBytes);
}
