package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

/**
 * TOP (Toggle On/Off):
 * <pre>
 * Determines whether or not the feedback (true/false) for ALL button commands is turned on or off.
 *
 * 0 = false, any other number = true
 * </pre>
 */

public final class TOPCommandHandler implements CommandHandler {
    private Integer flag;
    
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        try {
            flag = Integer.valueOf(commandText.substring(5));
            if (flag != 0) {
                flag = 1;
            }
        } catch (NumberFormatException e) {
            flag = -1;
            Logger.d(e.toString());
        }
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        tp4player.touchProcessor.setTOPCommandEnabled(flag == 1);
    }
}
