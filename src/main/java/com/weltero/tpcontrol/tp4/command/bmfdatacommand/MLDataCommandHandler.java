/*
 * Decodes the value and passes it to a ButtonModel only when it lies in range; other models and
 * unparseable text leave everything unchanged.
 */
package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.Collection;

/**
 * %ML: sets the maximum text length of a text input button, 1 to 65535, as ^BML does.
 */
public final class MLDataCommandHandler implements BMFHandler {

    @Override
    public void handle(BaseModel model, Collection<Short> states, String parameter, Tp4Player player) {
        if (parameter == null || !(model instanceof ButtonModel)) {
            return;
        }
        int maxLength;
        try {
            // decode reads a leading 0 as octal and "0x" or "#" as hex, so "010" gives 8.
            maxLength = Integer.decode(parameter.trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        // "-5" and "0" parse but are not applied.
        if (maxLength >= 1 && maxLength <= 65535) {
            ((ButtonModel) model).setMaxTextLength(maxLength);
        }
    }
}
