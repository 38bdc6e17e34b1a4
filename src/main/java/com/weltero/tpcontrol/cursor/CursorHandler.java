/*
 * Contract for drawing a cursor onto a button bitmap. Also holds Helper, which builds 4x5 colour
 * matrices that paint a fixed colour.
 */
package com.weltero.tpcontrol.cursor;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.weltero.tpcontrol.xml.page.Button;

public interface CursorHandler {
    /**
     * Draws the cursor onto data; x sets the horizontal and y the vertical position in range
     * steps.
     */
    void handle(Bitmap data, Button button, int x, int y);

    /**
     * Handlers index into this array when loading bitmaps, so it must hold as many ids as a
     * handler reads.
     */
    void setResources(int[] resources);

    int getCursorWidth();

    int getCursorHeight();

    static class Helper {
        /**
         * Rows 0 to 2 output the colour's red, green and blue as constants, ignoring the source
         * pixel. Row 3 scales source alpha by the colour's alpha over 255.
         */
        public static float[] getColorMatrixByColor(int color) {
            return new float[]
                    {
                            0, 0, 0, 0, Color.red(color),
                            0, 0, 0, 0,   Color.green(color),
                            0,  0, 0, 0,  Color.blue(color),
                            0,  0, 0, Color.alpha(color) / 255f, 0
                    };
        }

        public static float[] getOpaqueColorMatrixByColor(int color) {
            // Index 18 is the source-alpha factor in the alpha row. Setting it to 1 keeps the
            // bitmap's own alpha and drops the colour's.
            float[] f = getColorMatrixByColor(color);
            f[18] = 1.0f;
            return f;
        }
    }
}
