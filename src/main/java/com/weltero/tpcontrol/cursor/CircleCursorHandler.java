/*
 * Draws one cursor bitmap tinted with the button's cursor colour, scaled by that colour's alpha,
 * at a position derived from range steps. Both x and y are divided by the same number of steps,
 * taken from the button's range. getcBitmap caches the resources[0] bitmap behind a weak reference
 * and reloads it when cleared, so setResources must come first.
 */
package com.weltero.tpcontrol.cursor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.Button;

import java.lang.ref.WeakReference;

public class CircleCursorHandler implements CursorHandler {
    private int[] resources;
    private WeakReference<Bitmap> cBitmapPtr = null;

    @Override
    public void handle(Bitmap data, Button button, int x, int y) {
        Canvas canvas = new Canvas(data);
        Paint paint = new Paint();
        // Each pixel's RGB becomes the cursor colour, and source alpha is scaled by the colour's
        // alpha over 255. For example, a colour alpha of 128 draws the cursor at about half its
        // own opacity.
        float[] matrix = Helper.getColorMatrixByColor(button.getCursorColor());
        ColorMatrix saturation = new ColorMatrix(matrix);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(saturation);
        paint.setColorFilter(colorFilter);
        // Steps between the range ends; at least 1, so the integer divisions below can't throw.
        int numberOfPositions = Math.max(1, button.getRangeHigh() - button.getRangeLow());

        // integer division: the cursor snaps to whole pixels
        float left = (data.getWidth() - getcBitmap().getWidth()) * x / numberOfPositions;
        // Example: 50 px tall, 10 px cursor, range 0..4: y = 2 gives top 40 * 2 / 4 = 20.
        float top = (data.getHeight() - getcBitmap().getHeight()) * y / numberOfPositions;
        // Mirrors within the image: on a 50 px width with a 10 px cursor, left 5 becomes 50 - 15 =
        // 35.
        if (button.getRangeInvert()) {
            left = ((float) data.getWidth()) - (left + ((float) getcBitmap().getWidth()));
        }
        if (button.getRangeAUXInvert()) {
            top = ((float) data.getHeight()) - (top + ((float) getcBitmap().getHeight()));
        }
        // These checks keep a 2 px margin on every side. The upper clamps come last, so they win
        // on an image too small for both.
        if (left < 2.0f) {
            left = 2.0f;
        }
        if (top < 2.0f) {
            top = 2.0f;
        }
        if (left > ((float) ((data.getWidth() - getcBitmap().getWidth()) - 2))) {
            left = (float) ((data.getWidth() - getcBitmap().getWidth()) - 2);
        }
        if (top > ((float) ((data.getHeight() - getcBitmap().getHeight()) - 2))) {
            top = (float) ((data.getHeight() - getcBitmap().getHeight()) - 2);
        }


        canvas.drawBitmap(getcBitmap(), left, top, paint);
    }

    /**
     * Returns the cached bitmap, reloading resources[0] when the weak reference is empty or
     * cleared.
     */
    public Bitmap getcBitmap() {
        Bitmap cBitmap = null;
        if (cBitmapPtr != null) {
            cBitmap = cBitmapPtr.get();
        }
        if (cBitmap == null) {
            cBitmap = ResourceManager.getInstance().getBitmap(resources[0]);
            cBitmapPtr = new WeakReference<Bitmap>(cBitmap);
        }
        return cBitmap;
    }

    @Override
    public void setResources(int[] resources) {
        this.resources = resources;
    }

    @Override
    public int getCursorWidth() {
        return getcBitmap().getWidth();
    }

    @Override
    public int getCursorHeight() {
        return getcBitmap().getHeight();
    }
}
