package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * @PWD -- Sets the level 1 setup password: "@PWD-1234". Nothing after the prefix stores an empty
 * password.
 */
public final class APWDCommandHandler implements CommandHandler {
    private String password;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        password = "";
        if (command != null && command.length() > 4) {
            // The dash after "@PWD" is skipped; the rest is kept untrimmed.
            password = command.substring(4);
            if (password.startsWith("-")) {
                password = password.substring(1);
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        Application.getPreferences().setPassword(1, password);
    }
}
