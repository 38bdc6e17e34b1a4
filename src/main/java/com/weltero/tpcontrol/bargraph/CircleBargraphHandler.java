/*
 * Builds a slider with rounded ends. The bitmap is filled with the slider color, then two DST_IN
 * mask passes, one at each end, cut its outline. Nothing is scaled: horizontal sliders are the top
 * mask's width by the full bar height, and vertical ones are the full bar width by the left mask's
 * height.
 */
package com.weltero.tpcontrol.bargraph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.Button;

public class CircleBargraphHandler extends AbstractBargraphHandler {
	@Override
	protected Bitmap createSliderBitmap( Button button, boolean horizontal )
	{
		final Canvas c = new Canvas();
		final Matrix matrix = new Matrix();
		final Paint sourceInPaint = new Paint();
		sourceInPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );

		Bitmap top;
		Bitmap bottom;
		Bitmap sliderBitmap;
		if( horizontal )
		{
			top = ResourceManager.getInstance().getBitmap( getResources()[0] );
			bottom = ResourceManager.getInstance().getBitmap( getResources()[1] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( top.getWidth(), bitmapHeight );
		}
		else
		{
			top = ResourceManager.getInstance().getBitmap( getResources()[2] );
			bottom = ResourceManager.getInstance().getBitmap( getResources()[3] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( bitmapWidth, top.getHeight() );
		}
		matrix.reset();
		matrix.setScale( 1, 1 );

		c.setBitmap( sliderBitmap );
		c.drawColor( button.getSliderColor() );
		c.drawBitmap( top, matrix, sourceInPaint );

		// The second mask sits flush with the far end. Example: bitmapHeight 100 and a bottom mask
		// 12 tall place it at y 88.
		if( horizontal )
			c.drawBitmap( bottom, 0, bitmapHeight - bottom.getHeight(), sourceInPaint );
		else
			c.drawBitmap( bottom, bitmapWidth - bottom.getWidth(), 0, sourceInPaint );
		return sliderBitmap;
	}
}
