package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.BSMCommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %SM: submits the text of a text input button, as ^BSM does. The parameter is not used.
 */
public final class SMDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (model instanceof ButtonModel) {
            BSMCommandHandler.submit(player, (ButtonModel) model);
        }
    }
}
