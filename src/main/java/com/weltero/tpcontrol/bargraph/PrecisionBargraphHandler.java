/*
 * Builds a two-part slider from masks only. The first mask is used at its own size at the start.
 * The second mask is stretched along the bar's axis to cover the rest of the length, so the two
 * tile the full span. The bitmap is filled with the slider color before both DST_IN passes, so the
 * color survives only where the masks are opaque.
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

public class PrecisionBargraphHandler extends AbstractBargraphHandler {
	@Override
	protected Bitmap createSliderBitmap( Button button, boolean horizontal )
	{
		final Matrix matrix = new Matrix();
		final Paint sourceInPaint = new Paint();
		sourceInPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );

		Bitmap leftTop;
		Bitmap rightBottom;
		Bitmap sliderBitmap;
		if( horizontal )
		{
			leftTop = ResourceManager.getInstance().getBitmap( getResources()[0] );
			rightBottom = ResourceManager.getInstance().getBitmap( getResources()[1] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( leftTop.getWidth(), bitmapHeight );
			// Example: bitmapHeight 100 and a first mask 30 tall leave 70; a second mask 10 tall
			// scales by 7 to fill it.
			matrix.postScale( 1, (float)( bitmapHeight - leftTop.getHeight() ) / rightBottom.getHeight() );
			rightBottom = ResourceManager.getInstance().createBitmap(
					rightBottom, 0, 0, rightBottom.getWidth(), rightBottom.getHeight(), matrix, true );
		}
		else
		{
			leftTop = ResourceManager.getInstance().getBitmap( getResources()[2] );
			rightBottom = ResourceManager.getInstance().getBitmap( getResources()[3] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( bitmapWidth, leftTop.getHeight() );
			matrix.postScale( (float)( bitmapWidth - leftTop.getWidth() ) / rightBottom.getWidth(), 1 );
			rightBottom = ResourceManager.getInstance().createBitmap(
					rightBottom, 0, 0, rightBottom.getWidth(), rightBottom.getHeight(), matrix, true );
		}
		matrix.reset();
		matrix.setScale( 1, 1 );

		final Canvas sliderCanvas = new Canvas();
		sliderCanvas.setBitmap( sliderBitmap );
		sliderCanvas.drawColor( button.getSliderColor() );
		sliderCanvas.drawBitmap( leftTop, matrix, sourceInPaint );

		// The stretched mask starts where the unscaled one ends, so together they cover the slider
		// exactly.
		if( horizontal )
			sliderCanvas.drawBitmap( rightBottom, 0, leftTop.getHeight(), sourceInPaint );
		else
			sliderCanvas.drawBitmap( rightBottom, leftTop.getWidth(), 0, sourceInPaint );
		return sliderBitmap;
	}


}
