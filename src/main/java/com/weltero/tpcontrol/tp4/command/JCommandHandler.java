/*
 * Base for the justification commands. After the superclass parse fills the inherited value and
 * state range, this class turns the value into a justification mode and x/y offsets for the
 * subclasses' performAction to apply.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.enums.Justification;

public abstract class JCommandHandler extends WeakRangedStatedHandler {

    protected Justification justification;
    protected int x;
    protected int y;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        // The defaults of ABSOLUTE at 0,0 are set on every parse, so an empty value never keeps
        // the previous command's justification.
        justification = Justification.ABSOLUTE;
        x = y = 0;
        if(!TextUtils.isEmpty(this.value)) {
            // Surrounding spaces are trimmed before the justification string is parsed.
            this.value = this.value.trim();
            final CommandHelper.JustificationValues parsed = CommandHelper.parseJustificationString(this.value);
            this.justification = parsed.justification;
            this.x = parsed.x;
            this.y = parsed.y;
        }
    }
}
