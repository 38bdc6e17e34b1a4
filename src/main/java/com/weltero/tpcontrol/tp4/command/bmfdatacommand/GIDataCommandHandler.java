package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %GI: sets the range invert of a button, as ^GIV does: 0 and 1 the main range, 2 and 3 the aux
 * range, an odd value inverts. Other values are ignored.
 */
public final class GIDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (parameter == null || !(model instanceof ButtonModel)) {
            return;
        }
        int invert;
        try {
            invert = Integer.decode(parameter.trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        ButtonModel buttonModel = (ButtonModel) model;
        switch (invert) {
            case 0:
            case 1:
                buttonModel.setRangeInvert(invert % 2 != 0);
                break;
            case 2:
            case 3:
                buttonModel.setRangeAuxInvert(invert % 2 != 0);
                break;
            default:
                break;
        }
    }
}
