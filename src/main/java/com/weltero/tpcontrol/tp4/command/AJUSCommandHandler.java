package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.enums.Justification;

/**
 * @JUS -- Sets the text justification of every state of the addressed model: "@JUS" + address
 * char + justification char. The justification is the low byte of the character after the
 * address (0 absolute .. 10 auto); the offsets are 0.
 */
public final class AJUSCommandHandler extends CharAddressCommandHandler {
    private Justification justification;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        justification = null;
        if (value != null && value.length() > 0) {
            // A byte outside 0..10 gives CENTER_MIDDLE through Justification.parse.
            justification = Justification.parse(value.charAt(0) & 0xFF);
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (justification != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player tp4Player) {
        model.setTextJustification(justification, 0, 0);
    }
}
