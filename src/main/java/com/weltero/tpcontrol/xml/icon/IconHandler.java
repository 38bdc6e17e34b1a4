package com.weltero.tpcontrol.xml.icon;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an icon file: each entry gives an icon number (id) and its image file. Each parse makes a
 * new map; a later entry with the same number replaces the earlier one.
 */
public class IconHandler extends DefaultHandler {

	private HashMap<Integer, String> iconFiles = new HashMap<Integer, String>();
	private Integer id = null;
	private String file = null;
	private boolean entry = false;
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startDocument() throws SAXException {
		iconFiles = new HashMap<Integer, String>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		text.setLength(0);
		if ("entry".equals(localName)) {
			entry = true;
			id = null;
			file = null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String characters = text.toString();
		text.setLength(0);
		if ("entry".equals(localName)) {
			if (id != null) {
				iconFiles.put(id, file);
			}
			entry = false;
		} else if (entry && characters.length() > 0) {
			if ("file".equals(localName)) {
				file = characters;
			} else if ("id".equals(localName)) {
				id = Integer.valueOf(characters);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	public Map<Integer, String> getIconFiles() {
		return iconFiles;
	}
}
