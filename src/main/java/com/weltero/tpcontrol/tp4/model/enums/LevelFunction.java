/*
 * Maps level function strings to constants through parse, which matches exactly and
 * case-sensitively; an empty string matches DISPLAY_ONLY.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum LevelFunction {
    DISPLAY_ONLY     (""),
    ACTIVE           ("active"),
    ACTIVE_CENTERING ("center"),
    DRAG             ("drag"),
    DRAG_CENTERING   ("dragCenter");

    public final String name;

    LevelFunction(String name) {
        this.name = name;
    }

    public static LevelFunction parse(String name) {
        for (LevelFunction function : values()) {
            if (function.name.equals(name)) {
                return function;
            }
        }
        // With no match, null also yields DISPLAY_ONLY, while any other unknown string yields
        // null.
        if (name == null) {
            return DISPLAY_ONLY;
        }
        return null;
    }
}
