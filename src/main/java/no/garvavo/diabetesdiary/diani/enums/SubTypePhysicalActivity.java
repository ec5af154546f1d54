/*
 * Physical activity subtypes with explicit numbers 0 to 11, returned by getValue whatever the
 * order of the constants.
 */
package no.garvavo.diabetesdiary.diani.enums;

public enum SubTypePhysicalActivity {
    Walking(0),
    Running(1),
    Cycling(2),
    Hiking(3),
    Swimming(4),
    Skating(5),
    Skiing(6),
    BallGames(7),
    Athletics(8),
    Dancing(9),
    WorkingOut(10),
    Gardening(11);

    private final int value;

    SubTypePhysicalActivity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
