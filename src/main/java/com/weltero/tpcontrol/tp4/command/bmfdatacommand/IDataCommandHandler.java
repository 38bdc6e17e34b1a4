package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * %I: sets the icon slot of a model or of its states, as ^ICO does. The value is read as a number
 * or, failing that, as the code point of its first character; only 0 to 9900 is applied.
 */
public final class IDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (TextUtils.isEmpty(parameter)) {
            return;
        }
        int iconSlot;
        try {
            iconSlot = Integer.parseInt(parameter.trim());
        } catch (NumberFormatException ignored) {
            iconSlot = parameter.codePointAt(0);
        }
        if (iconSlot < 0 || iconSlot > 9900) {
            return;
        }

        if (states.contains((short)0)) {
            model.setIconSlot(iconSlot);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setIconSlot(iconSlot);
                }
            }
        }
    }
}
