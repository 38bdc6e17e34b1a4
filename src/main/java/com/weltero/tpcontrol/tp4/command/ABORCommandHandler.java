package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.info.Border;

/**
 * @BOR -- Sets the border of every state of the addressed model: "@BOR" + address char + border
 * char. The border number is the code point of the character after the address, for example 'A'
 * gives border 65, looked up by index in the project border palette.
 */
public final class ABORCommandHandler extends CharAddressCommandHandler {
    private Border border;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        border = null;
        if (value != null && value.length() > 0) {
            border = tp4Player.tp4Project.borderPalette.getBorderByIndex(value.codePointAt(0));
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        // An unknown border index changes nothing.
        if (border != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player tp4Player) {
        model.setBorder(border);
    }
}
