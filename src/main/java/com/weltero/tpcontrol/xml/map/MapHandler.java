/*
 * Builds a Map from the SAX events of a map document. Each section tag (cm, am, lm, bm, sm, strm,
 * cmdm, pm) sets one of eight flags, which tells what kind the following me elements are. A me
 * start tag creates a MapElement, and its child tags fill port, code, aux code, page id, button id
 * and page name through characters. The me end tag sends the element to the table picked by the
 * flag. startDocument creates a fresh Map, so getMapBean returns the latest parse.
 */
package com.weltero.tpcontrol.xml.map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import com.weltero.tpcontrol.xml.map.MapElement.EKey;

public class MapHandler implements ContentHandler {

	/**
	 * Cleared in endElement, so text between tags is never parsed as a field value.
	 */
	private String elementName;
	private Map mapBean = null;
	private MapElement mapElement = null;
	
	/**
	 * Exactly one flag is true after any section tag. The flags stay set until the next section
	 * tag, because a section's end tag does not reset them.
	 */
	private boolean cm;
	private boolean am;
	private boolean lm;
	private boolean bm;
	private boolean sm;
	private boolean strm;
	private boolean cmdm;
	private boolean pm;

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}

	@Override
	public void startDocument() throws SAXException {
		mapBean = new Map();
		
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

		if ("me".equals(localName)) {
			mapElement = new MapElement();
		} else if ("cm".equals(localName)) {
			cm = true;
			am = false;
			lm = false;
			bm = false;
			sm = false;
			strm = false;
			cmdm = false;
			pm = false;
		} else if ("am".equals(localName)) {
			cm = false;
			am = true;
			lm = false;
			bm = false;
			sm = false;
			strm = false;
			cmdm = false;
			pm = false;
		} else if ("lm".equals(localName)) {
			cm = false;
			am = false;
			lm = true;
			bm = false;
			sm = false;
			strm = false;
			cmdm = false;
			pm = false;
		} else if ("bm".equals(localName)) {
			cm = false;
			am = false;
			lm = false;
			bm = true;
			sm = false;
			strm = false;
			cmdm = false;
			pm = false;
		} else if ("sm".equals(localName)) {
			cm = false;
			am = false;
			lm = false;
			bm = false;
			sm = true;
			strm = false;
			cmdm = false;
			pm = false;
		} else if ("strm".equals(localName)) {
			cm = false;
			am = false;
			lm = false;
			bm = false;
			sm = false;
			strm = true;
			cmdm = false;
			pm = false;
		} else if ("cmdm".equals(localName)) {
			cm = false;
			am = false;
			lm = false;
			bm = false;
			sm = false;
			strm = false;
			cmdm = true;
			pm = false;
		} else if ("pm".equals(localName)) {
			cm = false;
			am = false;
			lm = false;
			bm = false;
			sm = false;
			strm = false;
			cmdm = false;
			pm = true;
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		elementName = null;

		if ("me".equals(localName)) {
			// The key is built for every me but used only by the command and string branches.
			// Elements under bm, sm or pm, or before any section tag, match no branch and are not
			// stored.
			EKey key = new EKey(mapElement);
			// Address, channel and level elements go through the add methods, which set their type
			// and fill the pair lists. Command and string entries get neither.
			if (am) mapBean.addAddressMapElement(mapElement);
			else if (cm) mapBean.addChannelMapElement(mapElement);
			else if (lm) mapBean.addLevelMapElement(mapElement);
			else if (cmdm) mapBean.getCommandMap().put(key, mapElement);
			else if (strm) mapBean.getStringMap().put(key, mapElement);
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// Short.decode and Integer.decode accept decimal, 0x or # hex and leading-zero octal, so
		// "0x1F" gives 31 and "010" gives 8. Text outside the short range, such as "40000" for p,
		// c or ax, throws NumberFormatException.
		if ("p".equals(elementName)) {
			mapElement.setPort(Short.decode(new String(ch, start, length)));
		} else if ("c".equals(elementName)) {
			mapElement.setCode(Short.decode(new String(ch, start, length)));
		} else if ("ax".equals(elementName)) {
			mapElement.setAuxCode(Short.decode(new String(ch, start, length)));
		} else if ("pg".equals(elementName)) {
			mapElement.setPageId(Integer.decode(new String(ch, start, length)));
		} else if ("bt".equals(elementName)) {
			mapElement.setButtonId(Integer.decode(new String(ch, start, length)));
		} else if ("pn".equals(elementName)) {
			mapElement.setPageName(new String(ch, start, length));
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

	public Map getMapBean() {
		return mapBean;
	}


}
