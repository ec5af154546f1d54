/*
 * Orders trends by length, shortest first or longest first. Only the sign of the double difference
 * is returned, so fractional gaps such as 0.3 are not lost; with a NaN both tests fail and the
 * pair counts as equal.
 */
package no.garvavo.diabetesdiary.diastat;

import java.util.Comparator;

public class TrendLengthComparator implements Comparator<Trend> {

	public static final TrendLengthComparator SHORTEST_FIRST = new TrendLengthComparator(true);
	public static final TrendLengthComparator LONGEST_FIRST = new TrendLengthComparator(false);
	private final boolean mAscending;

	protected TrendLengthComparator(boolean ascending) {
		mAscending = ascending;
	}	
	
	@Override
	public int compare(Trend lhs, Trend rhs) {
		double diff = lhs.length - rhs.length;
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
