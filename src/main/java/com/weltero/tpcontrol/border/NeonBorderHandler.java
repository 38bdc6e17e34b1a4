/*
 * Paints a tinted border onto a caller-supplied bitmap from eight pieces: four corners and four
 * stretchable edges. Each piece pairs a colour image with an alpha mask, both read by index from
 * getResources(). createImage turns each pair into a piece filled with the border colour, with the
 * image on top, then cuts it to the mask's alpha. Edges are stretched with a Matrix to fill the
 * gap between corners, and an edge is skipped when its gap is zero or negative. Before anything is
 * drawn, each edge strip and corner region is passed with its mask to DrawHelper.clipToMask on the
 * target bitmap, and a strip at the right edge is made transparent. The corners and edges are then
 * drawn through one Canvas.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

/**
 * Resource slots are used in pairs: a colour image at index k+8 and its alpha mask at index k.
 * From k = 0 to 7 they cover top, top-right, right, bottom-right, bottom, bottom-left, left and
 * top-left.
 */
public class NeonBorderHandler extends BorderHandler{

    private static final String TAG = PopupBorderHandler.class.getSimpleName();
	
	/**
	 * This function handles the neon border and draws it on the supplied bitmap.
	 * @param context The context of the application
	 * @param bitmap The bitmap to draw the neon border on
	 * @param state The state of the container that has to display a border
	 * @param borderColor The color of the border
	 */
	@Override
	public void handle(Context context, Bitmap bitmap, State state, int borderColor) {
		
		// Wraps the target, so every drawBitmap below writes straight into the caller's bitmap;
		// Android requires that bitmap to be mutable.
		Canvas canvas = new Canvas(bitmap);
		
		Matrix matrix = new Matrix();
		
		float changeX;
		
		Bitmap bmpTL = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[15]));
		Bitmap bmpTLAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[7]));
		// Corner pieces keep their natural size; the Scaled suffix here only means tinted and
		// masked.
		Bitmap bmpTLScaled = createImage(bmpTL, bmpTLAlpha, borderColor);
		
		Bitmap bmpTR = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[9]));
		Bitmap bmpTRAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[1]));
		Bitmap bmpTRScaled = createImage(bmpTR, bmpTRAlpha, borderColor);
		
		Bitmap bmpBR = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[11]));
		Bitmap bmpBRAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[3]));
		Bitmap bmpBRScaled = createImage(bmpBR, bmpBRAlpha, borderColor);
		
		Bitmap bmpBL = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[13]));
		Bitmap bmpBLAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[5]));
		Bitmap bmpBLScaled = createImage(bmpBL, bmpBLAlpha, borderColor);
		
		Bitmap bmpT = null;
		Bitmap bmpTAlphaScaled = null;
		Bitmap bmpTScaled = null;
		Bitmap bmpB = null;
		Bitmap bmpBAlphaScaled = null;
		Bitmap bmpBScaled = null;
		
		Bitmap bmpL = null;
		Bitmap bmpLAlphaScaled = null;
		Bitmap bmpLScaled = null;
		Bitmap bmpR = null;
		Bitmap bmpRAlphaScaled = null;
		Bitmap bmpRScaled = null;
		
		// Horizontal gap between the top corners; the top and bottom edges exist only when it is
		// positive. For example, width 200 with two 40-pixel corners leaves 120.
		if(bitmap.getWidth() - (bmpTL.getWidth() + bmpTR.getWidth()) > 0) {
			
			bmpT = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[8]));
			Bitmap bmpTAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[0]));
			// Stretches only along x so the edge spans the gap exactly: a 10-pixel edge with a 120
			// gap gets factor 12. The image and its mask share the matrix so they stay aligned for
			// createImage.
			matrix.postScale((float)(bitmap.getWidth() - (bmpTL.getWidth() + bmpTR.getWidth())) / bmpT.getWidth(), 1);
			bmpTScaled = ResourceManager.getInstance().createBitmap(bmpT, 0, 0, bmpT.getWidth(), bmpT.getHeight(), matrix, true);
			bmpTAlphaScaled = ResourceManager.getInstance().createBitmap(bmpTAlpha, 0, 0, bmpTAlpha.getWidth(), bmpTAlpha.getHeight(), matrix, true);
			bmpT = createImage(bmpTScaled, bmpTAlphaScaled, borderColor);

			bmpB = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[12]));
			Bitmap bmpBAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[4]));
			matrix = new Matrix();
			// A fresh matrix is needed because postScale accumulates, and the bottom gap is
			// measured between the bottom corners, which may differ in width from the top ones.
			matrix.postScale((float)(bitmap.getWidth() - (bmpBL.getWidth() + bmpBR.getWidth())) / bmpB.getWidth(), 1);
			bmpBScaled = ResourceManager.getInstance().createBitmap(bmpB, 0, 0, bmpB.getWidth(), bmpB.getHeight(), matrix, true);
			bmpBAlphaScaled = ResourceManager.getInstance().createBitmap(bmpBAlpha, 0, 0, bmpBAlpha.getWidth(), bmpBAlpha.getHeight(), matrix, true);
			bmpB = createImage(bmpBScaled, bmpBAlphaScaled, borderColor);
			
			changeX = 0;
			// Scans the mask's first column upward for the lowest row with alpha above 250. With
			// mask height 20 and a hit at row 12, the region starts at H-8 and is 8 rows tall.
			// With no hit, changeX stays 0 and the whole strip height is used.
			for(int i = bmpBAlphaScaled.getHeight() - 1; i >= 0; i--){
				if(Color.alpha(bmpBAlphaScaled.getPixel(0, i)) > 250) {
					changeX = i;
					i = -1;
				}
			}
			
			DrawHelper.clipToMask(bmpBAlphaScaled, 0, 0, bitmap, bmpBLScaled.getWidth(), (int)(bitmap.getHeight() - bmpBAlphaScaled.getHeight() + changeX), bmpBAlphaScaled.getWidth(), (int)(bmpBAlphaScaled.getHeight() - changeX), 2);

			changeX = 0;
			// Scans the top mask's first column downward for the first near-opaque row. The region
			// passed spans rows above it, and is zero rows tall when row 0 qualifies or nothing
			// does.
			for(int i = 0; i < bmpTAlphaScaled.getHeight(); i++){
				if(Color.alpha(bmpTAlphaScaled.getPixel(0, i)) > 250) {
					changeX = i;
					i = bmpTAlphaScaled.getHeight();
				}
			}
			
			DrawHelper.clipToMask(bmpTAlphaScaled, 0, 0, bitmap, bmpTLScaled.getWidth(), 0, bmpTAlphaScaled.getWidth(), (int)changeX, 2);
		}
		
		if(bitmap.getHeight() - (bmpTL.getHeight() + bmpBL.getHeight()) > 0) {
			
			bmpL = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[14]));
			Bitmap bmpLAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[6]));
			matrix = new Matrix();
			// Vertical stretch to fill between the top-left and bottom-left corners, the same idea
			// as the top edge but along y.
			matrix.postScale(1, (float)(bitmap.getHeight() - (bmpTL.getHeight() + bmpBL.getHeight())) / bmpL.getHeight());
			bmpLScaled = ResourceManager.getInstance().createBitmap(bmpL, 0, 0, bmpL.getWidth(), bmpL.getHeight(), matrix, true);
			bmpLAlphaScaled = ResourceManager.getInstance().createBitmap(bmpLAlpha, 0, 0, bmpLAlpha.getWidth(), bmpLAlpha.getHeight(), matrix, true);
			bmpL = createImage(bmpLScaled, bmpLAlphaScaled, borderColor);

			bmpR = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[10]));
			Bitmap bmpRAlpha = ResourceManager.getInstance().getBitmap(Integer.valueOf(getResources()[2]));
			matrix = new Matrix();
			// The right edge uses the right-hand corner heights, so its length can differ from the
			// left edge.
			matrix.postScale(1,(float)(bitmap.getHeight() - (bmpTR.getHeight() + bmpBR.getHeight())) / bmpR.getHeight());
			bmpRScaled = ResourceManager.getInstance().createBitmap(bmpR, 0, 0, bmpR.getWidth(), bmpR.getHeight(), matrix, true);
			bmpRAlphaScaled = ResourceManager.getInstance().createBitmap(bmpRAlpha, 0, 0, bmpRAlpha.getWidth(), bmpRAlpha.getHeight(), matrix, true);
			bmpR = createImage(bmpRScaled, bmpRAlphaScaled, borderColor);

			changeX = 0;
			// Unlike the other scans this needs alpha exactly 255; changeX becomes the count of
			// columns left of the first fully opaque pixel in row 0.
			for(int i = 0; i < bmpLAlphaScaled.getWidth(); i++){
				if(Color.alpha(bmpLAlphaScaled.getPixel(i, 0)) == 255) {
					changeX = i;
					i = bmpLAlphaScaled.getWidth();
				}
			}
			
			DrawHelper.clipToMask(bmpLAlphaScaled, 0, 0, bitmap, 0, bmpTLScaled.getHeight(), (int)changeX, bmpLAlphaScaled.getHeight(), 2);
			
			changeX = 0;
			// Scans row 0 from the right; changeX counts columns from the last near-opaque pixel
			// to the edge. For example, width 10 with a hit at 7 gives 3.
			for(int i = bmpRAlphaScaled.getWidth() - 1; i >= 0; i--){
				if(Color.alpha(bmpRAlphaScaled.getPixel(i, 0)) > 250) {
					changeX = bmpRAlphaScaled.getWidth() - i;
					i = -1;
				}
			}
			// Clear the transparent strip at the right edge
			if (changeX > 1){
			// A new int array is all zeros, i.e. fully transparent pixels. The region starts below
			// the top-right corner and is as tall as the stretched right edge; a width of 1 is
			// left untouched by the test above.
			bitmap.setPixels(new int[bitmap.getHeight() * (int)changeX], 0, (int)changeX, bitmap.getWidth() - (int)changeX, bmpTRScaled.getHeight(), (int)changeX, bmpRAlphaScaled.getHeight());
			}
		}
		
		int cornWidth = 0;
		int cornHeight = 0;
		// Each corner region is clamped to the bitmap, so a mask larger than the target cannot run
		// past its edges.
		if(bmpTLAlpha.getWidth()<bitmap.getWidth()){	
			cornWidth=bmpTLAlpha.getWidth();
		}else{
			cornWidth=bitmap.getWidth();
		}
		
		if(bmpTLAlpha.getHeight()<bitmap.getHeight()){
			cornHeight=bmpTLAlpha.getHeight();
		} else{
			cornHeight=bitmap.getHeight();
		}	
		DrawHelper.clipToMask(bmpTLAlpha, 0, 0, bitmap, 0, 0, cornWidth, cornHeight, 0);
				
		if(bmpBLAlpha.getWidth()<bitmap.getWidth()){
		cornWidth=bmpBLAlpha.getWidth();
		}else{
			cornWidth=bitmap.getWidth();
		}
	
		if(bmpBLAlpha.getHeight()<bitmap.getHeight()){
			cornHeight=bmpBLAlpha.getHeight();
		} else{
			cornHeight=bitmap.getHeight();
		}
		
		int srcY=0;
		int destY=0;
		// Anchors the bottom-left mask to the bitmap's bottom edge; when the bitmap is shorter,
		// the source is shifted instead. A mask 30 tall on a 20-tall bitmap gives srcY 10 and
		// destY 0, so its lowest 20 rows are used.
		if (bitmap.getHeight()>bmpBLAlpha.getHeight()){
			srcY=0;
			destY=bitmap.getHeight()-bmpBLAlpha.getHeight();
		}else{
			srcY=bmpBLAlpha.getHeight()-bitmap.getHeight();
			destY=0;
		}
		
		DrawHelper.clipToMask(bmpBLAlpha, 0, srcY, bitmap, 0, destY, cornWidth, cornHeight, 0);
				
		if(bmpTRAlpha.getWidth()<bitmap.getWidth()){
		cornWidth=bmpTRAlpha.getWidth();
		}else{
			cornWidth=bitmap.getWidth();
		}
	
		if(bmpTRAlpha.getHeight()<bitmap.getHeight()){
			cornHeight=bmpTRAlpha.getHeight();
		} else{
			cornHeight=bitmap.getHeight();
		}
		
		int destX=0;
		// Right-aligns the top-right mask. srcX stays 0, so on a narrower bitmap the mask's
		// leftmost columns are used.
		if (bitmap.getWidth()>bmpTRAlpha.getWidth()){
			destX=bitmap.getWidth()-bmpTRAlpha.getWidth();
		}else{
			destX=0;
		}
		
		DrawHelper.clipToMask(bmpTRAlpha, 0, 0, bitmap, destX, 0, cornWidth, cornHeight, 1);
				
		if(bmpBRAlpha.getWidth()<bitmap.getWidth()){
		cornWidth=bmpBRAlpha.getWidth();
		}else{
			cornWidth=bitmap.getWidth();
		}
	
		if(bmpBRAlpha.getHeight()<bitmap.getHeight()){
			cornHeight=bmpBRAlpha.getHeight();
		} else{
			cornHeight=bitmap.getHeight();
		}
		
		int srcX=0;
		srcY=0;
		// Bottom-right offsets both axes, the same way the bottom-left case does for y.
		if (bitmap.getWidth()>bmpBRAlpha.getWidth()){
			srcX=0;
			destX=bitmap.getWidth()-bmpBRAlpha.getWidth();
		}else{
			srcX=bmpBRAlpha.getWidth()-bitmap.getWidth();
			destX=0;
		}
		if (bitmap.getHeight()>bmpBRAlpha.getHeight()){
			srcY=0;
			destY=bitmap.getHeight()-bmpBRAlpha.getHeight();
		}else{
			srcY=bmpBRAlpha.getHeight()-bitmap.getHeight();
			destY=0;
		}
		
		DrawHelper.clipToMask(bmpBRAlpha, srcX, srcY, bitmap, destX, destY, cornWidth, cornHeight, 1);
		
		// Drawing starts only after every clip and clear, so those steps act on the bitmap's prior
		// content and never on the border pieces drawn here.
		canvas.drawBitmap(bmpTLScaled, 0, 0, null);
		canvas.drawBitmap(bmpTRScaled, bitmap.getWidth() -  bmpTRScaled.getWidth(), 0, null);
		canvas.drawBitmap(bmpBRScaled, bitmap.getWidth() -  bmpBRScaled.getWidth(), bitmap.getHeight() - bmpBRScaled.getHeight(), null);
		canvas.drawBitmap(bmpBLScaled, 0, bitmap.getHeight() - bmpBLScaled.getHeight(), null);
		
		// Repeats the earlier gap test; bmpT and bmpB are still null when it fails.
		if(bitmap.getWidth() - (bmpTL.getWidth() + bmpTR.getWidth()) > 0) {
			
			canvas.drawBitmap(bmpT, bmpTLScaled.getWidth(), 0, null);
			canvas.drawBitmap(bmpB, bmpBLScaled.getWidth(), bitmap.getHeight() - bmpB.getHeight(), null);
		}
		
		if(bitmap.getHeight() - (bmpTL.getHeight() + bmpBL.getHeight()) > 0) {

			canvas.drawBitmap(bmpL, 0, bmpTL.getHeight(), null);
			// Placed below the top-right corner, while the left edge starts below the top-left
			// one.
			canvas.drawBitmap(bmpR, bitmap.getWidth() - bmpR.getWidth(), bmpTRScaled.getHeight(), null);
		}
	}
	
	/**
	 * Builds one border piece the size of the mask. A copy of the mask is flooded with the colour,
	 * and the image is drawn over it at the origin, unscaled. A DST_IN pass with the mask then
	 * keeps the result only where, and as strongly as, the mask is opaque. Edge callers scale
	 * image and mask together first.
	 */
	private Bitmap createImage(Bitmap bmp, Bitmap alpha, int color){
		
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		Matrix matrix = new Matrix();
		matrix.setScale(1, 1);
		
		Bitmap result = ResourceManager.getInstance().createBitmap(alpha, 0, 0, alpha.getWidth(), alpha.getHeight(), matrix, true);
		canvas.setBitmap(result);
		canvas.drawColor(color);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));	  
	    
	    canvas.drawBitmap(bmp, new Matrix(),null);
	    canvas.drawBitmap(alpha, new Matrix(),paint);
	    
	    return result;
	}	
}
