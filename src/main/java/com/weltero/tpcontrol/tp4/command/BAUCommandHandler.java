package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.StringUtils;

/**
 * BAU (Button Append Unicode)
 * <pre>
 * Same as BAT, but the text is given as groups of 4 hex digits.
 *
 * ^BAU-&lt;addresses&gt;,&lt;states&gt;,&lt;unicode text&gt;
 * Example: ^BAU-1,0,0041  appends "A".
 * </pre>
 */
public final class BAUCommandHandler extends BATCommandHandler {

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        if (value != null) {
            value = StringUtils.convertUnicode(value);
        }
    }
}
