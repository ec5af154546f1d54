/*
 * Copies the diary database into the directory a DestinationProvider returns, and renames earlier
 * copies aside by date. The target path is rebuilt on each call from that directory and the
 * database name plus ".sqlite", so it follows whatever directory the provider gives at that
 * moment. exportDatabase prepares the directory, validates the database and then copies it.
 * rotateFiles moves an existing copy to a dated name so the next export writes a fresh file.
 */
package no.garvavo.diabetesdiary.backup;

import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.DBManager;

public class BackupExporter implements DatabaseExporter {

    private static final String TAG = LogUtils.makeLogTag("BackupHelper");

    private final DBManager mOrigDbInstance;
    private final DestinationProvider mDestinationProvider;

    /**
     * Suffixes 1 to 5 are tried per date; once all five exist, rotation gives up and the file
     * stays in place.
     */
    private static final int MAX_ROTATED_FILES_PER_DAY = 5;

    public BackupExporter(DBManager database, DestinationProvider directoryProvider) {
        if (database == null)
            throw new NullPointerException();
        if (directoryProvider == null)
            throw new NullPointerException();
        mOrigDbInstance = database;
        mDestinationProvider = directoryProvider;
    }

    public synchronized DBManager getDBManager() {
        return mOrigDbInstance;
    }

    public void rotateFiles() {

        Log.d(TAG, "Rotating backup files");

        // There is nothing to rotate when the provider has no directory or no export has been
        // written yet.
        if (getExportedFile() == null || !getExportedFile().exists())
            return;

        Date now = new Date(System.currentTimeMillis());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String baseFilename = getExportedFile().getAbsolutePath() + "." + df.format(now);
        File dest = new File(baseFilename);
        int i = 1;
        // Example: with the .1 and .2 names taken for today, the loop tests .1, .2 and stops at
        // .3.
        do {
            dest = new File(baseFilename + "." + i);
            i++;
        } while (dest.exists() && i <= MAX_ROTATED_FILES_PER_DAY);

        // After the loop, dest is the last name tried, so it still exists only when all five were
        // taken.
        if (dest.exists()) {
            Log.e(TAG, "Maximum number of rotated files at current date!");
        } else {
            getExportedFile().renameTo(dest);
        }

    }

    @Override
    public File getExportedFile() {

        File destDir = mDestinationProvider.getDestDirectory();
        if (destDir == null)
            return null;

        File destDbFile = new File(destDir, getDBManager().getDatabaseName() + ".sqlite");
        return destDbFile;

    }

    public void doBackup() {

        exportDatabase();

    }

    @Override
    public void exportDatabase() {

        mDestinationProvider.checkDestDirectory();
        mDestinationProvider.createDestDirectory();

        // Validation runs after the directory exists and before copying, so an invalid database
        // throws an unchecked exception and the earlier export is left untouched.
        try {
            getDBManager().validateDatabase();
        } catch (DBException e) {
            throw new RuntimeException("db_file_invalid");
        }

        copyDatabaseToDestination();

    }

    private void copyDatabaseToDestination() {

        try {
            getDBManager().copyDatabaseToFile(getExportedFile());
        } catch (DBException e) {
            throw new RuntimeException("cannot_copy_dbfile");
        }

    }



}
