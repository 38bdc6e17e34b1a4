/*
 * Draws a plain rectangular outline in the given color around the button bitmap, with the stroke
 * width taken from the first getResources() entry.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.weltero.tpcontrol.xml.page.State;

/**
 * 2D standard border. The specified color is drawn at the specified width.
 *
 */
public class D2StandardBorderHandler extends BorderHandler {
    @Override
    public void handle(Context context, Bitmap button, State state, int color) {
        // Strokes are centred on the bitmap's edges, so only about half of each line's width falls
        // inside the bitmap.
        int w = button.getWidth();
        int h = button.getHeight();
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(getResources()[0]);
        Canvas c = new Canvas(button);
        c.drawLine(0, 0, w, 0, p);
        c.drawLine(w, 0, w, h, p);
        c.drawLine(w, h, 0, h, p);
        c.drawLine(0, h, 0, 0, p);
    }
}
