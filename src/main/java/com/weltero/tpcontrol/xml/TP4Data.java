/*
 * Holds everything a loaded project needs in memory: the project bean, map, palette, font list,
 * icon file names keyed by integer, and a cache of parsed pages keyed by page name. XMLParser
 * creates one per parse, publishes it through AppContext and then fills it step by step.
 * TP4DataHelper reads and extends the page cache on demand. map, pages and iconFiles start
 * non-null, while project, palette and fontList stay null until set.
 */
package com.weltero.tpcontrol.xml;

import com.weltero.tpcontrol.xml.font.FontList;
import com.weltero.tpcontrol.xml.map.Map;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.palette.Palette;
import com.weltero.tpcontrol.xml.prj.Project;

import java.io.Serializable;
import java.util.HashMap;

public class TP4Data implements Serializable {

	private static final long serialVersionUID = 1L;
	private Project project;
	private Map map = new Map();
	private Palette palette;
	/**
	 * Has no setter, so callers add to this map in place; TP4DataHelper locks on this instance,
	 * and its lock only holds while the map is not replaced.
	 */
	private java.util.Map<String, Page> pages = new HashMap<String, Page>();
	private java.util.Map<Integer, String> iconFiles = new HashMap<Integer, String>();
	private FontList fontList;

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public Palette getPalette() {
		return palette;
	}

	public void setPalette(Palette palette) {
		this.palette = palette;
	}

	public java.util.Map<String, Page> getPages() {
		return pages;
	}

	public java.util.Map<Integer, String> getIconFiles() {
		return iconFiles;
	}

	public void setIconFiles(java.util.Map<Integer, String> iconFiles) {
		this.iconFiles = iconFiles;
	}

	public FontList getFontList() {
		return fontList;
	}

	public void setFontList(FontList fontList) {
		this.fontList = fontList;
	}

}
