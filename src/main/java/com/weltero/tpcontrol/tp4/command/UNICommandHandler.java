/*
 * Handles the same button-text command as its parent, then runs the resulting text through
 * StringUtils.convertUnicode before it is applied.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.StringUtils;

public final class UNICommandHandler extends TXTCommandHandler {
    @Override
    public void parse(String commandText, short port, Tp4Player player) {
        super.parse(commandText, port, player);

        value = StringUtils.convertUnicode(value);
    }
}
