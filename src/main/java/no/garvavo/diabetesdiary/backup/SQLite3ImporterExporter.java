package no.garvavo.diabetesdiary.backup;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.ExternalFormatDatabase;

/**
 * Exports the diary as a copy of its SQLite file, and imports such a file in place of the current
 * records. Errors travel as RuntimeException messages from ErrorCode.
 */
public class SQLite3ImporterExporter implements DatabaseImporter, DatabaseExporter {

    public static final String NAME = "SQLite3";

    private final DBManager mDbInstance;
    private final DestinationProvider mDestinationProvider;

    public SQLite3ImporterExporter(DBManager db, DestinationProvider destinationProvider) {
        if (db == null || destinationProvider == null)
            throw new NullPointerException();
        mDbInstance = db;
        mDestinationProvider = destinationProvider;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public File getExportedFile() {
        File dstDir = mDestinationProvider.getDestDirectory();
        if (dstDir == null)
            return null;
        String filename = mDestinationProvider.getFilename();
        return new File(dstDir, filename != null ? filename : mDbInstance.getDatabaseName() + ".sqlite");
    }

    @Override
    public void exportDatabase() {
        mDestinationProvider.checkDestDirectory();
        mDestinationProvider.createDestDirectory();

        try {
            mDbInstance.validateDatabase();
        } catch (DBException e) {
            throw new RuntimeException(ErrorCode.DB_FILE_INVALID);
        }
        try {
            mDbInstance.copyDatabaseToFile(getExportedFile());
        } catch (DBException e) {
            throw new RuntimeException(ErrorCode.COPY_DBFILE);
        }
    }

    @Override
    public void validateExportedCopy() {
        mDestinationProvider.checkDestDirectory();

        File file = getExportedFile();
        if (file == null || !file.exists())
            throw new RuntimeException(ErrorCode.NO_DEST_FILE);

        checkIsDiaryDatabase(file);
        ExternalFormatDatabase db = open(file);
        try {
            db.validate();
        } catch (DBException e) {
            throw new RuntimeException(ErrorCode.DB_FILE_INVALID);
        } finally {
            db.close();
        }
    }

    /**
     * The file must be an SQLite database holding the diary's glucose table.
     */
    private static void checkIsDiaryDatabase(File file) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (DatabaseUtils.longForQuery(db, "select count(*) from sqlite_master where type='table' and name=?",
                    new String[] {"bloodglucose"}) == 0)
                throw new RuntimeException(ErrorCode.READ_DB_FILE);
        } catch (SQLiteException e) {
            throw new RuntimeException(ErrorCode.READ_DB_FILE);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * {number of records not marked deleted, newest record time in seconds}
     */
    @Override
    public int[] getRecordsInfo() {
        ExternalFormatDatabase db = open(getExportedFile());
        try {
            ExternalFormatDatabase.Info info = db.getInfo();
            return new int[] {info.nrRecords, info.newestDate};
        } finally {
            db.close();
        }
    }

    @Override
    public void importDatabase() {
        validateExportedCopy();
        ExternalFormatDatabase db = open(getExportedFile());
        try {
            db.importTo(mDbInstance);
        } finally {
            db.close();
        }
    }

    private static ExternalFormatDatabase open(File file) {
        try {
            return ExternalFormatDatabase.open(file);
        } catch (SQLiteException e) {
            throw new RuntimeException(ErrorCode.READ_DB_FILE);
        }
    }
}
