package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.BDOCommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %DO: sets the layer draw order of a model or of its states, as ^BDO does, e.g. "%DO12345".
 * Anything but a permutation of 1 to 5 is ignored.
 */
public final class DODataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        String drawOrder = parameter == null ? null : parameter.trim();
        if (!BDOCommandHandler.isDrawOrder(drawOrder)) {
            return;
        }

        if (states.contains((short)0)) {
            model.setDrawOrder(drawOrder);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setStringDrawOrder(drawOrder);
                }
            }
        }
    }
}
