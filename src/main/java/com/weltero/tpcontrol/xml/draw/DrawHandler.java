/*
 * Builds a Draw from the SAX events of a border document. startDocument creates the Draw, and each
 * border start tag creates a fresh BorderDescriber. The characters callback sends text to the
 * setter picked by the latest start tag. The border end tag stores the describer under its name.
 * Each parse starts over with a new Draw.
 */
package com.weltero.tpcontrol.xml.draw;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DrawHandler implements ContentHandler {

	/**
	 * Holds the local name of the latest start tag. endElement clears it.
	 */
	private String elementName;
	/**
	 * Created in startDocument and null until a parse begins.
	 */
	private Draw draw;
	/**
	 * Non-null only between a border start tag and its end tag, which the null checks in
	 * characters rely on.
	 */
	private BorderDescriber border;

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}

	@Override
	public void startDocument() throws SAXException {
		draw = new Draw();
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

		if ("border".equals(localName)) {
			border = new BorderDescriber();
			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Clearing here keeps text after a closing tag, such as the newline before the next
		// sibling, from reaching the previous field's parser.
		elementName = null;

		if ("border".equals(localName)) {
			// A later border with the same name overwrites the earlier one, and a border with no
			// name child is stored under a null key.
			draw.getBorderList().put(border.getName(), border);
			border = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// Text under name or baseFile is stored as is. The other tags go through Integer.parseInt,
		// so text such as " 5" or "0x5" throws NumberFormatException out of the parse. Unmatched
		// tags, including border itself, leave their text unused.
		if ("name".equals(elementName)) {
			if (null != border) border.setName(new String(ch, start, length));
		} else if ("baseFile".equals(elementName)) {
			if (null != border) border.setBaseFile(new String(ch, start, length));
		} else if ("multiColor".equals(elementName)) {
			if (null != border) border.setMultiColor(Integer.parseInt(new String(ch, start, length)));
		} else if ("fillTop".equals(elementName)) {
			if (null != border) border.setFillTop(Integer.parseInt(new String(ch, start, length)));
		} else if ("fillLeft".equals(elementName)) {
			if (null != border) border.setFillLeft(Integer.parseInt(new String(ch, start, length)));
		} else if ("fillBottom".equals(elementName)) {
			if (null != border) border.setFillBottom(Integer.parseInt(new String(ch, start, length)));
		} else if ("fillRight".equals(elementName)) {
			if (null != border) border.setFillRight(Integer.parseInt(new String(ch, start, length)));
		} else if ("textTop".equals(elementName)) {
			if (null != border) border.setTextTop(Integer.parseInt(new String(ch, start, length)));
		} else if ("textLeft".equals(elementName)) {
			if (null != border) border.setTextLeft(Integer.parseInt(new String(ch, start, length)));
		} else if ("textBottom".equals(elementName)) {
			if (null != border) border.setTextBottom(Integer.parseInt(new String(ch, start, length)));
		} else if ("textRight".equals(elementName)) {
			if (null != border) border.setTextRight(Integer.parseInt(new String(ch, start, length)));
		} else if ("textRight".equals(elementName)) {
			if (null != border) border.setTextRight(Integer.parseInt(new String(ch, start, length)));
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

	public Draw getDraw() {
		return draw;
	}

	
}
