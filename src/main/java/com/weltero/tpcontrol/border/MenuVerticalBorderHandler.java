/*
 * Paints two vertical strips onto the given bitmap, one flush with its left side and one flush
 * with its right. Each strip is stretched to bmp's full height, tinted with the requested color
 * through SRC_ATOP on a scratch Canvas, and then drawn through a Canvas that wraps bmp.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.State;

public class MenuVerticalBorderHandler extends BorderHandler {

    private final static String TAG = PopupBorderHandler.class.getSimpleName();

    @Override
    public void handle(Context context, Bitmap bmp, State state, int color) {
        Canvas canvas = new Canvas(bmp);
        Canvas currentCanvas = new Canvas();

        // With a zero-height target nothing is fetched or drawn, and bmp is left as it was.
        if (bmp.getHeight() > 0) {
            //Side components
            Bitmap LeftBmp = ResourceManager.getInstance().getBitmap(getResources()[1]);

            Matrix tempMatrix4 = new Matrix();
            // The vertical factor is target height over piece height, e.g. 120 over 20 gives 6.0,
            // and the width is unchanged.
            tempMatrix4.postScale(1.0f, (float) bmp.getHeight() / LeftBmp.getHeight());
            LeftBmp = ResourceManager.getInstance().createBitmap(LeftBmp, 0, 0, LeftBmp.getWidth(), LeftBmp.getHeight(), tempMatrix4, true);

            currentCanvas.setBitmap(LeftBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

            canvas.drawBitmap(LeftBmp, 0, 0, null);

            Bitmap RightBmp = ResourceManager.getInstance().getBitmap(getResources()[0]);
            // Reuses tempMatrix4, with the vertical scale computed from this piece's own height.
            tempMatrix4.setScale(1.0f, (float) bmp.getHeight() / RightBmp.getHeight());
            RightBmp = ResourceManager.getInstance().createBitmap(RightBmp, 0, 0, RightBmp.getWidth(), RightBmp.getHeight(), tempMatrix4, true);
            currentCanvas.setBitmap(RightBmp);
            currentCanvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
            // x is bmp width minus strip width, so the strip's right side meets bmp's right side.
            canvas.drawBitmap(RightBmp, bmp.getWidth() - RightBmp.getWidth(), 0, null);

        }
    }
}
