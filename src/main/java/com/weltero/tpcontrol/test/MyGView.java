/*
 * Test view that paints two 200x100 bitmaps with one reused Canvas, filling one blue and the other
 * red. onDraw draws the blue bitmap at (50,50). It then draws a rectangle with a green MULTIPLY
 * color filter over part of that bitmap.
 */
package com.weltero.tpcontrol.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

public class MyGView  extends View
{
	private Bitmap src;
	private Bitmap dst;   
	
	public MyGView(Context context) {
		super(context);
		Canvas c = new Canvas();
		
		src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);   
		 c.setBitmap(src);
		 c.drawColor(0xFF0000ff);
		 
		 dst = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		 c.setBitmap(dst);
		 c.drawColor(0xFFFF0000);
	}

    @Override
    protected void onDraw(Canvas canvas) {
    
        	Paint p = new Paint();
        	ColorFilter filter = new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
        
            canvas.drawBitmap(src, 50, 50, p);
            // The filter is set only after the bitmap is drawn, so it affects only the rectangle,
            // which covers the bitmap's top-left 50x50 area.
            p.setColorFilter(filter);
            canvas.drawRect(50, 50, 100, 100, p);
            super.onDraw(canvas);
    }
}
