/*
 * Erases parts of a bitmap using another bitmap as a mask. clipToMask checks that the rectangle
 * fits both bitmaps. javaClipToMask then reads the rectangle, zeroes scanned pixels until the mask
 * shows a stop pixel, and writes it back. clipCirlce cuts curved corners out of a background by
 * clearing pixels past a circular curve in its bottom-left and top-right blocks.
 */
package com.weltero.tpcontrol.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.Arrays;

public class DrawHelper {
  public static void clipToMask(Bitmap src,
                                int srcX,
                                int srcY,
                                Bitmap dst,
                                int dstX,
                                int dstY,
                                int width,
                                int height,
                                int direction) {
    if (src.getWidth() < width || dst.getWidth() < width) {
      Log.i("DrawHelper", "src.getWidth() " + src.getWidth() + " width " + width + " dst.getWidth() " + dst.getWidth());
      throw new IllegalArgumentException("src.width < width or dst.width < width");
    }

    if (src.getHeight() < height || dst.getHeight() < height) {
      Log.i("DrawHelper",
              "src.getHeight() " + src.getHeight() + " height " + height + " dst.getHeight() " + dst.getHeight());
      throw new IllegalArgumentException("src.height < height or dst.height < height");
    }

    // Only the far edges are checked here. With the size checks above, a rectangle that passes
    // fits both bitmaps as long as its coordinates are not negative.
    if (srcX + width > src.getWidth() || dstX + width > dst.getWidth()) {
      throw new IllegalArgumentException("srcX + width > src.width or dstX + width > dst.width");
    }

    if (srcY + height > src.getHeight() || dstY + height > dst.getHeight()) {
      throw new IllegalArgumentException("srcY + height > src.height or dstY + height > dst.height");
    }

    javaClipToMask(src, srcX, srcY, dst, dstX, dstY, width, height, direction);
  }

