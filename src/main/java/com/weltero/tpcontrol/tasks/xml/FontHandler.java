package com.weltero.tpcontrol.tasks.xml;

import com.weltero.tpcontrol.tp4.model.info.Font;

import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the fonts of a font XML (the system fnt resource or the project's font file) through
 * SAX callbacks:
 * <pre>
 * &lt;fontList&gt;&lt;font number="1"&gt;&lt;file/&gt;&lt;fileSize/&gt;&lt;faceIndex/&gt;&lt;name/&gt;
 *   &lt;subfamilyName/&gt;&lt;fullName/&gt;&lt;size/&gt;&lt;usageCount/&gt;&lt;/font&gt;&lt;/fontList&gt;
 * </pre>
 * "subFamily" is read as subfamilyName too. Elements are matched by local name.
 */
public final class FontHandler extends DefaultHandler {

	/**
	 * Font number mapped to font. A new map is made for each document, so a map handed out by
	 * getFonts() is not changed by a later parse.
	 */
	private TreeMap<Integer, Font> 	fonts = new TreeMap<Integer, Font>();

	private Font 					font = null;
	private final StringBuilder 	text = new StringBuilder();

	/**
	 * Fonts of the most recent document, keyed by number. A later font with the same number
	 * replaces the earlier one.
	 */
	public TreeMap<Integer, Font> getFonts() {
		return fonts;
	}

	@Override
	public void startDocument() throws SAXException {
		fonts = new TreeMap<Integer, Font>();
		font = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		if ("font".equals(localName)) {
			font = new Font();
			for (int i=0; i<attributes.getLength(); i++) {
				if ("number".equals(attributes.getLocalName(i))) {
					// A non-numeric number throws NumberFormatException and ends the parse.
					font.number = Integer.parseInt(attributes.getValue(i));
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		final String characters = text.toString();
		text.setLength(0);

		if ("font".equals(localName)) {
			if (font != null) {
				fonts.put(font.number, font);
				font = null;
			}
		} else if (font != null && characters.length() > 0) {
			// The child names count only inside a font element; an element without text leaves
			// its field unchanged.
			if ("file".equals(localName)) {
				font.file = characters;
			} else if ("fileSize".equals(localName)) {
				font.fileSize = Integer.parseInt(characters);
			} else if ("faceIndex".equals(localName)) {
				font.faceIndex = Integer.parseInt(characters);
			} else if ("name".equals(localName)) {
				font.name = characters;
			} else if ("subFamily".equals(localName) || "subfamilyName".equals(localName)) {
				font.subfamilyName = characters;
			} else if ("fullName".equals(localName)) {
				font.fullName = characters;
			} else if ("size".equals(localName)) {
				font.size = Integer.parseInt(characters);
			} else if ("usageCount".equals(localName)) {
				font.usageCount = Integer.parseInt(characters);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text may come in several chunks; it is used when its element closes.
		text.append(ch, start, length);
	}
}
