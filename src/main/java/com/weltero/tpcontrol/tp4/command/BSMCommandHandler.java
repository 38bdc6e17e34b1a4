package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.controller.TextInputController;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BSM (Button Submit)
 * <pre>
 * Submits the text of one or more text input buttons, as if Enter had been pressed on a single
 * line input: the master gets "&lt;button name&gt;-&lt;text&gt;" and the input is cleared.
 *
 * ^BSM-&lt;addresses&gt;
 * Example: ^BSM-1
 * </pre>
 */
public final class BSMCommandHandler extends ButtonModelCommandHandler {
    private static final Pattern ADDRESS_PATTERN = Pattern.compile(RANGE);

    private Tp4Player tp4Player;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        // Only the address range is read, so no comma has to follow it.
        this.port = port;
        this.tp4Player = tp4Player;
        codeRange.clear();
        value = null;
        if (command != null) {
            Matcher matcher = ADDRESS_PATTERN.matcher(command);
            if (matcher.find()) {
                CommandHelper.getRange(matcher.group(1), codeRange);
            }
        }
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        submit(tp4Player, buttonModel);
    }

    /**
     * Buttons without a text input controller are ignored. The submit runs on the UI handler.
     */
    public static void submit(Tp4Player tp4Player, ButtonModel buttonModel) {
        AbstractButtonController controller = tp4Player.getButtonController(buttonModel);
        if (controller instanceof TextInputController) {
            final TextInputController inputController = (TextInputController) controller;
            tp4Player.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    inputController.exit();
                }
            });
        }
    }
}
