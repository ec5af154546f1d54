/*
 * Insulin subtypes with fixed numbers: Bolus is 0 and Basal is 1.
 */
package no.garvavo.diabetesdiary.diani.enums;

public enum SubTypeInsulin {
    Bolus(0),
    Basal(1);

    private final int value;

    SubTypeInsulin(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
