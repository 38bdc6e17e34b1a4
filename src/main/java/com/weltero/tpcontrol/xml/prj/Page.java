package com.weltero.tpcontrol.xml.prj;

import java.io.Serializable;

/**
 * A page entry of the project file: the file that holds the page, and whether it is a popup (an
 * entry of the "subpage" page list). The project keys the entries by page name.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String file;
	private final boolean popup;

	public Page(String file, boolean popup) {
		this.file = file;
		this.popup = popup;
	}

	public String getFile() {
		return file;
	}

	public boolean isPopup() {
		return popup;
	}
}
