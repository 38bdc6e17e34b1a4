/*
 * Supplies the parsing and dispatch shared by button commands. parse pulls a code range, a state
 * range and a trailing value from the text into fields. execute looks up the buttons registered
 * for each code on the command's port and hands each one to performAction, which subclasses
 * implement. Fields are reused between calls, so each execute acts on the most recent parse.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for commands that address a range of button codes and a range of states, and apply the
 * command value to every matching button.
 */
public abstract class WeakRangedStatedHandler implements CommandHandler {
    /**
     * Address codes parsed from the command
     */
    protected final HashSet<Short> codeRange = new HashSet<>();
    /**
     * State indexes parsed from the command
     */
    protected final HashSet<Short> statesRange = new HashSet<>();
    /**
     * Finds the first 'codes,states,' pair, each made of digits, '.' and '&'; in '^TXT-5,0,Hello'
     * it matches '5,0,', so codes come from '5', states from '0' and the value is 'Hello'.
     */
    private final static Pattern TEXT_COMMAND_PATTERN = Pattern.compile("([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,?");
    protected short port;
    protected String value;

    @Override
    public void parse(String commandText, short port, Tp4Player player) {
        this.port = port;

        this.codeRange.clear();
        this.statesRange.clear();
        this.value = null;

        Matcher matcher;

        if (commandText != null && (matcher = TEXT_COMMAND_PATTERN.matcher(commandText)).find() && matcher.groupCount() == 2) {
            CommandHelper.getRange(matcher.group(1), codeRange);
            CommandHelper.getRange(matcher.group(2), statesRange);

            if (matcher.end() < commandText.length()) {
                value = commandText.substring(matcher.end());
            } else {
                // An empty value still counts as present, so execute applies it; only a text
                // without a match leaves value null.
                value = "";
            }
        }
    }

    @Override
    public void execute(Tp4Player player) {
        if (statesRange.isEmpty() || value == null) {
            return;
        }

        for (Short addressCode : codeRange) {
            // Buttons are indexed by a combined port and address code, so the same address on
            // another port is not touched.
            Integer portCode = ModelsHelper.createPortCode(port, addressCode);

            ArrayList<ButtonModel> modelsList = player.tp4Project.buttonModels.get(portCode);

            if (modelsList != null)
                for (ButtonModel button : modelsList)
                    performAction(button);
        }
    }

    protected abstract void performAction(ButtonModel button);
}
