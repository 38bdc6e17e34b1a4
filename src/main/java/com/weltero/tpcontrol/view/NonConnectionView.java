/*
 * An image view that shows the not-connected picture; on any touch it removes itself from its
 * parent and clears the static showView flag.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltero.tpcontrol.R;

public class NonConnectionView extends ImageView{

	/**
	 * A static flag shared by all instances; this class only ever clears it.
	 */
	public static boolean showView = false; 
	
	public NonConnectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setImageResource(R.drawable.button_not_connected);
	}

	public NonConnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setImageResource(R.drawable.button_not_connected);
	}

	public NonConnectionView(Context context) {
		super(context);

		setImageResource(R.drawable.button_not_connected);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Any touch action, not only a full tap, dismisses the view, and returning true marks the
		// event as handled.
		NonConnectionView.showView = false;
		
		if (this.getParent() != null){
			((ViewGroup)(this.getParent())).removeView(this);
		}
		return true;
	}
	
	
	
}
