/*
 * Builds a border on the target bitmap from eight resource pieces. The four corner bitmaps are
 * prepared first. The four edge handlers then receive those corners together with the drawing
 * canvas and a shared scratch canvas. Last, the corners are painted over the result. The
 * bottom-right corner preparation is overridden here, while the other steps come from
 * BorderHandler.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff.Mode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

public class HelpRightBorderHandler extends BorderHandler {

	@Override
	public void handle(final Context baseContext, final Bitmap bitmap, final State state, final int color) {
		
		// Draws straight onto the target bitmap; canvasCurrent starts with no bitmap and is handed
		// to every helper call as a scratch canvas.
		Canvas canvas = new Canvas(bitmap);
		
        Canvas canvasCurrent = new Canvas();
		// The corners must exist before the edge calls, since each edge call takes the two corner
		// bitmaps at its ends.
		Bitmap bmpTL = prepareTopLeft(bitmap, 7, color, canvasCurrent, Mode.SRC_ATOP, true);
		Bitmap bmpBL = prepareBottomLeft(bitmap, 5, color, canvasCurrent, Mode.SRC_ATOP, true);
		Bitmap bmpTR = prepareTopRight(bitmap, 1, color, canvasCurrent, Mode.SRC_ATOP, true);
		Bitmap bmpBR = prepareBottomRight(bitmap, 3, color, canvasCurrent, Mode.SRC_ATOP, true);
		handleTop(bitmap, 0, color, canvas, canvasCurrent, bmpTL, bmpTR, Mode.SRC_ATOP, true);
		handleBottom(bitmap, 4, color, canvas, canvasCurrent, bmpBL, bmpBR, Mode.SRC_ATOP, true);
		handleLeft(bitmap, 6, color, canvas, canvasCurrent, bmpTL, bmpBL, Mode.SRC_ATOP, true);
		handleRight(bitmap, 2, color, canvas, canvasCurrent, bmpTR, bmpBR, Mode.SRC_ATOP, true);
        
		
		// Corners are drawn last so they sit on top of anything the edge calls drew into the
		// corner areas.
		canvas.drawBitmap(bmpTL, 0f, 0f, null);
		canvas.drawBitmap(bmpTR, bitmap.getWidth() - bmpTR.getWidth(), 0f, null);
		canvas.drawBitmap(bmpBL, 0f, bitmap.getHeight() - bmpBL.getHeight(), null);
		canvas.drawBitmap(bmpBR, bitmap.getWidth() - bmpBR.getWidth(), bitmap.getHeight() - bmpBR.getHeight(), null);

	}


	@Override
	protected Bitmap prepareBottomRight(final Bitmap bitmap, int resIndex, final int color, Canvas canvasCurrent, Mode mode, boolean right) {
		Bitmap bmpBR = ResourceManager.getInstance().copy(ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[resIndex])));
		// clip to the overlapping region
		int srcXStart = 0;
		int srcYStart = 0;
		int dstXStart = 0;
		int dstYStart = 0;
		int width = 0;
		int height = 0;

		// Aligns the corner's bottom-right with the target's. Target 100 wide and corner 30 gives
		// diff 70, so columns 0..29 land at x 70. Target 20 and corner 30 gives diff -10, so
		// source columns 10..29 land at x 0. A diff of exactly 0 takes the else branch with the
		// same outcome.
		int diff = bitmap.getWidth() - bmpBR.getWidth();
		if (diff > 0) {
			srcXStart = 0;
			dstXStart = diff;
			width = bmpBR.getWidth();
		}
		else {
			srcXStart = -diff;
			dstXStart = 0;
			width = bitmap.getWidth();
		}
		diff = bitmap.getHeight() - bmpBR.getHeight();
		
		if (diff > 0) {
			srcYStart = 0;
			dstYStart = diff;
			height = bmpBR.getHeight();
		}
		else {
			srcYStart = -diff;
			dstYStart = 0;
			height = bitmap.getHeight();
		}
		
		DrawHelper.clipToMask(bmpBR, srcXStart, srcYStart, bitmap, dstXStart, dstYStart, width, height, 11);

		// Tints the clipped corner in place; SRC_ATOP with the color keeps each pixel's alpha, so
		// transparent areas stay transparent.
		canvasCurrent.setBitmap(bmpBR);
		canvasCurrent.drawColor(color, Mode.SRC_ATOP);
		return bmpBR;
	}

}
