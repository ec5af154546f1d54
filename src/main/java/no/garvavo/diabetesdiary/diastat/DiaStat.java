/*
 * Java entry point to the native statistics library. Both methods throw NullPointerException on a
 * null array and return null when the time and value arrays differ in length; otherwise they load
 * the diastat library and hand the arrays to a new NativeStats. findPeriodicities first picks
 * window sizes in seconds for the requested period type.
 */
package no.garvavo.diabetesdiary.diastat;

public class DiaStat {
	/**
	 * Number of seconds a calculation day extends past midnight into the following day.
	 */
	public static final int END_OF_CALCULATION_DAY_OFFSET = (int)MyTimeUnit.HOURS.toSeconds(3);

	/**
	 * Converts counts of hours or days to seconds for the window parameters.
	 */
	private enum MyTimeUnit {
		HOURS(60*60),
		DAYS(24*60*60);

		private final long mMultiplier;

		MyTimeUnit(long secondsMultiplier) {
			mMultiplier = secondsMultiplier;
		}

		public long toSeconds(long count) {
			return count * mMultiplier;
		}
	}

	private static void loadLibrary() {
		// Called before each native call so the library is loaded by the time NativeStats methods
		// run.
		System.loadLibrary("diastat");
	}

	public static Trend[] findTrends(double minimumShift, double[] timset, double[] valset) {
		if (timset == null || valset == null)
			throw new NullPointerException();
		if (timset.length != valset.length)
			return null;

		loadLibrary();
		NativeStats stats = new NativeStats();
		return stats.findTrends(minimumShift, timset, valset);
	}

	public static Period findPeriodicities(Period.Type periodType, double[] timset, double[] valset) {
		if (timset == null || valset == null)
			throw new NullPointerException();
		if (timset.length != valset.length)
			return null;

		// Parameters a case leaves unset stay at -1; DAY never sets wasubspan.
		long watime = -1;
		long width = -1;
		long wastep = -1;
		long wasubspan = -1;
		switch (periodType) {
			case DAY:
				// TODO: Verify that these are reasonable
				watime = MyTimeUnit.DAYS.toSeconds(1);
				// DAY: 86400 s window, 3600 s step, 3600 s width.
				wastep = MyTimeUnit.HOURS.toSeconds(1);
				width = MyTimeUnit.HOURS.toSeconds(1);
				break;

			case WEEK:
				// TODO: Verify that these are reasonable
				watime = MyTimeUnit.DAYS.toSeconds(7);
				// WEEK: 604800 s window, 86400 s step, 14400 s subspan and width.
				wastep = MyTimeUnit.DAYS.toSeconds(1);
				wasubspan = MyTimeUnit.HOURS.toSeconds(4);
				width = wasubspan;
				break;

			case MONTH:
				// TODO: Verify that these are reasonable
				watime = MyTimeUnit.DAYS.toSeconds(30);
				// MONTH: 2592000 s window, 345600 s step, 172800 s subspan and width.
				wastep = MyTimeUnit.DAYS.toSeconds(4);
				wasubspan = MyTimeUnit.HOURS.toSeconds(48);
				width = wasubspan;
				break;

			default:
				return null;
		}

		loadLibrary();
		NativeStats stats = new NativeStats();
		// wasubspan and width are longs widened to the native method's double parameters.
		return stats.findPeriodicities(watime, wastep, wasubspan, width, timset, valset);
	}
}
