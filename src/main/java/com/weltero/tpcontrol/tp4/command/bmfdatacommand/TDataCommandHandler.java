/*
 * Sets the text of a model or of selected states after turning each '|' into a line break and
 * deleting '\r'; a null text clears it. State 0 in states targets the model itself and wins over
 * any other entries, which are 1-based, so state 2 updates getState(1) and missing states are
 * skipped.
 */
package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.Collection;

/**
 * Updates text of a model or of its states. '|' characters become line breaks and '\r' is removed.
 */
public final class TDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player Tp4Player) {
        if (parameter == null) {
            parameter = "";
        } else {
            parameter = parameter.replaceAll("\\|", "\n").replaceAll("\r", "");
        }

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
