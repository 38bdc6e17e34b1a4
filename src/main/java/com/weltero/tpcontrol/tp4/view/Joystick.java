/*
 * A button variant that draws its state and marker plus cursors placed from the controller's level
 * and auxiliary level values; it does not call super.dispatchDraw, so child views are not drawn.
 */
package com.weltero.tpcontrol.tp4.view;

import android.graphics.Canvas;

import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;

import org.jetbrains.annotations.NotNull;

public final class Joystick extends Button {

    public Joystick(AbstractPage page, AbstractButtonController controller) {
        super(page, controller);
    }

    @Override
    protected void dispatchDraw(@NotNull Canvas canvas) {
        stateRenderer.begin(buttonModel)
                .renderState(buttonModel, buttonModel.getCurrentState())
                .renderMarker(buttonModel)
                .renderCursor(buttonModel, buttonController.getLevelValue(), buttonController.getAuxLevelValue())
                .renderCursor(buttonModel, buttonController.getLevelValue(), buttonController.getAuxLevelValue())
                .end(canvas);
    }
}
