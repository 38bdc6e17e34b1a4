package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %GU: sets the ramp up time of a level button in tenths of a second, as ^GRU does.
 * Values that do not parse are ignored.
 */
public final class GUDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (parameter == null || !(model instanceof ButtonModel)) {
            return;
        }
        int value;
        try {
            // decode also reads "0x" and "#" as hex and a leading 0 as octal.
            value = Integer.decode(parameter.trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        ((ButtonModel) model).setRangeUpTime(value * 100);
    }
}
