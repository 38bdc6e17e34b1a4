/*
 * Repeat step for a held text input action: setup stores the channel code, controller and text,
 * and each run passes them to TextInputManager.executeAction, then reposts itself every 100 ms.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.controller.TextInputController;
import com.weltero.tpcontrol.tp4.manager.TextInputManager;

public final class TextRepeatAction implements Runnable {
    private final TextInputManager textInputManager;
    private short channelCode;
    private TextInputController controller;
    private String text;

    public TextRepeatAction(final TextInputManager textInputManager) {
        this.textInputManager = textInputManager;
    }

    /**
     * Call this before the first post; run uses whatever values were set last, and until it is
     * called the fields are 0 and null.
     */
    public void setup(final short channelCode, final TextInputController controller, final String text) {
        this.channelCode = channelCode;
        this.controller = controller;
        this.text = text;
    }

    @Override
    public void run() {
        textInputManager.executeAction(channelCode, controller, text);
        Application.getHandler().postDelayed(this, 100);
    }
}
