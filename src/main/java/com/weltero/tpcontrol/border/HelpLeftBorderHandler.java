/*
 * Builds a border that uses its own resource layout, relying on the inherited prepare and handle
 * helpers. The corners (top-left 7, bottom-left 5, top-right 1, bottom-right 3) are prepared
 * first, because each edge helper (top 0, bottom 4, left 6, right 2) receives the two corner
 * bitmaps next to it. The corners are drawn last, so they sit over the edges at the four corners
 * of the target. Only the bottom-left preparation is overridden here.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff.Mode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

public class HelpLeftBorderHandler extends BorderHandler {

	@SuppressWarnings("unused")
	private static final String TAG = PopupBorderHandler.class.getSimpleName();

	@Override
	public void handle(Context context, Bitmap bmpTarget,
			State state, int color) {
		Canvas canvas = new Canvas(bmpTarget);
		Canvas canvasCurrent = new Canvas();

		// The corner bitmaps returned here are reused both by the edge calls and by the final
		// draws.
		Bitmap topLeftBmp=prepareTopLeft(bmpTarget, 7, color, canvasCurrent, Mode.SRC_ATOP, true);
		Bitmap bottomLeftBmp=prepareBottomLeft(bmpTarget, 5, color, canvasCurrent, Mode.SRC_ATOP, true);
		Bitmap topRightBmp=prepareTopRight(bmpTarget, 1, color, canvasCurrent, Mode.SRC_ATOP, true);
		Bitmap bottomRightBmp=prepareBottomRight(bmpTarget, 3, color, canvasCurrent, Mode.SRC_ATOP, true);

		handleTop(bmpTarget, 0, color, canvas, canvasCurrent,topLeftBmp,topRightBmp, Mode.SRC_ATOP, true);
		handleBottom(bmpTarget, 4, color, canvas, canvasCurrent,bottomLeftBmp,bottomRightBmp, Mode.SRC_ATOP,true);
		handleLeft(bmpTarget, 6, color, canvas, canvasCurrent, topLeftBmp, bottomLeftBmp, Mode.SRC_ATOP,true);
		handleRight(bmpTarget, 2, color, canvas, canvasCurrent, topRightBmp, bottomRightBmp, Mode.SRC_ATOP,true);

		// Draw Result
		canvas.drawBitmap(topLeftBmp,0,0, null);
		canvas.drawBitmap(topRightBmp, bmpTarget.getWidth()-topRightBmp.getWidth(),  0, null);
		canvas.drawBitmap(bottomLeftBmp, 0,  bmpTarget.getHeight()-bottomLeftBmp.getHeight(), null);
		canvas.drawBitmap(bottomRightBmp, bmpTarget.getWidth()-bottomRightBmp.getWidth(), bmpTarget.getHeight()-bottomRightBmp.getHeight(), null);

	}

	@Override
	protected Bitmap prepareBottomLeft(Bitmap bmpTarget, int id, int color, Canvas canvasCurrent,  Mode mode, boolean resize) {
		// Tints a copy of the resource, so the bitmap that getBitmap returns is not painted.
		Bitmap bottomLeftBmp = ResourceManager.getInstance().copy(ResourceManager.getInstance().getBitmap(getResources()[id]));
		int src_x = 0;
		int src_y;
		int dest_x = 0;
		int dest_y;
		int width;
		int height;
		// The width is clamped to the target's width, and the corner is always taken from its left
		// edge at destination x 0.
		if( (bmpTarget.getWidth()-bottomLeftBmp.getWidth())>0 ) {
			width = bottomLeftBmp.getWidth();
		} else {
			width = bmpTarget.getWidth();
		}
		// When the target is not taller than the corner, the corner's lower part is used; a 40 px
		// corner on a 25 px target gives src_y 15, height 25 and dest_y 0.
		if( (bmpTarget.getHeight()-bottomLeftBmp.getHeight())>0 ) {
			height = bottomLeftBmp.getHeight();
			src_y = 0;
			dest_y = bmpTarget.getHeight()-bottomLeftBmp.getHeight();
		} else {
			height = bmpTarget.getHeight();
			src_y = bottomLeftBmp.getHeight()-bmpTarget.getHeight();
			dest_y = 0;
		}
		DrawHelper.clipToMask(bottomLeftBmp, src_x, src_y, bmpTarget, dest_x, dest_y, width, height, 11);
		//Set Image color
		canvasCurrent.setBitmap(bottomLeftBmp);
		// SRC_ATOP recolours only the pixels that have alpha and keeps their alpha, so the
		// corner's shape stays and takes on the given colour.
		canvasCurrent.drawColor(color, Mode.SRC_ATOP);

		return bottomLeftBmp;
	}


}
