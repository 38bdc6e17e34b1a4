/*
 * Sets the text of the button and page models registered under the addressed codes on the
 * command's port. parse pulls an address run and the new text out of the command, turns each '|'
 * into a line break and fills addressRange. execute reads only what parse left in the fields, so
 * parse must run first.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TEXT
 * <pre>
 * Sets the text on buttons and popups.
 *
 * TEXT &lt;&lt;&lt;Device&gt;:&lt;Port&gt;:&lt;System&gt;&gt;,&lt;Button; ESubButton&gt;&gt;-&lt;NewText&gt;
 * Example(s):
 * TEXT 2001:10-This is a new text!
 *
 * Notes:
 * * A pipe (|) symbol in the text will result in a new line break.
 * </pre>
 */
public final class TEXTCommandHandler implements CommandHandler{
    /**
     * find() takes the first run of digits, '.' or '&' directly followed by '-', so any earlier
     * prefix with colons is skipped; for "TEXT2001:10-Hi|there", "2001" fails at ':', and the
     * match is "10" with text "Hi|there".
     */
    private static Pattern TEXT_COMMAND_PATTERN = Pattern.compile("([\\.&0-9]+)-(.*)");

    private short addressPort;
    private String text;
    private final HashSet<Short> addressRange = new HashSet<>(2);

    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        // All three fields are reset first, so an unmatched command leaves the range empty and
        // execute does nothing.
        this.addressPort = channelNumber;
        this.text = null;
        addressRange.clear();

        if (commandText != null) {
            Matcher matcher = TEXT_COMMAND_PATTERN.matcher(commandText);

            if (matcher.find() && matcher.groupCount() == 2) {
                String matchedAddress = matcher.group(1);

                // Strips leading zeros, so "0010" becomes "10"; an all-zero address such as "000"
                // finds no other character and is kept as it is.
                if (matchedAddress.length() > 1 && matchedAddress.startsWith("0")) {
                    for (int i = 1; i < matchedAddress.length(); i++) {
                        if (matchedAddress.charAt(i) != '0') {
                            matchedAddress = matchedAddress.substring(i);
                            break;
                        }
                    }
                }

                CommandHelper.getRange(matchedAddress, addressRange);

                text = matcher.group(2);
                if (text != null) {
                    text = text.replaceAll("\\|", "\n");
                    text = text.replaceAll("\r", "");
                }
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4player) {
        if (!addressRange.isEmpty()) {
            for (Short code : addressRange) {
                // Each code is combined with the port from parse into the key that both model maps
                // are indexed by.
                Integer key = ModelsHelper.createPortCode(addressPort, code);
                
                ArrayList<ButtonModel> buttons = tp4player.tp4Project.buttonModels.get(key);
                if (buttons != null) {
                    for (BaseModel model : buttons) {
                        model.setText(text);
                    }
                }

                ArrayList<PageModel> pages = tp4player.tp4Project.pageModels.get(key);
                if (pages != null) {
                    for (BaseModel model : pages) {
                        model.setText(text);
                    }
                }
            }
        }
    }
}
