/*
 * Draws a glow border by first zeroing bands of the target and then drawing tinted corner and edge
 * pieces over them. The four corners (resources 0 to 3) and the stretched edge strips (4 top, 5
 * right, 6 bottom, 7 left) all go through the same steps: make a bitmap of the piece, retarget the
 * shared canvas at it, tint it with MULTIPLY, retarget the canvas back to the target and draw the
 * piece. Edge strips are scaled along their length to the span between their two corners.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.State;

public class GlowBorderHandler extends BorderHandler {

	@Override
	public void handle(Context context, Bitmap bmpTarget,
			State state, int color) {
		Canvas canvas = new Canvas();
		Paint paint = new Paint();

		Bitmap corner_LT = ResourceManager.getInstance().getBitmap(getResources()[0]);
		Bitmap corner_RT = ResourceManager.getInstance().getBitmap(getResources()[1]);
		Bitmap corner_RB = ResourceManager.getInstance().getBitmap(getResources()[2]);
		Bitmap corner_LB = ResourceManager.getInstance().getBitmap(getResources()[3]);

		// Paint Mask rect LT
		int [] pixels = new int[bmpTarget.getWidth()*corner_LT.getHeight()];
		// The top band's height is clamped to the target, so a top-left corner taller than the
		// target clears the whole bitmap without overrunning it.
		int height = (bmpTarget.getHeight() > corner_LT.getHeight()) ?  corner_LT.getHeight() : bmpTarget.getHeight();
		bmpTarget.setPixels(pixels, 0, bmpTarget.getWidth(), 0, 0, bmpTarget.getWidth(), height);
		
		// Paint Mask rect L
		pixels = new int[corner_LT.getWidth()*((bmpTarget.getHeight() > corner_LT.getHeight()) ?  (bmpTarget.getHeight() -corner_LT.getHeight()) : bmpTarget.getHeight())];
		// The left band starts below the top band and is as wide as the top-left corner; for a 100
		// px tall target and a 20 px corner, it covers rows 20 to 99.
		int posY = (bmpTarget.getHeight() > corner_LT.getHeight()) ?  corner_LT.getHeight() : 0;
		bmpTarget.setPixels(pixels, 0, corner_LT.getWidth(), 0, posY, corner_LT.getWidth(), ((bmpTarget.getHeight() > corner_LT.getHeight()) ?  (bmpTarget.getHeight() -corner_LT.getHeight()) : bmpTarget.getHeight()));
		
		// Paint Mask rect LB
		pixels = new int[bmpTarget.getWidth()*((bmpTarget.getHeight() > corner_LT.getHeight()) ?  corner_LT.getHeight() : bmpTarget.getHeight())];
		// The bottom band's height and offset are also taken from the top-left corner's height,
		// not from the left-bottom corner's.
		posY = (bmpTarget.getHeight() > corner_LT.getHeight()) ?  (bmpTarget.getHeight() - corner_LT.getHeight()) : 0;
		bmpTarget.setPixels(pixels, 0, bmpTarget.getWidth(), 0, posY, bmpTarget.getWidth(), ((bmpTarget.getHeight() > corner_LT.getHeight()) ?  corner_LT.getHeight() : bmpTarget.getHeight()));
		

		// Paint Mask rect RT
		int posX = bmpTarget.getWidth() - corner_RT.getWidth();
		pixels = new int[corner_RT.getWidth()*bmpTarget.getHeight()];
		bmpTarget.setPixels(pixels, 0, corner_RT.getWidth(), posX , 0,corner_RT.getWidth(), bmpTarget.getHeight());
		
		// Paint Corner and PaintMask
		Matrix matrix = new Matrix();
		// Scale 1,1 produces a bitmap of the corner's own size for the tint to go onto.
		matrix.setScale(1, 1);
		corner_LT = ResourceManager.getInstance().createBitmap(corner_LT,0, 0, corner_LT.getWidth(), corner_LT.getHeight(), matrix, true);

		canvas.setBitmap(corner_LT);
		// In MULTIPLY, the colour's channels and alpha are multiplied with the pixel's, so with an
		// opaque colour, white areas take on the colour, dark areas stay dark and the alpha is
		// unchanged.
		canvas.drawColor(color, Mode.MULTIPLY);
		// The one canvas is shared by switching bitmaps, so the tint must finish before the canvas
		// is pointed back at the target for the draw.
		canvas.setBitmap(bmpTarget);
		canvas.drawBitmap(corner_LT, 0, 0, paint);


		matrix = new Matrix();
		matrix.setScale(1, 1);
		corner_RT = ResourceManager.getInstance().createBitmap(corner_RT,0, 0, corner_RT.getWidth(), corner_RT.getHeight(), matrix, true);

		canvas.setBitmap(corner_RT);
		canvas.drawColor(color, Mode.MULTIPLY);
		canvas.setBitmap(bmpTarget);
		canvas.drawBitmap(corner_RT, bmpTarget.getWidth()-corner_RT.getWidth(), 0, paint);


		matrix = new Matrix();
		matrix.setScale(1, 1);
		corner_RB = ResourceManager.getInstance().createBitmap(corner_RB,0, 0, corner_RB.getWidth(), corner_RB.getHeight(), matrix, true);

		canvas.setBitmap(corner_RB);
		canvas.drawColor(color, Mode.MULTIPLY);
		canvas.setBitmap(bmpTarget);
		canvas.drawBitmap(corner_RB, bmpTarget.getWidth()-corner_RB.getWidth(), bmpTarget.getHeight()-corner_RB.getHeight(), paint);


		matrix = new Matrix();
		matrix.setScale(1, 1);
		corner_LB = ResourceManager.getInstance().createBitmap(corner_LB,0, 0, corner_LB.getWidth(), corner_LB.getHeight(), matrix, true);

		canvas.setBitmap(corner_LB);
		canvas.drawColor(color, Mode.MULTIPLY);
		canvas.setBitmap(bmpTarget);
		canvas.drawBitmap(corner_LB, 0, bmpTarget.getHeight()-corner_LB.getHeight(), paint);


		Bitmap topBmp = ResourceManager.getInstance().getBitmap(getResources()[4]);
		int topWidth = topBmp.getWidth();
		int topHeight = topBmp.getHeight();
		// The width between the top corners divided by the strip's width; for example, a 200 px
		// target with 30 px corners and a 10 px strip gives a scale of 14.
		float scaleFactor = (float)(bmpTarget.getWidth()- (corner_LT.getWidth() + corner_RT.getWidth())) / topWidth;
		matrix = new Matrix();
		matrix.postScale(scaleFactor, 1);
		topBmp = ResourceManager.getInstance().createBitmap(topBmp, 0, 0, topWidth, topHeight, matrix, true);

		canvas.setBitmap(topBmp);
		canvas.drawColor(color, Mode.MULTIPLY);
		canvas.setBitmap(bmpTarget);
		canvas.drawBitmap(topBmp, corner_LT.getWidth(), 0, paint);

		Bitmap rightBmp = ResourceManager.getInstance().getBitmap(getResources()[5]);
		int rightWidth = rightBmp.getWidth();
		int rightHeight = rightBmp.getHeight();
		// The right strip's vertical scale is taken from the right corners' heights, so it fills
		// exactly the gap between them.
		scaleFactor = (float)(bmpTarget.getHeight()- (corner_RT.getHeight() + corner_RB.getHeight())) / (float)rightHeight;
		matrix = new Matrix();
		matrix.postScale(1, scaleFactor);
		rightBmp = ResourceManager.getInstance().createBitmap(rightBmp, 0, 0, rightWidth, rightHeight, matrix, true);

		canvas.setBitmap(rightBmp);
		canvas.drawColor(color, Mode.MULTIPLY);
		canvas.setBitmap(bmpTarget);
		// The strip is right-aligned using its own width, and starts just below the right-top
		// corner.
		canvas.drawBitmap(rightBmp, bmpTarget.getWidth() - rightBmp.getWidth(), corner_RT.getHeight(), paint);

		Bitmap bottomBmp = ResourceManager.getInstance().getBitmap(getResources()[6]);
		int bottomWidth = bottomBmp.getWidth();
		int bottomHeight = bottomBmp.getHeight();
		// The bottom strip is scaled between the bottom corners, which may differ in width from
		// the top ones.
		scaleFactor = (float)(bmpTarget.getWidth()- (corner_LB.getWidth() + corner_RB.getWidth())) / bottomWidth;
		matrix = new Matrix();
		matrix.postScale(scaleFactor, 1);
		bottomBmp = ResourceManager.getInstance().createBitmap(bottomBmp, 0, 0, bottomWidth, bottomHeight, matrix, true);

		canvas.setBitmap(bottomBmp);
		canvas.drawColor(color, Mode.MULTIPLY);
		canvas.setBitmap(bmpTarget);
		canvas.drawBitmap(bottomBmp, corner_LB.getWidth(), bmpTarget.getHeight() - bottomBmp.getHeight(), paint);

		Bitmap leftBmp = ResourceManager.getInstance().getBitmap(getResources()[7]);
		int leftWidth = leftBmp.getWidth();
		int leftHeight = leftBmp.getHeight();
		// The left strip fills the gap between the left-top and left-bottom corners and is drawn
		// flush with the target's left edge.
		scaleFactor = (float)(bmpTarget.getHeight()- (corner_LT.getHeight() + corner_LB.getHeight())) / leftHeight;
		matrix = new Matrix();
		matrix.postScale(1, scaleFactor);
		leftBmp = ResourceManager.getInstance().createBitmap(leftBmp, 0, 0, leftWidth, leftHeight, matrix, true);

		canvas.setBitmap(leftBmp);
		canvas.drawColor(color, Mode.MULTIPLY);
		canvas.setBitmap(bmpTarget);
		canvas.drawBitmap(leftBmp, 0, corner_LT.getHeight(), paint);

	}
}
