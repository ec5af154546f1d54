/*
 * Debounces backup requests so that at most one backup is pending at a time. Each new request
 * replaces the pending one. With nothing pending, a request waits the content-change delay if the
 * last backup was over five minutes ago, and otherwise only until that five-minute mark. Rotations
 * share the same single-thread executor, so a rotation and a backup never run at once.
 */
package no.garvavo.diabetesdiary.backup;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.LogUtils;

public class BackupScheduler {

    private static final String TAG = LogUtils.makeLogTag("BackupScheduler");

    private static final long BACKUP_MIN_INTERVAL_MS = 5 * 60 * 1000; // Do not make backups more often than every 5 minutes
    private static final long ONCONTENTCHANGE_DELAY_DEFAULT = 30 * 1000; // Default delay after a content change

    private ScheduledFuture<?> mScheduledBackup;
    private Future<?> mScheduledRotate;
    /**
     * Zero means no backup yet, so the first request always takes the content-change branch.
     */
    private long mLastBackupTime = 0;

    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

    private final long mOnContentChangeDelay;

    public BackupScheduler(long onContentChangeDelay) {
        super();
        mOnContentChangeDelay = onContentChangeDelay;
    }

    public BackupScheduler() {
        this(ONCONTENTCHANGE_DELAY_DEFAULT);
    }

    /**
     * Passing false lets a backup that has already started finish; only a backup that is still
     * waiting is dropped.
     */
    public void cancelScheduledBackup() {
        if (hasScheduledBackup()) {
            synchronized (this) {
                mScheduledBackup.cancel(false);
            }
        }
    }

    public synchronized ScheduledFuture<?> scheduleBackup(Runnable task) {

        if (task == null)
            throw new NullPointerException();

        // Example with the default delays: a change 10 s after a pending 30 s request keeps the
        // remaining 20 s, so repeated changes never push the backup later. With nothing pending
        // and the last backup 4 min ago, the wait is the 1 min left of the interval.
        if (hasScheduledBackup()) {

            // A backup is already scheduled, reschedule with its remaining delay
            rescheduleBackup(task, mScheduledBackup.getDelay(TimeUnit.MILLISECONDS));

        } else if (getLastBackupTime() + BACKUP_MIN_INTERVAL_MS < System.currentTimeMillis()) {

            // Backup was not very recently
            rescheduleBackup(task, mOnContentChangeDelay);


        } else {
            // Backup was too recently
            rescheduleBackup(
                    task, Math.max(
                            0, getLastBackupTime()
                                    + BACKUP_MIN_INTERVAL_MS - System.currentTimeMillis()));

        }

        return mScheduledBackup;

    }

    public synchronized Future<?> scheduleRotate(Runnable task) {

        if (task == null)
            throw new NullPointerException();

        // While an earlier rotation is queued or running, its future is returned and no new
        // rotation is submitted.
        if (!hasScheduledRotate()) {
            mScheduledRotate = mExecutorService.submit(task);
        }

        return mScheduledRotate;

    }

    private synchronized boolean hasScheduledBackup() {
        return mScheduledBackup != null
                && !mScheduledBackup.isDone();
    }

    private synchronized boolean hasScheduledRotate() {
        return mScheduledRotate != null
                && !mScheduledRotate.isDone();
    }

    private synchronized void setLastBackupTime(long time) {
        mLastBackupTime = time;
    }

    private synchronized long getLastBackupTime() {
        return mLastBackupTime;
    }

    private synchronized void rescheduleBackup(Runnable task, long delay) {

        if (hasScheduledBackup()) {
            mScheduledBackup.cancel(false);
        }

        // The task runs on the single executor thread, so a new backup waits behind any rotation
        // or backup already running there.
        mScheduledBackup = mExecutorService.schedule(
                new RunBackupTaskRunnable(task), delay, TimeUnit.MILLISECONDS);

    }

    private class RunBackupTaskRunnable implements Runnable {

        private final Runnable mBackupTask;

        public RunBackupTaskRunnable(Runnable task) {
            super();
            mBackupTask = task;

        }

        @Override
        public void run() {

            Log.d(TAG, "Making backup started");

            mBackupTask.run();

            // The time is stamped on completion, not at the start, so the five-minute interval
            // counts from when the copy finished.
            setLastBackupTime(System.currentTimeMillis());

            Log.d(TAG, "Making backup finished");

        }

    }
}
