/*
 * Base class for commands that target buttons and pages by port, address range and state range.
 * parse stores the port and pulls both ranges and the trailing value out of the text. execute
 * joins the port with each address into a port code and looks up the button models, then the page
 * models, stored under that code. Each model found is passed to the subclass's performAction.
 * parse must run first, because execute reads only what parse left in the fields.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RangedStatedCommandHandler implements CommandHandler {

    // address range, state range, then the value
    private static final Pattern TEXT_COMMAND_PATTERN = Pattern
            .compile("([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*");

    protected final HashSet<Short> codeRange   = new HashSet<>();
    /**
     * This is filled by parse, but execute only checks that it is not empty; using the states is
     * left to subclasses.
     */
    protected final HashSet<Short> statesRange = new HashSet<>();
    protected       short          port;
    protected       String         value;

    public RangedStatedCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        this.port = port;
        codeRange.clear();
        statesRange.clear();
        // value is reset so that a command with nothing after the second comma yields null.
        value = null;
        // For example, "-1&2,0, Hello" gives address "1&2", state "0" and value "Hello", with the
        // spaces after the second comma consumed by the pattern.
        Matcher matcher = TEXT_COMMAND_PATTERN.matcher(command);
        int     count   = matcher.groupCount();
        if (matcher.find() && count == 2) {
            CommandHelper.getRange(matcher.group(1), codeRange);
            CommandHelper.getRange(matcher.group(2), statesRange);
            int pos = matcher.end();
            if (pos < command.length()) {
                value = command.substring(pos);
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        // An empty range on either side means nothing matched or getRange produced no codes, and
        // the command has no effect.
        if (!statesRange.isEmpty() && !codeRange.isEmpty()) {
            ArrayList<PageModel>           pageModels;
            ArrayList<ButtonModel>         buttonModels;
            Integer                        portCode;

            for (Short addressCode : codeRange) {
                // Port and address are folded into one key that both model maps use.
                portCode = ModelsHelper.createPortCode(port, addressCode);

                Tp4Project tp4Project = tp4Player.tp4Project;
                // For each address, buttons are handled before pages, and either list may be
                // missing for a code.
                buttonModels = tp4Project.buttonModels.get(portCode);
                if (buttonModels != null) {
                    for (BaseModel buttonModel : buttonModels) {
                        performAction(buttonModel, tp4Player);
                    }
                }

                pageModels = tp4Project.pageModels.get(portCode);
                if (pageModels != null) {
                    for (BaseModel pageModel : pageModels) {
                        performAction(pageModel, tp4Player);
                    }
                }

            }
        }
    }

    /**
     * Called once for each matching button or page model, with the parsed port, ranges and value
     * available in the fields.
     */
    protected abstract void performAction (BaseModel baseModel, final Tp4Player tp4Player);
}
