/*
 * Maps the integer placement codes 0 to 10 to named positions.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum Justification {
    ABSOLUTE(0),
    TOP_LEFT(1),
    TOP_MIDDLE(2),
    TOP_RIGHT(3),
    CENTER_LEFT(4),
    CENTER_MIDDLE(5),
    CENTER_RIGHT(6),
    BOTTOM_LEFT(7),
    BOTTOM_MIDDLE(8),
    BOTTOM_RIGHT(9),
    AUTO(10);

    public final int value;

    Justification(int value) {
        this.value = value;
    }

    /**
     * Unknown codes, e.g. 11 or -1, fall back to CENTER_MIDDLE instead of failing.
     */
    public static Justification parse(int value) {
        for (Justification justification : Justification.values()) {
            if (justification.value == value) {
                return justification;
            }
        }
        return CENTER_MIDDLE;
    }

    /**
     * Gives the same result as reading the public value field.
     */
    public int value() {
        return value;
    }
}
