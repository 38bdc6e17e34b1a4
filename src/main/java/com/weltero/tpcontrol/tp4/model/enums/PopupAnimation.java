/*
 * Maps the numeric popup effect codes 0 to 9 to animation constants.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum PopupAnimation {
    NONE            (0),
    FADE            (1),
    SLIDE_LEFT      (2),
    SLIDE_RIGHT     (3),
    SLIDE_TOP       (4),
    SLIDE_BOTTOM    (5),
    SLIDE_LEFT_FADE (6),
    SLIDE_RIGHT_FADE(7),
    SLIDE_TOP_FADE  (8),
    SLIDE_BOTTOM_FADE(9);

    public final int effectInt;

    PopupAnimation(int effectInt) {
        this.effectInt = effectInt;
    }

    /**
     * Linear search on effectInt; any code outside 0 to 9, such as -1 or 10, yields NONE rather
     * than null.
     */
    public static PopupAnimation parse(int value) {
        for (PopupAnimation animation : values()) {
            if (animation.effectInt == value) {
                return animation;
            }
        }
        return NONE;
    }
}
