/*
 * Draws a border whose corner pieces sit on the right: top-right and bottom-right corners, top and
 * bottom strips running from x 0 to the corners, and a vertical strip at the right edge between
 * the corners. Each piece is fetched from ResourceManager by an index into getResources(), clipped
 * or stretched against the target size, tinted through the scratch canvas with SRC_ATOP, and drawn
 * onto the target. The corners are drawn last so they cover the strips' ends. Nothing is drawn
 * along the left edge.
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

public class MenuLeftBorderHandler extends BorderHandler {
	private static final String TAG = PopupBorderHandler.class.getSimpleName();

	@Override
	public void handle(final Context baseContext, final Bitmap bitmap, final State state, final int color) {
		
		Canvas canvas = new Canvas(bitmap);
		
        Canvas canvasCurrent = new Canvas();
		
        final Matrix noScale = new Matrix();
        noScale.setScale(1, 1);
    
        // top right
        Bitmap bmpTR = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[1]));
        // Index 1 gives the top-right corner, 4 the bottom-right, 0 the top strip, 3 the bottom
        // strip and 2 the vertical strip.
        bmpTR = ResourceManager.getInstance().createBitmap(bmpTR, 0, 0, bmpTR.getWidth(), bmpTR.getHeight(), noScale, true);
        int width = bmpTR.getWidth() < bitmap.getWidth() ? bmpTR.getWidth() : bitmap.getWidth();
        int height = bmpTR.getHeight() < bitmap.getHeight() ? bmpTR.getHeight() : bitmap.getHeight();
        // Right-aligns the corner: target 100 and corner 30 gives x 70; a target no wider than the
        // corner gives x 0.
        int dstXStart = bitmap.getWidth() > bmpTR.getWidth() ? bitmap.getWidth() - bmpTR.getWidth() : 0;
        DrawHelper.clipToMask(bmpTR, 0, 0, bitmap, dstXStart, 0, width, height, 1);
		
		canvasCurrent.setBitmap(bmpTR);
		canvasCurrent.drawColor(color, Mode.SRC_ATOP);

        // bottom right
        Bitmap bmpBR = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[4]));
        bmpBR = ResourceManager.getInstance().createBitmap(bmpBR, 0, 0, bmpBR.getWidth(), bmpBR.getHeight(), noScale, true);
        width = bmpBR.getWidth() < bitmap.getWidth() ? bmpBR.getWidth() : bitmap.getWidth();
        height = bmpBR.getHeight() < bitmap.getHeight() ? bmpBR.getHeight() : bitmap.getHeight();
        // For the bottom-right corner the source offset skips what does not fit, so its
        // bottom-right part is kept: a 20x20 corner on a 15x15 target reads from (5, 5) and writes
        // a 15x15 region at (0, 0).
        int srcWStart = bitmap.getWidth() > bmpBR.getWidth() ? 0 : bmpBR.getWidth() - bitmap.getWidth();
        int srcHStart = bitmap.getHeight() > bmpBR.getHeight() ? 0 : bmpBR.getHeight() - bitmap.getHeight(); 
        dstXStart = bitmap.getWidth() > bmpBR.getWidth() ? bitmap.getWidth() - bmpBR.getWidth() : 0;
        int dstYStart = bitmap.getHeight() > bmpBR.getHeight() ? bitmap.getHeight() - bmpBR.getHeight() : 0;
        DrawHelper.clipToMask(bmpBR, srcWStart, srcHStart, bitmap, dstXStart, dstYStart, width, height, 1);
		
		canvasCurrent.setBitmap(bmpBR);
		canvasCurrent.drawColor(color, Mode.SRC_ATOP);
		
		// The gap test uses only the top-right corner width, while the bottom strip's length is
		// computed from the bottom-right corner width.
		if (bitmap.getWidth() - bmpTR.getWidth() > 0) {
	        Bitmap bmpT = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[0]));
	        final Matrix resizeMatrix = new Matrix();
	        // E.g. width 200, a corner of 30 and a 10-pixel source give factor 17, a 170-pixel
	        // strip drawn at x 0 that ends where the corner begins.
	        resizeMatrix.postScale((float)(bitmap.getWidth() - bmpTR.getWidth()) / (float)bmpT.getWidth(), 1f);
	        bmpT = ResourceManager.getInstance().createBitmap(bmpT, 0, 0, bmpT.getWidth(), bmpT.getHeight(), resizeMatrix, true);
	        
	        final Matrix noScale2 = new Matrix();
	        noScale2.setScale(1, 1);
	        bmpT = ResourceManager.getInstance().createBitmap(bmpT, 0, 0, bmpT.getWidth(), bmpT.getHeight(), noScale2, true);
	        
			canvasCurrent.setBitmap(bmpT);
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
	        
	        canvas.drawBitmap(bmpT, 0f, 0f, null);
	        
	        Bitmap bmpB = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[3]));
	        // reset clears the earlier scale before the bottom strip's own factor is set on the
	        // same matrix.
	        noScale2.reset();
	        noScale2.postScale((float)(bitmap.getWidth() - bmpBR.getWidth()) / (float)bmpB.getWidth(), 1f);
	        bmpB = ResourceManager.getInstance().createBitmap(bmpB, 0, 0, bmpB.getWidth(), bmpB.getHeight(), noScale2, true);
	        
	        final Matrix noScale2B = new Matrix();
	        noScale2B.setScale(1, 1);
	        bmpB = ResourceManager.getInstance().createBitmap(bmpB, 0, 0, bmpB.getWidth(), bmpB.getHeight(), noScale2B, true);
	        
			canvasCurrent.setBitmap(bmpB);
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
			
	        // Bottom-aligned at y equal to the target height minus the strip height.
	        canvas.drawBitmap(bmpB, 0f, bitmap.getHeight() - bmpB.getHeight(), null);
		}
        
		// The vertical strip needs room left between both corners; with height 100, corners of 20
		// and 20 and a 10-pixel source, the factor is 6, giving 60 pixels drawn at y 20.
		if (bitmap.getHeight() - (bmpTR.getHeight() + bmpBR.getHeight()) > 0) {
	        Bitmap bmpL = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[2]));
	        final Matrix resizeMatrixL = new Matrix();
	        resizeMatrixL.postScale(1f, (float)(bitmap.getHeight() - (bmpTR.getHeight() + bmpBR.getHeight())) / (float)bmpL.getHeight());
	        bmpL = ResourceManager.getInstance().createBitmap(bmpL, 0, 0, bmpL.getWidth(), bmpL.getHeight(), resizeMatrixL, true);
	        
	        final Matrix noScale2L = new Matrix();
	        noScale2L.setScale(1, 1);
	        bmpL = ResourceManager.getInstance().createBitmap(bmpL, 0, 0, bmpL.getWidth(), bmpL.getHeight(), noScale2L, true);
	        
			canvasCurrent.setBitmap(bmpL);
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
	        
	        // Flush with the right edge, so its x depends on the stretched strip's own width.
	        canvas.drawBitmap(bmpL, bitmap.getWidth() - bmpL.getWidth(), bmpTR.getHeight(), null);
		}
        
		// Corners go last so they cover where the strips end.
		canvas.drawBitmap(bmpTR,  bitmap.getWidth() - bmpTR.getWidth(), 0f, null);
		canvas.drawBitmap(bmpBR,  bitmap.getWidth() - bmpBR.getWidth(), bitmap.getHeight() - bmpBR.getHeight(), null);
		

		
	}

}
