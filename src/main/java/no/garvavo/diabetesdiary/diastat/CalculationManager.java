/*
 * Runs statistics calculations on one background thread, one step at a time, and spaces them out.
 * start() creates the executor, schedules a calculation at once and registers two broadcast
 * receivers; stop() cancels the pending task, shuts the executor down and unregisters both
 * receivers. Each CalculateAndRescheduleRunnable runs one step of the CalculationJob and then
 * schedules the next: soon if work remains, otherwise at the next midnight. A new-records
 * broadcast first marks stored trend and period sets from the earliest changed date onward as
 * invalid, then schedules. mScheduledCalculation and mLastCalcTime are shared between threads and
 * read or written under the instance lock.
 */
package no.garvavo.diabetesdiary.diastat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.NewRecordsReceiver;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;

/**
 * Async executes calculation jobs and tries to reduce the number of "unnecessary" calculations done.
 */
public class CalculationManager {
	private static final String TAG = LogUtils.makeLogTag("CalculationManager");

	/**
	 * All three durations are in milliseconds except the last; CALCULATION_INTERVAL is the minimum
	 * gap after a calculation that changed stored results.
	 */
	private static final int CALCULATION_DELAY = 1000; // Minimum delay before a calculation
	private static final int CALCULATION_INTERVAL = 600000; // 600 seconds = 10 min
	/**
	 * Counted back from the calculate-up-to time, so old days outside this window are not
	 * recalculated.
	 */
	private static final int CALCULATE_OLD_TRENDS_BACKWARDS_LIMIT = 30; // Days

	private final Context mContext;
	private final DBManager mDbInstance;
	private final CalculationJob mCalculationJob;
	private ScheduledExecutorService mExecutorService;
	/**
	 * Guards start() and stop() so that repeated calls to either do nothing.
	 */
	private boolean mStarted = false;
	private ScheduledFuture<?> mScheduledCalculation;
	/**
	 * Time of the last calculation that updated a result; 0 means none, which makes the interval
	 * term in scheduleNewCalculation negative so it adds no delay.
	 */
	private long mLastCalcTime = 0;

	/**
	 * Forwards the changed record times to onNewRecords, which hands them to the executor thread.
	 */
	private NewRecordsReceiver mNewRecordsReceiver = new NewRecordsReceiver() {
		@Override
		protected void onNewRecords(List<Integer> changedAtList) {
			CalculationManager.this.onNewRecords(changedAtList);
		}
	};

