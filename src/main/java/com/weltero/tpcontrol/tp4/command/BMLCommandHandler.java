package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

/**
 * BML (Button Max Length)
 * <pre>
 * Sets the maximum number of characters a text input button accepts, 1 to 65535.
 *
 * ^BML-&lt;addresses&gt;,&lt;max length&gt;
 * Example: ^BML-1,20
 * </pre>
 */
public final class BMLCommandHandler extends ButtonModelCommandHandler {
    private Integer maxLength;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        maxLength = null;
        if (value != null) {
            try {
                maxLength = Integer.decode(value.trim());
            } catch (NumberFormatException ex) {
                Logger.w(ex);
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (maxLength != null && maxLength >= 1 && maxLength <= 65535) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.setMaxTextLength(maxLength);
    }
}
