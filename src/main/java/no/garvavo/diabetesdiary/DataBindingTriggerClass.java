/*
 * Declares an empty public class with no fields or methods.
 */
package no.garvavo.diabetesdiary;

public class DataBindingTriggerClass {
}
