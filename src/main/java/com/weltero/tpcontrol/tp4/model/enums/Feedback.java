/*
 * Turns feedback mode strings into entries, using the stored name in parse and the display title
 * in find.
 */
package com.weltero.tpcontrol.tp4.model.enums;

import android.text.TextUtils;

public enum Feedback {
    NONE("none", "None"),
    CHANNEL("channel", "Channel"),
    INVERT("inverted", "Invert"),
    ON("on", "On"),
    MOMENTARY("momentary", "Momentary"),
    BLINK("blink", "Blink");

    private final String name, title;

    Feedback(String name, String title) {
        this.name = name;
        this.title = title;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both give CHANNEL, not NONE. Other input is
     * matched ignoring case, e.g. "INVERTED" gives INVERT, and an unmatched string gives null.
     */
    public static Feedback parse(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (Feedback feedback : Feedback.values()) {
                if (feedback.name.equalsIgnoreCase(name)) {
                    return feedback;
                }
            }
            return null;
        } else {
            return CHANNEL;
        }
    }

    /**
     * Matches the title exactly and case-sensitively, so "Invert" matches and "inverted" does not.
     * Returns null when no title matches.
     */
    public static Feedback find(String title) {
        for (Feedback feedback : Feedback.values()) {
            if (feedback.title.equals(title)) {
                return feedback;
            }
        }
        return null;
    }
}
