package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.utils.Logger;

/**
 * BPP (Button Password Protection)
 * <pre>
 * Sets which setup password protects one or more buttons; 0 removes the protection.
 *
 * ^BPP-&lt;addresses&gt;,&lt;password number&gt;
 * Example: ^BPP-1,2
 * </pre>
 */
public final class BPPCommandHandler extends ButtonModelCommandHandler {
    private Integer password;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        password = null;
        if (value != null) {
            try {
                password = Integer.decode(value.trim());
            } catch (NumberFormatException ex) {
                Logger.w(ex);
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (password != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        buttonModel.setPasswordProtection(password);
    }
}
