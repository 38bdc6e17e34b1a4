/*
 * Frames a button with eight tiles using the shared BorderHandler helpers, tinting each one with
 * frmColor under DST_ATOP and without cropping. The four corners are prepared first, so the edge
 * helpers can size the gaps between them. The edges are drawn onto the button as they are made,
 * and the corners are drawn last, on top of any edge pixels they meet.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.xml.page.State;

public class BevelBorderHandler extends BorderHandler {

    @Override
    public void handle(Context ctx, Bitmap bmpTmp, State frmState, int frmColor) {
        Canvas c = new Canvas(bmpTmp);
        // Every helper retargets this scratch canvas to the tile it is tinting, and it is left
        // pointing at the last one.
        Canvas currentCanvas = new Canvas();

        Bitmap tmpTopLeft, tmpTopRight, tmpBottomRight, tmpBottomLeft;

        tmpTopLeft = prepareTopLeft(bmpTmp, 0, frmColor, currentCanvas, PorterDuff.Mode.DST_ATOP, false);
        tmpTopRight = prepareTopRight(bmpTmp, 1, frmColor, currentCanvas, PorterDuff.Mode.DST_ATOP, false);
        tmpBottomRight = prepareBottomRight(bmpTmp, 2, frmColor, currentCanvas, PorterDuff.Mode.DST_ATOP, false);
        tmpBottomLeft = prepareBottomLeft(bmpTmp, 3, frmColor, currentCanvas, PorterDuff.Mode.DST_ATOP, false);

        // Each edge helper skips its side when the two corners along it already meet or overlap.
        handleTop(bmpTmp, 4, frmColor, c, currentCanvas, tmpTopLeft, tmpTopRight, PorterDuff.Mode.DST_ATOP, false);
        handleRight(bmpTmp, 5, frmColor, c, currentCanvas, tmpTopRight, tmpBottomRight, PorterDuff.Mode.DST_ATOP, false);
        handleBottom(bmpTmp, 6, frmColor, c, currentCanvas, tmpBottomLeft, tmpBottomRight, PorterDuff.Mode.DST_ATOP, false);
        handleLeft(bmpTmp, 7, frmColor, c, currentCanvas, tmpTopLeft, tmpBottomLeft, PorterDuff.Mode.DST_ATOP, false);

        //Draw bitmaps onto button bitmap.
        c.drawBitmap(tmpTopLeft, 0, 0, null);
        c.drawBitmap(tmpTopRight, bmpTmp.getWidth() - tmpTopRight.getWidth(), 0, null);
        c.drawBitmap(tmpBottomLeft, 0, bmpTmp.getHeight() - tmpBottomLeft.getHeight(), null);
        c.drawBitmap(tmpBottomRight, bmpTmp.getWidth() - tmpBottomRight.getWidth(),
                bmpTmp.getHeight() - tmpBottomRight.getHeight(), null);
    }
}
