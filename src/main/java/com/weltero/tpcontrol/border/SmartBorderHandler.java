/*
 * Paints a frame onto a given bitmap from four corner pieces and four edge pieces, each an image
 * paired with an alpha mask loaded by index from getResources() through the ResourceManager
 * singleton. handle tints every piece with the background color via createImage and stretches the
 * edge pieces to fill the space between corners. It then trims the target bitmap's own corners
 * with the corner masks through DrawHelper.clipToMask, and finally draws corners and then edges
 * into the bitmap in place. The context and state parameters are not read.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

public class SmartBorderHandler extends BorderHandler {

    private static final String TAG = PopupBorderHandler.class.getSimpleName();

    /**
     * Draws over bmp itself, so the caller's bitmap receives the frame. Image index is always mask
     * index plus 8, with masks 0 to 7 ordered top, right-top, right, right-bottom, bottom,
     * left-bottom, left, left-top.
     */
    @Override
    public void handle(Context context, Bitmap bmp, State state, int backcolor) {
        Bitmap dstRight, dstBottom, dstLeft, dstTop;
        // Edge pieces stay null when bmp is too small for them; the drawing steps at the end check
        // the same size conditions before using them.
        dstRight = dstBottom = dstLeft = dstTop = null;
        Canvas canvas = new Canvas(bmp);
        Matrix matrix = new Matrix();
        Bitmap left_top = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[15])));
        Bitmap left_top_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[7])));
        // Each corner is tinted once here and later drawn at its own size, unscaled.
        Bitmap dst1 = createImage(left_top, left_top_alpha, backcolor);
        Bitmap right_top = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[9])));
        Bitmap right_top_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[1])));
        Bitmap dst2 = createImage(right_top, right_top_alpha, backcolor);
        Bitmap right_bottom = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[11])));
        Bitmap right_bottom_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[3])));
        Bitmap dst3 = createImage(right_bottom, right_bottom_alpha, backcolor);
        Bitmap left_bottom = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[13])));
        Bitmap left_bottom_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[5])));
        Bitmap dst4 = createImage(left_bottom, left_bottom_alpha, backcolor);

        // Top and bottom edges are built only when bmp is wider than the two top corners together;
        // e.g. a 200 px bitmap with 30 px corners and a 10 px top image gives a gap of 140 and a
        // horizontal scale of 14.
        if ((bmp.getWidth() - (left_top.getWidth() + right_top.getWidth())) > 0) {
            Bitmap top = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[8])));
            Bitmap top_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[0])));
            // Height keeps scale 1, so only the width is stretched, and image and mask share the
            // matrix so they stay aligned for createImage.
            matrix.postScale((float) (bmp.getWidth() - (left_top.getWidth() + right_top.getWidth())) / top.getWidth(), 1);

            top = ResourceManager.getInstance().createBitmap(top, 0, 0, top.getWidth(), top.getHeight(), matrix, true);
            top_alpha = ResourceManager.getInstance().createBitmap(top_alpha, 0, 0, top_alpha.getWidth(), top_alpha.getHeight(), matrix, true);
            dstTop = createImage(top, top_alpha, backcolor);

            Bitmap bottom = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[12])));
            Bitmap bottom_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[4])));
            Matrix matrix2 = new Matrix();
            // The bottom gap is measured from the bottom corners, which may differ in width from
            // the top ones, hence its own matrix.
            matrix2.postScale((float) (bmp.getWidth() - (left_bottom.getWidth() + right_bottom.getWidth())) / bottom.getWidth(), 1);

            bottom = ResourceManager.getInstance().createBitmap(bottom, 0, 0, bottom.getWidth(), bottom.getHeight(), matrix2, true);
            bottom_alpha = ResourceManager.getInstance().createBitmap(bottom_alpha, 0, 0, bottom_alpha.getWidth(), bottom_alpha.getHeight(), matrix2, true);
            dstBottom = createImage(bottom, bottom_alpha, backcolor);
        }

        // Left and right edges follow the same scheme vertically and are built only when bmp is
        // taller than the two left corners together; the right edge then scales to the gap between
        // the right corners.
        if ((bmp.getHeight() - (left_top.getHeight() + left_bottom.getHeight())) > 0) {
            Bitmap left = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[14])));
            Bitmap left_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[6])));
            Matrix matrix3 = new Matrix();
            matrix3.postScale(1, ((float) (bmp.getHeight() - (left_top.getHeight() + left_bottom.getHeight())) / left.getHeight()));
            left = ResourceManager.getInstance().createBitmap(left, 0, 0, left.getWidth(), left.getHeight(), matrix3, true);
            left_alpha = ResourceManager.getInstance().createBitmap(left_alpha, 0, 0, left_alpha.getWidth(), left_alpha.getHeight(), matrix3, true);
            dstLeft = createImage(left, left_alpha, backcolor);

            Bitmap right = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[10])));
            Bitmap right_alpha = (ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[2])));
            Matrix matrix4 = new Matrix();
            matrix4.postScale(1, ((float) (bmp.getHeight() - (right_top.getHeight() + right_bottom.getHeight())) / right.getHeight()));
            right = ResourceManager.getInstance().createBitmap(right, 0, 0, right.getWidth(), right.getHeight(), matrix4, true);
            right_alpha = ResourceManager.getInstance().createBitmap(right_alpha, 0, 0, right_alpha.getWidth(), right_alpha.getHeight(), matrix4, true);
            dstRight = createImage(right, right_alpha, backcolor);
        }

        // Width and height are clamped to bmp so the mask region passed to clipToMask stays within
        // the target bitmap.
        int width = left_top_alpha.getWidth() < bmp.getWidth() ? left_top_alpha.getWidth() : bmp.getWidth();
        int height = left_top_alpha.getHeight() < bmp.getHeight() ? left_top_alpha.getHeight() : bmp.getHeight();
        DrawHelper.clipToMask(left_top_alpha, 0, 0, bmp, 0, 0, width, height, 0);

        width = left_bottom_alpha.getWidth() < bmp.getWidth() ? left_bottom_alpha.getWidth() : bmp.getWidth();
        height = left_bottom_alpha.getHeight() < bmp.getHeight() ? left_bottom_alpha.getHeight() : bmp.getHeight();
        // When bmp is shorter than the mask, the source offset skips the mask's top rows so its
        // bottom edge lines up with bmp's bottom; e.g. bmp 30 high and mask 40 gives sy 10, dy 0,
        // mapping mask rows 10 to 39 onto rows 0 to 29, while bmp 100 high gives sy 0 and dy 60.
        int sy = bmp.getHeight() > left_bottom_alpha.getHeight() ? 0 : left_bottom_alpha.getHeight() - bmp.getHeight();
        int dy = bmp.getHeight() > left_bottom_alpha.getHeight() ? bmp.getHeight() - left_bottom_alpha.getHeight() : 0;
        DrawHelper.clipToMask(left_bottom_alpha, 0, sy, bmp, 0, dy, width, height, 0);

        width = right_top_alpha.getWidth() < bmp.getWidth() ? right_top_alpha.getWidth() : bmp.getWidth();
        height = right_top_alpha.getHeight() < bmp.getHeight() ? right_top_alpha.getHeight() : bmp.getHeight();
        // Right-side masks are anchored to bmp's right edge the same way, and the bottom-right
        // mask uses both horizontal and vertical offsets.
        int dx = bmp.getWidth() > right_top_alpha.getWidth() ? bmp.getWidth() - right_top_alpha.getWidth() : 0;
        DrawHelper.clipToMask(right_top_alpha, 0, 0, bmp, dx, 0, width, height, 1);

        width = right_bottom_alpha.getWidth() < bmp.getWidth() ? right_bottom_alpha.getWidth() : bmp.getWidth();
        height = right_bottom_alpha.getHeight() < bmp.getHeight() ? right_bottom_alpha.getHeight() : bmp.getHeight();
        int sx = bmp.getWidth() > right_bottom_alpha.getWidth() ? 0 : right_bottom_alpha.getWidth() - bmp.getWidth();
        sy = bmp.getHeight() > right_bottom_alpha.getHeight() ? 0 : right_bottom_alpha.getHeight() - bmp.getHeight();
        dx = bmp.getWidth() > right_bottom_alpha.getWidth() ? bmp.getWidth() - right_bottom_alpha.getWidth() : 0;
        dy = bmp.getHeight() > right_bottom_alpha.getHeight() ? bmp.getHeight() - right_bottom_alpha.getHeight() : 0;
        DrawHelper.clipToMask(right_bottom_alpha, sx, sy, bmp, dx, dy, width, height, 1);

        // Corners go first and edges after, each edge starting where its neighbouring corner ends,
        // so the stretched edges cover exactly the gaps measured above.
        canvas.drawBitmap(dst1, 0, 0, null);
        canvas.drawBitmap(dst2, bmp.getWidth() - dst2.getWidth(), 0, null);
        canvas.drawBitmap(dst3, bmp.getWidth() - dst3.getWidth(), bmp.getHeight() - right_bottom.getHeight(), null);
        canvas.drawBitmap(dst4, 0, bmp.getHeight() - dst4.getHeight(), null);
        if ((bmp.getWidth() - (left_top.getWidth() + right_top.getWidth())) > 0) {
            canvas.drawBitmap(dstTop, dst1.getWidth(), 0, null);
            canvas.drawBitmap(dstBottom, dst4.getWidth(), bmp.getHeight() - dstBottom.getHeight(), null);
        }
        if ((bmp.getHeight() - (left_top.getHeight() + left_bottom.getHeight())) > 0) {
            canvas.drawBitmap(dstLeft, 0, left_top.getHeight(), null);
            canvas.drawBitmap(dstRight, bmp.getWidth() - dstRight.getWidth(), right_top.getHeight(), null);
        }
    }

    // Fills a copy of the mask with the color, draws the image over it and keeps only the mask's alpha.
    private Bitmap createImage(Bitmap src, Bitmap dst, int back) {
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        matrix.setScale(1, 1);

        // The result's size comes from the mask, so each returned piece has the mask's dimensions;
        // the image is drawn at the origin and anything beyond those bounds is cut off.
        Bitmap result = ResourceManager.getInstance().createBitmap(dst, 0, 0, dst.getWidth(), dst.getHeight(), matrix, true);
        canvas.setBitmap(result);
        canvas.drawColor(back);
        // DST_IN keeps the pixels already drawn, scaled by the mask's alpha, so fully transparent
        // parts of the mask become transparent in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The image is drawn over the color fill with no paint, so its transparent areas let the
        // background color show through.
        canvas.drawBitmap(src, new Matrix(), null);
        canvas.drawBitmap(dst, new Matrix(), paint);

        return result;
    }
}
