/*
 * Builds or edits bitmap alpha from one color channel of a mask image. getColorChannelBitmapFilled
 * makes a new bitmap of one flat color whose alpha comes from the chosen channel of the source.
 * applyAlphaChannel scales the alpha of an existing bitmap in place by a mask channel placed at an
 * offset. Both turn the channel constant into a bit shift through getShiftForValue, so any other
 * channel value throws IllegalArgumentException.
 */
package com.weltero.tpcontrol.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.weltero.tpcontrol.file.ResourceManager;

public class BitmapUtils {
    public static final int ALPHA_CHANNEL = 0;
    public static final int RED_CHANNEL = 1;
    public static final int GREEN_CHANNEL = 2;
    public static final int BLUE_CHANNEL = 3;

    public static Bitmap getColorChannelBitmapFilled(Bitmap src, int colorChannel, int color) {
        int bitmapWidth = src.getWidth();
        int bitmapHeight = src.getHeight();

        int[] pixelArray = new int[bitmapWidth * bitmapHeight];
        src.getPixels(pixelArray, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        int alpha = Color.alpha(color);
        // Only the RGB of color is kept, and its alpha scales every output alpha instead. Example:
        // a source channel of 200 with a color alpha of 128 gives 200 * 128 / 255 = 100.
        color &= 0xFFFFFF;
        int channelShift = getShiftForValue(colorChannel);
        for (int i = 0; i < bitmapWidth * bitmapHeight; i++) {
            pixelArray[i] = (pixelArray[i] >> channelShift & 0xFF) * alpha / 255 << 24 | color;
        }

        Bitmap dst = ResourceManager.getInstance().createBitmap(bitmapWidth, bitmapHeight);
        dst.setPixels(pixelArray, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        return dst;
    }

    public static void applyAlphaChannel(Bitmap dst, Bitmap mask, int colorChannel, int dx, int dy) {
        int sx = 0;
        int dsx = 0;
        // A negative offset skips the mask's first columns and a positive one starts writing
        // further into dst. Width and height below are the overlap: dx = -10 with a 100-wide mask
        // and a 50-wide dst gives min(90, 50) = 50 columns.
        if (dx < 0) {
            sx = -dx;
        } else {
            dsx = dx;
        }

        int sy = 0;
        int dsy = 0;
        if (dy < 0) {
            sy = -dy;
        } else {
            dsy = dy;
        }

        int width = Math.min(mask.getWidth() - sx, dst.getWidth() - dsx);
        int height = Math.min(mask.getHeight() - sy, dst.getHeight() - dsy);
        if (width <= 0 || height <= 0) {
            return;
        }

        int sw = mask.getWidth();
        int dstw = dst.getWidth();
        int[] sPixels = new int[sw * height];
        mask.getPixels(sPixels, 0, sw, sx, sy, width, height);

        int[] dstPixels = new int[dstw * height];
        dst.getPixels(dstPixels, 0, dstw, dsx, dsy, width, height);

        int sp = 0;
        int dp = 0;
        int channelShift = getShiftForValue(colorChannel);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The new alpha is the dst alpha times the mask channel / 255, and RGB is kept. A
                // mask value of 128 turns an opaque pixel's alpha into 128.
                dstPixels[dp + x] = ((dstPixels[dp + x] >>> 24)
                                * (sPixels[sp + x] >> channelShift & 0xFF) / 255)
                                << 24
                        | dstPixels[dp + x] & 0xFFFFFF;
            }

            sp += sw;
            dp += dstw;
        }

        dst.setPixels(dstPixels, 0, dstw, dsx, dsy, width, height);
    }

    private static int getShiftForValue(int colorChannel) {
        switch (colorChannel) {
            case BitmapUtils.ALPHA_CHANNEL:
                return 24;
            case BitmapUtils.RED_CHANNEL:
                return 16;
            case BitmapUtils.GREEN_CHANNEL:
                return 8;
            case BitmapUtils.BLUE_CHANNEL:
                return 0;
            default:
                throw new IllegalArgumentException("Channel value for BitmapUtils is invalid!");
        }
    }
}
