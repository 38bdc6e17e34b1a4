package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %C2 (@BMF only): sets the fill color of state 1, whatever states the command names.
 * In @BMF the color is sent as one character whose code is the palette index; the table passes
 * that index here as decimal text.
 */
public final class C2DataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (TextUtils.isEmpty(parameter)) {
            return;
        }
        int color = player.tp4Project.colorPalette.getColor(parameter);
        // state 1 is index 0
        StateModel stateModel = model.getState(0);
        if (stateModel != null) {
            stateModel.setFillColor(color);
        }
    }
}
