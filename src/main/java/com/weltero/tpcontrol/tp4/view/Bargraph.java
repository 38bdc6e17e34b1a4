/*
 * A Button that draws itself as a bar graph by passing its model to the shared state renderer,
 * which paints onto the canvas.
 */
package com.weltero.tpcontrol.tp4.view;

import android.graphics.Canvas;

import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;

import org.jetbrains.annotations.NotNull;

public final class Bargraph extends Button {
    public Bargraph(final AbstractPage parentPage, @NotNull final AbstractButtonController abstractButtonController) {
        super(parentPage, abstractButtonController);
    }

    protected void dispatchDraw(@NotNull final Canvas canvas) {
        stateRenderer.begin(buttonModel).renderBargraph(buttonModel).end(canvas);
    }
}
