package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;

/**
 * Base for the "@XXX" commands that address one model by a raw character, the form @TXT uses:
 * the four-character prefix, then one character whose code point is the address code (on the
 * port the command came in on), then the value. For example "@BMPAa.png" gives code 65 and value
 * "a.png". Subclasses supply performAction for every button and page found at that address.
 */
public abstract class CharAddressCommandHandler implements CommandHandler {

    /**
     * Length of the "@XXX" prefix; the address character follows it.
     */
    protected static final int NAME_LENGTH = 4;

    protected short  port;
    /**
     * Null when the command holds no address character, and execute then does nothing.
     */
    protected Short  addressCode;
    /**
     * Everything after the address character, untrimmed; empty when nothing follows it.
     */
    protected String value;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        this.port = port;
        // Cleared first, so a command without an address keeps nothing from the previous one.
        addressCode = null;
        value = null;
        if (command != null && command.length() > NAME_LENGTH) {
            int code = command.codePointAt(NAME_LENGTH);
            addressCode = (short) code;
            value = command.substring(NAME_LENGTH + Character.charCount(code));
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (addressCode != null) {
            Integer portCode = ModelsHelper.createPortCode(port, addressCode);

            ArrayList<ButtonModel> buttons = tp4Player.tp4Project.buttonModels.get(portCode);
            if (buttons != null) {
                for (BaseModel button : buttons) {
                    performAction(button, tp4Player);
                }
            }

            // As for @TXT, pages sharing the address are acted on as well.
            ArrayList<PageModel> pages = tp4Player.tp4Project.pageModels.get(portCode);
            if (pages != null) {
                for (BaseModel page : pages) {
                    performAction(page, tp4Player);
                }
            }
        }
    }

    /**
     * Called once for every button and page model found at the parsed address.
     */
    protected abstract void performAction(BaseModel model, Tp4Player tp4Player);
}
