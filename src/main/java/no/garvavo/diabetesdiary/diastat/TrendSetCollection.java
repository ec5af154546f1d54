package no.garvavo.diabetesdiary.diastat;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface TrendSetCollection extends Collection<TrendSet>{

	/** Get all trends */
	public Set<Trend> getTrends();
	
	/** Get set of trends associated with a specific date */
	public TrendSet get(Date calculatedForDate);
	
	/**
	 * TrendCalculationJob sorts the returned list in place, so it must be modifiable.
	 */
	public List<TrendSet> asList();
}
