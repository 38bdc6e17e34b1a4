package com.weltero.tpcontrol.tasks.xml;

import com.weltero.tpcontrol.tp4.model.info.Icon;

import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the icon slots of the project's icon XML through SAX callbacks:
 * <pre>
 * &lt;iconList&gt;&lt;entry&gt;&lt;file dynamic="1"&gt;image.png&lt;/file&gt;&lt;id&gt;1&lt;/id&gt;&lt;/entry&gt;&lt;/iconList&gt;
 * </pre>
 * The file is the image (or, for a dynamic icon, the resource) name; the dynamic attribute is
 * optional and only "1" marks the icon dynamic, as with the page bitmaps. Elements are matched by
 * local name.
 */
public final class IconHandler extends DefaultHandler {
	public static final String 			ONE_STRING_VALUE = "1";

	/**
	 * Icon slot number mapped to icon. A new map is made for each document.
	 */
	private TreeMap<Integer, Icon> 		icons = new TreeMap<Integer, Icon>();

	private Icon 						icon = null;
	private final StringBuilder 		text = new StringBuilder();

	public TreeMap<Integer, Icon> getIcons() {
		return icons;
	}

	@Override
	public void startDocument() throws SAXException {
		icons = new TreeMap<Integer, Icon>();
		icon = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		if ("entry".equals(localName)) {
			icon = new Icon();
		} else if ("file".equals(localName) && icon != null) {
			for (int i=0; i<attributes.getLength(); i++) {
				if ("dynamic".equals(attributes.getLocalName(i))) {
					icon.isDynamic = ONE_STRING_VALUE.equals(attributes.getValue(i));
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		final String characters = text.toString();
		text.setLength(0);

		if ("entry".equals(localName)) {
			if (icon != null) {
				// A later entry with the same id replaces the earlier one.
				icons.put(icon.number, icon);
				icon = null;
			}
		} else if (icon != null && characters.length() > 0) {
			if ("file".equals(localName)) {
				icon.name = characters;
			} else if ("id".equals(localName)) {
				// A non-numeric id throws NumberFormatException and ends the parse.
				icon.number = Integer.parseInt(characters);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}
}
