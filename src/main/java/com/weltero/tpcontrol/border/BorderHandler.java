package com.weltero.tpcontrol.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.DrawHelper;
import com.weltero.tpcontrol.xml.page.State;

/**
 * Border handler base class
 * 
 *
 */
public abstract class BorderHandler {

	/**
	 * Tile resource ids, read by index: 0 to 3 are the corners (top-left, top-right, bottom-right,
	 * bottom-left) and 4 to 7 the edges (top, right, bottom, left). The array is stored by
	 * reference. If it is null or shorter than an index used, the lookups throw.
	 */
	private int[] resources;
	
	private String borderName;
	
	/**
	 * Sets the resources.
	 * 
	 * @param resources the resources to set
	 */
	public void setResources(int[] resources) {
		this.resources = resources;
	}
	
	/**
	 * Gets the resources.
	 * 
	 * @return the resources
	 */
	public int[] getResources() {
		return resources;
	}
	
	/**
	 * Handler for button borders.
	 * 
	 * @param ctx Context
	 * @param bmpTmp Bitmap object for this button
	 * @param frmState State of this button
	 * @param frmColor Color for this button
	 */
	public abstract void handle(Context ctx, Bitmap bmpTmp, State frmState, int frmColor);
	
	/**
	 * Gets the border name.
	 * 
	 * @return the borderName
	 */
	public String getBorderName() {
		return borderName;
	}
	
	/**
	 * Sets the border name.
	 * 
	 * @param borderName the borderName to set
	 */
	public void setBorderName(String borderName) {
		this.borderName = borderName;
	}
	
