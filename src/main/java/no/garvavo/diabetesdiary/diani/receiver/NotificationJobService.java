/*
 * A scheduled job that builds the carbohydrate notification through DianiUtils each time it
 * starts.
 */
package no.garvavo.diabetesdiary.diani.receiver;

import android.app.job.JobParameters;
import android.app.job.JobService;

import no.garvavo.diabetesdiary.diani.util.DianiUtils;

import timber.log.Timber;

public class NotificationJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Timber.d("onStartJob");
        DianiUtils.createCarbNotification();
        // Returning false tells the job scheduler that the work is already finished, so no
        // jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Timber.d("onStopJob");
        // Returning false asks the scheduler not to reschedule the job after a stop.
        return false;
    }
}
