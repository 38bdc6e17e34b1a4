/*
 * Handles %R for buttons: four comma-separated integers found in the parameter go to setDimensions
 * as left, top, right, bottom, and any other model, a null parameter or a parameter with no match
 * changes nothing.
 */
package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.CommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * %R: moves and sizes a button, as ^BSP does: "%R&lt;left&gt;,&lt;top&gt;,&lt;right&gt;,&lt;bottom&gt;"
 * with inclusive edges.
 */
public final class RDataCommandHandler implements BMFHandler {
    /**
     * Groups 1 to 4 hold the four edges in order.
     */
    private static final Pattern EDGES_PATTERN = Pattern.compile(CommandHandler.INTEGER + CommandHandler.COMA
            + CommandHandler.INTEGER + CommandHandler.COMA + CommandHandler.INTEGER + CommandHandler.COMA
            + CommandHandler.INTEGER);

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (parameter == null || !(model instanceof ButtonModel)) {
            return;
        }
        Matcher matcher = EDGES_PATTERN.matcher(parameter);
        // find accepts the first match anywhere in the parameter, so text around the numbers is
        // ignored.
        if (matcher.find()) {
            try {
                // All four are parsed before the call, so a failed parse leaves every edge
                // unchanged.
                model.setDimensions(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                        Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
            } catch (NumberFormatException ignored) {
                // a number too large for an int
            }
        }
    }
}