	/**
	 * Prepare the top left corner of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param currentCanvas Current canvas on which you may want to draw
	 */
	protected Bitmap prepareTopLeft(Bitmap bmpTmp, int resourceIdx, int frmColor, Canvas currentCanvas,
		PorterDuff.Mode mode, boolean crop) {
		// The result of copy(...) is what gets tinted, not the bitmap from getBitmap. The canvas
		// needs a bitmap it can draw into.
		Bitmap tmpTopLeft = ResourceManager.getInstance().copy(
				ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]));
		
		// The crop region is the overlap of tile and button at the origin, e.g. a 30x30 tile on a
		// 20x40 button gives a 20x30 region.
		if (crop) {
		    // crop the top left corner of the button bitmap
			int width = tmpTopLeft.getWidth() < bmpTmp.getWidth() ? tmpTopLeft.getWidth() : bmpTmp.getWidth();
		    int height = tmpTopLeft.getHeight() < bmpTmp.getHeight() ? tmpTopLeft.getHeight() : bmpTmp.getHeight();
	
	        DrawHelper.clipToMask(tmpTopLeft, 0, 0, bmpTmp, 0, 0, width, height, 0);
		}
		
	    currentCanvas.setBitmap(tmpTopLeft);
	    // currentCanvas is left pointing at this tile when the method returns.
	    currentCanvas.drawColor(frmColor, mode);
	    
	    return tmpTopLeft;
	}
	
	/**
	 * Prepare the top right corner of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param currentCanvas Current canvas on which you may want to draw
	 */
	protected Bitmap prepareTopRight(Bitmap bmpTmp, int resourceIdx, int frmColor, Canvas currentCanvas,
		PorterDuff.Mode mode, boolean crop) {
		Bitmap tmpTopRight = ResourceManager.getInstance().copy(
				ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]));
		
		if (crop) {
		    // crop the top right corner of the button bitmap

	        int width, height, sx, sy, tx, ty;

            height = tmpTopRight.getHeight() < bmpTmp.getHeight() ? tmpTopRight.getHeight() : bmpTmp.getHeight();
            
            // On a wide button the whole tile width maps to the button's right end. Otherwise the
            // rightmost columns are taken, e.g. a 30 px tile on a 20 px button gives sx 10, tx 0,
            // width 20. Equal widths give sx 0 and tx 0 in either branch.
            if ((bmpTmp.getWidth() - tmpTopRight.getWidth()) > 0) {
                width = tmpTopRight.getWidth();
                sx = 0;
                tx = bmpTmp.getWidth() - tmpTopRight.getWidth();
            }
            else {
                width = bmpTmp.getWidth();
                sx = tmpTopRight.getWidth() - bmpTmp.getWidth(); 
                tx = 0;
            }
            
            sy = 0;
            ty = 0;

	        DrawHelper.clipToMask(tmpTopRight, sx, sy, bmpTmp, tx, ty, width, height, 1);
		}
        
        currentCanvas.setBitmap(tmpTopRight);
        currentCanvas.drawColor(frmColor, mode);
        
        return tmpTopRight;
	}
	
	/**
	 * Prepare the bottom left corner of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param currentCanvas Current canvas on which you may want to draw
	 */
	protected Bitmap prepareBottomLeft(Bitmap bmpTmp, int resourceIdx, int frmColor, Canvas currentCanvas,
		PorterDuff.Mode mode, boolean crop) {
		Bitmap tmpBottomLeft = ResourceManager.getInstance().copy(
				ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]));

		if (crop) {
		    // crop the bottom left corner of the button bitmap

            int width, height, sx, sy, tx, ty;

            width = tmpBottomLeft.getWidth() < bmpTmp.getWidth() ? tmpBottomLeft.getWidth() : bmpTmp.getWidth();
		    
		    // This is the vertical counterpart of the top-right case: on a short button only the
		    // tile's bottom rows are used, e.g. a 30 px tile on a 20 px button gives sy 10.
		    if ((bmpTmp.getHeight() - tmpBottomLeft.getHeight()) > 0) {
		        height = tmpBottomLeft.getHeight();
		        sy = 0;
		        ty = bmpTmp.getHeight() - height;
		    }
            else {
                height = bmpTmp.getHeight();
                sy = tmpBottomLeft.getHeight() - bmpTmp.getHeight();
                ty = 0;
            }
            
            sx = 0;
            tx = 0;
    
	        DrawHelper.clipToMask(tmpBottomLeft, sx, sy, bmpTmp, tx, ty, width, height, 0);
		}

        currentCanvas.setBitmap(tmpBottomLeft);
        currentCanvas.drawColor(frmColor, mode);
        
        return tmpBottomLeft;
	}
	
	/**
	 * Prepare the bottom right corner of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param currentCanvas Current canvas on which you may want to draw
	 */
	protected Bitmap prepareBottomRight(Bitmap bmpTmp, int resourceIdx, int frmColor, Canvas currentCanvas,
		PorterDuff.Mode mode, boolean crop) {
		Bitmap tmpBottomRight = ResourceManager.getInstance().copy(
				ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]));
		
		if (crop) {
		    // crop the bottom right corner of the button bitmap

	        int width, height, sx, sy, tx, ty;

		    // Both axes are aligned to the button's far sides, and the tile's right columns and
		    // bottom rows are taken when the button is smaller.
		    if ((bmpTmp.getWidth() - tmpBottomRight.getWidth()) > 0) {
                width = tmpBottomRight.getWidth();
                sx = 0;
                tx = bmpTmp.getWidth() - tmpBottomRight.getWidth();
            }
	        else {
	            width = bmpTmp.getWidth();
	            sx = tmpBottomRight.getWidth() - bmpTmp.getWidth(); 
	            tx = 0;
	        }
		    
            if ((bmpTmp.getHeight() - tmpBottomRight.getHeight()) > 0) {
                height = tmpBottomRight.getHeight();
                sy = 0;
                ty = bmpTmp.getHeight() - tmpBottomRight.getHeight();
            }
            else {
                height = bmpTmp.getHeight();
                sy = tmpBottomRight.getHeight() - bmpTmp.getHeight();
                ty = 0;
            }
    
	        DrawHelper.clipToMask(tmpBottomRight, sx, sy, bmpTmp, tx, ty, width, height, 1);
		}

        currentCanvas.setBitmap(tmpBottomRight);
        currentCanvas.drawColor(frmColor, mode);
        
        return tmpBottomRight;
	}
	
	/**
	 * Prepare the top side of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param c Current canvas to draw onto
	 * @param currentCanvas Current canvas on which you may want to draw
	 * @param tmpTopLeft The prepared top left corner
	 * @param tmpTopRight The prepared top right corner
	 */
	protected void handleTop(Bitmap bmpTmp, int resourceIdx, int frmColor, 
		Canvas c, Canvas currentCanvas, Bitmap tmpTopLeft, Bitmap tmpTopRight,
		PorterDuff.Mode mode, boolean crop) {
		// The gap between the two top corners. If it is zero or negative, no top edge is drawn at
		// all.
		int width = bmpTmp.getWidth() - (tmpTopLeft.getWidth() + tmpTopRight.getWidth());
		
		if (width > 0) {
		    Bitmap tmpTop = ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]);

	        // crop top
	        int height, sx, sy, tx, ty, dheight;
	        
	        dheight = bmpTmp.getHeight();
	        height = tmpTop.getHeight();
	                
	        // Stretches the tile horizontally to exactly fill the gap, e.g. a 100 px button with
	        // 15 px corners leaves 70, and a 5 px tile scales by 14.0.
	        float widthScale = (float) width / (float) tmpTop.getWidth();
	        Matrix widthScaler = new Matrix();
	        widthScaler.setScale(widthScale, 1);
	        
	        tmpTop = ResourceManager.getInstance().createBitmap(tmpTop, 0, 0,
	        		tmpTop.getWidth(), height, widthScaler, true);
	
    		if (crop) {
		        // Cropping only limits the masked height. The tile is still drawn whole at y 0.
		        dheight = dheight < height ? dheight : height;
		        height = dheight;

		        sx = 0;
		        sy = 0;
		        tx = tmpTopLeft.getWidth();
		        ty = 0;
	
		        DrawHelper.clipToMask(tmpTop, sx, sy, bmpTmp, tx, ty, width, height, 10);
    		}
	        
	        // Create top bitmap
	        currentCanvas.setBitmap(tmpTop);
	        currentCanvas.drawColor(frmColor, mode);
	        // The edge goes straight onto c, unlike the corners, which are returned for the caller
	        // to draw afterwards.
	        c.drawBitmap(tmpTop, tmpTopLeft.getWidth(), 0, null);
		}
	}
	
	/**
	 * Prepare the bottom side of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param c Current canvas to draw onto
	 * @param currentCanvas Current canvas on which you may want to draw
	 * @param tmpBottomLeft The prepared bottom left corner
	 * @param tmpBottomRight The prepared bottom right corner
	 */
	protected void handleBottom(Bitmap bmpTmp, int resourceIdx, int frmColor,
		Canvas c, Canvas currentCanvas, Bitmap tmpBottomLeft,
		Bitmap tmpBottomRight, PorterDuff.Mode mode, boolean crop) {
		// The gap between the two bottom corners. If it is zero or negative, no bottom edge is
		// drawn.
		int width = bmpTmp.getWidth() - (tmpBottomRight.getWidth() + tmpBottomLeft.getWidth());
		
		if (width > 0) {
	        Bitmap tmpBottom = ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]);
		    
	        // crop bottom
            int height, sx, sy, tx, ty, dheight;
            
            dheight = bmpTmp.getHeight();
            height = tmpBottom.getHeight();

	        float widthScale = (float) width / (float) tmpBottom.getWidth();
            Matrix widthScaler = new Matrix();
            widthScaler.setScale(widthScale, 1);
            
            tmpBottom = ResourceManager.getInstance().createBitmap(tmpBottom, 0, 0,
                    tmpBottom.getWidth(), height, widthScaler, true);
            
    		if (crop) {
		        int cropHeight = dheight < height ? dheight : height;

		        sx = 0;
		        // Takes the tile's bottom rows when the button is shorter, e.g. a 12 px tile on an
		        // 8 px button gives sy 4 and ty 0.
		        sy = height - cropHeight;
		        tx = tmpBottomLeft.getWidth();
		        ty = dheight - cropHeight;
	
		        DrawHelper.clipToMask(tmpBottom, sx, sy, bmpTmp, tx, ty, width, cropHeight, 11);
    		}
            
            // Create bottom bitmap
            currentCanvas.setBitmap(tmpBottom);
            currentCanvas.drawColor(frmColor, mode);
            // Bottom-aligned. A tile taller than the button gets a negative y, e.g. 8 - 12 = -4,
            // so its top rows fall outside the button.
            c.drawBitmap(tmpBottom, tmpBottomLeft.getWidth(), dheight - height, null);
		}
	}
	
	/**
	 * Prepare the left side of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param c Current canvas to draw onto
	 * @param currentCanvas Current canvas on which you may want to draw
	 * @param tmpTopLeft The prepared top left corner
	 * @param tmpBottomLeft The prepared bottom left corner
	 */
	protected void handleLeft(Bitmap bmpTmp, int resourceIdx, int frmColor,
		Canvas c, Canvas currentCanvas, Bitmap tmpTopLeft,
		Bitmap tmpBottomLeft, PorterDuff.Mode mode, boolean crop) {
		// The gap between the two left corners. If it is zero or negative, no left edge is drawn.
		int height = bmpTmp.getHeight() - (tmpTopLeft.getHeight() + tmpBottomLeft.getHeight());
		
		if (height > 0) {
		    Bitmap tmpLeft = ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]);
		    
	        // crop left
            int width, sx, sy, tx, ty, dwidth;
            
            width = bmpTmp.getWidth();
            dwidth = tmpLeft.getWidth();

            // Stretches the tile vertically to exactly fill the gap, e.g. a 60 px gap and a 4 px
            // tile scale by 15.0.
            float heightScale = (float) height / (float) tmpLeft.getHeight();
            Matrix heightScaler = new Matrix();
            heightScaler.setScale(1, heightScale);
            
            tmpLeft = ResourceManager.getInstance().createBitmap(tmpLeft, 0, 0, dwidth, tmpLeft.getHeight(), heightScaler, true);
            
    		if (crop) {
		        // Cropping limits the width to the button's width. The tile's left columns are
		        // used.
		        dwidth = width < dwidth ? width : dwidth;
		        width = dwidth;

		        sx = 0;
		        sy = 0;
		        tx = 0;
		        ty = tmpTopLeft.getHeight();
	
		        DrawHelper.clipToMask(tmpLeft, sx, sy, bmpTmp, tx, ty, width, height, 0);
    		}
            
            // Create left bitmap
            currentCanvas.setBitmap(tmpLeft);
            currentCanvas.drawColor(frmColor, mode);
            c.drawBitmap(tmpLeft, 0, tmpTopLeft.getHeight(), null);
		}
	}
	
	/**
	 * Prepare the right side of the given bitmap.
	 * 
	 * @param bmpTmp Actual bitmap
	 * @param resourceIdx Resource to handle
	 * @param frmColor Border color
	 * @param c Current canvas to draw onto
	 * @param currentCanvas Current canvas on which you may want to draw
	 * @param tmpTopRight The prepared top right corner
	 * @param tmpBottomRight The prepared bottom right corner
	 */
	protected void handleRight(Bitmap bmpTmp, int resourceIdx, int frmColor,
		Canvas c, Canvas currentCanvas, Bitmap tmpTopRight,
		Bitmap tmpBottomRight, PorterDuff.Mode mode, boolean crop) {
		// The gap between the two right corners. If it is zero or negative, no right edge is
		// drawn.
		int height = bmpTmp.getHeight() - (tmpTopRight.getHeight() + tmpBottomRight.getHeight());
		
		if (height > 0) {
		    Bitmap tmpRight = ResourceManager.getInstance().getBitmap(getResources()[resourceIdx]);
		    
	        // crop right
            int width, sx, sy, tx, ty, dwidth;
            
            width = bmpTmp.getWidth();
            dwidth = tmpRight.getWidth();

            float heightScale = (float) height / (float) tmpRight.getHeight();
            Matrix heightScaler = new Matrix();
            heightScaler.setScale(1, heightScale);
            
            tmpRight = ResourceManager.getInstance().createBitmap(tmpRight, 0, 0, dwidth, tmpRight.getHeight(), heightScaler, true);
            
    		if (crop) {
		        dwidth = width < dwidth ? width : dwidth;
		        width = dwidth;

		        // Takes the tile's right columns, e.g. a 10 px tile on a 6 px button gives sx 4
		        // and tx 0.
		        sx = tmpRight.getWidth() - width;
		        sy = 0;
		        tx = bmpTmp.getWidth() - width;
		        ty = tmpTopRight.getHeight();
	
		        DrawHelper.clipToMask(tmpRight, sx, sy, bmpTmp, tx, ty, width, height, 1);
    		}
            
            // Create right bitmap
            currentCanvas.setBitmap(tmpRight);
            currentCanvas.drawColor(frmColor, mode);
            // Right-aligned by the full tile width, so a tile wider than the button starts at a
            // negative x.
            c.drawBitmap(tmpRight, bmpTmp.getWidth() - tmpRight.getWidth(), tmpTopRight.getHeight(), null);
		}
	}
}
