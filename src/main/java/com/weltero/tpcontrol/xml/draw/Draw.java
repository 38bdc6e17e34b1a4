/*
 * Holds parsed borders as a map from border name to BorderDescriber, which DrawHandler fills.
 */
package com.weltero.tpcontrol.xml.draw;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Draw implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, BorderDescriber> borderList = new HashMap<String, BorderDescriber>();

	/**
	 * Returns the field itself, so a caller's puts change this Draw.
	 */
	public Map<String, BorderDescriber> getBorderList() {
		return borderList;
	}

}
