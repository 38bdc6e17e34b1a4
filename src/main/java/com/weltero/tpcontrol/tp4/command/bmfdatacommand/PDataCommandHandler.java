package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %P: assigns a static bitmap to a model or to its states, as ^BMP does. An empty name removes
 * the bitmap.
 */
public final class PDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        parameter = parameter == null ? "" : parameter.trim();

        // The dynamic flag is dropped before the name changes, so the new name is a static image.
        if (states.contains((short)0)) {
            model.setBitmapDynamic(false);
            model.setBitmapName(parameter);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setBitmapDynamic(false);
                    stateModel.setBitmapName(parameter);
                }
            }
        }
    }
}
