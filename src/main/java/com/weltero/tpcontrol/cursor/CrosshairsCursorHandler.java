/*
 * Draws one cursor bitmap recoloured with the button's cursor colour, using its own matrix that
 * multiplies source alpha by 255 over the colour's alpha. Placement from range steps follows the
 * other handlers. Clamping differs only in its margins: 3 px at the sides and 2 px at top and
 * bottom. The bitmap comes from resources[0] through a weak-reference cache filled by getcBitmap.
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

public class CrosshairsCursorHandler implements CursorHandler {
    private int[] resources;
    private WeakReference<Bitmap> cBitmapPtr = null;

    @Override
    public void handle(Bitmap data, Button button, int x, int y) {
        Canvas canvas = new Canvas(data);
        Paint paint = new Paint();
        int cursorColor = button.getCursorColor();
        float r = Color.red(cursorColor);
        float g = Color.green(cursorColor);
        float b = Color.blue(cursorColor);
        // Stays 0 for a fully transparent colour, which avoids dividing by zero and makes every
        // drawn pixel's alpha 0.
        float mult = 0;
        int alpha = Color.alpha(cursorColor);

        // Example: alpha 255 gives mult 1, and alpha 51 gives 5. A lower colour alpha therefore
        // raises the drawn alpha instead of lowering it.
        if (alpha != 0) {
            mult = 255f / alpha;
        }
        // The first three rows output the colour's red, green and blue as constants, regardless of
        // the source pixel. The last row outputs mult times the source alpha.
        float[] matrix =
                {
                        0, 0, 0, 0, r,
                        0, 0, 0, 0, g,
                        0, 0, 0, 0, b,
                        0, 0, 0, mult, 0
                };


        ColorMatrix saturation = new ColorMatrix(matrix);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(saturation);
        paint.setColorFilter(colorFilter);
        // integer division: the cursor snaps to whole pixels
        float left = (data.getWidth() - getcBitmap().getWidth()) * x / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        float top = (data.getHeight() - getcBitmap().getHeight()) * y / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        // Mirrors within the image: on a 100 px width with a 20 px cursor, left 10 becomes 100 -
        // 30 = 70.
        if (button.getRangeInvert()) {
            left = ((float) data.getWidth()) - (left + ((float) getcBitmap().getWidth()));
        }
        if (button.getRangeAUXInvert()) {
            top = ((float) data.getHeight()) - (top + ((float) getcBitmap().getHeight()));
        }
        // The margin is 3 px at the sides and 2 px at top and bottom. The upper clamps come last,
        // so they win when the image is too small for both.
        if (left < 3.0f) {
            left = 3.0f;
        }
        if (top < 2.0f) {
            top = 2.0f;
        }
        if (left > ((float) ((data.getWidth() - getcBitmap().getWidth()) - 3))) {
            left = (float) ((data.getWidth() - getcBitmap().getWidth()) - 3);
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
