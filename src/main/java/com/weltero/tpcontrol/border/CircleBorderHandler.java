/*
 * Frames a button from the same eight tile slots as the bevel handler, but passes crop true and
 * SRC_ATOP. With crop set, each helper clips its tile through DrawHelper.clipToMask against the
 * button region the tile will cover. SRC_ATOP then paints frmColor only where the tile already has
 * alpha, so the colour takes the tile's shape. The corners are drawn after the edges, so they end
 * up on top.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.xml.page.State;

public class CircleBorderHandler extends BorderHandler {

    @Override
    public void handle(Context ctx, Bitmap bmpTmp, State frmState, int frmColor) {
        Canvas c = new Canvas(bmpTmp);
        Canvas currentCanvas = new Canvas();

        Bitmap tmpTopLeft, tmpTopRight, tmpBottomRight, tmpBottomLeft;

        // The corners are prepared before the edges because the edge helpers read the corner sizes
        // to find their gaps.
        tmpTopLeft = prepareTopLeft(bmpTmp, 0, frmColor, currentCanvas, PorterDuff.Mode.SRC_ATOP, true);

        tmpTopRight = prepareTopRight(bmpTmp, 1, frmColor, currentCanvas, PorterDuff.Mode.SRC_ATOP, true);

        tmpBottomRight = prepareBottomRight(bmpTmp, 2, frmColor, currentCanvas, PorterDuff.Mode.SRC_ATOP, true);

        tmpBottomLeft = prepareBottomLeft(bmpTmp, 3, frmColor, currentCanvas, PorterDuff.Mode.SRC_ATOP, true);

        handleTop(bmpTmp, 4, frmColor, c, currentCanvas, tmpTopLeft, tmpTopRight, PorterDuff.Mode.SRC_ATOP, true);

        handleRight(bmpTmp, 5, frmColor, c, currentCanvas, tmpTopRight, tmpBottomRight, PorterDuff.Mode.SRC_ATOP, true);

        handleBottom(bmpTmp, 6, frmColor, c, currentCanvas, tmpBottomLeft, tmpBottomRight, PorterDuff.Mode.SRC_ATOP, true);

        handleLeft(bmpTmp, 7, frmColor, c, currentCanvas, tmpTopLeft, tmpBottomLeft, PorterDuff.Mode.SRC_ATOP, true);

        //Draw bitmaps onto button bitmap.
        c.drawBitmap(tmpTopLeft, 0, 0, null);
        // Each corner is aligned to its own corner of the button by subtracting the corner's size
        // from the button's size.
        c.drawBitmap(tmpTopRight, bmpTmp.getWidth() - tmpTopRight.getWidth(), 0, null);
        c.drawBitmap(tmpBottomLeft, 0, bmpTmp.getHeight() - tmpBottomLeft.getHeight(), null);
        c.drawBitmap(tmpBottomRight, bmpTmp.getWidth() - tmpBottomRight.getWidth(),
        		bmpTmp.getHeight() - tmpBottomRight.getHeight(), null);
    }

}
