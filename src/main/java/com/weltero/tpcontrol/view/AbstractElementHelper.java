/*
 * Draws a bitmap onto a canvas at a position set by a nine-way justification, falling back to
 * given coordinates for other values.
 */
package com.weltero.tpcontrol.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.weltero.tpcontrol.xml.page.State;

public final class AbstractElementHelper {

    private AbstractElementHelper() {}

    /**
     * Each switch sets one axis from the canvas size minus the bitmap size, and values matching no
     * case keep the passed coordinate. Example: canvas 200x100 with bitmap 50x20 and CENTER_MIDDLE
     * draws at (75,40). A bitmap larger than the canvas gets negative offsets and is clipped.
     */
    public static void drawBitmap(Canvas canvas, Bitmap sourceBitmap, State.Justification justification, int noJustificationX, int noJustificationY) {
        int x = noJustificationX;
        int y = noJustificationY;
        int widthOfSourceImage = sourceBitmap.getWidth();
        int heightOfSourceImage = sourceBitmap.getHeight();
        int widthOfResultImage = canvas.getWidth();
        int heightOfResultImage = canvas.getHeight();

        // check justification, set left/center/right
        switch (justification) {
            case TOP_LEFT:
            case CENTER_LEFT:
            case BOTTOM_LEFT:
                x = 0;
                break;
            case TOP_MIDDLE:
            case CENTER_MIDDLE:
            case BOTTOM_MIDDLE:
                x = (widthOfResultImage - widthOfSourceImage) / 2;
                break;
            case TOP_RIGHT:
            case CENTER_RIGHT:
            case BOTTOM_RIGHT:
                x = widthOfResultImage - widthOfSourceImage;
                break;
        }

        // check justfication, set top, center or bottom
        switch (justification) {
            case TOP_LEFT:
            case TOP_MIDDLE:
            case TOP_RIGHT:
                y = 0;
                break;
            case CENTER_LEFT:
            case CENTER_MIDDLE:
            case CENTER_RIGHT:
                y = (heightOfResultImage - heightOfSourceImage) / 2;
                break;
            case BOTTOM_LEFT:
            case BOTTOM_MIDDLE:
            case BOTTOM_RIGHT:
                y = heightOfResultImage - heightOfSourceImage;
                break;
        }

        Paint paint = new Paint();
        canvas.drawBitmap(sourceBitmap, x, y, paint);

    }

}
