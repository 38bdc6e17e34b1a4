package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %SO: sets the sound of a model or of its states, as ^BSO does. An empty name removes the sound.
 */
public final class SODataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        parameter = parameter == null ? "" : parameter.trim();

        // State 0 addresses the model itself; state n is index n-1, and missing states are skipped.
        if (states.contains((short)0)) {
            model.setSound(parameter);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setSound(parameter);
                }
            }
        }
    }
}
