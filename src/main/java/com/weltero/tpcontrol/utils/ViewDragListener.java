/*
 * Drags the touched view with the finger and keeps it inside a bounding area. With a parent
 * container, the bounds are the container's size plus the bottom menu's height, re-read on each
 * touch, and the view is moved with setX/setY. With the no-arg constructor, the bounds are the
 * display size fixed at construction and the view is moved by translation. In that mode the final
 * translation is saved as the last SIP position when the gesture ends.
 */
package com.weltero.tpcontrol.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.weltero.tpcontrol.Application;

public class ViewDragListener implements View.OnTouchListener {

	private final View parentContainer;

	private final View bottomMenu;

	/**
	 * These fields hold the offset between the finger's raw position and the view's position at
	 * ACTION_DOWN, so the view keeps its grip point instead of jumping to the finger.
	 */
	private int xDelta;
	private int yDelta;

	private int screenWidth;
	private int screenHeight;

	public ViewDragListener(View parentContainer, View bottomMenu) {
		this.parentContainer = parentContainer;
		this.bottomMenu = bottomMenu;
		this.screenHeight = 0;
		this.screenWidth = 0;
	}

	public ViewDragListener() {
		this.parentContainer = null;
		this.bottomMenu = null;

		WindowManager wm = (WindowManager) Application.getContext()
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (parentContainer != null) {
			screenWidth = parentContainer.getWidth();
			screenHeight = (bottomMenu == null) ? parentContainer.getHeight()
					: parentContainer.getHeight() + bottomMenu.getHeight();
		}

		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (parentContainer == null) {
				this.xDelta = X - (int) view.getTranslationX();
				this.yDelta = Y - (int) view.getTranslationY();
			} else {
				this.xDelta = X - (int) view.getX();
				this.yDelta = Y - (int) view.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The left/top edge is kept at or above 0 and the right/bottom edge at or below the
			// bounds. For example, with xDelta 20, width 100, bounds 500 and X 450, layoutWidth is
			// 80 and 530 exceeds 500, so newXw is 420 and the view sits at 400.
			int layoutWidth = view.getWidth() - this.xDelta;
			int layoutHeight = view.getHeight() - this.yDelta;
			int newX = X < xDelta ? xDelta : X;
			int newY = Y < yDelta ? yDelta : Y;
			int newXw = newX + layoutWidth > screenWidth ? screenWidth
					- layoutWidth : newX;
			int newYh = newY + layoutHeight > screenHeight ? screenHeight
					- layoutHeight : newY;

			if (parentContainer == null) {
				view.setTranslationX(newXw - xDelta);
				view.setTranslationY(newYh - yDelta);
			} else {
				view.setX(newXw - xDelta);
				view.setY(newYh - yDelta);
			}
			break;
		// Up, cancel and other actions end the drag, and only the translation mode saves the
		// position. Returning true keeps the rest of the gesture coming to this listener.
		default:
			if (parentContainer == null && view != null) {
				Application.getPreferences().setLastSipPos(
						view.getTranslationX(), view.getTranslationY());
			}
			break;
		}
		return true;
	}
}
