/*
 * Parses commands of the form address range, comma, value. The first run of digits, '.' and '&'
 * that is followed by a comma goes to CommandHelper.getRange together with codeRange, and the rest
 * of the text becomes value. Subclasses supply execute and read port, codeRange and value.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RangedCommandHandler implements CommandHandler {

    // count=1 capture=1: // ^XXX-1000,...
    private static final Pattern RANGE_PATTERN = Pattern.compile("([\\.&0-9]+)\\s*, *");

    protected final HashSet<Short> codeRange = new HashSet<>();
    protected       short          port;
    protected       String         value;

    public RangedCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        this.port = port;
        codeRange.clear();
        if (!TextUtils.isEmpty(command)) {
            // find is used rather than matches, so the range can follow a command prefix. For
            // example, "-1&3, text" gives range "1&3" and value "text", because the spaces after
            // the comma are consumed.
            Matcher matcher = RANGE_PATTERN.matcher(command);
            int     count   = matcher.groupCount();
            if (matcher.find() && count >= 1) {
                CommandHelper.getRange(matcher.group(1), codeRange);
                int pos = matcher.end();
                // value is not reset at the start of parse, so when nothing follows the comma, or
                // nothing matches, it keeps the previous command's value.
                if (pos < command.length()) {
                    value = command.substring(pos);
                }
            }
        }
    }
}
