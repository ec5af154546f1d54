/*
 * Wraps raw SQL clause text in small Query objects: a where condition, a row limit and an
 * order-by. They are built through the static factories and read back by build, which returns each
 * fragment unchanged. Two helpers convert a Date and a boolean into the forms stored in columns.
 */
package no.garvavo.diabetesdiary.database;

import java.util.Date;

public abstract class Query
{
    /**
     * Stores whole seconds, so 1500 ms gives 1 and the milliseconds are dropped.
     */
    public static long      value( Date d )             { return d.getTime() / 1000;        }
    public static String    value( boolean b )          { return b ? "1" : "0";             }
    public static Query     where( String s )           { return new Where( s );            }
    public static Query     limit( int n )              { return new Limit( n );            }
    public static Query     orderby( String s )         { return new OrderBy( s );          }

    public abstract String build();

    protected static class Where extends Query
    {
        private final String mStr;

        public Where( String s ) { mStr = s; }
        
        @Override
        public String build() { return mStr; }
    }

    protected static class Limit extends Query
    {
        private final int mNumber;
        public Limit( int n ) { mNumber = n; }
        @Override
        public String build() { return Integer.toString(mNumber); }
    }

    protected static class OrderBy extends Query
    {
        private final String mStr;
        public OrderBy( String s ) { mStr = s; }
        @Override
        public String build() { return mStr; }
    }
}
