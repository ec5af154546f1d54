/*
 * A list of trend sets with lookup by day and merging of all their trends into one set.
 */
package no.garvavo.diabetesdiary.diastat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArrayListTrendSetCollection extends ArrayList<TrendSet> implements TrendSetCollection {

	private static final long serialVersionUID = -1284025867912778735L;

	@Override
	public TrendSet get(Date forDate) {
		TrendSet rv = null;
		for (TrendSet trendSet : this) {
			// Only sets calculated in the 24 hours from forDate count, and the earliest one wins.
			// For example, with forDate at midnight, sets at 02:00 and 05:00 give 02:00. The
			// method returns null if no set matches.
			long diff = trendSet.getCalculatedForDate().getTime() - forDate.getTime();
			if ( diff >= 0 && diff < 24L*60*60*1000 ) {
				if ( rv == null ||
						diff < rv.getCalculatedForDate().getTime() - forDate.getTime() ) {
					rv = trendSet;
				}
			}
		}
		return rv;
	}

	@Override
	public List<TrendSet> asList() {
		return new ArrayList<TrendSet>(this);
	}

	@Override
	public Set<Trend> getTrends() {
		// Trends shared by several sets appear once, as decided by Trend's equals and hashCode.
		Set<Trend> rv = new HashSet<Trend>();
		for (TrendSet trendSet : this) {
			for (Trend trend : trendSet.getTrends()) {
				rv.add(trend);
			}
		}
		return rv;
	}
}
