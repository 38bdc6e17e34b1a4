/*
 * Maps a touch-style name to a constant by exact match; any unmatched name gives null unless
 * StringUtils.isEmpty accepts it, in which case ACTIVE_TOUCH.
 */
package com.weltero.tpcontrol.xml.page;

import com.weltero.tpcontrol.utils.StringUtils;

public enum TouchStyle {
    ACTIVE_TOUCH(""),
    BOUNDING_BOX("bounding"),
    PASS_THROUGH("passThru");

    private final String name;

    private TouchStyle(String name) {
        this.name = name;
    }

    public static TouchStyle parse(String name) {
        for (TouchStyle style : TouchStyle.values()) {
            if (style.name.equals(name)) return style;
        }
        if (StringUtils.isEmpty(name))
            return ACTIVE_TOUCH;
        else
            return null;
    }
}
