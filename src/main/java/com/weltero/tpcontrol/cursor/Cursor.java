/*
 * Maps cursor display names to a handler and the drawable ids it draws with. Each constant builds
 * its own handler instance and hands it its resource ids in the constructor, so the handler has
 * them before any draw. parse matches the display name exactly, with case mattering, and returns
 * null when nothing matches.
 */
package com.weltero.tpcontrol.cursor;

import com.weltero.tpcontrol.R;

public enum Cursor {
    CIRCLE("Circle", new CircleCursorHandler(), R.drawable.circle_alpha),
    ARROW("Arrow", new ArrowCursorHandler(), R.drawable.arrow, R.drawable.arrow_alpha),
    /**
     * BALL needs both ids: the first is drawn white on top, and the second is tinted and sets the
     * cursor size.
     */
    BALL("Ball", new BallCursorHandler(), R.drawable.ball, R.drawable.ball_alpha),
    CROSSHAIRS("Crosshairs", new CrosshairsCursorHandler(), R.drawable.crosshairs_alpha),
    GUNSIGHT("Gunsight", new CrosshairsCursorHandler(), R.drawable.gunsight_alpha),
    HAND("Hand", new ArrowCursorHandler(), R.drawable.hand, R.drawable.hand_alpha),
    METAL("Metal", new MetalCursorHandler(), R.drawable.metal_alpha),
    SPIRAL("Spiral", new CircleCursorHandler(), R.drawable.spiral_alpha),
    TARGET("Target", new CircleCursorHandler(), R.drawable.target_alpha),
    VIEW_FINDER("View Finder", new CircleCursorHandler(), R.drawable.viewfinder_alpha);

    private final String cursorName;
    private final CursorHandler handler;

    Cursor(String cursorName, CursorHandler handler, int... resources) {
        this.cursorName = cursorName;
        this.handler = handler;
        this.handler.setResources(resources);
    }


    public CursorHandler getHandler() {
        return handler;
    }

    public static Cursor parse(String name) {
        for (Cursor c : Cursor.values()) {
            if (c.cursorName.equals(name)) {
                return c;
            }
        }
        return null;
    }
}
