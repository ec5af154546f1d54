package no.garvavo.diabetesdiary.record;

import java.util.Comparator;

/**
 * Compare two record values so that we can sort based on date.
 * 
 */
public class RecordDateComparator implements Comparator<Record>
{
    // Two static use instances:
    public final static RecordDateComparator OLDEST_FIRST = new RecordDateComparator( true );
    /**
     * Shared instances; the comparator holds only an immutable flag.
     */
    public final static RecordDateComparator NEWEST_FIRST = new RecordDateComparator( false );

    private final boolean mAscending;

    protected RecordDateComparator( boolean ascending )
    {
        mAscending = ascending;
    }

    public int compare( Record x, Record y )
    {
        if( mAscending )
        {
            // Integer.compareTo avoids the overflow that subtracting secs could cause. Equal times
            // return 0, so a stable sort keeps their input order.
            return ( (Integer) x.secs ).compareTo( (Integer) y.secs );
        } else
        {
            return ( (Integer) y.secs ).compareTo( (Integer) x.secs );
        }
    }
}
