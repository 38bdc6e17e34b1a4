/*
 * Turns touches on a bargraph into level values, with the model's level function choosing the
 * mode. In ACTIVE modes each press, move and release animates the level toward the touched point.
 * In DRAG modes the press records the touched level and the current level, and each later move
 * shifts that stored level by a scaled finger offset. On release, ACTIVE rounds the value, the
 * centering modes jump to the range midpoint, and DRAG applies the final move. processDragPress
 * must run before processDragMove, because the drag baseline fields are only set at press.
 */
package com.weltero.tpcontrol.tp4.controller;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.LevelFunction;
import com.weltero.tpcontrol.tp4.model.enums.Slider;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.utils.LevelHelper;

public class BargraphController extends AbstractButtonController {

	/**
	 * Level value held at press time, used as the base that drag offsets are added to.
	 */
	private int dragLevel;
	/**
	 * Level that the press coordinates map to; later move positions are compared against it.
	 */
	private int dragStartLevel;
	/**
	 * Read once in the constructor, so a later change to the model's orientation is not picked up.
	 */
	private final boolean isHorizontal;

	public BargraphController(ButtonModel buttonModel, Tp4Player tp4Player) {
		super(buttonModel, tp4Player);
		isHorizontal = buttonModel.isDirHorBargraph();
		// Registers this controller as a level change listener on the inherited levelInfo.
		levelInfo.addLevelChangeListener(this);
	}

	@Override
	public void onMove(float x, float y) {
		switch (buttonModel.getLevelFunction()) {
		case ACTIVE:
		case ACTIVE_CENTERING:
			processActiveTouch(x, y);
			break;

		case DRAG:
		case DRAG_CENTERING:
			processDragMove(x, y);
			break;
		}
	}
	
	@Override
	public void onPress(float x, float y) {
		super.onPress(x, y);
	}

	@Override
	public void handlePressLogic(float x, float y) {
		super.handlePressLogic(x, y);
		switch (buttonModel.getLevelFunction()) {
		case ACTIVE:
		case ACTIVE_CENTERING:
			processActiveTouch(x, y);
			break;
		case DRAG:
		case DRAG_CENTERING:
			processDragPress(x, y);
			break;
		}
	}

	@Override
	public void onRelease(float x, float y) {

		// Recognition is stopped before the level is finalised, and the superclass release runs
		// only after the mode-specific handling below.
		tp4Player.touchProcessor.stopRecognition();

		switch (buttonModel.getLevelFunction()) {
		case ACTIVE:
			processActiveTouch(x, y);
			processActiveRelease();
			break;

		case ACTIVE_CENTERING:
		case DRAG_CENTERING:
			centerLevelValue();
			break;

		case DRAG:
			processDragMove(x, y);
			break;
		}

		super.onRelease(x, y);
	}

	private void centerLevelValue() {
		levelInfo.stopAnimation();
		// Integer midpoint that truncates, e.g. a range of 0..255 gives (255 + 0) / 2 = 127.
		levelInfo.setFinalValue((buttonModel.getRangeHigh() + buttonModel.getRangeLow()) / 2);
		levelInfo.shiftToRoundValue();
	}

	private void processActiveRelease() {
		levelInfo.stopAnimation();
		levelInfo.shiftToRoundValue();
	}

	@Override
	protected boolean isDoubleBeep() 
	{
		// True only for a display-only bargraph with no commands, no strings, no page flips and a
		// channel code of 0.
		return 
			buttonModel.getLevelFunction() == LevelFunction.DISPLAY_ONLY
			&& buttonModel.getCommands().isEmpty() 
			&& buttonModel.getStrings().isEmpty() 
			&& !buttonModel.hasPageFlips() 
			&& buttonModel.getChannelCode() == 0;
	}

	private void processActiveTouch(float x, float y) {
		levelInfo.animateTo(buttonModel.getRangeLow(), buttonModel.getRangeHigh(), buttonModel.getRangeUpTime(),
				buttonModel.getRangeDownTime(), getLevelFromValue(x, y));
	}

	/**
	 * Maps the touch coordinate along the bar's axis to a level. Border fill insets and the slider
	 * size shrink the usable track; a missing border or slider counts as zero.
	 */
	private int getLevelFromValue(float x, float y) {

		Border border = buttonModel.getCurrentState().getBorder();
		Slider slider = buttonModel.getSlider();

		int levelRangeLow = buttonModel.getRangeLow();
		int levelRangeHigh = buttonModel.getRangeHigh();

		int width = buttonModel.getWidth();
		int height = buttonModel.getHeight();

		boolean invert = buttonModel.isRangeInvert();

		int sliderSize, sliderHalfSize;
		if (slider == null) {
			sliderSize = 0;
			sliderHalfSize = 0;
		} else {
			sliderSize = slider.size;
			sliderHalfSize = slider.size / 2;
		}

		int borderRight, borderBottom, borderLeft, borderTop;
		if (border == null) {
			borderRight = 0;
			borderBottom = 0;
			borderLeft = 0;
			borderTop = 0;
		} else {
			borderRight = border.fillRight;
			borderBottom = border.fillBottom;
			borderLeft = border.fillLeft;
			borderTop = border.fillTop;
		}

		int value;
		if (isHorizontal) {
			// Example: width 200, left and right fill 10, slider size 20 gives maxX = 200 - 10 -
			// 20 + 10 = 180 and minX = 10 + 10 = 20. Both bounds are clamped to 0..width.
			int maxX = Math.max(width - borderRight - sliderSize + sliderHalfSize, 0);
			int minX = Math.min(borderLeft + sliderHalfSize, width);
			value = LevelHelper.normalizeLevel(x, minX, maxX);
			value = LevelHelper.scaleValueToLevelRange(value, minX, maxX, levelRangeLow, levelRangeHigh, invert);
		} else {
			int maxY = Math.max(height - borderBottom - sliderSize + sliderHalfSize, 0);
			int minY = Math.min(borderTop + sliderHalfSize, height);
			value = LevelHelper.normalizeLevel(y, minY, maxY);
			// The bounds are passed as maxY, minY, which is the reverse of the horizontal call's
			// minX, maxX order.
			value = LevelHelper.scaleValueToLevelRange(value, maxY, minY, levelRangeLow, levelRangeHigh, invert);
		}

		return value;
	}

	/**
	 * Works in level units rather than pixels. The finger's level offset is scaled by
	 * dragIncrement / (high - low), added to the press-time level and clamped to the range.
	 */
	private void processDragMove(float x, float y) {

		levelInfo.stopAnimation();

		int high = buttonModel.getRangeHigh();
		int low = buttonModel.getRangeLow();

		int sideDiff = high - low;
		int levelDiff = getLevelFromValue(x, y) - dragStartLevel;
		// Example: range 0..100, drag increment 50, finger offset of 40 levels gives 50 * 40 / 100
		// = 20. Integer division truncates toward zero.
		int levelDelta = (buttonModel.getRangeDragIncrement() * levelDiff) / sideDiff;

		int levelValue = dragLevel + levelDelta;

		levelValue = Math.max(Math.min(high, levelValue), low);
		levelInfo.setValue(levelValue);
	}

	private void processDragPress(float x, float y) {
		// The animation is stopped so that the level read next is the value it has reached.
		levelInfo.stopAnimation();
		dragStartLevel = getLevelFromValue(x, y);
		dragLevel = levelInfo.getValue();
	}

}
