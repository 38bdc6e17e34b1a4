package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.utils.Logger;

/**
 * @ICO -- Sets the icon slot of every state of the addressed model: "@ICO" + address char + slot.
 * The slot is read as a number, or else as the code point of its first character, as ^ICO does.
 */
public final class AICOCommandHandler extends CharAddressCommandHandler {
    private int iconIndex;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        // -1 marks a bad value that execute rejects.
        iconIndex = -1;
        if (value != null && value.length() > 0) {
            try {
                iconIndex = Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                Logger.v(ex.toString());
                // A raw character gives its code point, so byte 0x05 selects slot 5.
                iconIndex = value.codePointAt(0);
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        // Only slots 0..9900 are applied, as for ^ICO.
        if (iconIndex >= 0 && iconIndex <= 9900) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player tp4Player) {
        model.setIconSlot(iconIndex);
    }
}