	private BroadcastReceiver mDatabaseImportedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Still subject to the interval since the last updating calculation.
			scheduleNewCalculationNow();
		}
	};

	public CalculationManager(Context ctx, DBManager dbManager, CalculationJob calculationJob) {
		mContext = ctx;
		mDbInstance = dbManager;
		mCalculationJob = calculationJob;
	}

	public CalculationManager(Context ctx, DBManager dbManager) {
		// Default job runs the period calculation and the trend calculation together.
		this(ctx, dbManager, new DiastatCalculationJob(ctx, new PeriodCalculationJob(), new TrendCalculationJob()));
	}

	public synchronized void start() {
		if (!mStarted) {
			mStarted = true;
			// A single thread keeps invalidation runs and calculation steps from overlapping.
			mExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduleNewCalculationNow();

			IntentFilter intentFilterNewRecords = new IntentFilter();
			intentFilterNewRecords.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");

			// The permission argument means only senders holding that permission can deliver this
			// action.
			mContext.registerReceiver(mNewRecordsReceiver,
					intentFilterNewRecords,
					mContext.getString(R.string.action_broadcast_permission_name),
					null);

			IntentFilter intentFilterDatabaseImported = new IntentFilter();
			intentFilterDatabaseImported.addAction("no.garvavo.diabetesdiary.action.DATABASE_IMPORTED");
			mContext.registerReceiver(mDatabaseImportedReceiver,
					intentFilterDatabaseImported,
					mContext.getString(R.string.action_broadcast_permission_name),
					null);
		}
	}

	public synchronized void stop() {
		if (mStarted) {
			mStarted = false;
			// Reset so that a later start() is not held back by the interval from the previous
			// run.
			mLastCalcTime = 0;
			// cancel(false) lets a calculation already running finish; its reschedule in finally
			// then returns early because the executor is null.
			mScheduledCalculation.cancel(false);
			mExecutorService.shutdown();
			mExecutorService = null;
			mContext.unregisterReceiver(mDatabaseImportedReceiver);
			mContext.unregisterReceiver(mNewRecordsReceiver);
		}
	}

	private void onNewRecords(List<Integer> changedAtList) {
		// The runnable copies the list, so later changes to the caller's list do not reach the
		// executor thread.
		mExecutorService.submit(new HandleNewRecordsRunnable(changedAtList));
	}

	private class HandleNewRecordsRunnable implements Runnable {
		final private List<Integer> mDates;

		public HandleNewRecordsRunnable(List<Integer> dates) {
			mDates = new ArrayList<>(dates);
		}

		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			// The changed-at values are seconds, hence the multiply; for example 86400 becomes
			// 86400000 ms. Collections.min throws on an empty list, so at least one date is
			// required.
			Date millisFirstNewDate = new Date(Long.valueOf(Collections.min(mDates)) * 1000);

			SyncDBSession session = null;
			try {
				session = new SyncDBSession(mDbInstance);

				// Invalidate TrendSets calculated for the date of the first new record or later.
				List<TrendSet> trendsets = session.queryTrendSets().asList();
				for (TrendSet trendSet : trendsets) {
					// "Not after" includes equality, so a set calculated for exactly the first new
					// date is invalidated too.
					if (!millisFirstNewDate.after(trendSet.getCalculatedForDate())) {
						session.updateTrendSetValidFlag(false, FieldName.TRENDSET_CALCULATED_DATE, trendSet.getCalculatedForDate());
					}
				}

				// Same for PeriodSets.
				List<PeriodSet> periodSets = session.queryPeriodSets(SyncDBSession.GET_ALL_PERIODSET);
				for (PeriodSet periodSet : periodSets) {
					if (!millisFirstNewDate.after(periodSet.getCalculatedForDate())) {
						// Builds a where clause matching this set's calculated date, so every
						// period set stored for that date is marked invalid.
						session.updatePeriodSetValidFlag(false, Query.where(FieldName.PERIODSET_CALCULATED_DATE + "=" + Query.value(periodSet.getCalculatedForDate())));
					}
				}
			} catch (DBException e) {
				// Database failures are only logged; the scheduling below still runs, so
				// calculations keep going.
				Log.e(TAG, "Error while invalidating statistics sets", e);
			} catch (SQLiteException e) {
				Log.e(TAG, "Error while invalidating statistics sets", e);
			} finally {
				if (session != null) session.close();
			}

			// If the earliest new record falls inside the current calculation range, recalculate
			// soon; otherwise nothing current is affected and the midnight run is enough.
			if (getCalculateUpTo().getTime().after(millisFirstNewDate)) {
				scheduleNewCalculationNow();
			}
			else {
				scheduleNewCalculationNextMidnight(currentTime);
			}
		}
	}

	private class CalculateAndRescheduleRunnable implements Runnable {
		@Override
		public void run() {
			// Stays false on any failure, so a failed step falls back to the midnight schedule
			// instead of retrying immediately.
			boolean needsFurtherCalculation = false;
			try {
				Calendar upTo = getCalculateUpTo();

				// Limit how far back the trends and periods are recalculated.
				Calendar backwardsLimit = (Calendar)upTo.clone();
				// With upTo at 02:59:59 tomorrow, the limit is 02:59:59 thirty days earlier.
				backwardsLimit.add(Calendar.DAY_OF_MONTH, -CALCULATE_OLD_TRENDS_BACKWARDS_LIMIT);

				SyncDBSession session = null;
				try {
					session = new SyncDBSession(mDbInstance);
					if (mCalculationJob.hasPendingCalculation(session, upTo, backwardsLimit)) {
						boolean calculationUpdated = mCalculationJob.doNextCalculation(
								session, upTo, backwardsLimit);

						// Only a step that changed stored results starts a new interval, so steps
						// that change nothing do not push the next calculation back.
						if (calculationUpdated) setLastCalcTime(System.currentTimeMillis());
						needsFurtherCalculation = mCalculationJob.hasPendingCalculation(
								session, upTo, backwardsLimit);
					}
				} finally {
					if (session != null) session.close();
				}
			} catch (Error err) {
				Log.e(TAG, "Error while calculating statistics", err);
				throw err; // Rethrow.
			} catch (Exception e) {
				Log.e(TAG, "Error while calculating statistics", e);
			} finally {
				// Regardless of if calculations succeed or fail, we will reschedule new
				// calculations to ensure continuing function of the statistics engine.
				if (needsFurtherCalculation) scheduleNewCalculationNow();
				else scheduleNewCalculationNextMidnight(System.currentTimeMillis());
			}
		}
	}

	/**
	 * A positive remaining delay means the task is still waiting rather than running, so a running
	 * task never blocks scheduling a new one.
	 */
	private synchronized boolean hasScheduledCalculation() {
		return (mScheduledCalculation != null
				&& !mScheduledCalculation.isDone()
				&& mScheduledCalculation.getDelay(TimeUnit.MILLISECONDS) > 0);
	}

	private synchronized void scheduleNewCalculation(Date futureDate) {
		final long currentTime = System.currentTimeMillis();
		// The delay is the largest of one second, the time left in the interval and the time until
		// futureDate; with the last update 4 minutes ago and futureDate now, it is max(1000,
		// 360000, about 0) = 360000 ms.
		long millisDelay = Math.max(CALCULATION_DELAY,
				Math.max(getLastCalcTime() + CALCULATION_INTERVAL - currentTime,
						futureDate.getTime() - currentTime));

		// After stop() the executor is null, so calls from receivers or a finishing task schedule
		// nothing.
		if (mExecutorService == null || mExecutorService.isShutdown()) return;
		// An already pending task that would run no later is kept; only an earlier time replaces
		// it.
		if (hasScheduledCalculation() && millisDelay >= mScheduledCalculation.getDelay(TimeUnit.MILLISECONDS)) {
			Log.d(TAG, "Calculation already scheduled in " + Utils.getDelayAsString(mScheduledCalculation.getDelay(TimeUnit.MILLISECONDS)));
			return;
		}
		Log.d(TAG, "Scheduling next calculation in " + Utils.getDelayAsString(millisDelay));
		// cancel(false) does not interrupt a calculation that has already started.
		if (mScheduledCalculation != null) mScheduledCalculation.cancel(false);
		mScheduledCalculation = mExecutorService.schedule(new CalculateAndRescheduleRunnable(), millisDelay, TimeUnit.MILLISECONDS);
	}

	private synchronized void setLastCalcTime(long millis) {
		mLastCalcTime = millis;
	}

	private synchronized long getLastCalcTime() {
		return mLastCalcTime;
	}

	/**
	 * End of today plus the offset, e.g. 02:59:59 the next morning with the three-hour offset.
	 */
	private Calendar getCalculateUpTo() {
		// Calculate up to the end of today plus the end-of-calculation-day offset.
		Calendar upTo = Utils.getStartOfToday();
		upTo.add(Calendar.DAY_OF_MONTH, 1);
		upTo.add(Calendar.SECOND, -1); // Calculate up to today at midnight
		upTo.add(Calendar.SECOND, DiaStat.END_OF_CALCULATION_DAY_OFFSET);
		return upTo;
	}

	private void scheduleNewCalculationNow() {
		scheduleNewCalculation(new Date());
	}

	/**
	 * Midnight at the start of the day after currentTime; scheduleNewCalculation may still push it
	 * later because of the interval.
	 */
	private void scheduleNewCalculationNextMidnight(long currentTime) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		Utils.trimToMidnight(c);
		c.add(Calendar.DAY_OF_MONTH, 1);
		scheduleNewCalculation(c.getTime());
	}
}
