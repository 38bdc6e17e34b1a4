/*
 * Maps the stored preference strings "0" to "2" to a scaling mode and back. parse falls back to
 * SCALE_TO_FIT for null or unknown values.
 */
package com.weltero.tpcontrol.prefs;

/**
 * Scale mode.
 */
public enum Scale {

	NONE("0"),
	SCALE_TO_FIT("1"),
	STRETCH_TO_FIT("2");

	private final String value;

	private Scale(String value) {
		this.value = value;
	}

	public static Scale parse(String value) {
		for (Scale scale : values()) {
			if (scale.value.equals(value)) {
				return scale;
			}
		}

		return SCALE_TO_FIT;
	}

	public String value() {
		return value;
	}
}
