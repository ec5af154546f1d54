/*
 * Medication subtypes, each with an explicit number from 0 to 8 returned by getValue, whatever the
 * declaration order.
 */
package no.garvavo.diabetesdiary.diani.enums;

public enum SubTypeMedication {
    Antidiabetics(0),
    Antihypertensives(1),
    Cholesterol(2),
    Hormones(3),
    Analgetics(4),
    Antipsychotics(5),
    Antibiotics(6),
    Anticoagulantia(7),
    Vitamines(8);

    private final int value;

    SubTypeMedication(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
