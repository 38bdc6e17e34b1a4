package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.BSFCommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %SF: gives a text input button the focus (nonzero) or takes it away (0), as ^BSF does.
 */
public final class SFDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (model instanceof ButtonModel) {
            BSFCommandHandler.setFocus(player, (ButtonModel) model, BSFCommandHandler.isFocusValue(parameter));
        }
    }
}
