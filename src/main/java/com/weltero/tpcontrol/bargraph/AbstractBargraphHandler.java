/*
 * Draws a bargraph slider onto a button canvas. handle works out the fill area inside the state's
 * border and stores its size in bitmapWidth and bitmapHeight. It then asks the subclass for a
 * slider bitmap and centers it on position along the bar's axis. Subclasses read those two fields
 * inside createSliderBitmap, so they hold valid sizes only after handle has set them.
 */
package com.weltero.tpcontrol.bargraph;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.weltero.tpcontrol.xml.draw.BorderDescriber;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.State;

abstract class AbstractBargraphHandler implements BargraphHandler {
	private int[] resources;
	protected int bitmapWidth;
	protected int bitmapHeight;

	@Override
	public void setResources( int[] resources )
	{
		this.resources = resources;
	}

	@Override
	public int[] getResources()
	{
		return resources;
	}

	@Override
	public void handle( Button button, Canvas c, State state, int position )
	{
		BorderDescriber bd = state.getBorderDescriber();
		int fillLeft = bd.getFillLeft();
		int fillTop = bd.getFillTop();
		int fillRight = bd.getFillRight();
		int fillBottom = bd.getFillBottom();

		// Example: a button 200 wide with fillLeft 10 and fillRight 10 gives a slider span of 180.
		bitmapWidth = button.getWidth() - fillLeft - fillRight;
		bitmapHeight = button.getHeight() - fillTop - fillBottom;

		boolean horizontal = button.isDirHorBargraph();
		Bitmap bmpSlider = createSliderBitmap( button, horizontal );
		// Centering: position 100 with a slider 20 wide draws it from x 90; the cross-axis offset
		// keeps it inside the border.
		if( horizontal )
			c.drawBitmap( bmpSlider, position - ( bmpSlider.getWidth() / 2 ), fillTop, null );
		else
			c.drawBitmap( bmpSlider, fillLeft, position - ( bmpSlider.getHeight() / 2 ), null );
	}

	protected abstract Bitmap createSliderBitmap( Button button, boolean horizontal );
}
