/*
 * Declares the JNI methods implemented by the diastat native library, which DiaStat loads first.
 */
package no.garvavo.diabetesdiary.diastat;

class NativeStats
{
    public native Trend[] findTrends(double minimumShift, double timset[], double valset[]);
    public native Period findPeriodicities(long watime, long wastep, double wasubspan, double width, double timset[], double valset[]);
}
