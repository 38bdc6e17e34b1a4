/*
 * Touch callbacks for a control, plus a hit test for a point.
 */
package com.weltero.tpcontrol.tp4.controller;

public interface Controller {
	void onPress(float x, float y);
	void onMove(float x, float y);
	void onRelease(float x, float y);
	boolean isTouchable(float x, float y);
}
