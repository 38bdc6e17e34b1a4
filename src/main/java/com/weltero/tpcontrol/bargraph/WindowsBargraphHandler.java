/*
 * Builds a window-style slider from opaque image pieces, with no slider-color fill and no masking.
 * Horizontal bars use the top and bottom pieces (indexes 0 and 1) with center 4. Vertical bars use
 * the left and right pieces (2 and 3) with center 5. The center is stretched to fill the space
 * between the end pieces. It is drawn first, so the ends are painted over it.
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

public class WindowsBargraphHandler extends AbstractBargraphHandler {
	@Override
	protected Bitmap createSliderBitmap( Button button, boolean horizontal )
	{
		// Only the pair for the chosen orientation is loaded; the other two stay null and are read
		// only in the matching branch.
		Bitmap top = null;
		Bitmap bottom = null;
		Bitmap left = null;
		Bitmap right = null;

		Bitmap center;
		Bitmap sliderBitmap;

		final Canvas c = new Canvas();
		final Matrix matrix = new Matrix();
		final Paint sourceInPaint = new Paint();
		sourceInPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );

		if( horizontal )
		{
			top = ResourceManager.getInstance().getBitmap( getResources()[0] );
			bottom = ResourceManager.getInstance().getBitmap( getResources()[1] );
			center = ResourceManager.getInstance().getBitmap( getResources()[4] );
			sliderBitmap = ResourceManager.getInstance().createBitmap( top.getWidth(), bitmapHeight );
			matrix.postScale( 1, (float) ( bitmapHeight - top.getHeight() - bottom.getHeight() ) / center.getHeight() );
			center = ResourceManager.getInstance().createBitmap(
					center, 0, 0, center.getWidth(), center.getHeight(), matrix, true );

		}
		else
		{
			left = ResourceManager.getInstance().getBitmap( getResources()[2] );
			right = ResourceManager.getInstance().getBitmap( getResources()[3] );
			center = ResourceManager.getInstance().getBitmap( getResources()[5] );
			// The vertical slider's height comes from the right piece.
			sliderBitmap = ResourceManager.getInstance().createBitmap( bitmapWidth, right.getHeight() );
			// Example: bitmapWidth 150 with end pieces 8 wide each leaves 134; a center 2 wide
			// scales by 67 to fill it.
			matrix.postScale( (float) ( bitmapWidth - left.getWidth() - right.getWidth() ) / center.getWidth(), 1 );
			center = ResourceManager.getInstance().createBitmap(
					center, 0, 0, center.getWidth(), center.getHeight(), matrix, true );
		}
		matrix.reset();
		matrix.setScale( 1, 1 );

		c.setBitmap( sliderBitmap );
		if( horizontal )
		{
			c.drawBitmap( center, 0, top.getHeight(), null );
			c.drawBitmap( top, 0, 0, null );
			c.drawBitmap( bottom, 0, sliderBitmap.getHeight() - bottom.getHeight(), null );
		}
		else
		{
			// The center starts just past the left piece, so the end pieces drawn next meet its
			// edges.
			c.drawBitmap( center, left.getWidth(), 0, null );
			c.drawBitmap( left, 0, 0, null );
			c.drawBitmap( right, bitmapWidth - right.getWidth(), 0, null );
		}
		return sliderBitmap;
	}
}