  private static void javaClipToMask(Bitmap src,
                                     int srcX,
                                     int srcY,
                                     Bitmap dst,
                                     int dstX,
                                     int dstY,
                                     int width,
                                     int height,
                                     int direction) {
    int sw = src.getWidth();
    int dstw = dst.getWidth();
    int[] sPixels = new int[sw * height];
    src.getPixels(sPixels, 0, sw, srcX, srcY, width, height);

    int[] dstPixels = new int[dstw * height];
    dst.getPixels(dstPixels, 0, dstw, dstX, dstY, width, height);
    int pixel;

    // Directions 0 and 1 scan each row from the left or right edge and clear up to and including
    // the first black mask pixel. Direction 2 clears everything. Directions 4 and 5 scan like 0
    // and 1 but stop at a mask alpha above 250. Directions 10 and 11 scan columns from the top or
    // bottom and stop before the black pixel, so that pixel keeps its color. Any other value
    // writes the rectangle back unchanged.
    if (direction == 0) {
      for (int y = 0; y < height; y++) {
        int offset = y * sw;
        int dstOffset = y * dstw;
        for (int x = 0; x < width; x++) {
          pixel = sPixels[offset + x];
          dstPixels[dstOffset + x] = 0;
          if (isBlack(pixel)) {
            break;
          }
        }
      }
    } else if (direction == 1) {
      for (int y = 0; y < height; y++) {
        int offset = y * sw;
        int dstOffset = y * dstw;
        for (int x = width - 1; x >= 0; x--) {
          pixel = sPixels[offset + x];
          dstPixels[dstOffset + x] = 0;
          if (isBlack(pixel)) {
            break;
          }
        }
      }
    } else if (direction == 2) {
      // Clear the whole area with transparent pixels
      dstPixels = new int[dstPixels.length];
    } else if (direction == 4) {
      for (int y = height - 1; y >= 0; y--) {
        int offset = y * sw;
        int dstOffset = y * dstw;
        for (int x = 0; x < width; x++) {
          pixel = sPixels[offset + x];
          dstPixels[dstOffset + x] = 0;
          int alpha = Color.alpha(pixel);
          if (alpha > 250) {
            break;
          }
        }
      }
    } else if (direction == 5) {
      for (int y = height - 1; y >= 0; y--) {
        int offset = y * sw;
        int dstOffset = y * dstw;
        for (int x = width - 1; x >= 0; x--) {
          pixel = sPixels[offset + x];
          dstPixels[dstOffset + x] = 0;
          int alpha = Color.alpha(pixel);
          if (alpha > 250) {
            break;
          }
        }
      }
    } else if (direction == 10) {
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          pixel = sPixels[(y * src.getWidth() + x)];
          if (isBlack(pixel)) {
            break;
          } else {
            dstPixels[(y * dst.getWidth() + x)] = 0;
          }
        }
      }
    } else if (direction == 11) {
      for (int x = 0; x < width; x++) {
        for (int y = height - 1; y >= 0; y--) {
          pixel = sPixels[(y * src.getWidth() + x)];
          if (isBlack(pixel)) {
            break;
          } else {
            dstPixels[(y * dst.getWidth() + x)] = 0;
          }
        }
      }
    }

    dst.setPixels(dstPixels, 0, dstw, dstX, dstY, width, height);
  }

  private static boolean isBlack(int color) {
    // True when each color byte is below 0x20 and alpha is non-zero, e.g. 0xFF101010, or when the
    // pixel is exactly 0xFFFFFFFF.
    return ((0xE0E0E0 & color) == 0 && (~0xFFFFFF & color) != 0) || color == 0xFFFFFFFF;
  }

  /**
   * Only the mask's size is used, and its width is the curve radius. Rows index p, so the mask
   * height must not exceed its width.
   */
  public static void clipCirlce(Bitmap mask, Bitmap bg) {
    int size = mask.getWidth();
    int height = mask.getHeight();
    int l = 0;
    int[] p = new int[size];
    int[] ip = new int[size * height];
    for (int i = size - 1; i >= 0; i--) {
      // p[i] = size - sqrt(size^2 - i^2) is how far the curve sits from the left edge in row i.
      // With size 10, row 6 gives 10 - 8 = 2.
      p[i] = (int) (size - Math.sqrt((int) (Math.pow(size, 2) - Math.pow(i, 2))));
    }

    bg.getPixels(ip, 0, size, 0, bg.getHeight() - height, size, height);
    int q = 0;
    for (int i = 0; i < mask.getHeight(); i++) {
      int x = i * size;
      // The cleared span gets a margin of 1, 3 or 5 pixels further down the block. With size 10,
      // row 6 is in the lower half, so min(2 + 5, 10) = 7 pixels are cleared.
      if (i > (size / 3) && i <= (size / 2)) {
        q = x + p[i] + 3;
      } else if (i > (size / 2)) {
        q = Math.min(x + p[i] + 5, x + size);
      } else {
        q = x + p[i] + 1;
      }

      Arrays.fill(ip, x, q, 0);
    }
    bg.setPixels(ip, 0, size, 0, bg.getHeight() - height, size, height);

    for (int i = size - 1; i >= 0; i--) {
      // This pass mirrors the curve for the top-right block: p[l] = sqrt(size^2 - (size - 1 -
      // l)^2).
      p[l] = (int) Math.sqrt((int) (Math.pow(size, 2) - Math.pow(i, 2)));
      l++;
    }
    bg.getPixels(ip, 0, size, bg.getWidth() - size, 0, size, height);
    for (int i = 0; i < mask.getHeight(); i++) {
      int x = 0;
      // Clearing starts a few pixels left of the curve and runs toward the row's right end. With
      // size 10, row 0 has p = 4, so x = 1 and q = 8, which clears columns 1 to 7.
      if (i < (size / 3)) {
        x = (i * size) + p[i] - 3;
      } else {
        x = (i * size) + p[i] - 1;
      }

      q = x + (size - p[i]) + 1;
      Arrays.fill(ip, x, q, 0);
    }
    bg.setPixels(ip, 0, size, bg.getWidth() - size, 0, size, height);
  }
}
