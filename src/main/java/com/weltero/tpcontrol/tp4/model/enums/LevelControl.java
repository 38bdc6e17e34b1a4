/*
 * Maps level control mode strings to entries.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum LevelControl {
    NONE(""),
    ABSOLUTE("abs"),
    RELATIVE("rel");

    public final String name;

    LevelControl(String name) {
        this.name = name;
    }

    /**
     * Uses an exact, case-sensitive match. "" and null both give NONE, but any other unmatched
     * string, e.g. "ABS", gives null.
     */
    public static LevelControl parse(String name) {
        for (LevelControl control : values()) {
            if (control.name.equals(name)) {
                return control;
            }
        }
        if (name == null) {
            return LevelControl.NONE;
        }
        return null;
    }
}
