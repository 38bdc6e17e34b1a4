package com.weltero.tpcontrol.tasks.xml;

import com.weltero.tpcontrol.tp4.model.MapStorage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a MapStorage from the project's map XML through SAX callbacks. Group elements choose the
 * table of the me (map entry) elements inside them:
 * <pre>
 * &lt;am&gt; addresses, &lt;cm&gt; channels, &lt;lm&gt; levels, and &lt;bm&gt;, &lt;sm&gt;, &lt;strm&gt;, &lt;cmdm&gt;, &lt;pm&gt;;
 * &lt;me&gt;&lt;p&gt;port&lt;/p&gt;&lt;c&gt;code&lt;/c&gt;&lt;ax&gt;aux&lt;/ax&gt;&lt;pg&gt;page id&lt;/pg&gt;&lt;bt&gt;button id&lt;/bt&gt;&lt;pn&gt;page name&lt;/pn&gt;&lt;/me&gt;
 * </pre>
 * Only address, channel and level entries have a place in MapStorage; entries of the other groups
 * are read and left out. The aux code and page name are not needed, because a level's aux code
 * follows from its code and pages are matched by id. Numbers go through Short.decode and
 * Integer.decode, so "0x1F" and "010" are read as hex and octal. Elements are matched by local
 * name.
 */
public final class MapHandler extends DefaultHandler {
	public static final String 		ADDRESS_GROUP = "am";
	public static final String 		CHANNEL_GROUP = "cm";
	public static final String 		LEVEL_GROUP = "lm";

	private MapStorage 				mapStorage = new MapStorage();

	/**
	 * Name of the open group element, null outside any group.
	 */
	private String 					group = null;

	private boolean 				isEntryOpen = false;
	private short 					port;
	private short 					code;
	private int 					pageId;
	private int 					buttonId;

	private final StringBuilder 	text = new StringBuilder();

	/**
	 * The storage of the most recent document.
	 */
	public MapStorage getMapStorage() {
		return mapStorage;
	}

	@Override
	public void startDocument() throws SAXException {
		mapStorage = new MapStorage();
		group = null;
		isEntryOpen = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		if ("me".equals(localName)) {
			isEntryOpen = true;
			port = 0;
			code = 0;
			pageId = 0;
			buttonId = 0;
		} else if (isGroup(localName)) {
			group = localName;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		final String characters = text.toString();
		text.setLength(0);

		if ("me".equals(localName)) {
			if (ADDRESS_GROUP.equals(group)) {
				mapStorage.addAddress(pageId, buttonId, port, code);
			} else if (CHANNEL_GROUP.equals(group)) {
				mapStorage.addChannel(pageId, buttonId, port, code);
			} else if (LEVEL_GROUP.equals(group)) {
				mapStorage.addLevel(pageId, buttonId, port, code);
			}
			isEntryOpen = false;
		} else if (isGroup(localName)) {
			group = null;
		} else if (isEntryOpen && characters.length() > 0) {
			// Out-of-range or non-numeric text throws NumberFormatException and ends the parse.
			if ("p".equals(localName)) {
				port = Short.decode(characters);
			} else if ("c".equals(localName)) {
				code = Short.decode(characters);
			} else if ("pg".equals(localName)) {
				pageId = Integer.decode(characters);
			} else if ("bt".equals(localName)) {
				buttonId = Integer.decode(characters);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	private static boolean isGroup(String name) {
		return ADDRESS_GROUP.equals(name) || CHANNEL_GROUP.equals(name) || LEVEL_GROUP.equals(name)
				|| "bm".equals(name) || "sm".equals(name) || "strm".equals(name) || "cmdm".equals(name)
				|| "pm".equals(name);
	}
}
