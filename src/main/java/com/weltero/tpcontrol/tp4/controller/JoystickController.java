/*
 * Maps touch positions on a button to two level values: the x position drives levelInfo and the y
 * position drives auxLevelInfo, each according to the button's level function. In the ACTIVE
 * modes, each touch sets both levels directly from the pixel position. In the DRAG modes, a press
 * records the starting touch levels and current values, and later moves add a scaled offset to
 * those recorded values. The CENTERING variants put both levels back at the middle of the range on
 * release. The controller listens to both level infos and redraws the button after every change.
 */
package com.weltero.tpcontrol.tp4.controller;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.LevelManager;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.Cursor;
import com.weltero.tpcontrol.tp4.model.enums.LevelFunction;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.utils.LevelHelper;

/**
 * Controller for Button that behaves like a joystick
 */
public final class JoystickController extends AbstractButtonController implements
        LevelManager.LevelChangeListener {

    /**
     * Registers on both level infos so that a change to either one reaches onLevelChange and
     * triggers a redraw.
     */
    public JoystickController(final ButtonModel buttonModel, final Tp4Player tp4Player) {
        super(buttonModel, tp4Player);
        levelInfo.addLevelChangeListener(this);
        auxLevelInfo.addLevelChangeListener(this);
    }

    @Override
    public void onMove(final float x, final float y) {
        // ACTIVE modes follow the finger absolutely, DRAG modes apply an offset relative to the
        // press point, and any other level function ignores moves.
        switch (buttonModel.getLevelFunction()) {
        case ACTIVE:
        case ACTIVE_CENTERING:
            processMove(x, y);
            break;
        case DRAG:
        case DRAG_CENTERING:
            processDragMove(x, y);
            break;
        default:
            break;
        }
    }

    @Override
    public void onPress(final float x, final float y) {
        super.onPress(x, y);
    }

    @Override
    public void onRelease(final float x, final float y) {

        // Cancel the touch recognition manually
        tp4Player.touchProcessor.stopRecognition();

        // On release, ACTIVE keeps the final touched position, both CENTERING modes snap the
        // levels to the range midpoint, and DRAG applies the last relative move.
        switch (buttonModel.getLevelFunction()) {
        case ACTIVE:
            processMove(x, y);
            break;
        case ACTIVE_CENTERING:
        case DRAG_CENTERING:
            centerLevelValues();
            break;
        case DRAG:
            processDragMove(x, y);
            break;
        default:
            break;
        }

        // Base release handling runs only after the final level values have been written.
        super.onRelease(x, y);
    }

    @Override
    public void onLevelChange(final Integer portCode, final int levelValue) {
        super.onLevelChange(portCode, levelValue);
        // Refresh the view on every level change
        buttonModel.fireViewChanged();
    }

    @Override
    public void handlePressLogic(final float x, final float y) {

        super.handlePressLogic(x, y);

        // ACTIVE modes jump to the touched position at once, while DRAG modes only record the
        // start point, so a press alone leaves the values unchanged.
        switch (buttonModel.getLevelFunction()) {
        case ACTIVE:
        case ACTIVE_CENTERING:
            processMove(x, y);
            break;
        case DRAG:
        case DRAG_CENTERING:
            processDragStart(x, y);
            break;
        default:
            break;
        }
    }

    /**
     * Integer division rounds the midpoint down for an odd range length: low 0 and high 255 give
     * 255/2 + 0 = 127, and low 10 and high 20 give 15.
     */
    private void centerLevelValues() {

        // Get the range from the button
        final int rangeHigh = buttonModel.getRangeHigh();
        final int rangeLow = buttonModel.getRangeLow();
        final int rangeLength = rangeHigh - rangeLow;

        // Fill the value
        levelInfo.setValue((rangeLength / 2) + rangeLow);
        auxLevelInfo.setValue((rangeLength / 2) + rangeLow);
    }

    @Override
    protected boolean isDoubleBeep() {
        // Double beep applies only to a display-only button that has no commands, no strings and
        // no page flips.
        return buttonModel.getLevelFunction() == LevelFunction.DISPLAY_ONLY
                && buttonModel.getCommands().isEmpty()
                && buttonModel.getStrings().isEmpty()
                && !buttonModel.hasPageFlips();
    }

    /**
     * Processes a view move event for dragging the level value
     * @param x the x of the current touch
     * @param y the y of the current touch
     */
    private void processDragMove(final float x, final float y) {

        // Get the range and the difference from the drag start.
        int rangeLength = buttonModel.getRangeHigh() - buttonModel.getRangeLow();
        // The delta is in level units between the current touch and the press point. It is
        // rescaled by rangeDragIncrement / rangeLength, multiplying first to keep integer
        // precision. For example, range 0–100, increment 50 and a 40-level move give 50*40/100 =
        // 20.
        int delta = this.getLevelFromX(x) - dragXStartLevel;

        // Determine value increment
        delta = (buttonModel.getRangeDragIncrement() * delta) / rangeLength;
        // The offset is added to the value recorded at press time, not to the current value, so
        // each move recomputes from the press origin instead of accumulating.
        levelInfo.setValue(dragXLevel + delta);

        // Handle y movement
        delta = this.getLevelFromY(y) - dragYStartLevel;

        delta = (buttonModel.getRangeDragIncrement() * delta) / rangeLength;
        auxLevelInfo.setValue(dragYLevel + delta);
    }

    /**
     * The usable track starts at the left fill border plus half the cursor width and ends at width
     * - borderRight - cursorWidth + cursorHalfWidth. Width 200, borders 10/10 and cursor 20 give
     * start 20 and end 180; an odd cursor width leaves the extra pixel at the end. x is then
     * normalized to that track and scaled onto rangeLow..rangeHigh, honouring isRangeInvert.
     */
    private int getLevelFromX(final float x) {
        final StateModel stateModel = buttonModel.getCurrentState();
        final Border border = stateModel.getBorder();
        final Cursor cursor = buttonModel.getCursor();
        final int minValue = buttonModel.getRangeLow();
        final int maxValue = buttonModel.getRangeHigh();
        final int buttonWidth = buttonModel.getWidth();
        final boolean invert = buttonModel.isRangeInvert();

        int cursorWidth;
        int cursorHalfWidth;
        int borderLeft;
        int borderRight;

        // With no cursor, the track is not inset for a cursor at all.
        if (cursor == null) {
            cursorWidth = cursorHalfWidth = 0;
        } else {
            cursorWidth = cursor.width;
            cursorHalfWidth = cursorWidth / 2;
        }

        // With no border, there are no fill insets.
        if (border == null) {
            borderLeft = borderRight = 0;
        } else {
            borderLeft = border.fillLeft;
            borderRight = border.fillRight;
        }

        // The max and min keep the bounds within 0 and the button width when the borders plus
        // cursor are larger than the button.
        final int endPos = Math.max(buttonWidth - borderRight - cursorWidth
                + cursorHalfWidth, 0);
        final int startPos = Math.min(borderLeft + cursorHalfWidth, buttonWidth);

        final int scaledX = LevelHelper.normalizeLevel(x, startPos, endPos);
        return LevelHelper.scaleValueToLevelRange(
                scaledX, startPos, endPos, minValue, maxValue, invert);
    }

    /**
     * Works like getLevelFromX on the vertical axis, using height, top and bottom fills, cursor
     * height and isRangeAuxInvert, but maps onto the same rangeLow..rangeHigh.
     */
    private int getLevelFromY(final float y) {
        final StateModel stateModel = buttonModel.getCurrentState();
        final Border border = stateModel.getBorder();
        final Cursor cursor = buttonModel.getCursor();
        final int minValue = buttonModel.getRangeLow();
        final int maxValue = buttonModel.getRangeHigh();
        final int buttonHeight = buttonModel.getHeight();
        final boolean invert = buttonModel.isRangeAuxInvert();

        int cursorHeight;
        int cursorHalfHeight;
        int borderTop;
        int borderBottom;

        if (cursor == null) {
            cursorHeight = cursorHalfHeight = 0;
        } else {
            cursorHeight = cursor.height;
            cursorHalfHeight = cursorHeight / 2;
        }

        if (border == null) {
            borderTop = borderBottom = 0;
        } else {
            borderTop = border.fillTop;
            borderBottom = border.fillBottom;
        }

        final int endPos = Math.max(buttonHeight - borderBottom - cursorHeight
                + cursorHalfHeight, 0);
        final int startPos = Math.min(borderTop + cursorHalfHeight, buttonHeight);
        final int scaledY = LevelHelper.normalizeLevel(y, startPos, endPos);
        return LevelHelper.scaleValueToLevelRange(scaledY, startPos,
                endPos, minValue, maxValue, invert);
    }

    /**
     * Stores the touch levels and the current level values at the start of a drag
     * @param x the x of the pressed input
     * @param y the y of the pressed input
     */
    private void processDragStart(final float x, final float y) {

        // Register the starting points
        dragXStartLevel = getLevelFromX(x);
        // The values at press time are the base that processDragMove adds its offsets to.
        dragXLevel = levelInfo.getValue();
        dragYStartLevel = getLevelFromY(y);
        dragYLevel = auxLevelInfo.getValue();
    }

    /**
     * Sets the levels based on the x and y coordinates of the touch.
     * @param x the x of the pressed input
     * @param y the y of the pressed input
     */
    private void processMove(final float x, final float y) {
        levelInfo.setValue(getLevelFromX(x));
        auxLevelInfo.setValue(getLevelFromY(y));
    }

    /**
     * Set by processDragStart; they stay zero until the first drag press.
     */
    private int dragXStartLevel, dragXLevel;
    private int dragYStartLevel, dragYLevel;
}
