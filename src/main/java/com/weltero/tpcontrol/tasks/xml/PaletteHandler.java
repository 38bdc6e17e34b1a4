package com.weltero.tpcontrol.tasks.xml;

import com.weltero.tpcontrol.tp4.model.info.ColorPalette;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the colours of a palette XML (the default palette resource, the project colour file or
 * another project palette) through SAX callbacks:
 * <pre>
 * &lt;paletteData&gt;&lt;color index="0" name="VeryLightRed"&gt;#FF0000FF&lt;/color&gt;&lt;/paletteData&gt;
 * </pre>
 * The value is kept as written (#RRGGBBAA or #RRGGBB); ColorPalette decodes it. Elements are
 * matched by local name.
 */
public final class PaletteHandler extends DefaultHandler {

	/**
	 * The handler is reused for several files and the caller keeps each list it gets, so every
	 * document starts a new list instead of clearing the old one.
	 */
	private ArrayList<ColorPalette.PaletteColor> 	colors = new ArrayList<ColorPalette.PaletteColor>();

	private ColorPalette.PaletteColor 				color = null;
	private final StringBuilder 					text = new StringBuilder();

	/**
	 * Colours of the most recent document, in document order.
	 */
	public ArrayList<ColorPalette.PaletteColor> getColors() {
		return colors;
	}

	@Override
	public void startDocument() throws SAXException {
		colors = new ArrayList<ColorPalette.PaletteColor>();
		color = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		if ("color".equals(localName)) {
			color = new ColorPalette.PaletteColor();
			for (int i=0; i<attributes.getLength(); i++) {
				if ("index".equals(attributes.getLocalName(i))) {
					// A non-numeric index throws NumberFormatException and ends the parse.
					color.index = Integer.parseInt(attributes.getValue(i));
				} else if ("name".equals(attributes.getLocalName(i))) {
					color.name = attributes.getValue(i);
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("color".equals(localName) && color != null) {
			color.value = text.toString();
			colors.add(color);
			color = null;
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}
}
