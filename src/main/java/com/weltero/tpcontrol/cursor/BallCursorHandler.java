/*
 * Draws a two-layer cursor. The resources[1] bitmap is tinted with the button's cursor colour at
 * its own alpha and drawn first, then the resources[0] bitmap is painted white at the same spot on
 * top. Position comes from range steps, and both sizing and clamping use the resources[1] bitmap
 * alone. Each bitmap sits behind its own weak reference and is reloaded from ResourceManager on
 * demand, so setResources must supply at least two ids before use.
 */
package com.weltero.tpcontrol.cursor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.Button;

import java.lang.ref.WeakReference;

public class BallCursorHandler implements CursorHandler {
    private int[] resources;
    /**
     * Weak caches for the top layer (b0) and the tinted base layer (b1); both are reloaded when
     * cleared.
     */
    private WeakReference<Bitmap> b0Ptr = null;
    private WeakReference<Bitmap> b1Ptr = null;

    @Override
    public void handle(Bitmap data, Button button, int x, int y) {
        // integer division: the cursor snaps to whole pixels
        float left = (data.getWidth() - getB1().getWidth()) * x / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        float top = (data.getHeight() - getB1().getHeight()) * y / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        // Mirrors within the image: on an 80 px width with a 16 px cursor, left 10 becomes 80 -
        // (16 + 10) = 54.
        if (button.getRangeInvert()) {
            left = ((float) data.getWidth()) - (((float) getB1().getWidth()) + left);
        }
        if (button.getRangeAUXInvert()) {
            top = ((float) data.getHeight()) - (((float) getB1().getHeight()) + top);
        }
        // These checks keep a 2 px margin on every side. The upper clamps run last, so they win
        // when the image is too small for both.
        if (left < 2.0f) {
            left = 2.0f;
        }
        if (top < 2.0f) {
            top = 2.0f;
        }
        if (left > ((float) ((data.getWidth() - getB1().getWidth()) - 2))) {
            left = (float) ((data.getWidth() - getB1().getWidth()) - 2);
        }
        if (top > ((float) ((data.getHeight() - getB1().getHeight()) - 2))) {
            top = (float) ((data.getHeight() - getB1().getHeight()) - 2);
        }

        Canvas canvas = new Canvas(data);
        Paint paint = new Paint();

        // The opaque matrix gives every pixel the cursor colour's RGB, with alpha equal to the
        // source pixel's alpha, so the colour's own alpha is ignored.
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(new ColorMatrix(Helper.getOpaqueColorMatrixByColor(button.getCursorColor())));
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(getB1(), left, top, paint);

        // The second layer is forced to white and drawn after the first, so b0 shows over the
        // tinted b1.
        colorFilter = new ColorMatrixColorFilter(new ColorMatrix(Helper.getOpaqueColorMatrixByColor(Color.WHITE)));
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(getB0(), left, top, paint);
    }

    /**
     * Lazily loads resources[0] and rewraps it whenever the weak reference has been cleared.
     */
    public Bitmap getB0() {
        Bitmap b0 = null;
        if (b0Ptr != null) {
            b0 = b0Ptr.get();
        }
        if (b0 == null) {
            b0 = ResourceManager.getInstance().getBitmap(resources[0]);
            b0Ptr = new WeakReference<Bitmap>(b0);
        }
        return b0;
    }

    /**
     * Same caching as getB0, but for resources[1].
     */
    public Bitmap getB1() {
        Bitmap b1 = null;
        if (b1Ptr != null) {
            b1 = b1Ptr.get();
        }
        if (b1 == null) {
            b1 = ResourceManager.getInstance().getBitmap(resources[1]);
            b1Ptr = new WeakReference<Bitmap>(b1);
        }
        return b1;
    }

    @Override
    public void setResources(int[] resources) {
        this.resources = resources;
    }

    @Override
    public int getCursorWidth() {
        // The cursor size is that of b1, the bitmap that also drives placement and clamping.
        return getB1().getWidth();
    }

    @Override
    public int getCursorHeight() {
        return getB1().getHeight();
    }

}
