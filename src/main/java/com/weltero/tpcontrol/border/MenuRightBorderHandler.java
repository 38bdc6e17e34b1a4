/*
 * Paints a frame onto the given bitmap from five skin pieces fetched by index through
 * ResourceManager. The pieces are a top and a bottom corner on the left, top and bottom edges
 * stretched across the remaining width, and a strip on the left stretched vertically between the
 * corners. Each piece is tinted with the requested color on a scratch Canvas that is rebound to
 * it. It is then drawn through a second Canvas that wraps bmp. The corners are drawn last so they
 * sit above the stretched edges.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.Log;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

public class MenuRightBorderHandler extends BorderHandler {

    private final static String TAG = PopupBorderHandler.class.getSimpleName();

    @Override
    public void handle(Context context, Bitmap bmp, State state, int color) {
        Log.i(TAG, "draw menu right border");

        // A Canvas can only wrap a mutable bitmap. Every finished piece is drawn through this one,
        // while currentCanvas is only ever rebound to the individual pieces so they can be tinted
        // in place.
        Canvas canvas = new Canvas(bmp);
        Canvas currentCanvas = new Canvas();

        Matrix tempMatrix = new Matrix();
        tempMatrix.setScale(1.0f, 1.0f);

        //Calc required top left bitmap
        Bitmap topLeftBmp = ResourceManager.getInstance().getBitmap(getResources()[1]);
        // Index 1 supplies the corner that ends up at (0,0).
        topLeftBmp = ResourceManager.getInstance().createBitmap(topLeftBmp, 0, 0, topLeftBmp.getWidth(), topLeftBmp.getHeight(), tempMatrix, true);

        //Clip to mask
        int bmpWidth = topLeftBmp.getWidth() < bmp.getWidth() ? topLeftBmp.getWidth() : bmp.getWidth();
        int bmpHeight = topLeftBmp.getHeight() < bmp.getHeight() ? topLeftBmp.getHeight() : bmp.getHeight();

        DrawHelper.clipToMask(
                topLeftBmp,
                0,
                0,
                bmp,
                0,
                0,
                bmpWidth,
                bmpHeight,
                0
        );

        currentCanvas.setBitmap(topLeftBmp);
        // SRC_ATOP paints only where the piece already has alpha, so the piece keeps its shape and
        // its visible pixels take the border color.
        currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

        //Calc required bottom left bitmap
        Bitmap bottomLeftBmp = ResourceManager.getInstance().getBitmap(getResources()[4]);
        Matrix tempMatrix1 = new Matrix();
        tempMatrix1.setScale(1.0f, 1.0f);
        bottomLeftBmp = ResourceManager.getInstance().createBitmap(bottomLeftBmp, 0, 0, bottomLeftBmp.getWidth(), bottomLeftBmp.getHeight(), tempMatrix1, true);

        //Clip to mask
        bmpWidth = bottomLeftBmp.getWidth() < bmp.getWidth() ? bottomLeftBmp.getWidth() : bmp.getWidth();
        bmpHeight = bottomLeftBmp.getHeight() < bmp.getHeight() ? bottomLeftBmp.getHeight() : bmp.getHeight();

        // Bottom-aligns the corner with bmp. With bmp 100 high and a 60-high corner, reading
        // starts at y 0 and lands at y 40. With bmp 40 high, reading starts at y 20 of the corner
        // and lands at y 0.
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

        //Top edge components
        if (bmp.getWidth() - topLeftBmp.getWidth() > 0) {
            Bitmap topRightBmp = ResourceManager.getInstance().getBitmap(getResources()[0]);

            // The top edge fills the width right of the top-left corner. For example, bmp 200 wide
            // with a 50-wide corner gives 150, so a 10-wide piece is stretched by 15.0
            // horizontally while its height stays the same.
            int width = bmp.getWidth() - topLeftBmp.getWidth();

            Matrix tempMatrix2 = new Matrix();
            tempMatrix2.postScale((float) width / topRightBmp.getWidth(), 1.0f);
            topRightBmp = ResourceManager.getInstance().createBitmap(topRightBmp, 0, 0, topRightBmp.getWidth(), topRightBmp.getHeight(), tempMatrix2, true);


            Matrix tempMatrix3 = new Matrix();
            tempMatrix3.setScale(1.0f, 1.0f);
            topRightBmp = ResourceManager.getInstance().createBitmap(topRightBmp, 0, 0, topRightBmp.getWidth(), topRightBmp.getHeight(), tempMatrix3, true);

            currentCanvas.setBitmap(topRightBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

            // Placed immediately right of the top-left corner, flush with the top.
            canvas.drawBitmap(topRightBmp, topLeftBmp.getWidth(), 0, null);

            //Bottom edge components
            Bitmap bottomRightBmp = ResourceManager.getInstance().getBitmap(getResources()[3]);

            // The bottom edge is sized against the bottom-left corner's width, yet it is only
            // built when the top-edge test above passed. It is drawn flush with bmp's bottom.
            int bwidth = bmp.getWidth() - bottomLeftBmp.getWidth();

            // reset discards the previous identity scale so that postScale leaves exactly bwidth
            // divided by the piece width as the horizontal factor.
            tempMatrix3.reset();
            tempMatrix3.postScale((float) bwidth / bottomRightBmp.getWidth(), 1.0f);
            bottomRightBmp = ResourceManager.getInstance().createBitmap(bottomRightBmp, 0, 0, bottomRightBmp.getWidth(), bottomRightBmp.getHeight(), tempMatrix3, true);

            Matrix tempMatrix4 = new Matrix();
            tempMatrix4.setScale(1.0f, 1.0f);
            bottomRightBmp = ResourceManager.getInstance().createBitmap(bottomRightBmp, 0, 0, bottomRightBmp.getWidth(), bottomRightBmp.getHeight(), tempMatrix4, true);

            currentCanvas.setBitmap(bottomRightBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

            canvas.drawBitmap(bottomRightBmp, bottomLeftBmp.getWidth(), bmp.getHeight() - bottomRightBmp.getHeight(), null);
        }

        // The vertical strip is built only when the two corners leave a gap. For example, bmp 300
        // high with two 40-high corners gives a 220-pixel strip, drawn at x 0 starting just below
        // the top-left corner.
        if (bmp.getHeight() - (topLeftBmp.getHeight() + bottomLeftBmp.getHeight()) > 0) {
            Bitmap rightBmp = ResourceManager.getInstance().getBitmap(getResources()[2]);

            int height = bmp.getHeight() - (topLeftBmp.getHeight() + bottomLeftBmp.getHeight());

            Matrix tempMatrix2 = new Matrix();
            tempMatrix2.postScale(1.0f, (float) height / rightBmp.getHeight());
            rightBmp = ResourceManager.getInstance().createBitmap(rightBmp, 0, 0, rightBmp.getWidth(), rightBmp.getHeight(), tempMatrix2, true);


            Matrix tempMatrix3 = new Matrix();
            tempMatrix3.setScale(1.0f, 1.0f);
            rightBmp = ResourceManager.getInstance().createBitmap(rightBmp, 0, 0, rightBmp.getWidth(), rightBmp.getHeight(), tempMatrix3, true);

            currentCanvas.setBitmap(rightBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

            canvas.drawBitmap(rightBmp, 0, topLeftBmp.getHeight(), null);
        }

        // Drawing the corners after the edges lets them cover any overlap at the joins.
        canvas.drawBitmap(topLeftBmp, 0, 0, null);
        canvas.drawBitmap(bottomLeftBmp, 0, bmp.getHeight() - bottomLeftBmp.getHeight(), null);
    }
}
