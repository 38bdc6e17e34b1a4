/*
 * Integer range helpers for linear scaling from one range to another, an inclusive range test and
 * clamping.
 */
package com.weltero.tpcontrol.utils;

public class Calc {

	public static int scale(int value, int inMin, int inMax, int outMin, int outMax) {
		// Maps value linearly and rounds, so scale(5, 0, 10, 0, 100) gives 50.
		return Math.round((float) (value - inMin) / (inMax - inMin) * (outMax - outMin)) + outMin;
	}

	public static int scale(float value, int inMin, int inMax, int outMin, int outMax) {
		return Math.round((value - inMin) / (inMax - inMin) * (outMax - outMin)) + outMin;
	}

	public static boolean isInRange(float value, int min, int max) {
		return value >= min && value <= max;
	}

	public static int trimToRange(int value, int min, int max) {
		// Clamps to min and max inclusive, and values inside come back unchanged.
		if (value < min) {
			return min;
		} else if (value > max) {
			return max;
		} else {
			return value;
		}

	}

	public static float trimToRange(float value, int min, int max) {
		if (value < min) {
			return min;
		} else if (value > max) {
			return max;
		} else {
			return value;
		}

	}
}
