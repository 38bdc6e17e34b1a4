package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %C5 (@BMF only): sets the text color of state 2, whatever states the command names.
 * In @BMF the color is sent as one character whose code is the palette index; the table passes
 * that index here as decimal text.
 */
public final class C5DataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (TextUtils.isEmpty(parameter)) {
            return;
        }
        int color = player.tp4Project.colorPalette.getColor(parameter);
        // state 2 is index 1
        StateModel stateModel = model.getState(1);
        if (stateModel != null) {
            stateModel.setTextColor(color);
        }
    }
}
