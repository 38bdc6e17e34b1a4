/*
 * Turns word wrap on only for the exact parameter "1" and off for any other non-null value, such
 * as "0", "01" or " 1"; a null parameter changes nothing. State 0 sets the model's flag, otherwise
 * each listed 1-based state that exists gets setTextWordWrapped.
 */
package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * Used for toggling of word wrapping for button models
 */
public final class WWDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (parameter != null) {
            boolean enabled = parameter.equals("1");
            if (states.contains((short)0)) {
                model.setWordWrap(enabled);
            } else {
                for (Short stateIndex : states) {
                    StateModel stateModel = model.getState(stateIndex - 1);
                    if (stateModel != null) {
                        stateModel.setTextWordWrapped(enabled);
                    }
                }
            }
        }
    }
}
