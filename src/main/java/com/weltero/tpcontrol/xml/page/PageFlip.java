package com.weltero.tpcontrol.xml.page;

import java.io.Serializable;

/**
 * A page flip of a button: its type (for example "sShow", "stan") and the page or popup it names.
 */
public class PageFlip implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
