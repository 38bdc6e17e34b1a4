package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * Shows or hides a button model; a value of 0 hides it, any other value in range 0..65535 shows it.<br>
 * The value is read as a number or, failing that, as the code point of its first character.
 */
public final class SWDataCommandHandler implements BMFHandler {

    /**
     * Integer.decode accepts sign and radix prefixes, so "0x10" and "#10" give 16 and "010" gives
     * 8.
     */
    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        Integer value = null;
        if (parameter != null && parameter.length() > 0) {
            try {
                value = Integer.decode(parameter);
            } catch (NumberFormatException ignored) {
                try {
                    // Text that is not a number uses its first code point, so "A" gives 65 and
                    // shows the button.
                    value = parameter.codePointAt(0);
                } catch (NumberFormatException ignored2) { }
            }
        }

        if (value != null && model instanceof ButtonModel) {
            ButtonModel basicButtonModel = (ButtonModel) model;
            // Out-of-range values such as "-1" or "70000" leave visibility unchanged.
            if (value >= 0 && value <= 65535) {
                basicButtonModel.setHidden(value == 0);
            }
        }
    }
}
