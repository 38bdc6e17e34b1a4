package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %CB: sets the border color of a model or of its states, as ^BCB does. The color is a palette name, a
 * palette index or "#RRGGBB[AA]".
 */
public final class CBDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        // Without a color nothing is changed.
        if (TextUtils.isEmpty(parameter)) {
            return;
        }
        int color = player.tp4Project.colorPalette.getColor(parameter.trim());

        // State 0 addresses the model itself. Other states are 1-based, so state n is index n-1,
        // and missing states are skipped.
        if (states.contains((short)0)) {
            model.setBorderColor(color);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setBorderColor(color);
                }
            }
        }
    }
}
