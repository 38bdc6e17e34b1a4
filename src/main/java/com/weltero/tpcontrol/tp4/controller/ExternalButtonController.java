/*
 * General button controller whose model is swapped in at run time. It starts on an empty model, is
 * rebound with setModel and plays no sound.
 */
package com.weltero.tpcontrol.tp4.controller;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;

public final class ExternalButtonController extends GeneralButtonController {

	public ExternalButtonController(Tp4Player tp4Player) {
		super(new ButtonModel(), tp4Player);
	}

	/**
	 * The listener is removed from the old levelInfo before levelInfo is replaced; otherwise the
	 * old level would keep notifying this controller.
	 */
	public void setModel(ButtonModel model) {
		buttonModel = model;
		this.model = model;
		buttonModel.setExternal(true);
		levelInfo.removeLevelChangeListener(this);
		levelInfo = tp4Player.levelManager.getLevelInfo(model);
		levelInfo.addLevelChangeListener(this);
		stateAnimator = tp4Player.stateAnimationManager.getStateAnimator(model);
		pressY = 0;
		pressX = 0;
	}
	
	@Override
	protected void playSound() { // external buttons play no sound
	}
}
