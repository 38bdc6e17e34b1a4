/*
 * Maps the stored preference strings "0" to "2" to a TP4 embedding option and back through
 * value(). parse returns NONE for null or any unmatched string.
 */
package com.weltero.tpcontrol.prefs;

/**
 * TP4 file embedding options.
 */
public enum TP4FileOptions {

	NONE("0"),
	CLEAR_USER_PAGES("1"),
	REPROCESS_TP4("2");

	private final String value;

	private TP4FileOptions(String value) {
		this.value = value;
	}

	public static TP4FileOptions parse(String value) {
		for (TP4FileOptions options : values()) {
			if (options.value.equals(value)) {
				return options;
			}
		}

		return NONE;
	}

	public String value() {
		return value;
	}
}
