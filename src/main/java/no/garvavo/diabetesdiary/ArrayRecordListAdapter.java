/*
 * Adapts an in-memory record list and, when marking is on, tags the rows that fall inside an
 * activity span. Setting, sorting or notifying rebuilds a position-keyed map of START, MIDDLE, END
 * or START_END marks, which getActivityStatus returns. With marking off, every row reports NONE.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.util.SparseArray;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.Record;

public class ArrayRecordListAdapter extends RecordListAdapter {

	private final boolean mMarkActivity;
	private List<Record> mRecords;
	/**
	 * Keyed by list position, so any change to the list needs a rebuild before the map is read
	 * again.
	 */
	private SparseArray<ActivityStatus> mActivityStatuses = new SparseArray<ActivityStatus>();

	public ArrayRecordListAdapter(Context context, int textViewResourceId, List<Record> records, boolean markActivity) {
		super(context, textViewResourceId);
		mMarkActivity = markActivity;
		mRecords = records;
		updateActivityStatuses();
	}

	public void setRecords(List<Record> records) {
		mRecords = records;
		notifyDataSetChanged();
	}

	public void sort(Comparator<? super Record> comparator) {
		Collections.sort(mRecords, comparator);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRecords.size();
	}

	@Override
	public Record getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	@Override
	public int getPosition(Record item) {
		return mRecords.indexOf(item);
	}

	@Override
	protected ActivityStatus getActivityStatus(int position) {
		return mMarkActivity
				&& mActivityStatuses.indexOfKey(position) >= 0 ? mActivityStatuses.get(position) : ActivityStatus.NONE;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		updateActivityStatuses();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		updateActivityStatuses();
	}

	/**
	 * Walks from the last index down to 0, so with the list ordered newest first it moves forward
	 * in time. An ActivityRecord opens a span that ends getValue() minutes after its secs; later
	 * records up to that end are MIDDLE, and another ActivityRecord inside the span can push the
	 * end further out. Example: index 2 is an activity at secs 1000 with value 30, so the span
	 * ends at 2800. Index 1 at 2000 becomes MIDDLE. Index 0 at 3000 is past 2800, so index 1 is
	 * rewritten to END.
	 */
	private void updateActivityStatuses() {
		if (!mMarkActivity)
			return;
		mActivityStatuses = new SparseArray<ActivityStatus>();
		boolean inActivity = false;
		int activityEndTime = 0, activityIndexStart = -1, activityIndexEnd = -1;
		for (int i = mRecords.size() - 1; i >= 0; --i) {
			// activityIndexEnd holds the previously visited position, the last one inside the
			// span, so that is the entry rewritten when the span closes.
			if (inActivity && mRecords.get(i).secs > activityEndTime) {
				if (activityIndexEnd == activityIndexStart)
					// There is only one in activity - marking both as start and
					// end.
					mActivityStatuses.put(activityIndexEnd, ActivityStatus.START_END);
				else
					mActivityStatuses.put(activityIndexEnd, ActivityStatus.END);
				inActivity = false;
			}
			if (!inActivity) {
				if (mRecords.get(i) instanceof ActivityRecord) {
					activityEndTime = mRecords.get(i).secs + ((ActivityRecord) mRecords.get(i)).getValue() * 60;
					if (i == 0) {
						mActivityStatuses.put(i, ActivityStatus.START_END);
					} else {
						mActivityStatuses.put(i, ActivityStatus.START);
					}
					activityIndexStart = i;
					activityIndexEnd = i;
					inActivity = true;
				}
			} else {
				if (mRecords.get(i) instanceof ActivityRecord)
					activityEndTime = Math.max(activityEndTime, mRecords.get(i).secs
							+ ((ActivityRecord) mRecords.get(i)).getValue() * 60);
				if (i == 0) {
					// If we're at the start, and we're in an activity - mark as
					// end.
					if (i == activityIndexStart)
						mActivityStatuses.put(i, ActivityStatus.START_END);
					else
						mActivityStatuses.put(i, ActivityStatus.END);
				} else
					mActivityStatuses.put(i, ActivityStatus.MIDDLE);
			}
			activityIndexEnd = i;
		}
	}
}
