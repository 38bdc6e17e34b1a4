package com.weltero.tpcontrol.tp4.script;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Draws a text effect (glow, shadow, outline...) around the text in a bitmap. Works in Java on the
 * objects behind allocations made by RenderScripts.
 */
public class ScriptC_TextEffectRenderer {

    public  ScriptC_TextEffectRenderer(RenderScript rs) {
    }

    /**
     * For every text pixel of input inside textureWidth x textureHeight, stamps the brush (one
     * alpha value 0..255 per entry, brushWidth x brushHeight) with its top-left corner at
     * (x - startX + 1, y - startY + 1), weighted by the text pixel's alpha; startX and startY come
     * from the text effect. Each output pixel takes the strongest stamp, in color (ARGB held
     * unsigned in a long) with the color's alpha applied. With cutout the effect is removed where
     * the text itself is. The area is written over whole, so output ends up holding only the
     * effect.
     */
    public void invoke_drawEffects(
            Allocation input,
            Allocation output,
            Allocation brush,
            int brushWidth,
            int brushHeight,
            int startX,
            int startY,
            long color,
            boolean cutout,
            int textureWidth,
            int textureHeight) {
        Bitmap inputBitmap = RenderScripts.getBitmap(input);
        Bitmap outputBitmap = RenderScripts.getBitmap(output);
        int[] brushMap = (int[]) RenderScripts.getData(brush);

        int width = Math.min(textureWidth, Math.min(inputBitmap.getWidth(), outputBitmap.getWidth()));
        int height = Math.min(textureHeight, Math.min(inputBitmap.getHeight(), outputBitmap.getHeight()));
        if (width <= 0 || height <= 0) {
            return;
        }
        // A map shorter than the given size covers only its full rows.
        int rows = brushWidth > 0 ? Math.min(brushHeight, brushMap.length / brushWidth) : 0;

        int[] text = new int[width * height];
        inputBitmap.getPixels(text, 0, width, 0, 0, width, height);
        int[] strength = new int[width * height];

        int offsetX = 1 - startX;
        int offsetY = 1 - startY;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int textAlpha = text[y * width + x] >>> 24;
                if (textAlpha == 0) {
                    continue;
                }
                for (int by = 0; by < rows; by++) {
                    int ty = y + offsetY + by;
                    if (ty < 0 || ty >= height) {
                        continue;
                    }
                    for (int bx = 0; bx < brushWidth; bx++) {
                        int tx = x + offsetX + bx;
                        if (tx < 0 || tx >= width) {
                            continue;
                        }
                        int value = Math.min(255, brushMap[by * brushWidth + bx]) * textAlpha / 255;
                        int target = ty * width + tx;
                        if (value > strength[target]) {
                            strength[target] = value;
                        }
                    }
                }
            }
        }

        int colorAlpha = (int) ((color >>> 24) & 0xFF);
        int colorRgb = (int) (color & 0x00FFFFFF);
        int[] effect = strength;
        for (int i = 0; i < effect.length; i++) {
            int alpha = strength[i] * colorAlpha / 255;
            if (cutout) {
                alpha = alpha * (255 - (text[i] >>> 24)) / 255;
            }
            effect[i] = alpha == 0 ? 0 : (alpha << 24) | colorRgb;
        }
        outputBitmap.setPixels(effect, 0, width, 0, 0, width, height);
        RenderScripts.sync(output);
    }
}
