/*
 * Builds a bevel border from eight images indexed by getResources(), in the same layout as the
 * other image borders, using the inherited prepare and edge helpers with clipping turned off.
 * Corners are prepared first, passed to the edge helpers, and drawn last over the edge ends.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.xml.page.State;

/**
 * 3D Bevel, flat
 */
public class DBevelBorderHandler extends BorderHandler {
    @Override
    public void handle(Context context, Bitmap button, State state, int color) {
        Canvas canvasButton = new Canvas(button);
        Canvas canvasCurrent = new Canvas();

        // DST_ATOP with a full-canvas color keeps each image's opaque pixels and fills its
        // transparent ones with the color. The results therefore come out opaque, unlike the
        // SRC_ATOP tint used by the other image handlers.
        android.graphics.PorterDuff.Mode mode = PorterDuff.Mode.DST_ATOP;
        Bitmap topLeft = prepareTopLeft(button, 7, color, canvasCurrent, mode, false);
        Bitmap topRight = prepareTopRight(button, 1, color, canvasCurrent, mode, false);
        Bitmap bottomLeft = prepareBottomLeft(button, 5, color, canvasCurrent, mode, false);
        Bitmap bottomRight = prepareBottomRight(button, 3, color, canvasCurrent, mode, false);

        handleTop(button, 0, color, canvasButton, canvasCurrent, topLeft, topRight, mode, false);
        handleBottom(button, 4, color, canvasButton, canvasCurrent, bottomLeft, bottomRight, mode, false);
        handleLeft(button, 6, color, canvasButton, canvasCurrent, topLeft, bottomLeft, mode, false);
        handleRight(button, 2, color, canvasButton, canvasCurrent, topRight, bottomRight, mode, false);

        canvasButton.drawBitmap(topLeft, 0, 0, null);
        canvasButton.drawBitmap(topRight, button.getWidth()-topRight.getWidth(), 0, null);
        canvasButton.drawBitmap(bottomLeft, 0, button.getHeight()-bottomLeft.getHeight(), null);
        canvasButton.drawBitmap(bottomRight, button.getWidth()-bottomRight.getWidth(),
                button.getHeight()-bottomRight.getHeight(), null);
    }
}
