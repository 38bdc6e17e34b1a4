package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.CommandHelper;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %JB: sets the bitmap justification of a model or of its states, as ^JSB does. The value is read as
 * for %JT.
 */
public final class JBDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        CommandHelper.JustificationValues values = JTDataCommandHandler.parse(parameter);
        if (values == null) {
            return;
        }

        if (states.contains((short)0)) {
            model.setBitmapJustification(values.justification, values.x, values.y);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setBitmapJustification(values.justification, values.x, values.y);
                }
            }
        }
    }
}
