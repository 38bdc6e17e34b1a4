package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

/**
 * @SHO -- Shows or hides the addressed buttons: "@SHO" + address char + value. The value is a
 * number ("0", "1") or a raw character whose code point is taken (byte 0x00, 0x01). 0 hides
 * the button and any other value up to 0xFFFF shows it, as ^SHO does.
 */
public final class ASHOCommandHandler extends CharAddressCommandHandler {
    private Integer intValue;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        intValue = null;
        if (value != null && value.length() > 0) {
            try {
                intValue = Integer.decode(value.trim());
            } catch (NumberFormatException e) {
                Logger.v(e.toString());
                intValue = value.codePointAt(0);
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if ((intValue != null) && (intValue >= 0) && (intValue <= 0xFFFF)) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player tp4Player) {
        // Visibility belongs to buttons; pages at the same address are left alone.
        if (model instanceof ButtonModel) {
            ((ButtonModel) model).setHidden(intValue == 0);
        }
    }
}
