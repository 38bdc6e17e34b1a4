/*
 * Paints a frame with a bottom but no top onto the given bitmap: two bottom corners, a bottom edge
 * stretched between them, and left and right strips stretched from the top down to where the
 * bottom-left corner starts. The five pieces come from ResourceManager by index. Each is tinted
 * with the requested color through SRC_ATOP on a scratch Canvas, then drawn through a Canvas that
 * wraps bmp. The corners are drawn last so they overlap the ends of the edge and strips.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

public class MenuTopBorderHandler extends BorderHandler {

    private final static String TAG = PopupBorderHandler.class.getSimpleName();

    @Override
    public void handle(Context context, Bitmap bmp, State state, int color) {
        Canvas canvas = new Canvas(bmp);
        Canvas currentCanvas = new Canvas();

        // tempMatrix2 stays identity until the bottom edge is built, where postScale turns it into
        // a purely horizontal stretch.
        Matrix tempMatrix2 = new Matrix();
        tempMatrix2.setScale(1.0f, 1.0f);

        //Bottom left corner components
        Bitmap bottomLeftBmp = ResourceManager.getInstance().getBitmap(getResources()[4]);

        Matrix tempMatrix = new Matrix();
        tempMatrix.setScale(1.0f, 1.0f);
        bottomLeftBmp = ResourceManager.getInstance().createBitmap(bottomLeftBmp, 0, 0, bottomLeftBmp.getWidth(), bottomLeftBmp.getHeight(), tempMatrix, true);

        //Clip to mask
        int bmpWidth = bottomLeftBmp.getWidth() < bmp.getWidth() ? bottomLeftBmp.getWidth() : bmp.getWidth();
        int bmpHeight = bottomLeftBmp.getHeight() < bmp.getHeight() ? bottomLeftBmp.getHeight() : bmp.getHeight();

        // Bottom-aligns the corner with bmp. With bmp 30 high and a 50-high corner, rows from y 20
        // onward map to y 0 of bmp over 30 rows. If bmp is taller, the whole corner lands at bmp
        // height minus 50.
        DrawHelper.clipToMask(
                bottomLeftBmp,
                0,
                bmp.getHeight() > bottomLeftBmp.getHeight() ? 0 : bottomLeftBmp.getHeight() - bmp.getHeight(),
                bmp,
                0,
                bmp.getHeight() > bottomLeftBmp.getHeight() ? bmp.getHeight() - bottomLeftBmp.getHeight() : 0,
                bmpWidth,
                bmpHeight,
                0
        );

        currentCanvas.setBitmap(bottomLeftBmp);
        currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

        //Bottom right corner components
        tempMatrix = new Matrix();
        tempMatrix.setScale(1.0f, 1.0f);
        // Index 1 supplies the bottom-right corner, unlike the left corner at index 4.
        Bitmap bottomRightBmp = ResourceManager.getInstance().getBitmap(getResources()[1]);
        bottomRightBmp = ResourceManager.getInstance().createBitmap(bottomRightBmp, 0, 0, bottomRightBmp.getWidth(), bottomRightBmp.getHeight(), tempMatrix, true);

        //Clip to mask
        bmpWidth = bottomRightBmp.getWidth() < bmp.getWidth() ? bottomRightBmp.getWidth() : bmp.getWidth();
        bmpHeight = bottomRightBmp.getHeight() < bmp.getHeight() ? bottomRightBmp.getHeight() : bmp.getHeight();

        // Aligns both the right and bottom sides. For bmp 100x30 and a 40x50 corner, the source
        // starts at (0,20), the destination at (60,0), and the region is 40x30. The final argument
        // differs from the one passed for the left corner.
        DrawHelper.clipToMask(
                bottomRightBmp,
                bmp.getWidth() > bottomRightBmp.getWidth() ? 0 : bottomRightBmp.getWidth() - bmp.getWidth(),
                bmp.getHeight() > bottomRightBmp.getHeight() ? 0 : bottomRightBmp.getHeight() - bmp.getHeight(),
                bmp,
                bmp.getWidth() > bottomRightBmp.getWidth() ? bmp.getWidth() - bottomRightBmp.getWidth() : 0,
                bmp.getHeight() > bottomRightBmp.getHeight() ? bmp.getHeight() - bottomRightBmp.getHeight() : 0,
                bmpWidth,
                bmpHeight,
                1
        );

        currentCanvas.setBitmap(bottomRightBmp);
        currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

        //Bottom components
        if (bmp.getWidth() - (bottomRightBmp.getWidth() + bottomLeftBmp.getWidth()) > 0) {
            Bitmap bottomBmp = ResourceManager.getInstance().getBitmap(getResources()[3]);

            // The bottom edge spans the gap between the two corners; for example, bmp 200 wide
            // with 30- and 40-wide corners leaves 130.
            int width = bmp.getWidth() - (bottomRightBmp.getWidth() + bottomLeftBmp.getWidth());

            tempMatrix2.postScale((float) width / bottomBmp.getWidth(), 1.0f);
            bottomBmp = ResourceManager.getInstance().createBitmap(bottomBmp, 0, 0, bottomBmp.getWidth(), bottomBmp.getHeight(), tempMatrix2, true);


            Matrix tempMatrix3 = new Matrix();
            tempMatrix3.setScale(1.0f, 1.0f);
            bottomBmp = ResourceManager.getInstance().createBitmap(bottomBmp, 0, 0, bottomBmp.getWidth(), bottomBmp.getHeight(), tempMatrix3, true);

            currentCanvas.setBitmap(bottomBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

            // Drawn immediately right of the bottom-left corner, flush with bmp's bottom.
            canvas.drawBitmap(bottomBmp, bottomLeftBmp.getWidth(), bmp.getHeight() - bottomBmp.getHeight(), null);
        }

        //Side components
        if (bmp.getHeight() - bottomLeftBmp.getHeight() > 0) {
            Bitmap leftBmp = ResourceManager.getInstance().getBitmap(getResources()[2]);

            // Both side strips share this height, measured from the top down to the bottom-left
            // corner, and the right strip uses it even if the bottom-right corner's height
            // differs.
            int height = bmp.getHeight() - bottomLeftBmp.getHeight();

            Matrix tempMatrix4 = new Matrix();
            tempMatrix4.postScale(1.0f, (float) height / leftBmp.getHeight());
            leftBmp = ResourceManager.getInstance().createBitmap(leftBmp, 0, 0, leftBmp.getWidth(), leftBmp.getHeight(), tempMatrix4, true);


            Matrix tempMatrix5 = new Matrix();
            tempMatrix5.setScale(1.0f, 1.0f);
            leftBmp = ResourceManager.getInstance().createBitmap(leftBmp, 0, 0, leftBmp.getWidth(), leftBmp.getHeight(), tempMatrix5, true);

            currentCanvas.setBitmap(leftBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

            // The left strip sits at the origin; the right strip below is offset so its right side
            // meets bmp's right side.
            canvas.drawBitmap(leftBmp, 0, 0, null);

            Bitmap rightBmp = ResourceManager.getInstance().getBitmap(getResources()[0]);

            Matrix tempMatrix6 = new Matrix();
            tempMatrix6.postScale(1.0f, (float) height / rightBmp.getHeight());
            rightBmp = ResourceManager.getInstance().createBitmap(rightBmp, 0, 0, rightBmp.getWidth(), rightBmp.getHeight(), tempMatrix6, true);


            Matrix tempMatrix7 = new Matrix();
            tempMatrix7.setScale(1.0f, 1.0f);
            rightBmp = ResourceManager.getInstance().createBitmap(rightBmp, 0, 0, rightBmp.getWidth(), rightBmp.getHeight(), tempMatrix7, true);

            currentCanvas.setBitmap(rightBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

            canvas.drawBitmap(rightBmp, bmp.getWidth() - rightBmp.getWidth(), 0, null);
        }

        // The corners are drawn last so they cover the ends of the bottom edge and the side
        // strips.
        canvas.drawBitmap(bottomLeftBmp, 0, bmp.getHeight() - bottomLeftBmp.getHeight(), null);
        canvas.drawBitmap(bottomRightBmp, bmp.getWidth() - bottomRightBmp.getWidth(), bmp.getHeight() - bottomRightBmp.getHeight(), null);
    }
}
