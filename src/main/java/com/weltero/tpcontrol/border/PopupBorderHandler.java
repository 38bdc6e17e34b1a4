package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.State;

/**
 * Draws a popup border from untinted images. Only the band behind the top row is painted in the
 * border color.
 */
public class PopupBorderHandler extends BorderHandler{

	// Name of the logging tag for this class
    private static final String TAG = PopupBorderHandler.class.getSimpleName();
	
	/**
	 * This function handles the popup border and draws it on the supplied bitmap.
	 * @param context The context of the application
	 * @param bitmap The bitmap to draw the popup border on
	 * @param state The state of the container that has to display a border
	 * @param borderColor The color of the border
	 */
	@Override
	public void handle(Context context, Bitmap bitmap, State state, int borderColor) {
		
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(borderColor);
		
		Matrix matrix = new Matrix();
		
		// Top Left
		Bitmap bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[7]));
		// Fills a full-width band, as tall as the top-left image, in borderColor so the top
		// corners and edge are drawn over a solid color.
		canvas.drawRect(0, 0, bitmap.getWidth(), bmp.getHeight(), paint);
		int topLeftW = bmp.getWidth();
		int topLeftH = bmp.getHeight();
		canvas.drawBitmap(bmp, 0, 0, null);
	
		// Top Right
		bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[1]));
		canvas.drawBitmap(bmp, bitmap.getWidth() - bmp.getWidth(), 0, null);
		int topW = topLeftW + bmp.getWidth();

		// Top
		if(bitmap.getWidth() - topW > 0) {
			bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[0]));
			// Stretches the top strip horizontally so it fills the gap between the two top
			// corners.
			matrix.postScale((float) (bitmap.getWidth() - topW) / bmp.getWidth(), 1);
			Bitmap top = ResourceManager.getInstance().createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			canvas.drawBitmap(top, topLeftW, 0, null);
		}
		
		// Left Bottom
		bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[5]));
		int bottomLeftW = bmp.getWidth();
		canvas.drawBitmap(bmp, 0, bitmap.getHeight() - bmp.getHeight(), null);
		
		// Right Bottom
		bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[3]));
		canvas.drawBitmap(bmp, bitmap.getWidth() - bmp.getWidth(), bitmap.getHeight() - bmp.getHeight(), null);
		// The vertical space taken by corners is counted as the top-left height plus the
		// bottom-right height.
		int bottomH = topLeftH + bmp.getHeight();
		int bottomW = bottomLeftW + bmp.getWidth();
		
		// Bottom
		if(bitmap.getWidth() - bottomW > 0) {

			bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[4]));
			Matrix matrixBottom = new Matrix();
			matrixBottom.postScale((float) (bitmap.getWidth() - bottomW) / bmp.getWidth(), 1);
			Bitmap bottom = ResourceManager.getInstance().createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrixBottom, true);
			canvas.drawBitmap(bottom, bottomLeftW, bitmap.getHeight() - bmp.getHeight(), null);
		}
		
		// Left and Right
		if(bitmap.getHeight() - bottomH > 0) {
			
			bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[6]));
			Matrix matrixLeft = new Matrix();
			matrixLeft.postScale(1, (float) (bitmap.getHeight() - bottomH) / bmp.getHeight());
			Bitmap left = ResourceManager.getInstance().createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrixLeft, true);
			canvas.drawBitmap(left, 0, topLeftH, null);
			
			bmp = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[2]));
			// The right strip reuses the left strip's matrix, so both get the same vertical
			// stretch.
			Bitmap right = ResourceManager.getInstance().createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrixLeft, true);
			canvas.drawBitmap(right, bitmap.getWidth() - bmp.getWidth(), topLeftH, null);
		}
	}
}
