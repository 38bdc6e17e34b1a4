package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

/**
 * Command text is provided to interact and change button text according to provided command data.
 */

public class TXTCommandHandler extends WeakRangedStatedHandler {
    @Override
    public void parse(String commandText, short port, Tp4Player player) {
        super.parse(commandText, port, player);

        if (value != null) {
            // '|' becomes a line break and carriage returns are removed. For example "a|b\r" gives
            // "a\nb".
            value = this.value.replaceAll("\\|", "\n");
            value = this.value.replaceAll("\r", "");
        }
    }

    @Override
    protected void performAction(ButtonModel button) {
        if (statesRange.contains((short) 0)) { // 0 means all states, or button without states
            button.setText(value);
        } else {
            for (Short range : statesRange) {
                // state indexes in the command are 1-based
                StateModel model = button.getState(range.shortValue() - 1);

                // States that getState cannot return are skipped.
                if (model != null) {
                    model.setText(value);
                }
            }
        }
    }
}
