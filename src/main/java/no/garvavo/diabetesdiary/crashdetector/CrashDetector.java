package no.garvavo.diabetesdiary.crashdetector;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.LogUtils;

/**
 * Detects uncaught exceptions and Application not responding (ANR) errors while the program runs. When one occurs, it
 * starts an activity that lets the user send a crash report.
 */
public class CrashDetector implements UncaughtExceptionHandler {
	private static final String TAG = LogUtils.makeLogTag("CrashDetector");

	private final UncaughtExceptionHandler mOldDefaultHandler;
	private final ScheduledExecutorService mExecutor;
	private ScheduledFuture<?> mANRDetectTask;
	private final Context mCtx;
	private final String mEmailTo;

	/**
	 * Creates a crash detector for the application with the specified context.
	 *
	 * The crash detector will also detect Application not responding (ANR) errors.
	 *
	 * @param ctx
	 */
	public CrashDetector(Context ctx, String emailTo) {
		if (ctx == null) {
			throw new NullPointerException();
		}

		mCtx = ctx;
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		// Captured at construction, not in start(). stop() restores this handler, and
		// uncaughtException chains to it.
		mOldDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		mEmailTo = emailTo;
	}

	/**
	 * Starts the crash detection. Must be called to enable detection of crash errors.
	 */
	public void start() {
		if (!isStarted()) {
			// Polls every 500 ms on one background thread, after a first delay of 500 ms.
			// isStarted() depends on this field being non-null, so calling start() again does
			// nothing.
			mANRDetectTask = mExecutor.scheduleWithFixedDelay(new ANRDetector(), 500, 500, TimeUnit.MILLISECONDS);

			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	/**
	 * Stops the crash detection.
	 */
	public void stop() {
		if (isStarted()) {
			if (mANRDetectTask != null) {
				// cancel(true) also interrupts a check that is running.
				mANRDetectTask.cancel(true);
				mANRDetectTask = null;
			}

			Thread.setDefaultUncaughtExceptionHandler(mOldDefaultHandler);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.d(TAG, "Uncaught exception.");

		// The report activity is requested before the previous handler is called.
		startCrashReportActivity(CrashReportBuilder.createUncaughtExceptionReport(mCtx, thread, ex));

		// Chain the exception handling
		mOldDefaultHandler.uncaughtException(thread, ex);
	}

	private boolean isStarted() {
		return mANRDetectTask != null;
	}

	private void startCrashReportActivity(String report) {
		Intent intent = new Intent(mCtx, CrashReportActivity.class);
		// NEW_TASK is needed because mCtx is not necessarily an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(CrashReportActivity.EXTRA_REPORT, report);
		intent.putExtra(CrashReportActivity.EXTRA_EMAIL_TO, mEmailTo);

		mCtx.startActivity(intent);
	}

	/**
	 * Detects ANRs and starts the crash report activity once per ANR.
	 *
	 */
	private class ANRDetector implements Runnable {
		/**
		 * Two-state machine: one report per ANR. The state only returns to normal once the check
		 * no longer finds this process not responding.
		 */
		private static final int STATE_NORMAL = 0;
		private static final int STATE_ANR = 1;

		private int mState = STATE_NORMAL;

		private String checkANR() {
			ActivityManager am = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				List<ProcessErrorStateInfo> processes = am.getProcessesInErrorState();
				if (processes != null) {
					ProcessErrorStateInfo errorProcess = null;
					// Matches against the application's process name. Error entries from other
					// processes are ignored.
					final String packageName = mCtx.getApplicationInfo().processName;
					for (ProcessErrorStateInfo info : processes) {
						if (packageName.equals(info.processName)) {
							// Crash entries of this process do not count; only NOT_RESPONDING
							// does.
							if (info.condition == ProcessErrorStateInfo.NOT_RESPONDING) {
								errorProcess = info;
								break;
							}
						}
					}

					if (errorProcess != null) {
						return CrashReportBuilder.createANRMessage(errorProcess);
					}
				}
			}

			return null;
		}

		@Override
		public void run() {
			if (mState == STATE_NORMAL) {
				String anrMessage = checkANR();

				if (anrMessage != null) {
					Log.d(TAG, "ANR detected.");
					mState = STATE_ANR;

					String report = CrashReportBuilder.createReport(mCtx, "ANR detected", anrMessage);
					startCrashReportActivity(report);
				}
			} else if (mState == STATE_ANR) {
				// A report has already been started for this ANR
				String anrMessage = checkANR();
				if (anrMessage == null) {
					// The ANR has passed, go back to start
					mState = STATE_NORMAL;
				}
			}
		}
	}
}
