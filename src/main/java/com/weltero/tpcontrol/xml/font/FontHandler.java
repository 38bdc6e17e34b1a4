/*
 * Fills a FontList from the SAX events of a font document. A fontList start tag creates the list
 * only when none was supplied through setFontList, so parsed fonts can be added to a preset list.
 * Each font start tag creates a Font numbered from its number attribute, and child tags set the
 * Font's fields through characters. The font end tag stores the Font in the list under that
 * number.
 */
package com.weltero.tpcontrol.xml.font;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class FontHandler implements ContentHandler {

	private String elementName = null;
	private FontList fontList = null;
	private Font font = null;

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}

	@Override
	public void startDocument() throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		elementName = localName;

		if ("fontList".equals(elementName)) {
			if (null == fontList) {
				fontList = new FontList();
			}
		} else if ("font".equals(elementName)) {
			font = new Font();

			// Only the attribute whose local name is number is read. Without it, the Font keeps
			// whatever number its constructor gives.
			for (int i = 0; i < atts.getLength(); i++) {
				if ("number".equals(atts.getLocalName(i))) {
					font.setNumber(Integer.parseInt(atts.getValue(i)));
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		elementName = null;

		if ("font".equals(localName)) {
			// Needs fontList to exist before any font closes, either from a fontList start tag or
			// from setFontList. A repeated number replaces the earlier font.
			fontList.getFonts().put(font.getNumber(), font);
			font = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if ("file".equals(elementName)) {
			font.setFile(new String(ch, start, length));
		} else if ("fileSize".equals(elementName)) {
			font.setFileSize(Integer.parseInt(new String(ch, start, length)));
		} else if ("faceIndex".equals(elementName)) {
			font.setFaceIndex(Integer.parseInt(new String(ch, start, length)));
		} else if ("name".equals(elementName)) {
			font.setName(new String(ch, start, length));
		} else if ("subFamily".equals(elementName) || "subfamilyName".equals(elementName)) {
			font.setSubfamilyName(new String(ch, start, length));
		} else if ("fullName".equals(elementName)) {
			font.setFullName(new String(ch, start, length));
		} else if ("size".equals(elementName)) {
			font.setSize(Integer.parseInt(new String(ch, start, length)));
		} else if ("usageCount".equals(elementName)) {
			font.setUsageCount(Integer.parseInt(new String(ch, start, length)));
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {

	}

	@Override
	public void skippedEntity(String name) throws SAXException {

	}

	public void setFontList(FontList fontList) {
		this.fontList = fontList;
	}

	public FontList getFontList() {
		return fontList;
	}

}
