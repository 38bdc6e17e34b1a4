package com.weltero.tpcontrol.tp4.model.utils;

/**
 * Maps levels between integer ranges. Every public result is clamped to the target range.
 */
public final class LevelHelper {

    /**
     * Scale the given value from the scale <code>fromLow</code> and
     * <code>fromHigh</code> to the scale <code>toLow</code> and
     * <code>toHigh</code>. If <code>reversed</code> is true, the fromScale
     * will be reversed.
     *
     * @param val The value to be converted.
     * @param fromLow Lower bound of the value's current scale.
     * @param fromHigh Upper bound of the value's current scale.
     * @param toLow Lower bound of the target scale.
     * @param toHigh Upper bound of the target scale.
     * @param reversed If true the fromScale will be reversed.
     * @return The converted value for the target scale.
     */
    public static int scaleLevelToValueRange(
            float val,
            int fromLow,
            int fromHigh,
            int toLow,
            int toHigh,
            boolean reversed) {
        float newVal;
        // Reversing mirrors the input inside the source range before converting. For example, with
        // a range of 0..100, an input of 30 becomes 70.
        if (reversed) {
            newVal = fromLow + fromHigh - val;
        } else {
            newVal = val;
        }
        float result = convert(newVal, fromLow, fromHigh, toLow, toHigh);
        // The result is rounded and clamped, so input outside the source range still lands inside
        // toLow..toHigh.
        return normalizeLevel(result, toLow, toHigh);
    }

    /**
     * Scale the given value from the scale <code>fromLow</code> and
     * <code>fromHigh</code> to the scale <code>toLow</code> and
     * <code>toHigh</code>.
     *
     * @param val The value to be converted.
     * @param fromLow Lower bound of the value's current scale.
     * @param fromHigh Upper bound of the value's current scale.
     * @param toLow Lower bound of the target scale.
     * @param toHigh Upper bound of the target scale.
     * @return The converted value for the target scale.
     */
    private static float convert(float val, int fromLow, int fromHigh,
            int toLow, int toHigh) {
        float result;
        // When val equals fromHigh, the ratio below would divide by zero, so toHigh is returned
        // directly.
        if (fromHigh != val) {
            // This is linear interpolation written as a ratio. For example, val 50 in 0..100 gives
            // a ratio of 50/50 = 1, and with a target of 0..200 the result is (200*1+0)/2 = 100.
            result = (val - fromLow) / (fromHigh - val);
            result = ((toHigh * result) + toLow) / (1 + result);
        } else {
            result = toHigh;
        }
        return result;
    }

    /**
     * Normalizes the value between lowerBound and upperBound.
     *
     * @param value The value to normalize
     * @param lowerbound The lowest possible value of <code>value</code>.
     * @param upperbound The highest possible value of <code>value</code>.
     * @return The given value normalized between lowerBound and upperBound.
     */
    public static int normalizeLevel(float value, int lowerbound,
            int upperbound) {
        // Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
        int val = Math.round(value);
        int lowVal = Math.max(val, lowerbound);
        // The max is applied before the min, so if lowerbound is above upperbound the result is
        // always upperbound.
        return Math.min(lowVal, upperbound);
    }

    /**
     * Normalizes the value between lowerBound and upperBound.
     *
     * @param value The value to normalize
     * @param lowerbound The lowest possible value of <code>value</code>.
     * @param upperbound The highest possible value of <code>value</code>.
     * @return The given value normalized between lowerBound and upperBound.
     */
    public static int normalizeLevel(int value, int lowerbound, int upperbound) {
        int lowVal = Math.max(value, lowerbound);
        return Math.min(lowVal, upperbound);
    }

    /**
     * This is the inverse direction of scaleLevelToValueRange. Here the mirroring happens after
     * the conversion, inside the target range.
     */
    public static int scaleValueToLevelRange(
            int val,
            int fromLow,
            int fromHigh,
            int toLow,
            int toHigh,
            boolean reversed) {
        float newVal = convert(val, fromLow, fromHigh, toLow, toHigh);
        if (reversed) {
            // For example, 20 in 0..200 converts to 10 in 0..100, and reversed it becomes 90.
            newVal = (toLow + toHigh) - newVal;
        }
        return normalizeLevel(newVal, toLow, toHigh);
    }

}
