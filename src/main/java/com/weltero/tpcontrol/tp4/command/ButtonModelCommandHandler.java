package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;

/**
 * Base for commands of the form "address range, value" that act on buttons only. Subclasses
 * supply performAction for each button found at an address; pages are not touched.
 */
public abstract class ButtonModelCommandHandler extends RangedCommandHandler {

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        // Cleared first, so a command that does not match keeps nothing from the previous one.
        codeRange.clear();
        value = null;
        super.parse(command, port, tp4Player);
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        for (Short addressCode : codeRange) {
            // Buttons are stored under a key combining the port and the address code.
            ArrayList<ButtonModel> buttonModels = tp4Player.tp4Project.buttonModels
                    .get(ModelsHelper.createPortCode(port, addressCode));
            if (buttonModels != null) {
                for (ButtonModel buttonModel : buttonModels) {
                    performAction(buttonModel);
                }
            }
        }
    }

    /**
     * Called once for every button found for each address in codeRange.
     */
    protected abstract void performAction (ButtonModel buttonModel);
}
