/*
 * Assembles a border from eight untinted images taken by index from getResources(), in the order
 * listed in the comment after the class. The edges are tiled first and the four corners are drawn
 * over them.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.State;

/**
 * User can specify 8 custom images to assemble the border from.
 */
public class CustomBorderHandler extends BorderHandler {
    private static final String TAG = CustomBorderHandler.class.getSimpleName();

    @Override
    public void handle(Context context, Bitmap button, State state, int color) {
        Canvas canvasButton = new Canvas(button);

        // Corner bitmaps are used straight from ResourceManager and are only read, never drawn
        // into.
        Bitmap topLeft = ResourceManager.getInstance().getBitmap(getResources()[7]);
        Bitmap topRight = ResourceManager.getInstance().getBitmap(getResources()[1]);
        Bitmap bottomLeft = ResourceManager.getInstance().getBitmap(getResources()[5]);
        Bitmap bottomRight = ResourceManager.getInstance().getBitmap(getResources()[3]);

        // Edges are tiled only when the corners leave a gap. If the two top corners together are
        // as wide as the button or wider, top and bottom get no tiles.
        int w = button.getWidth()-(topRight.getWidth()+topLeft.getWidth());
        if (w > 0) {
            Bitmap top = ResourceManager.getInstance().getBitmap(getResources()[0]);
            Bitmap bottom = ResourceManager.getInstance().getBitmap(getResources()[4]);
            // Tiles step by the top image's width, starting at the top-left corner's right side.
            // The last tile may run past the gap and is covered by the corner drawn later.
            // Example: width 100, corners 20 each and a top image 25 wide give tiles at 20, 45 and
            // 70, the last ending at 95 under the top-right corner. Bottom tiles reuse the same
            // positions, which are based on the top corners' widths.
            for (int i = topLeft.getWidth(); i < button.getWidth()-topRight.getWidth(); i+=top.getWidth()) {
                canvasButton.drawBitmap(top, i, 0, null);
                canvasButton.drawBitmap(bottom, i, button.getHeight()-bottom.getHeight(), null);
            }
        }

        int h = button.getHeight()-(bottomLeft.getHeight()+topLeft.getHeight());
        if (h > 0) {
            Bitmap left = ResourceManager.getInstance().getBitmap(getResources()[6]);
            Bitmap right = ResourceManager.getInstance().getBitmap(getResources()[2]);
            // Side tiles step by the left image's height, from the top-left corner's bottom to the
            // bottom-left corner's top. The right column uses the same positions.
            for (int i = topLeft.getHeight(); i < button.getHeight()-bottomLeft.getHeight(); i+=left.getHeight()) {
                canvasButton.drawBitmap(left, 0, i, null);
                canvasButton.drawBitmap(right, button.getWidth()-right.getWidth(), i, null);
            }
        }

        // Corners go last so they hide any tile overlap at the ends of each edge.
        canvasButton.drawBitmap(topLeft, 0, 0, null);
        canvasButton.drawBitmap(topRight, button.getWidth()-topRight.getWidth(), 0, null);
        canvasButton.drawBitmap(bottomLeft, 0, button.getHeight()-bottomLeft.getHeight(), null);
        canvasButton.drawBitmap(bottomRight, button.getWidth()-bottomRight.getWidth(),
                button.getHeight()-bottomRight.getHeight(), null);
    }
}

/*
8 images: top, topRight, right, bottomRight, bottom, bottomLeft, left, topLeft
 */
