package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %MK: sets the input mask of a text input button, as ^BIM does. An empty mask removes it.
 */
public final class MKDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (model instanceof ButtonModel) {
            ((ButtonModel) model).setInputMask(parameter == null ? "" : parameter.trim());
        }
    }
}
