/*
 * Draws a button's cursor at the position given by its level (horizontal) and aux level
 * (vertical). Both levels are mapped from the model's range into pixel bounds that keep the cursor
 * inside the border fill. A colour-tinted mask is drawn first, then the plain cursor image on top.
 */
package com.weltero.tpcontrol.tp4.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Cursor;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.utils.LevelHelper;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;

public final class CursorRenderer {

    private final Paint paint = new Paint();

    private final ResourceManager resourceManager;

    /**
     * Create new cursor renderer.
     */
    public CursorRenderer(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Render cursor relative to passed values.
     *
     * @param canvas canvas in which cursor should be rendered
     * @param model model that cursor belongs to
     * @param level level of model
     * @param aux second level of coordinates
     */
    public void render(Canvas canvas, ButtonModel model, float level, float aux) {
        Cursor cursor = model.getCursor();
        if (cursor != null) {
            Bitmap mask = resourceManager.getAssetImage(cursor.maskRes);
            Bitmap resource = resourceManager.getAssetImage(cursor.res);
            Border border = model.getCurrentState().getBorder();
            int rangeLow = model.getRangeLow();
            int rangeHigh = model.getRangeHigh();
            int width = model.getWidth();
            int height = model.getHeight();
            int cursorHalfWidth = cursor.width / 2;
            int cursorWidth = cursor.width;
            int cursorHalfHeight = cursor.height / 2;
            int cursorHeight = cursor.height;
            int rangeInvert = model.isRangeInvert() ? 1 : 0;
            int rangeAuxInvert = model.isRangeAuxInvert() ? 1 : 0;

            int bFillTop = border == null ? 0 : border.fillTop;
            int bFillBottom = border == null ? 0 : border.fillBottom;
            int bFillLeft = border == null ? 0 : border.fillLeft;
            int bFillRight = border == null ? 0 : border.fillRight;
            // Bounds for the cursor centre: width 200, fills of 10 and cursor width 20 give minW
            // 20 and maxW 180, so at the range ends the cursor spans 10..190. Level 50 in range
            // 0..100 maps to 100, the middle.
            int maxW = Math.max(width - bFillRight - cursorWidth + cursorHalfWidth, 0);
            int minW = Math.min(bFillLeft + cursorHalfWidth, width);
            int maxH = Math.max(height - bFillBottom - cursorHeight + cursorHalfHeight, 0);
            int minH = Math.min(bFillTop + cursorHalfHeight, height);
            int offsetHor = LevelHelper.scaleLevelToValueRange(level, rangeLow, rangeHigh, minW, maxW, rangeInvert == 1);
            int offsetVer = LevelHelper.scaleLevelToValueRange(aux, rangeLow, rangeHigh, minH, maxH, rangeAuxInvert == 1);
            // Moves from the centre to the top-left corner, where the bitmaps are drawn.
            offsetHor -= cursorHalfWidth;
            offsetVer -= cursorHalfHeight;
            // Save and restore keep the translation from affecting later drawing on this canvas.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(offsetHor, offsetVer);
            if (mask != null) {
                // Only the mask is tinted; the filter is cleared so the cursor image is untinted
                // and the shared paint starts clean on the next call.
                paint.setColorFilter(resourceManager.getColorFilter(model.getCursorColor()));
                canvas.drawBitmap(mask, 0, 0, paint);
                paint.setColorFilter(null);
            }
            if (resource != null) {
                canvas.drawBitmap(resource, 0, 0, paint);
            }
            canvas.restore();
        }
    }

}
