/*
 * Draws a level bar by splitting the view at a position derived from levelValue. The state 1 image
 * fills one side of the split and the state 2 image the other, and an optional slider is drawn
 * over them. Each draw switches the current state index to 1 and then 2, so the view is left at
 * state 2 after drawing.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.weltero.tpcontrol.bargraph.BargraphSlider;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.Button;

public class Bargraph extends AbstractBargraph implements ViewElement{
	
	public Bargraph(Context context, Button button) {
		super(context, button);
	}
	
 	/**
 	 * Any failure while setting the index is printed, and the bitmap for whatever state is current
 	 * is drawn and returned.
 	 */
 	private Bitmap prepareBitmap(int iNum) {
 		
 		try {
			setCurrentStateIndex(iNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return drawCurrentState();
 	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Bitmap s1Bar = prepareBitmap(1);
        Bitmap s2Bar = prepareBitmap(2);

        int w = button.getWidth();
        int h = button.getHeight();

		BargraphSlider bargraphSlider = button.getBargraphSlider();

		Rect r1 = new Rect(0, 0, w, h);
        Rect r2 = new Rect(0, 0, w, h);
        int framePosition = 0;
        
        // Horizontal: the slider width comes from the first handler resource, state 1 covers from
        // the split to the right edge, and state 2 covers from the left edge to the split.
        // Example: width 200 with split 80 draws state 2 on 0..80 and state 1 on 80..200.
        if(button.isDirHorBargraph()) {
        	int sliderWitdh = 0;
			if (bargraphSlider != null)
				sliderWitdh = ResourceManager.getInstance().getBitmap(Integer.valueOf(bargraphSlider.getHandler().getResources()[0])).getWidth();
        	framePosition = scaleLevelToHorzSize(levelValue, sliderWitdh, button.getRangeInvert());
        	r1.left = framePosition;
        	r2.right = framePosition;
        } else {
        	// Vertical: the slider height comes from the third resource, the invert flag is
        	// negated, state 1 fills from the top to the split, and state 2 fills below it.
        	int sliderHeight = 0;
			if (bargraphSlider != null)
				sliderHeight = ResourceManager.getInstance().getBitmap(Integer.valueOf(bargraphSlider.getHandler().getResources()[2])).getHeight();
        	framePosition = scaleLevelToVertSize(levelValue, sliderHeight, !button.getRangeInvert());
        	r1.bottom = framePosition;
        	r2.top = framePosition;
        }

        // Source and destination rectangles are the same, so each bitmap is cropped rather than
        // scaled.
        canvas.drawBitmap(s1Bar, r1, r1, this.paint);
        canvas.drawBitmap(s2Bar, r2, r2, this.paint);
        

        // If a slider has been assigned to Bargraph, then draw it here
        // Draw it after the bars so the shape of the slider can be used to
        // overlay on the bars or just designate break points
        if (bargraphSlider != null) {
            //slice the graphics
            if(button.isDirHorBargraph()) {
            	// Both orientations make the same call; the handler receives the split position
            	// and draws the slider.
            	bargraphSlider.getHandler().handle(button, canvas, getCurrentState(), framePosition);
            } else {
            	bargraphSlider.getHandler().handle(button, canvas, getCurrentState(), framePosition);
            }
        }
    }

	/**
	 * Bargraphs take no part in event-driven animation; this does nothing.
	 */
	@Override
	public void runAnimation(Event event) {
	}
}
