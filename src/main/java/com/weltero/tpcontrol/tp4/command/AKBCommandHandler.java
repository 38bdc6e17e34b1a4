package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.view.dialogs.KeyboardDialog;

/**
 * @AKB, @AKP, @PKP, @EKP, @TKP, AKEYB, AKEYP and PKEYP -- Opens the keyboard or keypad that the
 * command names, with an initial text. The @-forms take "text;prompt" (for example
 * "@AKB-abc;Name"), the AKEY and PKEY forms take the whole rest as the text. The project's
 * keyboard popup (_keyboard, _keypad ...) is used when it has one, else the built-in dialog.
 */
public final class AKBCommandHandler implements CommandHandler {
    private String commandName;
    private String text;
    private String prompt;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        commandName = null;
        text = null;
        prompt = null;
        if (command != null) {
            // The name is the table prefix: four characters for the @-forms ("@AKP" in
            // "@AKP-;PIN"), five for AKEYB, AKEYP and PKEYP. A dash after it is skipped.
            int length = command.startsWith("@") ? 4 : 5;
            if (command.length() < length) {
                return;
            }
            commandName = command.substring(0, length);
            String rest = command.substring(length);
            if (rest.startsWith("-")) {
                rest = rest.substring(1);
            }
            if (commandName.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYB)
                    || commandName.equalsIgnoreCase(KeyboardDialog.COMMAND_AKEYP)
                    || commandName.equalsIgnoreCase(KeyboardDialog.COMMAND_PKEYP)) {
                // Semicolons are kept in the text for these forms.
                text = rest;
            } else {
                // "abc;Enter" gives text and prompt. Three or more parts set no prompt, and
                // trailing empty parts are dropped, so "abc;" gives only the text.
                String[] result = rest.split(";");
                if (result.length > 0) {
                    text = result[0];
                    if (result.length == 2) {
                        prompt = result[1];
                    }
                }
            }
        }
    }

    @Override
    public void execute(final Tp4Player tp4Player) {
        if (commandName != null) {
            final String commandName = this.commandName;
            final String text = this.text;
            final String prompt = this.prompt;
            tp4Player.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    tp4Player.popupManager.showKeyboard(
                            KeyboardDialog.createBundle(0, (short) 0, text, prompt, commandName));
                }
            });
        }
    }
}
