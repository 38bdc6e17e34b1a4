/*
 * Wraps a map from font number to Font, which FontHandler fills and overwrites when numbers
 * repeat.
 */
package com.weltero.tpcontrol.xml.font;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FontList implements Serializable {

	private static final long serialVersionUID = 1L;


	private Map<Integer, Font> fonts = new HashMap<Integer, Font>();

	/**
	 * @return the fonts
	 */
	public Map<Integer, Font> getFonts() {
		return fonts;
	}

	@Override
	public String toString() {
		return "FontList [fonts=" + fonts + "]";
	}

}
