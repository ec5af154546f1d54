/*
 * Checks the diary database through SyncDBSession in three cases. A version 11 file written with
 * raw SQLite is opened through the application's DBManager, which must upgrade it and keep its
 * rows with default sync values. An insulin record with every sync field set must read back
 * unchanged, then turn pending after an ordinary update. A failed import must leave an already
 * open session able to read. Each test gets its database from app.getDBInstance(), and PENDING
 * decides which records still need uploading.
 */
package no.garvavo.diabetesdiary.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;

/** Version 12 of the diary database: the sync columns, added to a version 11 diary on upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /** Query of DianiService: records changed since their last upload, or not yet on the server. */
    private static final Query PENDING = Query.where(FieldName.RECORD_LASTMODIFIED + ">"
            + FieldName.RECORD_LAST_UPLOAD + " OR " + FieldName.RECORD_DIANIID + "==0");

    /**
     * Builds the old file before the application first opens it, so that opening it takes the
     * upgrade path instead of a fresh create.
     */
    @Test
    public void upgradeFromVersion11KeepsTheRecords() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath(DiabetesDiaryApplication.getDatabaseName());
        // The databases directory may not exist yet, and openOrCreateDatabase needs its parent
        // directory in place.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 11 layout is the Scheme tables without the sync columns
        for (Scheme.Table t : new Scheme.Table[] {Scheme.BLOOD_GLUCOSE_TABLE, Scheme.INSULIN_TABLE,
                Scheme.CARBO_TABLE, Scheme.ACTIVITY_TABLE, Scheme.CONTINUOUS_ACTIVITY_TABLE,
                Scheme.STEPS_RECORDS_TABLE, Scheme.CALORIES_TABLE, Scheme.WEIGHT_TABLE, Scheme.MEDICATION_TABLE,
                Scheme.TRENDS_TABLE, Scheme.TRENDSETS_TABLE, Scheme.PERIODS_TABLE, Scheme.PERIODSETS_TABLE,
                Scheme.TIME_LABELS, Scheme.TIME_LABELS_FOR_GLUCOSERECORDS, Scheme.EXTERNAL_DATA_MAPPINGS_TABLE})
            old.execSQL(t.getCreateSQL());
        // Only columns of the version 11 tables are filled, so every new column must get its value
        // from the upgrade.
        ContentValues v = new ContentValues();
        v.put("date", 1000); v.put("mgdl", 120); v.put("lastModified", 5); v.put("serverkey", "k1");
        v.put("markedDeleted", 0); v.put("valueReadOnly", 0); v.put("comments", "before");
        old.insert("bloodglucose", null, v);
        v = new ContentValues();
        v.put("date", 2000); v.put("units", 4.0f); v.put("lastModified", 6); v.put("serverkey", "k2");
        v.put("markedDeleted", 0); v.put("valueReadOnly", 0); v.put("comments", "");
        old.insert("insulin", null, v);
        // Stamping the file as version 11 is what makes the next open through DBManager an upgrade
        // from 11, and closing it frees the file for DBManager.
        old.setVersion(11);
        old.close();

        // getDBInstance opens the file written above, so the upgrade has run before the first
        // query.
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        try {
            // Both rows count as pending because the upgrade leaves their Diani id at 0, which
            // satisfies the second half of PENDING.
            List<Record> records = session.queryRecords(SyncDBSession.ALL_RECORD_CLASSES, PENDING);
            assertEquals(2, records.size());
            GlucoseRecord glucose = (GlucoseRecord) session.queryRecords(GlucoseRecord.class).get(0);
            assertEquals(120, glucose.getValue());
            assertEquals("before", glucose.comments);
            assertEquals("k1", glucose.getServerKey());
            // The new columns read back as defaults: Diani id 0 and no source type, and for
            // insulin a value subtype of -1 and not basal.
            assertEquals(0, glucose.getDianiId());
            assertNull(glucose.getSourceType());
            InsulinRecord insulin = (InsulinRecord) session.queryRecords(InsulinRecord.class).get(0);
            assertEquals(4.0f, insulin.units, 0f);
            assertFalse(insulin.isBasal());
            assertEquals(Integer.valueOf(-1), insulin.getValueSubType());
        } finally {
            session.close();
        }
    }

    /**
     * Writes a record as the server sync would and finds it again by a query on the new columns,
     * so each sync column must be both stored and mapped back.
     */
    @Test
    public void syncFieldsRoundTrip() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        try {
            // As DdbkAdapter makes it from the server: long seconds, double units, sync state
            InsulinRecord in = new InsulinRecord(1700000000L, 12.0, "basal");
            in.setBasal(true);
            in.setValueSubType(35);
            in.setDianiId(77);
            in.setSourceType(3);
            in.setOffsetMinutes(120);
            in.setLastModified(1700000100);
            in.setLastUpload(1700000200);
            // With false as the second argument, the lastModified set above is kept, which the
            // later assertion on 1700000100 checks.
            session.addRecord(in, false);

            // The record is found only if subtype 35 and the basal flag were both stored.
            InsulinRecord out = (InsulinRecord) session.queryRecords(InsulinRecord.class,
                    Query.where(FieldName.RECORD_VALUE_SUBTYPE + ">0 AND " + FieldName.RECORD_IS_BASAL + "=" + Query.value(true))).get(0);
            assertEquals(1700000000, out.secs);
            assertEquals(12.0f, out.units, 0f);
            assertEquals(Integer.valueOf(35), out.getValueSubType());
            assertEquals(77, out.getDianiId());
            assertEquals(Integer.valueOf(3), out.getSourceType());
            assertEquals(120, out.getOffsetMinutes());
            assertEquals(1700000200, out.getLastUpload());
            // Kept from the server, so the record is not pending upload
            assertEquals(1700000100, out.getLastModified());
            // Not pending: lastModified 1700000100 is below lastUpload 1700000200, and Diani id 77
            // is not 0, so both halves of PENDING are false.
            assertTrue(session.queryRecords(InsulinRecord.class, PENDING).isEmpty());

            // An ordinary update stamps lastModified, which makes it pending again; the record
            // list's copy has no sync fields, and the stored ones stay
            InsulinRecord listed = new InsulinRecord(1700000000L, 14.0, "basal");
            // Only the id ties this new object to the stored row; time, units and comment come
            // from the object itself.
            listed.setID(out.getID());
            session.updateRecord(listed);
            // Found through PENDING, so updateRecord must have moved lastModified past 1700000200;
            // Diani id 77 and the basal flag survive even though listed never set them.
            InsulinRecord edited = (InsulinRecord) session.queryRecords(InsulinRecord.class, PENDING).get(0);
            assertEquals(14.0f, edited.units, 0f);
            assertEquals(77, edited.getDianiId());
            assertTrue(edited.isBasal());
        } finally {
            session.close();
        }
    }

    /**
     * The import's source file is missing, so the import throws, and the session opened before it
     * must still see the record added first.
     */
    @Test
    public void aFailedImportLeavesTheOpenSessionWorking() {
        DiabetesDiaryApplication app = (DiabetesDiaryApplication) RuntimeEnvironment.getApplication();
        SyncDBSession session = new SyncDBSession(app.getDBInstance());
        session.addRecord(new GlucoseRecord(1700000000, 110, "kept"));
        // Nothing is ever written to this path, so the import fails at its copy step.
        File missing = new File(app.getCacheDir(), "no-such-backup.db");
        DBException e = assertThrows(DBException.class,
                () -> app.getDBInstance().importFromInternalFormat(missing));
        // The message ties the failure to the copy step and not to a later stage of the import.
        assertEquals("Error while copying database file.", e.getMessage());
        // the database is opened again for the session, with its records
        List<Record> records = session.queryRecords(GlucoseRecord.class);
        assertEquals(1, records.size());
        assertEquals("kept", records.get(0).comments);
        session.close();
    }
}
