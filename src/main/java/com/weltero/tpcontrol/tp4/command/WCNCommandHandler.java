/*
 * Stores only the port from parse, so execute replies on the port of the latest parse with '^WCN-'
 * plus AnswerSearchV1's device name, sent through the NetLinx connection.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.tp4.Tp4Player;

public final class WCNCommandHandler implements CommandHandler {
    private short port;

    @Override
    public void parse(String commandText, short port, Tp4Player player) {
        this.port = port;
    }

    @Override
    public void execute(Tp4Player player) {
        /* Send the device name back on the same port */
        player.netLinxManager.nlConnection.sendCommand(port, "^WCN-" + AnswerSearchV1.getDeviceWCName());
    }
}
