/*
 * Draws a border onto a button bitmap from eight images picked by index from getResources(). The
 * four corner images are loaded first, then clipped against the button bitmap with
 * DrawHelper.clipToMask and tinted with the border color. The inherited edge helpers draw the four
 * sides, and the corners are painted last. The four prepare methods replace the inherited ones and
 * differ only in which corner of the button the clip rectangle is anchored to. One scratch Canvas
 * is shared by every step and rebound to each bitmap before tinting, so no step may rely on the
 * bitmap it pointed at before.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

/**
 * Creates a cursor with the specified color.
 */
public class CursorWithHoleHandler extends BorderHandler {
    /**
     * Corners are prepared before the edges because each edge helper receives the two corner
     * bitmaps that bound it. SRC_ATOP tints only pixels the image already covers, so transparent
     * areas stay transparent.
     */
    @Override
    public void handle(Context context, Bitmap button, State state, int color) {
        Canvas canvasButton = new Canvas(button);
        Canvas canvasCurrent = new Canvas();

        Bitmap topLeft = prepareTopLeft(button, 7, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
        Bitmap bottomLeft = prepareBottomLeft(button, 5, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
        Bitmap topRight = prepareTopRight(button, 1, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
        Bitmap bottomRight = prepareBottomRight(button, 3, color, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);

        handleTop(button, 0, color, canvasButton, canvasCurrent, topLeft, topRight, PorterDuff.Mode.SRC_ATOP, true);
        handleBottom(button, 4, color, canvasButton, canvasCurrent, bottomLeft, bottomRight, PorterDuff.Mode.SRC_ATOP, true);
        handleLeft(button, 6, color, canvasButton, canvasCurrent, topLeft, bottomLeft, PorterDuff.Mode.SRC_ATOP, true);
        handleRight(button, 2, color, canvasButton, canvasCurrent, topRight, bottomRight, PorterDuff.Mode.SRC_ATOP, true);

        // Corners are drawn after the edges so they cover any edge pixels reaching into the corner
        // areas. The right and bottom corners are offset by their own size so they sit flush with
        // the button's far edges.
        canvasButton.drawBitmap(topLeft, 0, 0, null);
        canvasButton.drawBitmap(topRight, button.getWidth()-topRight.getWidth(), 0, null);
        canvasButton.drawBitmap(bottomLeft, 0, button.getHeight()-bottomLeft.getHeight(), null);
        canvasButton.drawBitmap(bottomRight, button.getWidth()-bottomRight.getWidth(),
                button.getHeight()-bottomRight.getHeight(), null);
    }

    /**
     * Clips the top-left corner image against the button region at the origin. The clip size is
     * the smaller of image and button in each dimension, so a 30x30 image on a 20x40 button clips
     * a 20x30 area.
     */
    @Override
    protected Bitmap prepareTopLeft(Bitmap button, int idx, int color, Canvas canvasCurrent, PorterDuff.Mode mode, boolean clip) {
        Bitmap topLeft = ResourceManager.getInstance().copy(ResourceManager.getInstance().getBitmap(getResources()[idx]));
        if (clip) {
            DrawHelper.clipToMask(topLeft, 0, 0, button, 0, 0,
                    topLeft.getWidth() < button.getWidth() ? topLeft.getWidth() : button.getWidth(),
                    topLeft.getHeight() < button.getHeight() ? topLeft.getHeight() : button.getHeight(),
                    10);
        }
        // The shared canvas is rebound to this corner only after clipping, so the tint is applied
        // to the clipped result.
        canvasCurrent.setBitmap(topLeft);
        canvasCurrent.drawColor(color, mode);
        return topLeft;
    }

    /**
     * Anchors the clip rectangle to the button's top-right corner. With a button 40 wide and an
     * image 12 wide, dw is 28, so image columns 0..11 are matched to button columns 28..39. With
     * an image 50 wide, dw is -10, so sx 10 skips the image's left 10 columns and the remaining 40
     * line up with the button from x 0. Equal widths take the else branch with both offsets 0.
     */
    @Override
    protected Bitmap prepareTopRight(Bitmap button, int idx, int color, Canvas canvasCurrent, PorterDuff.Mode mode, boolean clip) {
        Bitmap topRight = ResourceManager.getInstance().copy(ResourceManager.getInstance().getBitmap(getResources()[idx]));
        if (clip) {
            int sh = topRight.getHeight() < button.getHeight() ? topRight.getHeight() : button.getHeight();
            int dx, sx, bw;
            int dw = button.getWidth()-topRight.getWidth();
            if (dw > 0) { //image narrower than button
                bw = topRight.getWidth();
                dx = dw;
                sx = 0;
            } else { //image wider than button
                bw = button.getWidth();
                dx = 0;
                sx = -dw;
            }
            DrawHelper.clipToMask(topRight, sx, 0, button, dx, 0, bw, sh, 10);
        }
        canvasCurrent.setBitmap(topRight);
        canvasCurrent.drawColor(color, mode);
        return topRight;
    }

    /**
     * Uses the same scheme vertically, anchored to the bottom. A button 30 high and an image 8
     * high give dy 22; an image 36 high gives sy 6 and bh 30. Width is clipped from the left, as
     * in prepareTopLeft.
     */
    @Override
    protected Bitmap prepareBottomLeft(Bitmap button, int idx, int color, Canvas canvasCurrent, PorterDuff.Mode mode, boolean clip) {
        Bitmap bottomLeft = ResourceManager.getInstance().copy(ResourceManager.getInstance().getBitmap(getResources()[idx]));
        if (clip) {
            int sw = bottomLeft.getWidth() < button.getWidth() ? bottomLeft.getWidth() : button.getWidth();
            int dy, sy, bh;
            int dh = button.getHeight()-bottomLeft.getHeight();
            if (dh > 0) { //image shorter than button
                bh = bottomLeft.getHeight();
                dy = dh;
                sy = 0;
            } else { //image higher than button
                bh = button.getHeight();
                dy = 0;
                sy = -dh;
            }
            DrawHelper.clipToMask(bottomLeft, 0, sy, button, 0, dy, sw, bh, 11);
        }
        canvasCurrent.setBitmap(bottomLeft);
        canvasCurrent.drawColor(color, mode);
        return bottomLeft;
    }

    /**
     * Combines both anchorings, so the clip rectangle sits in the button's bottom-right corner.
     * With a 40x30 button and a 12x36 image, this gives dx 28, sx 0, bw 12, and dy 0, sy 6, bh 30.
     */
    @Override
    protected Bitmap prepareBottomRight(Bitmap button, int idx, int color, Canvas canvasCurrent, PorterDuff.Mode mode, boolean clip) {
        Bitmap bottomRight = ResourceManager.getInstance().copy(ResourceManager.getInstance().getBitmap(getResources()[idx]));
        if (clip) {
            int dx, sx, bw, dy, sy, bh;
            int dw = button.getWidth()-bottomRight.getWidth();
            if (dw > 0) { //image is narrower than button
                bw = bottomRight.getWidth();
                dx = dw;
                sx = 0;
            } else { //image is wider than button
                bw = button.getWidth();
                dx = 0;
                sx = -dw;
            }
            int dh = button.getHeight()-bottomRight.getHeight();
            if (dh > 0) { //image is lower than button
                bh = bottomRight.getHeight();
                dy = dh;
                sy = 0;
            } else { //image is higher than button
                bh = button.getHeight();
                dy = 0;
                sy = -dh;
            }
            DrawHelper.clipToMask(bottomRight, sx, sy, button, dx, dy, bw, bh, 11);
        }
        canvasCurrent.setBitmap(bottomRight);
        canvasCurrent.drawColor(color, mode);
        return bottomRight;
    }
}
