/*
 * Draws a frame from eight images, indexed differently from the other image borders: corners 0 to
 * 3 run clockwise from top-left, then edges 4 to 7 run clockwise from top. Each image is tinted
 * with SRC_ATOP, no clipping is requested, and the corners are drawn over the edges at the end.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.xml.page.State;

/**
 * Frame border: The user can specify images for top left, top right, bottom right, bottom left, top, right, bottom, and left.
 *
 */
public class FrameBorderHandler extends BorderHandler {
    @Override
    public void handle(Context context, Bitmap button, State state, int color) {
        Canvas canvasButton = new Canvas(button);
        Canvas canvasCurrent = new Canvas(); //also usable for color

        // Index order here runs clockwise from top-left, so swapping an index makes a corner pick
        // up another slot's image.
        Bitmap topLeft = prepareTopLeft(button, 0, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, false);
        Bitmap topRight = prepareTopRight(button, 1, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, false);
        Bitmap bottomRight = prepareBottomRight(button, 2, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, false);
        Bitmap bottomLeft = prepareBottomLeft(button, 3, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, false);

        // Each edge helper gets the two corners that bound it, so the corners must be ready first.
        // Top takes topLeft and topRight as its ends, and bottom takes bottomLeft and bottomRight.
        handleTop(button, 4, color, canvasButton, canvasCurrent, topLeft, topRight, PorterDuff.Mode.SRC_ATOP, false);
        handleRight(button, 5, color, canvasButton, canvasCurrent, topRight, bottomRight, PorterDuff.Mode.SRC_ATOP, false);
        handleBottom(button, 6, color, canvasButton, canvasCurrent, bottomLeft, bottomRight, PorterDuff.Mode.SRC_ATOP, false);
        handleLeft(button, 7, color, canvasButton, canvasCurrent, topLeft, bottomLeft, PorterDuff.Mode.SRC_ATOP, false);

        // Corners are painted last so they cover the edge ends. The far corners are offset by
        // their own size.
        canvasButton.drawBitmap(topLeft, 0, 0, null);
        canvasButton.drawBitmap(topRight, button.getWidth()-topRight.getWidth(), 0, null);
        canvasButton.drawBitmap(bottomLeft, 0, button.getHeight()-bottomLeft.getHeight(), null);
        canvasButton.drawBitmap(bottomRight, button.getWidth()-bottomRight.getWidth(),
                button.getHeight()-bottomRight.getHeight(), null);
    }
}
