/*
 * Draws a border that is open at the bottom: two top corners, a top strip stretched between them,
 * and left and right strips stretched down the remaining height, all tinted with the given color.
 * Each piece is loaded from ResourceManager by an index into getResources(), sized against the
 * target bitmap, tinted through the shared scratch canvas, and drawn onto the target. Strips are
 * drawn as they are made, and the corners are drawn at the end so they cover the strips' ends. No
 * bottom edge or bottom corners are drawn.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff.Mode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

public class MenuBottomBorderHandler extends BorderHandler {
	private static final String TAG = PopupBorderHandler.class.getSimpleName();

	@Override
	public void handle(final Context baseContext, final Bitmap bitmap, final State state, final int color) {
		
		Canvas canvas = new Canvas(bitmap);
		
        Canvas canvasCurrent = new Canvas();
		
        final Matrix noScale = new Matrix();
        noScale.setScale(1, 1);
    
        // top left
        Bitmap bmpTL = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[4]));
        // Index 4 supplies the top-left corner, 1 the top-right, 0 the top strip, 3 the left strip
        // and 2 the right strip.
        bmpTL = ResourceManager.getInstance().createBitmap(bmpTL, 0, 0, bmpTL.getWidth(), bmpTL.getHeight(), noScale, true);
        // The clip size is the smaller of corner and target in each direction, so a corner larger
        // than the target is cut to the target's size; e.g. a 30x30 corner on a 20x40 target clips
        // a 20x30 region.
        int width = bmpTL.getWidth() < bitmap.getWidth() ? bmpTL.getWidth() : bitmap.getWidth();
        int height = bmpTL.getHeight() < bitmap.getHeight() ? bmpTL.getHeight() : bitmap.getHeight();
        DrawHelper.clipToMask(bmpTL, 0, 0, bitmap, 0, 0, width, height, 0);
		
		canvasCurrent.setBitmap(bmpTL);
		canvasCurrent.drawColor(color, Mode.SRC_ATOP);

        // top right
        Bitmap bmpTR = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[1]));
        bmpTR = ResourceManager.getInstance().createBitmap(bmpTR, 0, 0, bmpTR.getWidth(), bmpTR.getHeight(), noScale, true);
        width = bmpTR.getWidth() < bitmap.getWidth() ? bmpTR.getWidth() : bitmap.getWidth();
        height = bmpTR.getHeight() < bitmap.getHeight() ? bmpTR.getHeight() : bitmap.getHeight();
        // Right-aligns the top-right corner: target 100 wide and corner 30 gives x 70. When the
        // target is not wider than the corner, the corner starts at x 0 and its source is still
        // read from column 0.
        int pos = bitmap.getWidth() > bmpTR.getWidth() ? bitmap.getWidth() - bmpTR.getWidth() : 0;
        DrawHelper.clipToMask(bmpTR, 0, 0, bitmap, pos, 0, width, height, 1);
		
		canvasCurrent.setBitmap(bmpTR);
		canvasCurrent.drawColor(color, Mode.SRC_ATOP);
		
		// The top strip is drawn only when the two corners leave a gap; e.g. width 200 with
		// corners of 20 and 20 and a 10-pixel source strip scales by 16 to 160 pixels, drawn at x
		// 20.
		if (bitmap.getWidth() - (bmpTR.getWidth() + bmpTL.getWidth()) > 0) {
	        Bitmap bmpT = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[0]));
	        final Matrix resizeMatrix = new Matrix();
	        resizeMatrix.postScale((float)(bitmap.getWidth() - (bmpTR.getWidth() + bmpTL.getWidth())) / (float)bmpT.getWidth(), 1f);
	        bmpT = ResourceManager.getInstance().createBitmap(bmpT, 0, 0, bmpT.getWidth(), bmpT.getHeight(), resizeMatrix, true);
	        
	        final Matrix noScale2 = new Matrix();
	        noScale2.setScale(1, 1);
	        bmpT = ResourceManager.getInstance().createBitmap(bmpT, 0, 0, bmpT.getWidth(), bmpT.getHeight(), noScale2, true);
	        
			canvasCurrent.setBitmap(bmpT);
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
	        
	        canvas.drawBitmap(bmpT, bmpTL.getWidth(), 0f, null);
		}
        
		// Vertical strips fill the height below the top-left corner; with height 80, a corner of
		// 20 and a 10-pixel source, the factor is 6, giving 60 pixels starting at y 20.
		if (bitmap.getHeight() - bmpTL.getHeight() > 0) {
	        Bitmap bmpL = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[3]));
	        final Matrix resizeMatrixL = new Matrix();
	        resizeMatrixL.postScale(1f, (float)(bitmap.getHeight() - bmpTL.getHeight()) / (float)bmpL.getHeight());
	        bmpL = ResourceManager.getInstance().createBitmap(bmpL, 0, 0, bmpL.getWidth(), bmpL.getHeight(), resizeMatrixL, true);
	        
	        final Matrix noScale2L = new Matrix();
	        noScale2L.setScale(1, 1);
	        bmpL = ResourceManager.getInstance().createBitmap(bmpL, 0, 0, bmpL.getWidth(), bmpL.getHeight(), noScale2L, true);
	        
			canvasCurrent.setBitmap(bmpL);
			// SRC_ATOP, as on the other pieces, keeps the strip's shape and alpha.
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
	        
	        canvas.drawBitmap(bmpL, 0f, bmpTL.getHeight(), null);

	        Bitmap bmpR = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[2]));
	        final Matrix resizeMatrixR = new Matrix();
	        resizeMatrixR.postScale(1f, (float)(bitmap.getHeight() - bmpTL.getHeight()) / (float)bmpR.getHeight());
	        bmpR = ResourceManager.getInstance().createBitmap(bmpR, 0, 0, bmpR.getWidth(), bmpR.getHeight(), resizeMatrixR, true);
	        
	        final Matrix noScale2R = new Matrix();
	        noScale2R.setScale(1, 1);
	        bmpR = ResourceManager.getInstance().createBitmap(bmpR, 0, 0, bmpR.getWidth(), bmpR.getHeight(), noScale2R, true);
	        
			canvasCurrent.setBitmap(bmpR);
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
	        
	        // The right strip is placed flush with the right edge and starts below the top-right
	        // corner's height, while its length comes from the top-left corner's height.
	        canvas.drawBitmap(bmpR, bitmap.getWidth() - bmpR.getWidth(), bmpTR.getHeight(), null);
		}
        
		// Drawn after the strips so the corners cover the strip ends.
		canvas.drawBitmap(bmpTL, 0f, 0f, null);
		canvas.drawBitmap(bmpTR,  bitmap.getWidth() - bmpTR.getWidth(), 0f, null);
		

		
	}

}
