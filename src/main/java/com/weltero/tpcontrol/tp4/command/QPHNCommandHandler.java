/*
 * Answers a phone line-state query. parse trims and uppercases the text after five characters and
 * recognises only requests starting with LINESTATE. execute builds a ^PHN-LINESTATE reply from the
 * SIP state and, when SIP is enabled in preferences, the SIP user name. It sends the reply on port
 * 1 of the NetLinx connection.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.sip.SipHelper;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

public final class QPHNCommandHandler implements CommandHandler {

    private static final String LINESTATE_STR = "LINESTATE";
    private final Preferences preferences;
    private Command           command;

    public QPHNCommandHandler () {
        // The preferences object is fetched once here, and execute reads the current SIP settings
        // through it.
        preferences = Application.getPreferences();
    }

    @Override
    public void parse (final String incomingCommand, short port, final Tp4Player tp4Player) {
        String raw = incomingCommand.substring(5).trim().toUpperCase();
        command = null;
        if (raw.startsWith(LINESTATE_STR)) {
            command = Command.LINESTATE;
        }
        else {
            Logger.d("Unknown ?PHN command received: %s", incomingCommand);
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (command != null && command == Command.LINESTATE) {

            // With SIP disabled the user field is empty, so the reply ends in ",SIP,".
            String user = preferences.isSipEnabled() ? preferences.getSipUserName() : "";
            String state = SipHelper.getSipState();

            final String commandString = String.format("^PHN-LINESTATE,0,%s,SIP,%s", state, user);
            tp4Player.netLinxManager.nlConnection.sendCommand((short)1, commandString);

        }
    }

    private enum Command {
        LINESTATE
    }
}
