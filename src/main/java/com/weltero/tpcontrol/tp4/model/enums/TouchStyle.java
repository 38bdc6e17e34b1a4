/*
 * Maps touch style strings to touch input modes by exact, case-sensitive match.
 */
package com.weltero.tpcontrol.tp4.model.enums;

import android.text.TextUtils;

/**
 * Enumeration of what the TP4 considers styles of touch input
 */
public enum TouchStyle {
    ACTIVE_TOUCH         (""),
    BOUNDING_BOX         ("bounding"),
    PASS_THROUGH         ("passThru");

    public final String name;

    TouchStyle(String name) {
        this.name = name;
    }

    public static TouchStyle parse(String name) {
        for (TouchStyle touchStyle : TouchStyle.values()) {
            if (touchStyle.name.equals(name)) {
                return touchStyle;
            }
        }
        // The loop already matches an empty string to ACTIVE_TOUCH, so this check adds null; any
        // other unknown string, such as "Bounding", yields null.
        if (TextUtils.isEmpty(name)) {
            return ACTIVE_TOUCH;
        }
        return null;
    }
}
