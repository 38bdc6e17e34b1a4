package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

/**
 * @BMP -- Sets the bitmap of every state of the addressed model: "@BMP" + address char + file
 * name. The name is trimmed, and the bitmap is a plain (not dynamic) one.
 */
public final class ABMPCommandHandler extends CharAddressCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        if (value != null) {
            value = value.trim();
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player tp4Player) {
        if (value != null) {
            // Cleared before the name changes, so a dynamic resource named before is let go first.
            model.setBitmapDynamic(false);
            model.setBitmapName(value);
        }
    }
}
