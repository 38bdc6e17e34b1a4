/*
 * Lists the selectable cursors with their width, height and up to two image resources, a mask and
 * a plain one, and finds a cursor by its display name.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum Cursor {
    CIRCLE("Circle", 25, 25, "circle_alpha.png", null),
    ARROW("Arrow", 12, 21, null, "arrow.png"),
    BALL("Ball", 25, 25, "ball_alpha.png", "ball.png"),
    CROSSHAIRS("Crosshairs", 39, 39, "crosshairs_alpha.png", null),
    GUNSIGHT("Gunsight", 39, 39, "gunsight_alpha.png", null),
    HAND("Hand", 17, 22, null, "hand.png"),
    METAL("Metal", 35, 35, null, "metal.png"),
    SPIRAL("Spiral", 31, 36, "spiral_alpha.png", null),
    TARGET("Target", 19, 19, "target_alpha.png", null),
    VIEW_FINDER("View Finder", 39, 39, "viewfinder_alpha.png", null),
    SMART_BUBBLE("Smart Button Bubbled", 52, 52, "cursor_aqua_alpha.png", "cursor_aqua.png");

    private final String cursorName;
    public final int width, height;
    /**
     * Each entry sets at least one of maskRes and res, and BALL and SMART_BUBBLE set both. The
     * other field may be null, so callers check each before use.
     */
    public final String maskRes, res;

    Cursor(String name, int width, int height, String maskRes, String res) {
        cursorName = name;
        this.width = width;
        this.height = height;
        this.maskRes = maskRes;
        this.res = res;
    }

    /**
     * Uses an exact, case-sensitive match on the display name, e.g. "View Finder" gives
     * VIEW_FINDER. Unlike the other lookups here, it returns null rather than a default when
     * nothing matches, null input included.
     */
    public static Cursor parse(String name) {
        for (Cursor cursor : Cursor.values()) {
            if (cursor.cursorName.equals(name)) {
                return cursor;
            }
        }
        return null;
    }
}
