package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.BOPCommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %OP: sets the opacity of a model or of its states, 0 to 255 ("#80" reads hex), as ^BOP does.
 */
public final class OPDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        int opacity = BOPCommandHandler.parseOpacity(parameter);
        // -1 marks a missing or out-of-range value.
        if (opacity == -1) {
            return;
        }
        float alpha = opacity / 255f;

        if (states.contains((short)0)) {
            model.setOpacity(alpha);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setOpacity(alpha);
                }
            }
        }
    }
}
