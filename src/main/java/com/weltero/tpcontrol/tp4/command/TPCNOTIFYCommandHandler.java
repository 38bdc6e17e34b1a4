package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.ActivityUtils;

/**
 * TPCNOTIFY
 * <pre>
 * This command allows the NetLinx program to display a message on the TP.
 *
 * Example:
 *
 * TPCNOTIFY-&lt;message&gt;
 * </pre>
 */
public final class TPCNOTIFYCommandHandler implements CommandHandler {
    private String message;
    
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        message = "";
        if (commandText != null && commandText.length() >= 11) {
            String str = commandText.substring(10).trim();
            if (str != null && !str.isEmpty()) {
                message = str;
            }
        }
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        if (message != null && tp4player != null) {
            ActivityUtils.makeNotification(tp4player.getActivity(), message);
        }
    }
}
