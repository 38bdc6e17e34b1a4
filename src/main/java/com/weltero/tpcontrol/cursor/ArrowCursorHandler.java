/*
 * Draws one cursor bitmap onto a button image with no colour filter, at a position scaled from
 * range steps. Each size lookup and the draw call getcBitmap, which reloads resources[0] through
 * ResourceManager whenever its weak reference is empty or cleared. setResources must therefore run
 * before the first handle or size query, or resources is still null.
 */
package com.weltero.tpcontrol.cursor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.Button;

import java.lang.ref.WeakReference;

public class ArrowCursorHandler implements CursorHandler {
    private int[] resources;
    /**
     * Weak, so the cursor bitmap can be collected between draws; it stays null until the first
     * getcBitmap call.
     */
    private WeakReference<Bitmap> cBitmapPtr = null;

    @Override
    public void handle(Bitmap data, Button button, int x, int y) {
        Canvas canvas = new Canvas(data);
        Paint paint = new Paint();

        // integer division: the cursor snaps to whole pixels
        float left = (data.getWidth() - getcBitmap().getWidth()) * x / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        // Example: 100 px wide, 20 px cursor, range 0..9 gives 9 steps; x = 9 puts left at 80
        // * 9 / 9 = 80, the right edge.
        float top = (data.getHeight() - getcBitmap().getHeight()) * y / Math.max(1, button.getRangeHigh() - button.getRangeLow());
        // Inverting mirrors the position within the image: in the 100 px example, left 80 becomes
        // 100 - (80 + 20) = 0.
        if (button.getRangeInvert()) {
            left = ((float) data.getWidth()) - (left + ((float) getcBitmap().getWidth()));
        }
        if (button.getRangeAUXInvert()) {
            top = ((float) data.getHeight()) - (top + ((float) getcBitmap().getHeight()));
        }
        // The next four checks keep a 2 px margin on each side. The upper clamps run last, so on
        // an image less than the cursor size plus 4 px they win and the result can fall below 2.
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
     * Returns the cached bitmap, loading resources[0] again and wrapping it in a new weak
     * reference when it was never loaded or has been collected.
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
