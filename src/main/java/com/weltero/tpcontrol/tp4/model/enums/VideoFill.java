/*
 * Maps video fill codes to constants, either by string value or by ordinal.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum VideoFill {
    STREAM                  ("100"),
    UNKNOWN                 ("");

    /**
     * Cached once so that each parse call avoids the array copy that values() returns.
     */
    private static final VideoFill[] values = VideoFill.values();
    private final String value;

    VideoFill(String value) {

        this.value = value;
    }

    public static VideoFill parse(String value) {
        for (int i = 0; i < values.length; i++) {
            VideoFill videoFill = values[i];
            if (videoFill.value.equals(value)) {
                return videoFill;
            }
        }
        return UNKNOWN;
    }

    /**
     * Lookup by ordinal: 0 gives STREAM, 1 gives UNKNOWN, and any other value also gives UNKNOWN.
     */
    public static VideoFill parse(int value) {
        if (value >= 0 && value < values.length) {
            return values[value];
        }
        return UNKNOWN;
    }
}
