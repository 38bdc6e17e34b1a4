/*
 * Builds press and release messages, casting coordinates toward zero: 12.9, 3.2 gives
 * "Press,12,3".
 */
package com.weltero.tpcontrol.utils;

public class TOPCommandHelper {

    public static String constructPressMessage(float x, float y) {
        return "Press," + (int) x + "," + (int) y;
    }

    public static String constructReleaseMessage(float x, float y) {
        return "Release," + (int) x + "," + (int) y;
    }
}
