/*
 * Test activity that draws a fixed bitmap and reports where the screen was touched. On first draw
 * the view fills a bitmap of its own size with white and two nested squares. Each touch stores the
 * event's text and the red channel of the bitmap pixel under the finger, then sets the view again
 * through the handler so the next onDraw prints them.
 */
package com.weltero.tpcontrol.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.weltero.tpcontrol.file.ResourceManager;

public class DrawPoints extends Activity{
	private Bitmap bitmap = null;
	private String text = "test";
	private String color = null;
	 private Activity activity = this;
	 private SampleView myView = null;
	 private Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		 super.onCreate(savedInstanceState);
		 myView = new SampleView(this);
		 setContentView(myView);		 
	}
	 private class SampleView extends View {
		 private Paint mPaint = new Paint();
		 
		 float x = 0;
		 
		 public SampleView(Context context) {
	            super(context);
	        }
		    @Override protected void onDraw(Canvas canvas) {
		    	x = x+1;	    	   		       
		        Paint paint = mPaint;    	
		    	paint.setColor(Color.RED);
		    	
		    	// The bitmap is made once, at the size of the first canvas, and is reused by later
		    	// draws and by onTouchEvent.
		    	if(bitmap==null){
		    		   
		    		int width = canvas.getWidth();
		    		int height = canvas.getHeight();
		    		bitmap = ResourceManager.getInstance().createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    		Canvas c  = new Canvas(bitmap);
		    		c.drawColor(Color.WHITE);
		    		Rect r = new Rect(0,0,100,100);
		    		paint.setColor(Color.RED);
		    		c.drawRect(r, paint);
		    		paint.setColor(Color.BLUE);
		    		r = new Rect(25,25,75,75);
		    		c.drawRect(r, paint);
		    		
		    	}
		    	
		    	paint.setColor(Color.RED);
		    	canvas.drawBitmap(bitmap, 0, 0, paint);
		    	StringBuffer buffer =  new StringBuffer(text);
		    	
		    	// Draw the text in lines of 45 characters
		    	int start = 0;    	
		    	float y = 200;
		    	for(int i=1; i<buffer.length(); i++){
		    		if(i%45 == 0){
		    			canvas.drawText(buffer.substring(start, i) , 0, y, paint);
		    			y += 15;
		    			start = i;
		    		}
		    	}
		    	canvas.drawText(buffer.substring(start), 0, y, paint);
		    	
		    	if(color != null){
		    		y+= 15;
		    		canvas.drawText("Color: " + color, 0, y, paint);
		    	}
		    }
		    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		text = event.toString();		
		// Raw coordinates are measured from the screen, so the view's screen position is
		// subtracted to get bitmap coordinates.
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();
		
		int[] loc = new int[2];
		myView.getLocationOnScreen(loc);
		x = x - loc[0];
		y = y - loc[1];
		
		// y is clamped to the bitmap's rows before getPixel reads it.
		if(y < 0){
			y = 0;
		}
		if(y >= bitmap.getHeight()){
			y = bitmap.getHeight() - 1;
		}
		
		int colorpx = bitmap.getPixel(x, y);
		
		
		int r = Color.red(colorpx); 
		
		color = "x="+x+", y="+y + ", c=" +r;
		
		// setContentView runs through the handler, setting the same view again so it is shown with
		// the new color text.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.setContentView(myView);				
			}
		});
		
		
		return super.onTouchEvent(event);
	}

}
