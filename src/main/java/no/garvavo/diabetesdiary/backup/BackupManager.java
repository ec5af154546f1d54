/*
 * Links the exporter to database events. Once registered as a listener, each content change asks
 * the scheduler for a delayed backup, and each database creation asks it to rotate the existing
 * copy. Both jobs run on the scheduler's single background thread.
 */
package no.garvavo.diabetesdiary.backup;

import android.util.Log;

import java.io.File;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.database.DBListener;
import no.garvavo.diabetesdiary.database.DBManager;

public class BackupManager implements DBListener {

    private static final String TAG = LogUtils.makeLogTag("BackupManager");

    private final DBManager mDbInstance;
    private final BackupExporter mBackupExporter;
    private final BackupScheduler mBackupScheduler;

    /**
     * Errors are logged and swallowed here, so RunBackupTaskRunnable still records the backup time
     * after a failed export.
     */
    private final Runnable DO_BACKUP_RUNNABLE =
            new Runnable() {

                @Override
                public void run() {

                    try {
                        mBackupExporter.doBackup();
                    } catch (Exception e) {
                        Log.e(TAG, "Error while making automatic backup", e);
                    }

                }
            };

    private final Runnable DO_ROTATE_RUNNABLE =
            new Runnable() {

                @Override
                public void run() {

                    mBackupExporter.rotateFiles();

                }
            };

    public BackupManager(DBManager db, DestinationProvider destinationProvider) {
        mDbInstance = db;
        mBackupExporter = new BackupExporter(db, destinationProvider);
        mBackupScheduler = new BackupScheduler();
    }

    public File getDestFile() {
        return mBackupExporter.getExportedFile();
    }

    public void startListening() {
        mDbInstance.addListener(this);
    }

    public void stopListening() {
        mDbInstance.removeListener(this);
        // The listener is removed first so no new requests arrive; a backup that has already
        // started is not interrupted, because the cancel passes false.
        mBackupScheduler.cancelScheduledBackup();

    }

    @Override
    public synchronized void onContentChanged(DBManager database) {
        mBackupScheduler.scheduleBackup(DO_BACKUP_RUNNABLE);
    }

    @Override
    public synchronized void onDatabaseCreated(DBManager database) {
        mBackupScheduler.scheduleRotate(DO_ROTATE_RUNNABLE);
    }

}
