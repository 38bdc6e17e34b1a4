/*
 * Draws a tinted, stretchable border onto the target bitmap from eight resource bitmaps: four
 * corners and four edge strips. Each edge strip is stretched along its length to fill the gap
 * between its corners, and is only built when that gap is positive. Before any drawing, each piece
 * is passed to DrawHelper.clipToMask together with a region of the target. For strips, the
 * region's size comes from scanning for the first pixel with alpha above 250. Each piece is then
 * recoloured by createImage and drawn over the target, corners first and then strips.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff.Mode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

public class FuzzyBorderHandler extends BorderHandler {

	@SuppressWarnings("unused")
	private static final String TAG = PopupBorderHandler.class.getSimpleName();
	


	@Override
	public void handle(Context context, Bitmap bmpTarget, State state, int color) {

		int top;
		int bottom;
		int right;
		int left;

		Canvas canvas = new Canvas(bmpTarget);

		Matrix matrix = new Matrix();

		
		Bitmap topBmp = null;
		Bitmap bottomBmp = null;
		Bitmap rightBmp = null;
		Bitmap leftBmp = null;

		int height = bmpTarget.getHeight();
		int width = bmpTarget.getWidth();
		
		// Resource indices as used here: 0 to 3 are the corners (left-top, right-top,
		// right-bottom, left-bottom), 4 is top, 5 is right, 6 is bottom and 7 is left.
		Bitmap cornerLT = ResourceManager.getInstance().getBitmap(getResources()[0]);
		Bitmap cornerRT = ResourceManager.getInstance().getBitmap(getResources()[1]);
		Bitmap cornerRB = ResourceManager.getInstance().getBitmap(getResources()[2]);
		Bitmap cornerLB = ResourceManager.getInstance().getBitmap(getResources()[3]);
		

		// If the corners fill the whole width, topBmp and bottomBmp stay null, and the same test
		// at the drawing stage skips them.
		if ( (width - (cornerLT.getWidth() + cornerRT.getWidth())) > 0) {
			topBmp = ResourceManager.getInstance().getBitmap(getResources()[4]);
			// Stretches only horizontally to fill the gap between the corners; for example, a 200
			// px target with 30 px corners and a 10 px strip gives a scale of 140/10 = 14.
			float scaleWidth = (float)(width - (cornerLT.getWidth() + cornerRT.getWidth()))/(float)topBmp.getWidth();
			matrix.postScale(scaleWidth, 1);
			topBmp = ResourceManager.getInstance().createBitmap(topBmp,0, 0, topBmp.getWidth(), topBmp.getHeight(), matrix, true);
			// postScale multiplies onto the current matrix, so without this reset the bottom
			// strip's scale would be compounded with the top's.
			matrix.reset();

			bottomBmp = ResourceManager.getInstance().getBitmap(getResources()[6]);
			// The bottom strip's span is measured between the bottom corners, not the top ones.
			matrix.postScale((float)(width - (cornerLB.getWidth() + cornerRB.getWidth()))/(float)bottomBmp.getWidth(), 1);
			bottomBmp = ResourceManager.getInstance().createBitmap(bottomBmp,0, 0, bottomBmp.getWidth(), bottomBmp.getHeight(), matrix, true);
			
			
			// last nearly opaque row, searched from the bottom
			int position=0;
			// Walks up column 0 from the last row; for a 20 px tall strip whose lowest row with
			// alpha above 250 is row 17, position becomes 17 and the clip region is the target's
			// bottom 3 rows, offset right by the left-bottom corner's width.
			for (int i = bottomBmp.getHeight()-1; i >= 0; i--) {
				if (Color.alpha(bottomBmp.getPixel(0, i))>250) {
					position = i;
					break;
				}	
			}

			DrawHelper.clipToMask(bottomBmp, 0, 0,  bmpTarget, cornerLB.getWidth(), bmpTarget.getHeight()-bottomBmp.getHeight()+position, bottomBmp.getWidth(), bottomBmp.getHeight()-position, 2);
			
			// first nearly opaque row, searched from the top
			position=0;
			// Finds the first row from the top with alpha above 250; rows above it set the clip
			// height, so an opaque row 0, or no such row at all, yields a zero-height region.
			for (int i = 0; i < topBmp.getHeight(); i++) {
				if (Color.alpha(topBmp.getPixel(0, i))>250) {
					position = i;
					break;
				}	
			}
			DrawHelper.clipToMask(topBmp, 0, 0,  bmpTarget, cornerLT.getWidth(), 0, topBmp.getWidth(), position, 2);
			
			// The tinted copies replace the strips, and those copies are what get drawn at the
			// end.
			topBmp = createImage(topBmp, color);
			bottomBmp = createImage(bottomBmp, color);			
		}

		if ( (height - (cornerLT.getHeight() + cornerLB.getHeight())) > 0) {
			leftBmp = ResourceManager.getInstance().getBitmap(getResources()[7]);
			matrix.reset();
			// Vertical-only stretch between the left corners, computed like the horizontal case
			// but from heights.
			matrix.postScale(1, (float)(height - (cornerLT.getHeight() + cornerLB.getHeight()))/(float)leftBmp.getHeight());
			leftBmp = ResourceManager.getInstance().createBitmap(leftBmp,0, 0, leftBmp.getWidth(), leftBmp.getHeight(), matrix, true);

			rightBmp = ResourceManager.getInstance().getBitmap(getResources()[5]);
			matrix.reset();
			matrix.postScale(1, (float)(height - (cornerRT.getHeight() + cornerRB.getHeight()))/(float)rightBmp.getHeight());
			rightBmp = ResourceManager.getInstance().createBitmap(rightBmp,0, 0, rightBmp.getWidth(), rightBmp.getHeight(), matrix, true);
			
			int position = 0;
			// Scans row 0 from the left; the index of the first column with alpha above 250
			// becomes the width of the clip region at the target's left edge.
			for (int i = 0; i < leftBmp.getWidth(); i++) {
				if (Color.alpha(leftBmp.getPixel(i, 0))>250) {
					position = i;
					break;
				}	
			}
			DrawHelper.clipToMask(leftBmp, 0, 0,  bmpTarget, 0, cornerLT.getHeight(), position, leftBmp.getHeight(), 2);
			
			position=0;
			// The right clip's width and x offset are taken from this scan of the right strip.
			for (int i = rightBmp.getWidth()-1; i >= 0; i--) {
				if (Color.alpha(rightBmp.getPixel(i, 0))>250) {
					// Counts the columns that lie to the right of the opaque one; for a 12 px wide
					// strip with an opaque column at i = 8, position is 3 and the region covers
					// the target's last 3 columns.
					position = rightBmp.getWidth()-1-i;
					break;
				}	
			}
			DrawHelper.clipToMask(rightBmp, 0, 0,  bmpTarget, width-position, cornerRT.getHeight(), position, rightBmp.getHeight(), 2);
			
			rightBmp = createImage(rightBmp, color);
			leftBmp = createImage(leftBmp, color);
		}





		// Each corner's region is clamped to the target's size, so a corner larger than the target
		// only gets a target-sized region.
		left = (cornerLT.getWidth() < bmpTarget.getWidth()) ? cornerLT.getWidth() : bmpTarget.getWidth();
		top = (cornerLT.getHeight() < bmpTarget.getHeight()) ? cornerLT.getHeight() : bmpTarget.getHeight();
		DrawHelper.clipToMask(cornerLT, 0, 0, bmpTarget, 0, 0, left, top, 0);

		left = (cornerLB.getWidth() < bmpTarget.getWidth()) ? cornerLB.getWidth() : bmpTarget.getWidth();
		top = (cornerLB.getHeight() < bmpTarget.getHeight()) ? cornerLB.getHeight() : bmpTarget.getHeight();
		int srcPosX = 0;
		// When the target is not taller than the corner, the source offset moves to the corner's
		// lower part; a 40 px corner on a 30 px target gives srcPosY 10 and a region height of 30.
		int srcPosY = (bmpTarget.getHeight() > cornerLB.getHeight()) ? 0 : (cornerLB.getHeight()-bmpTarget.getHeight());
		int dstPosX = 0;
		int dstPosY = (bmpTarget.getHeight() > cornerLB.getHeight()) ? (bmpTarget.getHeight() - cornerLB.getHeight()) : 0;
		DrawHelper.clipToMask(cornerLB, srcPosX, srcPosY, bmpTarget, dstPosX, dstPosY, left, top, 0);

		right = (cornerRT.getWidth() < bmpTarget.getWidth()) ? cornerRT.getWidth() : bmpTarget.getWidth();
		top = (cornerRT.getHeight() < bmpTarget.getHeight()) ? cornerRT.getHeight() : bmpTarget.getHeight();
		srcPosX = 0;
		srcPosY = 0;
		dstPosX = (bmpTarget.getWidth() > cornerRT.getWidth()) ? (bmpTarget.getWidth() - cornerRT.getWidth()) : 0;
		dstPosY = 0;
		DrawHelper.clipToMask(cornerRT, srcPosX, srcPosY, bmpTarget, dstPosX, dstPosY, right, top, 1);

		right = (cornerRB.getWidth() < bmpTarget.getWidth()) ? cornerRB.getWidth() : bmpTarget.getWidth();
		bottom = (cornerRB.getHeight() < bmpTarget.getHeight()) ? cornerRB.getHeight() : bmpTarget.getHeight();
		// Applies the same clamping as the left-bottom corner on both axes, so the region is
		// anchored to the bottom-right of both the corner and the target.
		srcPosX = (bmpTarget.getWidth() > cornerRB.getWidth()) ? 0 : (cornerRB.getWidth()-bmpTarget.getWidth());
		srcPosY = (bmpTarget.getHeight() > cornerRB.getHeight()) ? 0 : (cornerRB.getHeight()-bmpTarget.getHeight());
		dstPosX = (bmpTarget.getWidth() > cornerRB.getWidth()) ? (bmpTarget.getWidth() - cornerRB.getWidth()) : 0;
		dstPosY = (bmpTarget.getHeight() > cornerRB.getHeight()) ? (bmpTarget.getHeight() - cornerRB.getHeight()) : 0;
		DrawHelper.clipToMask(cornerRB, srcPosX, srcPosY, bmpTarget, dstPosX, dstPosY, right, bottom, 1);
		
		
		cornerLT = createImage(cornerLT, color);
		cornerRT = createImage(cornerRT, color);
		cornerRB = createImage(cornerRB, color);
		cornerLB = createImage(cornerLB, color);
		
		// Corners are drawn at their full size and positioned from the target's size, so a corner
		// larger than the target gets a negative offset and only part of it lands on the bitmap.
		canvas.drawBitmap(cornerLT, 0, 0, null);
		canvas.drawBitmap(cornerRT, bmpTarget.getWidth()-cornerRT.getWidth(), 0, null);
		canvas.drawBitmap(cornerRB, bmpTarget.getWidth()-cornerRB.getWidth(), bmpTarget.getHeight()-cornerRB.getHeight(), null);
		canvas.drawBitmap(cornerLB, 0, bmpTarget.getHeight()-cornerLB.getHeight(), null);
		
		// This repeats the earlier test with the tinted corners' sizes, so strips are only drawn
		// when they were actually built.
		if ((width - (cornerLT.getWidth() + cornerRT.getWidth())) > 0) {
			canvas.drawBitmap(topBmp, cornerLT.getWidth(), 0, null);
			canvas.drawBitmap(bottomBmp, cornerLB.getWidth(), height-bottomBmp.getHeight(), null);
		}
		
		if ((height - (cornerLT.getHeight() + cornerLB.getHeight())) > 0) {
			canvas.drawBitmap(leftBmp, 0, cornerLT.getHeight(), null);
			canvas.drawBitmap(rightBmp, width-rightBmp.getWidth(), cornerRT.getHeight(), null);
		}
				

	}
	
	/**
	 * Paints onto a copy so that the bitmap passed in is left untouched; with SRC_ATOP the colour
	 * replaces RGB only where the copy has alpha and keeps that alpha, so the shape stays and
	 * becomes one flat colour.
	 */
	private Bitmap createImage(Bitmap source, int color) {

		Canvas canvas = new Canvas();
		Bitmap mask = ResourceManager.getInstance().copy(source);
		canvas.setBitmap(mask);
		canvas.drawColor(color, Mode.SRC_ATOP);
		return mask;

	}

}
