/*
 * Holds one icon slot's number, name and dynamic flag as public serializable fields set by the
 * constructor.
 */
package com.weltero.tpcontrol.xml.icon;

import java.io.Serializable;

public class IconSlot implements Serializable {
	private static final long serialVersionUID = 1L;
	public Integer number;
	public String name;
	public boolean isDynamic;

	public IconSlot(Integer number, String name, boolean isDynamic) {
		super();
		this.number = number;
		this.name = name;
		this.isDynamic = isDynamic;
	}
}
