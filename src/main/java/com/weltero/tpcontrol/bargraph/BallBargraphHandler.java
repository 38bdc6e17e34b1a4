/*
 * Builds a three-part ball slider: a top cap, a center piece stretched to fill the middle, and a
 * bottom cap, each cap clipped by its own alpha mask. Horizontal bars use resource indexes 0, 1,
 * 6, 7 and 10; vertical bars use 2, 3, 8, 9 and 11. The slider is the cap's width by the full bar
 * height, or the full bar width by the cap's height. The whole bitmap is first filled with the
 * button's slider color, so any area left uncovered shows that color.
 */
package com.weltero.tpcontrol.bargraph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.Button;

public class BallBargraphHandler extends AbstractBargraphHandler {
	@Override
	protected Bitmap createSliderBitmap( Button button, boolean horizontal )
	{
		Log.i("Ball bargraph", "Draw ball bargraph");

		final Canvas c = new Canvas();
		final Matrix matrix = new Matrix();
		final Paint sourceInPaint = new Paint();
		sourceInPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );

		Bitmap bmpT_alpha;
		Bitmap topResizableBitmap;
		Bitmap bmpB_alpha;
		Bitmap bottomResizableBitmap;
		Bitmap centerResizableBitmap;
		Bitmap sliderBitmap;

		if( horizontal )
		{
			bmpT_alpha = ResourceManager.getInstance().getBitmap( getResources()[0] );
			topResizableBitmap = ResourceManager.getInstance().getBitmap( getResources()[6] );
			bmpB_alpha = ResourceManager.getInstance().getBitmap( getResources()[1] );
			bottomResizableBitmap = ResourceManager.getInstance().getBitmap( getResources()[7] );
			centerResizableBitmap = ResourceManager.getInstance().getBitmap( getResources()[10] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( topResizableBitmap.getWidth(), bitmapHeight );
			// The center is stretched to fill the space the two caps leave. Example: bitmapHeight
			// 100 with caps 10 tall each and a center 5 tall gives a factor of 80 / 5 = 16, so the
			// center becomes 80 tall.
			matrix.postScale( 1, (float)( bitmapHeight -
					( topResizableBitmap.getHeight() + bottomResizableBitmap.getHeight() ) ) / centerResizableBitmap.getHeight() );
			centerResizableBitmap = ResourceManager.getInstance().createBitmap(
					centerResizableBitmap, 0, 0, centerResizableBitmap.getWidth(), centerResizableBitmap.getHeight(),
					matrix, true );
		}
		else /* Vertical */
		{
			bmpT_alpha = ResourceManager.getInstance().getBitmap( getResources()[2] );
			topResizableBitmap = ResourceManager.getInstance().getBitmap( getResources()[8] );
			bmpB_alpha = ResourceManager.getInstance().getBitmap( getResources()[3] );
			bottomResizableBitmap = ResourceManager.getInstance().getBitmap( getResources()[9] );
			centerResizableBitmap = ResourceManager.getInstance().getBitmap( getResources()[11] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( bitmapWidth, topResizableBitmap.getHeight() );
			matrix.postScale( (float)( bitmapWidth -
					( topResizableBitmap.getWidth() + bottomResizableBitmap.getWidth() ) ) / centerResizableBitmap.getWidth(), 1 );
			centerResizableBitmap = ResourceManager.getInstance().createBitmap(
					centerResizableBitmap, 0, 0, centerResizableBitmap.getWidth(), centerResizableBitmap.getHeight(),
					matrix, true );
		}
		// Resetting to identity lets the same matrix draw the top cap unscaled at the origin.
		matrix.reset();
		matrix.setScale( 1, 1 );

		c.setBitmap( sliderBitmap );
		c.drawColor( button.getSliderColor() );
		c.drawBitmap( topResizableBitmap, matrix, null );
		// DST_IN keeps what is already drawn only where the mask is opaque, so the mask must
		// follow the cap it clips.
		c.drawBitmap( bmpT_alpha, matrix, sourceInPaint );

		if( horizontal )
		{
			c.drawBitmap( bottomResizableBitmap, 0, bitmapHeight - bottomResizableBitmap.getHeight(), null );
			c.drawBitmap( bmpB_alpha, 0, bitmapHeight - bmpB_alpha.getHeight(), sourceInPaint );
			// The center is drawn after both mask passes, so those passes do not clip it; it
			// starts right below the top cap.
			c.drawBitmap( centerResizableBitmap, 0, topResizableBitmap.getHeight(), null );
		}
		else
		{
			c.drawBitmap( bottomResizableBitmap, bitmapWidth - bottomResizableBitmap.getWidth(), 0, null );
			c.drawBitmap( bmpB_alpha, bitmapWidth - bottomResizableBitmap.getWidth(), 0, sourceInPaint );
			c.drawBitmap( centerResizableBitmap, bottomResizableBitmap.getWidth(), 0, null );
		}
		return sliderBitmap;
	}
}
