/*
 * Controller that also exposes state sound playback and main and auxiliary levels.
 */
package com.weltero.tpcontrol.tp4.controller;

public interface ButtonController extends Controller {
	
	void playStateSound();
	int getLevelValue();
	int getAuxLevelValue();
}
