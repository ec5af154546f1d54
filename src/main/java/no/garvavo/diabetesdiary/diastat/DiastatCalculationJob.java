/*
 * Combines a period job and a trend job into one calculation job. Work is pending when either part
 * has some. Each step runs both parts with the same session, records and date range, and sends one
 * new-results broadcast if either of them changed stored results.
 */
package no.garvavo.diabetesdiary.diastat;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.Record;

public class DiastatCalculationJob extends CalculationJob {
	private static final String TAG = LogUtils.makeLogTag("DiastatCalculationJob");

	private final Context mContext;
	private final PeriodCalculationJob mPeriodCalculationJob;
	private final TrendCalculationJob mTrendCalculationJob;

	public DiastatCalculationJob(Context context, PeriodCalculationJob periodCalculationJob, TrendCalculationJob trendCalculationJob) {
		mContext = context;
		mPeriodCalculationJob = periodCalculationJob;
		mTrendCalculationJob = trendCalculationJob;
	}

	@Override
	public boolean hasPendingCalculation(SyncDBSession dbSession, Calendar calculateUpToDate, Calendar backwardsLimitDate) {
		// Short-circuits, so the trend check runs only when the period job has nothing pending.
		return mPeriodCalculationJob.hasPendingCalculation(dbSession, calculateUpToDate, backwardsLimitDate)
				|| mTrendCalculationJob.hasPendingCalculation(dbSession, calculateUpToDate, backwardsLimitDate);
	}

	@Override
	protected boolean doNextCalculation(SyncDBSession dbSession, List<Record> records, Calendar calculateUpToDate, Calendar backwardsLimitDate) {
		// Both results are taken before the test below, so the trend job runs even when the period
		// job already updated something.
		final boolean periodSetUpdated = mPeriodCalculationJob.doNextCalculation(
				dbSession, records, calculateUpToDate, backwardsLimitDate);
		final boolean trendSetUpdated = mTrendCalculationJob.doNextCalculation(
				dbSession, records, calculateUpToDate, backwardsLimitDate);

		if (periodSetUpdated || trendSetUpdated) {
			// Broadcast once per step and only when stored results changed; the returned value
			// tells the caller the same thing.
			Actions.broadcastNewDiastatResults(mContext);
			return true;
		}
		return false;
	}
}
