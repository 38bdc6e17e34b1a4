package com.weltero.tpcontrol.tp4;

import static org.junit.Assert.assertEquals;

import com.weltero.tpcontrol.tp4.model.utils.LevelHelper;

import org.junit.Test;

/**
 * The level rules under the bargraph: a touch position maps to a level of the button's range (as
 * BargraphController does for a vertical bar, whose screen y grows downward), the range may be
 * inverted, and a level maps back to the bar's fill size for drawing.
 */
public class LevelRangeTest {

    /** A vertical bar 320 pixels high without border or slider: from y 320 (bottom) to y 0 (top). */
    private static int touchToLevel(int y, int low, int high, boolean invert) {
        return LevelHelper.scaleValueToLevelRange(y, 320, 0, low, high, invert);
    }

    @Test
    public void touchPositionMapsIntoTheLevelRangeClampedAndInverted() {
        assertEquals(0, touchToLevel(320, 0, 255, false));
        assertEquals(255, touchToLevel(0, 0, 255, false));
        assertEquals(128, touchToLevel(160, 0, 255, false));

        // a range that does not start at 0
        assertEquals(10, touchToLevel(320, 10, 110, false));
        assertEquals(85, touchToLevel(80, 10, 110, false));
        // a finger beyond the bar's ends stays at the range's ends
        assertEquals(110, touchToLevel(-40, 10, 110, false));
        assertEquals(10, touchToLevel(400, 10, 110, false));

        // inverted: the top of the bar is the low end
        assertEquals(255, touchToLevel(320, 0, 255, true));
        assertEquals(0, touchToLevel(0, 0, 255, true));
        assertEquals(35, touchToLevel(80, 10, 110, true));
    }

    @Test
    public void levelMapsBackToTheFillSize() {
        assertEquals(320, LevelHelper.scaleLevelToValueRange(255, 0, 255, 0, 320, false));
        assertEquals(0, LevelHelper.scaleLevelToValueRange(0, 0, 255, 0, 320, false));
        assertEquals(80, LevelHelper.scaleLevelToValueRange(35, 10, 110, 0, 320, false));
        // inverted: the level is mirrored inside its range first
        assertEquals(0, LevelHelper.scaleLevelToValueRange(255, 0, 255, 0, 320, true));
        assertEquals(240, LevelHelper.scaleLevelToValueRange(35, 10, 110, 0, 320, true));
        // levels outside the range draw as an empty or a full bar
        assertEquals(320, LevelHelper.scaleLevelToValueRange(300, 0, 255, 0, 320, false));
        assertEquals(0, LevelHelper.scaleLevelToValueRange(-20, 0, 255, 0, 320, false));
    }
}
