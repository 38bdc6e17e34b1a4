/*
 * Draws only a top and a bottom strip across the full width of the target bitmap, each stretched
 * horizontally, tinted with the given color and drawn at the top and bottom edges.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff.Mode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.State;

public class MenuHorizontalBorderHandler extends BorderHandler {
	private static final String TAG = PopupBorderHandler.class.getSimpleName();


	@Override
	public void handle(final Context baseContext, final Bitmap bitmap, final State state, final int color) {
		
		Canvas canvas = new Canvas(bitmap);
		
        Canvas canvasCurrent = new Canvas();
		
        // A zero-width target draws nothing; the check also keeps the scale factor from being
        // zero.
        if (bitmap.getWidth() > 0) {
            Bitmap bmpT = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[0]));
            final Matrix resizeMatrix = new Matrix();
            // The horizontal factor is target width over top source width, e.g. 300 / 10 = 30; the
            // height is unchanged.
            resizeMatrix.postScale((float)bitmap.getWidth() / (float)bmpT.getWidth(), 1f);
            bmpT = ResourceManager.getInstance().createBitmap(bmpT, 0, 0, bmpT.getWidth(), bmpT.getHeight(), resizeMatrix, true);
            
			canvasCurrent.setBitmap(bmpT);
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
            
            canvas.drawBitmap(bmpT, 0f, 0f, null);
            
            Bitmap bmpB = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[1]));
            // Reuses the top strip's matrix, so the bottom strip reaches the full width only when
            // its source has the same width as the top source.
            bmpB = ResourceManager.getInstance().createBitmap(bmpB, 0, 0, bmpB.getWidth(), bmpB.getHeight(), resizeMatrix, true);
            
			canvasCurrent.setBitmap(bmpB);
			canvasCurrent.drawColor(color, Mode.SRC_ATOP);
			
	        // Bottom-aligned: its y is the target height minus the strip height.
	        canvas.drawBitmap(bmpB, 0f, bitmap.getHeight() - bmpB.getHeight(), null);
		} 

		
	}

}
