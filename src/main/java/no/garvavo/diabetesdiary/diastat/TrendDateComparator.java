/*
 * Orders trends by end time, oldest first or newest first. The difference is negated for the
 * descending order and only its sign is returned, so a 0.4-second gap is not truncated to 0 as an
 * int cast would.
 */
package no.garvavo.diabetesdiary.diastat;

import java.util.Comparator;

public class TrendDateComparator implements Comparator<Trend> {

	public static final TrendDateComparator OLDEST_FIRST = new TrendDateComparator(true);
	public static final TrendDateComparator NEWEST_FIRST = new TrendDateComparator(false);
	private final boolean mAscending;

	protected TrendDateComparator(boolean ascending) {
		mAscending = ascending;
	}	
	
	@Override
	public int compare(Trend lhs, Trend rhs) {
		double diff = lhs.end - rhs.end;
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
