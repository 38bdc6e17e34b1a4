/*
 * Stores a password for one of four levels in the app preferences. parse reads the text after the
 * first '-' as a level, optionally followed by ',' and the new value. execute writes it with
 * setPassword only when both a valid level and a value were found. Example: "-2,abc" gives level 2
 * and value "abc"; "-5,abc" and "-2" set nothing.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

public final class PWDCommandHandler implements CommandHandler {
    private Integer passwordLevel;
    private String  newValue;

    public PWDCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        passwordLevel = null;
        newValue = null;
        if (command != null) {
            int index = command.indexOf('-') + 1;
            if (index > 0 && index < command.length()) {
                String str      = command.substring(index);
                int    delimPos = str.indexOf(',');
                if (delimPos > -1) {
                    try {
                        passwordLevel = Integer.decode(str.substring(0, delimPos).trim());
                    }
                    catch (NumberFormatException e) {
                        Logger.v(e.toString());
                    }
                }
                else {
                    try {
                        passwordLevel = Integer.decode(str.trim());
                    }
                    catch (NumberFormatException e) {
                        Logger.v(e.toString());
                    }
                }
                // Levels outside 1 to 4 are dropped, which also prevents newValue from being read.
                if (passwordLevel == null || !(1 <= passwordLevel && passwordLevel <= 4)) {
                    passwordLevel = null;
                }
                else {
                    // With no ',' delimPos is -1, so index is 0 and the check fails. The value is
                    // kept untrimmed, so spaces become part of it, and a lone trailing ',' gives
                    // no value.
                    index = delimPos + 1;
                    if (index > 0 && index < str.length()) {
                        newValue = str.substring(index);
                    }
                }
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (passwordLevel != null && newValue != null) {
            Application.getPreferences().setPassword(passwordLevel, newValue);
        }
    }
}
