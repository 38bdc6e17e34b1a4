package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.xml.page.State;

/**
 * Draws an oval border from corner images and edge pieces, using the same getResources() slot
 * order as the other handlers: 0 top, 1 top-right, 2 right, 3 bottom-right, 4 bottom, 5
 * bottom-left, 6 left, 7 top-left.
 */
public class OvalBorderHandler extends BorderHandler{

	/**
	 * This function handles the oval border and draws it on the supplied bitmap.
	 * @param context The context of the application
	 * @param bitmap The bitmap to draw the oval border on
	 * @param state The state of the container that has to display a border
	 * @param borderColor The color of the border
	 */
	@Override
	public void handle(Context context, Bitmap bitmap, State state, int borderColor) {
		
		Canvas canvas = new Canvas(bitmap);
		Canvas canvasCurrent = new Canvas();
		
		// Corners are prepared first because each edge handler takes the two corners it sits
		// between.
		Bitmap bmpTL = prepareTopLeft(bitmap, 7, borderColor, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
		Bitmap bmpTR = prepareTopRight(bitmap, 1, borderColor, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
		Bitmap bmpBL = prepareBottomLeft(bitmap, 5, borderColor, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
		Bitmap bmpBR = prepareBottomRight(bitmap, 3, borderColor, canvasCurrent, PorterDuff.Mode.SRC_ATOP, true);
		
		handleTop(bitmap, 0, borderColor, canvas, canvasCurrent, bmpTL, bmpTR, PorterDuff.Mode.SRC_ATOP, true);
		handleBottom(bitmap, 4, borderColor, canvas, canvasCurrent, bmpBL, bmpBR, PorterDuff.Mode.SRC_ATOP, true);
		handleLeft(bitmap, 6, borderColor, canvas, canvasCurrent, bmpTL, bmpBL, PorterDuff.Mode.SRC_ATOP, true);
		handleRight(bitmap, 2, borderColor, canvas, canvasCurrent, bmpTR, bmpBR, PorterDuff.Mode.SRC_ATOP, true);
		
		// Corners are drawn last so they sit on top of the edges.
		canvas.drawBitmap(bmpTL, 0, 0, null);
		canvas.drawBitmap(bmpTR, bitmap.getWidth() -  bmpTR.getWidth(), 0, null);
		canvas.drawBitmap(bmpBL, 0, bitmap.getHeight() - bmpBL.getHeight(), null);
		canvas.drawBitmap(bmpBR, bitmap.getWidth() -  bmpBR.getWidth(), bitmap.getHeight() - bmpBR.getHeight(), null);
		
	}

}
