package com.weltero.tpcontrol.xml.palette;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a Palette from a palette file: one color element per colour, with its index and name as
 * attributes and its value as text. Each parse makes a new Palette.
 */
public class PaletteHandler extends DefaultHandler {

	private Palette paletteBean = null;
	private Palette.Color color = null;
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startDocument() throws SAXException {
		paletteBean = new Palette();
		color = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		text.setLength(0);
		if ("color".equals(localName)) {
			color = new Palette.Color();
			for (int i = 0; i < atts.getLength(); i++) {
				if ("index".equals(atts.getLocalName(i))) {
					color.index = Integer.parseInt(atts.getValue(i));
				} else if ("name".equals(atts.getLocalName(i))) {
					color.name = atts.getValue(i);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("color".equals(localName) && color != null) {
			color.value = text.toString();
			paletteBean.addColor(color);
			color = null;
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	public Palette getPaletteBean() {
		return paletteBean;
	}
}
