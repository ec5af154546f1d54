/*
 * Measurement kinds numbered 0 to 12. EnumUtils maps record classes only to kinds 0 to 8 and
 * returns either the number or the constant name.
 */
package no.garvavo.diabetesdiary.diani.enums;

public enum ValueType {
    BLOODGLUCOSE(0),
    CARBS(1),
    INSULIN(2),
    PHYSICALACTIVITY(3),
    CONTINOUSPHYSICALACTIVITY(4),
    STEPS(5),
    CALORIES(6),
    MEDICATION(7),
    WEIGHT(8),
    EVENTDURATION(9),
    SYSTOLICBLOODPRESSURE(10),
    DIASTOLICBLOODPRESSURE(11),
    HEARTRATE(12);

    private final int value;

    ValueType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
