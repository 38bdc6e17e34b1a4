/*
 * Cursor blink loop: each run calls blinkCursor on the TextInputManager and reposts itself on the
 * application handler every 700 ms, repeating until removed from that handler.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.manager.TextInputManager;

public final class TextCursorBlinkAction implements Runnable {
    private final TextInputManager textInputManager;

    public TextCursorBlinkAction(final TextInputManager textInputManager) {
        this.textInputManager = textInputManager;
    }

    @Override
    public void run() {
        textInputManager.blinkCursor();
        Application.getHandler().postDelayed(this, 700);
    }
}
