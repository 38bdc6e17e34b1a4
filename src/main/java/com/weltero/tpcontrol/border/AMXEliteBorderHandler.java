/*
 * Draws a stretchable frame onto a button bitmap from eight tiles, looked up through
 * ResourceManager by the ids in getResources(): four corners at their native size and four edges
 * stretched to span the gaps between them. Each tile is first tinted in its own bitmap with the
 * border colour, then drawn onto the button. One Canvas does both jobs by switching its target.
 * The corners must be made before the edges, because each edge takes its scale and offset from the
 * corner bitmaps.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.State;

/**
 * AMX - Elite border handler
 *
 */
public class AMXEliteBorderHandler extends BorderHandler {

    /**
     * Expects at least eight resource ids, ordered top-left, top-right, bottom-right and
     * bottom-left corners, then the top, right, bottom and left edges; tmpBtn is drawn on in
     * place.
     */
    @Override
    public void handle(Context ctx, Bitmap tmpBtn, State currentState, int borderColor) {
        // Each tile points this Canvas at itself to be tinted and then back at tmpBtn to be drawn,
        // so each setBitmap pair must keep that order.
        Canvas c = new Canvas();
        Paint p = new Paint();

        Bitmap tmpCorner = ResourceManager.getInstance().getBitmap(getResources()[0]);
        Bitmap resizedTopLeft;

        Matrix m = new Matrix();
        // A 1:1 scale is the identity, so the corner keeps the resource's own size.
        m.setScale(1, 1);

        resizedTopLeft = ResourceManager.getInstance().createBitmap(tmpCorner, 0, 0,
                tmpCorner.getWidth(), tmpCorner.getHeight(), m, true);

        c.setBitmap(resizedTopLeft);
        // DST_ATOP keeps the tile's own pixels on top of the colour, so borderColor shows only
        // where the tile is not opaque.
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        c.drawBitmap(resizedTopLeft, 0, 0, p);

        tmpCorner = ResourceManager.getInstance().getBitmap(getResources()[1]);
        Bitmap resizedTopRight;

        m = new Matrix();
        m.setScale(1, 1);

        resizedTopRight = ResourceManager.getInstance().createBitmap(tmpCorner, 0, 0,
                tmpCorner.getWidth(), tmpCorner.getHeight(),
                m, true);

        c.setBitmap(resizedTopRight);
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        // The corner is right-aligned: x is the button width minus the corner width, so a 10 px
        // corner on a 100 px button lands at x = 90.
        c.drawBitmap(resizedTopRight, tmpBtn.getWidth() - resizedTopRight.getWidth(), 0, p);

        tmpCorner = ResourceManager.getInstance().getBitmap(getResources()[2]);
        Bitmap resizedBottomRight;

        m = new Matrix();
        m.setScale(1, 1);

        resizedBottomRight = ResourceManager.getInstance().createBitmap(tmpCorner, 0, 0,
                tmpCorner.getWidth(), tmpCorner.getHeight(),
                m, true);

        c.setBitmap(resizedBottomRight);
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        c.drawBitmap(resizedBottomRight, tmpBtn.getWidth() - resizedBottomRight.getWidth(), tmpBtn.getHeight() - resizedBottomRight.getHeight(), p);

        tmpCorner = ResourceManager.getInstance().getBitmap(getResources()[3]);
        Bitmap resizedBottomLeft;

        m = new Matrix();
        m.setScale(1, 1);

        resizedBottomLeft = ResourceManager.getInstance().createBitmap(tmpCorner, 0, 0,
                tmpCorner.getWidth(), tmpCorner.getHeight(),
                m, true);

        c.setBitmap(resizedBottomLeft);
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        c.drawBitmap(resizedBottomLeft, 0, tmpBtn.getHeight() - resizedBottomLeft.getHeight(), p);

        Bitmap tmpTop = ResourceManager.getInstance().getBitmap(getResources()[4]);
        Bitmap resizedTop;

        int width = tmpTop.getWidth();
        int height = tmpTop.getHeight();

        // The top edge fills the gap between the two top corners. A 100 px button with 10 px and
        // 12 px corners and a 4 px tile gives (100 - 22) / 4 = 19.5, so the tile is stretched to
        // 78 px. The scale is positive only when the corners together are narrower than the
        // button.
        float widthScale = (float) (tmpBtn.getWidth() - (resizedTopLeft.getWidth() + resizedTopRight.getWidth())) / (float) width;

        Matrix topScale = new Matrix();
        topScale.postScale(widthScale, 1);

        resizedTop = ResourceManager.getInstance().createBitmap(tmpTop, 0, 0, width, height, topScale, true);

        c.setBitmap(resizedTop);
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        c.drawBitmap(resizedTop, resizedTopLeft.getWidth(), 0, p);

        Bitmap tmpRight = ResourceManager.getInstance().getBitmap(getResources()[5]);
        Bitmap resizedRight;

        width = tmpRight.getWidth();
        height = tmpRight.getHeight();

        // The right edge is stretched vertically to span the space between the top-right and
        // bottom-right corners, and it starts just below the top-right corner.
        float heightScale = (float) (tmpBtn.getHeight() - (resizedTopRight.getHeight() + resizedBottomRight.getHeight())) / (float) height;

        Matrix rightScale = new Matrix();
        rightScale.postScale(1, heightScale);

        resizedRight = ResourceManager.getInstance().createBitmap(tmpRight, 0, 0, width, height, rightScale, true);

        c.setBitmap(resizedRight);
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        c.drawBitmap(resizedRight, tmpBtn.getWidth() - resizedRight.getWidth(), resizedTopRight.getHeight(), p);

        Bitmap tmpBottom = ResourceManager.getInstance().getBitmap(getResources()[6]);
        Bitmap resizedBottom;

        width = tmpBottom.getWidth();
        height = tmpBottom.getHeight();

        // The bottom edge measures its gap against the bottom corners, not the top ones, so it
        // still meets corners whose widths differ.
        widthScale = (float) (tmpBtn.getWidth() - (resizedBottomLeft.getWidth() + resizedBottomRight.getWidth())) / (float) width;

        Matrix bottomScale = new Matrix();
        bottomScale.postScale(widthScale, 1);

        resizedBottom = ResourceManager.getInstance().createBitmap(tmpBottom, 0, 0, width, height, bottomScale, true);

        c.setBitmap(resizedBottom);
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        c.drawBitmap(resizedBottom, resizedBottomLeft.getWidth(), tmpBtn.getHeight() - resizedBottom.getHeight(), p);

        Bitmap tmpLeft = ResourceManager.getInstance().getBitmap(getResources()[7]);
        Bitmap resizedLeft;

        width = tmpLeft.getWidth();
        height = tmpLeft.getHeight();

        heightScale = (float) (tmpBtn.getHeight() - (resizedTopLeft.getHeight() + resizedBottomLeft.getHeight())) / (float) height;

        Matrix leftScale = new Matrix();
        leftScale.postScale(1, heightScale);

        resizedLeft = ResourceManager.getInstance().createBitmap(tmpLeft, 0, 0, width, height, leftScale, true);

        c.setBitmap(resizedLeft);
        c.drawColor(borderColor, PorterDuff.Mode.DST_ATOP);
        c.setBitmap(tmpBtn);
        c.drawBitmap(resizedLeft, 0, resizedTopLeft.getHeight(), p);
    }

}
