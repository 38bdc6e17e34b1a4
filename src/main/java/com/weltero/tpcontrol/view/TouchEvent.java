/*
 * Holds a touch position in a view's local coordinates, the matching screen (raw) position and the
 * action code, copied out of a MotionEvent so that routing can rewrite it. Only the local x and y
 * change after construction; the raw values stay as given.
 */
package com.weltero.tpcontrol.view;

import android.view.MotionEvent;

public class TouchEvent {
	private float x;
	private float y;
	private float rawX;
	private float rawY;
	private int action;

	public TouchEvent(MotionEvent me) {
		this.x = me.getX();
		this.y = me.getY();
		this.rawX = me.getRawX();
		this.rawY = me.getRawY();
		// Keeps the full action value, including any pointer-index bits.
		this.action = me.getAction();
	}

	/**
	 * Makes a copy with new x, y; rawX and rawY are kept.
	 * 
	 * @param te
	 * @param x
	 * @param y
	 */
	public TouchEvent(TouchEvent te, float x, float y) {
		this.x = x;
		this.y = y;
		this.rawX = te.getRawX();
		this.rawY = te.getRawY();
		this.action = te.getAction();
	}

	public TouchEvent(float evX, float evY, float rawX, float rawY, int action) {
		this.x = evX;
		this.y = evY;
		this.rawX = rawX;
		this.rawY = rawY;
		this.action = action;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getRawX() {
		return rawX;
	}

	public float getRawY() {
		return rawY;
	}

	public int getAction() {
		return action;
	}

	public void setLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Adds a delta rather than setting the point: (10, 20) moved by (-5, 3) becomes (5, 23).
	 */
	public void moveLocation(float x, float y) {
		this.x += x;
		this.y += y;
	}

}
