/*
 * Event subtypes, each with an explicit number from 0 to 15 that getValue returns, so reordering
 * the constants does not change the numbers.
 */
package no.garvavo.diabetesdiary.diani.enums;

public enum SubTypeEvent {
    WakingUp(0),
    Bedtime(1),
    Sleeping(2),
    Driving(3),
    Holidays(4),
    Stress(5),
    Fatigue(6),
    Sadness(7),
    Happiness(8),
    WellBeing(9),
    Illness(10),
    Menstruation(11),
    School(12),
    Work(13),
    Traveling(14),
    Party(15);

    private final int value;

    SubTypeEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
