/*
 * Sets the text of a model or of selected states from a string passed through
 * StringUtils.convertUnicode, then turns '|' into line breaks; null becomes an empty string first,
 * so the conversion always gets a value. State 0 targets the model itself; other states are
 * 1-based, e.g. state 3 maps to getState(2).
 */
package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.utils.StringUtils;

import java.util.Collection;

/**
 * Similar to {@link TDataCommandHandler} but supports text string containing Unicode escape codes
 */
public final class UNDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (parameter == null) {
            parameter = "";
        }
        parameter = StringUtils.convertUnicode(parameter).replaceAll("\\|", "\n");

        if (states.contains((short)0)) {
            model.setText(parameter);
        } else {
            for (Short state : states) {
                StateModel stateModel = model.getState(state - 1);
                if (stateModel != null) {
                    stateModel.setText(parameter);
                }
            }
        }
    }
}
