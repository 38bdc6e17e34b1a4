/*
 * Draws a text-input button whose background state depends on focus: the last state when focused
 * and the first otherwise. The state is rendered onto the canvas before the child views are drawn
 * over it.
 */
package com.weltero.tpcontrol.tp4.view;

import android.graphics.Canvas;

import com.weltero.tpcontrol.tp4.controller.TextInputController;

import org.jetbrains.annotations.NotNull;

public final class TextInput extends Button {
    public TextInput(AbstractPage parentPage, TextInputController buttonController) {
        super(parentPage, buttonController);
    }

    protected void dispatchDraw(@NotNull Canvas canvas) {
        int stateIndex = this.buttonModel.isFocused()?this.buttonModel.getLastStateIndex():this.buttonModel.getFirstStateIndex();
        this.stateRenderer.begin(this.buttonModel).renderState(this.buttonModel, this.buttonModel.getState(stateIndex)).end(canvas);
        super.dispatchDraw(canvas);
    }
}
