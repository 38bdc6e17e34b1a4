/*
 * Draws a diamond-style border from eight images selected by getResources() index: corners 7, 1, 5
 * and 3, and edges 0, 4, 6 and 2. Each image is tinted with SRC_ATOP so only its opaque pixels
 * take the color, and clipping is requested throughout. The sequence matches
 * CursorWithHoleHandler, but here the corners go through the prepare methods inherited from
 * BorderHandler rather than overridden ones.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.xml.page.State;

/**
 * Diamond border: corner and edge images tinted with the border color and clipped to the button.
 */
public class DiamondBorderHandler extends BorderHandler {
    @Override
    public void handle(Context context, Bitmap button, State state, int color) {
        Canvas canvasButton = new Canvas(button);
        Canvas canvasCurrent = new Canvas();

        // Corners come first because the edge helpers are given them as bounds. canvasCurrent is
        // handed to every helper as shared scratch.
        Bitmap topLeft = prepareTopLeft(button, 7, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
        Bitmap bottomLeft = prepareBottomLeft(button, 5, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
        Bitmap topRight = prepareTopRight(button, 1, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
        Bitmap bottomRight = prepareBottomRight(button, 3, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);

        handleTop(button, 0, color, canvasButton, canvasCurrent, topLeft, topRight, PorterDuff.Mode.SRC_ATOP, true);
        handleBottom(button, 4, color, canvasButton, canvasCurrent, bottomLeft, bottomRight, PorterDuff.Mode.SRC_ATOP, true);
        handleLeft(button, 6, color, canvasButton, canvasCurrent, topLeft, bottomLeft, PorterDuff.Mode.SRC_ATOP, true);
        handleRight(button, 2, color, canvasButton, canvasCurrent, topRight, bottomRight, PorterDuff.Mode.SRC_ATOP, true);

        // Drawing the corners last lets them overlay the edge ends. The far corners are offset by
        // their own width and height so they sit flush.
        canvasButton.drawBitmap(topLeft, 0, 0, null);
        canvasButton.drawBitmap(topRight, button.getWidth()-topRight.getWidth(), 0, null);
        canvasButton.drawBitmap(bottomLeft, 0, button.getHeight()-bottomLeft.getHeight(), null);
        canvasButton.drawBitmap(bottomRight, button.getWidth()-bottomRight.getWidth(),
                button.getHeight()-bottomRight.getHeight(), null);
    }
}
