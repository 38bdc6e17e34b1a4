package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * TPCS
 * <pre>
 * This command sets the cloud server and clears the stored cloud device id, token and e-mail.
 *
 * Example:
 * TPCS-&lt;Server&gt;
 * </pre>
 */
public final class TPCSCommandHandler implements CommandHandler {
    private String name;
    
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        name = commandText.length() > 5 ? commandText.substring(5) : null;
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        Application.getRequestHelper().setServer(name);
        Application.getTasksFragment().processWipe(2);
        
        Preferences prefs = Application.getPreferences();
        prefs.setDeviceId("");
        prefs.setHrDeviceId("");
        prefs.setToken("");
        prefs.setEmail("");
    }
}
