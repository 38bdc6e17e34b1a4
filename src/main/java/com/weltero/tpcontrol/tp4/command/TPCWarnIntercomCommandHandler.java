/*
 * Parses a show, hide or posn keyword and up to two numbers from the text after the first
 * seventeen characters, with spaces removed. It passes the mode and coordinates to the player's
 * intercom manager. Coordinates are kept only for posn, and unknown keywords are dropped in
 * execute.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

/**
 * Description: intercom UI command, shows, hides or positions the intercom view at x, y.
 */
public final class TPCWarnIntercomCommandHandler implements CommandHandler {
    private static final int MODE_UNKNOWN = -1;
    private static final int MODE_SHOW = 1;
    private static final int MODE_HIDE = 2;
    private static final int MODE_POSITION = 3;
    private int mode, x, y;

    @Override
    public void parse(String commandText, short ignored, Tp4Player player) {
        // -1 stands for both an unknown mode and an unset coordinate; a coordinate that fails
        // Integer.decode also stays -1.
        x = y = mode = MODE_UNKNOWN;

        if (commandText != null) {
            String[] split = commandText.substring(17).replaceAll(" ", "").split(",");

            if (split.length > 0) {
                if ("show".equalsIgnoreCase(split[0])) {
                    mode = MODE_SHOW;
                } else if ("hide".equalsIgnoreCase(split[0])) {
                    mode = MODE_HIDE;
                } else if ("posn".equalsIgnoreCase(split[0])) {

                    mode = MODE_POSITION;
                }

                if (split.length > 1) {
                    try {
                        x = Integer.decode(split[1]);
                    } catch (NumberFormatException e) {
                        Logger.w(e);
                    }

                    if (split.length > 2) {
                        try {
                            y = Integer.decode(split[2]);
                        } catch (NumberFormatException e) {
                            Logger.w(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void execute(Tp4Player player) {
        // For example 'show,10,20' parses x=10 and y=20, but they are reset here so the manager
        // receives (1, -1, -1).
        if (mode != MODE_POSITION) {
            y = x = MODE_UNKNOWN;
        }

        // Only modes 1 to 3 are positive, so the -1 left by an unrecognised keyword skips the
        // call.
        if (mode > 0) {
            player.intercomManager.intercomSetUIParams(mode, x, y);
        }
    }
}
