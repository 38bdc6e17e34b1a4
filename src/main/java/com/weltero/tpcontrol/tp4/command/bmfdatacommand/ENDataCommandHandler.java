package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %EN: enables a button model (any value in range 1..65535) or disables it (0), as ^ENA does.<br>
 * The value is read as a number or, failing that, as the code point of its first character.
 */
public final class ENDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        Integer value = null;
        if (parameter != null && parameter.length() > 0) {
            try {
                value = Integer.decode(parameter.trim());
            } catch (NumberFormatException ignored) {
                value = parameter.codePointAt(0);
            }
        }

        // Out-of-range values leave the button as it is.
        if (value != null && value >= 0 && value <= 65535 && model instanceof ButtonModel) {
            ((ButtonModel) model).setDisabled(value == 0);
        }
    }
}
