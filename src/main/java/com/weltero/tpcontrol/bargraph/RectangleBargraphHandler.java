/*
 * Builds a plain bar slider from a single mask, index 0 for horizontal bars and 2 for vertical
 * ones. The mask is stretched along the bar's axis to the full span and keeps its size across it.
 * The slider-colored bitmap is then clipped by it with DST_IN.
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

public class RectangleBargraphHandler extends AbstractBargraphHandler {
	@Override
	protected Bitmap createSliderBitmap( Button button, boolean isHor )
	{
		final Canvas c = new Canvas();
		final Matrix matrix = new Matrix();
		final Paint p = new Paint();
		p.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );

		Bitmap handle;
		Bitmap sliderBitmap;
		if( isHor )
		{
			handle = ResourceManager.getInstance().getBitmap( getResources()[0] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( handle.getWidth(), bitmapHeight );
			// Example: bitmapHeight 120 and a mask 40 tall give a factor of 3, so the mask covers
			// the whole height.
			matrix.postScale( 1, (float) bitmapHeight / handle.getHeight() );
			handle = ResourceManager.getInstance().createBitmap(
					handle, 0, 0, handle.getWidth(), handle.getHeight(), matrix, true );
		}
		else
		{
			handle = ResourceManager.getInstance().getBitmap( getResources()[2] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( bitmapWidth, handle.getHeight() );
			matrix.postScale( (float) bitmapWidth / handle.getWidth(), 1 );
			handle = ResourceManager.getInstance().createBitmap(
					handle, 0, 0, handle.getWidth(), handle.getHeight(), matrix, true );
		}
		matrix.reset();
		matrix.setScale( 1, 1 );

		c.setBitmap( sliderBitmap );
		c.drawColor( button.getSliderColor() );

		// Both orientations draw at the origin because the stretched mask already matches the
		// slider bitmap in size.
		if( isHor )
			c.drawBitmap( handle, 0, 0, p );
		else
			c.drawBitmap( handle, 0, 0, p );
		return sliderBitmap;
	}
}
