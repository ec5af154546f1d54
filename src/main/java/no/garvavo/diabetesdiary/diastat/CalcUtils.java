/*
 * Declares a class that has no members.
 */
package no.garvavo.diabetesdiary.diastat;

public class CalcUtils {
}
