/*
 * Draws one cursor bitmap from resources[0] with no colour filter, at a position scaled from range
 * steps. Clamping keeps a 3 px margin at the sides and 2 px at top and bottom. getcBitmap reloads
 * the bitmap through ResourceManager whenever its weak reference is empty or cleared. Every size
 * lookup and the draw call it, so setResources must come first.
 */
package com.weltero.tpcontrol.cursor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.Button;

import java.lang.ref.WeakReference;

public class MetalCursorHandler implements CursorHandler {
    private int[] resources;
    /**
     * Weak cache of the cursor bitmap; it stays null until the first getcBitmap call.
     */
    private WeakReference<Bitmap> cBitmapPtr = null;

    @Override
    public void handle(Bitmap data, Button button, int x, int y) {
        Canvas canvas = new Canvas(data);
        Paint paint = new Paint();
        // integer division: the cursor snaps to whole pixels
        float left = (data.getWidth() - getcBitmap().getWidth()) * x / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        // Example: 60 px tall, 12 px cursor, range 0..3 gives 3 steps; y = 3 puts top at 48 *
        // 3 / 3 = 48, the bottom edge.
        float top = (data.getHeight() - getcBitmap().getHeight()) * y / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        // Horizontal inversion works the same way with width: on a 100 px image with a 20 px
        // cursor, left 10 becomes 70.
        if (button.getRangeInvert()) {
            left = ((float) data.getWidth()) - (left + ((float) getcBitmap().getWidth()));
        }
        if (button.getRangeAUXInvert()) {
            // Inverting mirrors within the image: top 48 becomes 60 - 60 = 0.
            top = ((float) data.getHeight()) - (top + ((float) getcBitmap().getHeight()));
        }
        // In the example, the inverted top of 0 is raised to 2 here, and the upper limit of 60 -
        // 12 - 2 = 46 leaves it alone. The upper clamps run last, so they win on an image too
        // small for both margins.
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
     * Returns the cached bitmap, reloading resources[0] and rewrapping it when the weak reference
     * is empty or cleared.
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
