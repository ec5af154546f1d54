/*
 * Orders trend sets by calculated-for date, oldest or newest first. The millisecond difference
 * stays a long and only its sign is returned, so gaps over about 24 days cannot overflow an int
 * cast.
 */
package no.garvavo.diabetesdiary.diastat;

import java.util.Comparator;

public class TrendSetComparator implements Comparator<TrendSet> {
	public static final TrendSetComparator OLDEST_FIRST = new TrendSetComparator(true);
	public static final TrendSetComparator NEWEST_FIRST = new TrendSetComparator(false);
	private final boolean mAscending;

	
	protected TrendSetComparator(boolean ascending) {
		mAscending = ascending;
	}	
	
	@Override
	public int compare(TrendSet lhs, TrendSet rhs) {
		long diff = lhs.getCalculatedForDate().getTime() - rhs.getCalculatedForDate().getTime();
		if (!mAscending) {
			diff = -diff;
		}			
		if (diff < 0) {
			return -1;
		} else if (diff > 0) {
			return 1;
		} else {
			return 0;
		}
	}

}
