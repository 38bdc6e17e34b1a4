package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * TPAGEOFF
 * <pre>
 * This stops the paging trace.
 *
 * Example:
 * TPAGEOFF
 * </pre>
 */
public final class TPAGEOFFCommandHandler implements CommandHandler {
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        tp4player.pagingManager.setTracingEnabled(false);
    }
}
