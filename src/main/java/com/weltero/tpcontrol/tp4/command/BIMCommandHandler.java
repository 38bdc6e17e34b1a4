package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

/**
 * BIM (Button Input Mask)
 * <pre>
 * Sets the input mask of one or more text input buttons. An empty mask removes it.
 *
 * ^BIM-&lt;addresses&gt;,&lt;mask&gt;
 * Example: ^BIM-1,999
 * </pre>
 */
public final class BIMCommandHandler extends ButtonModelCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        value = value == null ? "" : value.trim();
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.setInputMask(value);
    }
}
