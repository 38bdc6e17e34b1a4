package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;

/**
 * TPAGEON
 * <pre>
 * This turns on paging trace.
 *
 * Example:
 * TPAGEON
 * </pre>
 */
public final class TPAGEONCommandHandler implements CommandHandler {
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        tp4player.pagingManager.setTracingEnabled(true);
    }
}
