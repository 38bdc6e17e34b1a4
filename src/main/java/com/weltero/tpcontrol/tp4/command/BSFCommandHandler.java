package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.controller.TextInputController;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

/**
 * BSF (Button Set Focus)
 * <pre>
 * Gives a text input button the keyboard focus (any nonzero value) or takes it away (0).
 *
 * ^BSF-&lt;addresses&gt;,&lt;0|1&gt;
 * Example: ^BSF-1,1
 * </pre>
 */
public final class BSFCommandHandler extends ButtonModelCommandHandler {
    private boolean isFocused;
    private Tp4Player tp4Player;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        this.tp4Player = tp4Player;
        isFocused = isFocusValue(value);
    }

    @Override
    protected void performAction(ButtonModel buttonModel) {
        setFocus(tp4Player, buttonModel, isFocused);
    }

    /**
     * Any nonzero number requests the focus; zero, a missing or an unparsable value releases it.
     */
    public static boolean isFocusValue(String text) {
        int i = 0;
        if (text != null) {
            try {
                i = Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return i != 0;
    }

    /**
     * Buttons without a text input controller (not text inputs, or not on a loaded page) are
     * ignored. The change runs on the UI handler.
     */
    public static void setFocus(final Tp4Player tp4Player, ButtonModel buttonModel, final boolean focused) {
        AbstractButtonController controller = tp4Player.getButtonController(buttonModel);
        if (controller instanceof TextInputController) {
            final TextInputController inputController = (TextInputController) controller;
            tp4Player.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!focused) {
                        tp4Player.textInputManager.releaseFocus(inputController);
                    } else if (!inputController.getButtonModel().isFocused()) {
                        // Focus is grabbed only when the button does not already have it.
                        tp4Player.textInputManager.grabTextInputFocus(inputController);
                    }
                }
            });
        }
    }
}
