package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.view.dialogs.KeyboardDialog;

/**
 * @AKR and AKEYR -- Closes every open keyboard and keypad, the built-in dialog as well as the
 * project's keyboard popups.
 */
public final class AKRCommandHandler implements CommandHandler {
    private String commandName;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        commandName = null;
        if (command != null) {
            // Only the two table prefixes reach this handler, and anything after them is ignored.
            commandName = command.startsWith("@") ? KeyboardDialog.COMMAND_AKR
                    : KeyboardDialog.COMMAND_AKEYR;
        }
    }

    @Override
    public void execute(final Tp4Player tp4Player) {
        if (commandName != null) {
            final String commandName = this.commandName;
            tp4Player.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    tp4Player.popupManager.showKeyboard(
                            KeyboardDialog.createBundle(0, (short) 0, null, null, commandName));
                }
            });
        }
    }
}
