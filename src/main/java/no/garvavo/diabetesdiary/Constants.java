/*
 * Shared int constants: time spans in seconds, with a 30-day month and a 365-day year, and fixed
 * index values; INT_MAX and INT_MIN come from int overflow of 1<<31.
 */
package no.garvavo.diabetesdiary;

public class Constants {
	public static final int
		INT_MAX 					= ((1<<31) - 1),
		INT_MIN 					= (-(1<<31)),
		SECS_MINUTE 				= 60,
		SECS_HOUR 					= ( SECS_MINUTE	* 60 ),
		SECS_DAY 					= ( SECS_HOUR 	*24 ),
		SECS_WEEK 					= ( SECS_DAY 	*7 ),
		SECS_MONTH 					= ( SECS_DAY 	*30 ),
		SECS_YEAR 					= ( SECS_DAY 	*365 );
	public static final int
		INDEX_PERIODIC_DAY 			= 4,
		INDEX_PERIODIC_WEEK 		= 5,
		INDEX_PERIODIC_MONTH 		= 6,
		INDEX_FIRST_TREND_DATA 		= 7;
}
