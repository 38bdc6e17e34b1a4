package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.CommandHelper;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %JI: sets the icon justification of a model or of its states, as ^JSI does. The value is read as
 * for %JT.
 */
public final class JIDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        CommandHelper.JustificationValues values = JTDataCommandHandler.parse(parameter);
        if (values == null) {
            return;
        }

        if (states.contains((short)0)) {
            model.setIconJustification(values.justification, values.x, values.y);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setIconJustification(values.justification, values.x, values.y);
                }
            }
        }
    }
}
