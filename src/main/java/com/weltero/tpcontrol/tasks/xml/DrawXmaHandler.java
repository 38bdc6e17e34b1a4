package com.weltero.tpcontrol.tasks.xml;

import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.BorderPalette;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;
import com.weltero.tpcontrol.tp4.model.info.TextEffectPalette;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the border palette and the text-effect palette from the draw XML through SAX callbacks.
 * Container names are free; three entry kinds are read:
 * <pre>
 * &lt;border&gt;&lt;name/&gt;&lt;fillTop/&gt;&lt;fillLeft/&gt;&lt;fillBottom/&gt;&lt;fillRight/&gt;
 *   &lt;textTop/&gt;&lt;textLeft/&gt;&lt;textBottom/&gt;&lt;textRight/&gt;&lt;/border&gt;
 * &lt;style&gt;&lt;name/&gt;&lt;off/&gt;&lt;on/&gt;&lt;orderG3/&gt;...&lt;/style&gt;
 * &lt;effect&gt;&lt;name/&gt;&lt;number/&gt;&lt;startX/&gt;&lt;startY/&gt;&lt;width/&gt;&lt;height/&gt;
 *   &lt;cutOut/&gt;&lt;pixelMap/&gt;&lt;/effect&gt;
 * </pre>
 * A border is named by its display name, a style pairs an off-state and an on-state border name
 * and lists its G3 border numbers (one orderG3 element each), and a pixel map is two hex digits
 * per value. Elements are matched by local name.
 */
public final class DrawXmaHandler extends DefaultHandler {
	public static final String 			ONE_STRING_VALUE = "1";

	private BorderPalette 				borderPalette = new BorderPalette();
	private TextEffectPalette 			textEffects = new TextEffectPalette();

	/**
	 * Values of the open border, copied onto the palette's border of the same name when it closes.
	 */
	private Border 						border = null;

	private String 						styleName = null;
	private String 						styleOff = null;
	private String 						styleOn = null;
	private HashSet<Integer> 			styleOrderG3 = null;

	private TextEffect 					textEffect = null;

	private final StringBuilder 		text = new StringBuilder();

	public BorderPalette getBorderPalette() {
		return borderPalette;
	}

	public TextEffectPalette getTextEffects() {
		return textEffects;
	}

	@Override
	public void startDocument() throws SAXException {
		borderPalette = new BorderPalette();
		textEffects = new TextEffectPalette();
		border = null;
		styleOrderG3 = null;
		textEffect = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		if ("border".equals(localName)) {
			border = new Border();
		} else if ("style".equals(localName)) {
			styleName = null;
			styleOff = null;
			styleOn = null;
			styleOrderG3 = new HashSet<Integer>();
		} else if ("effect".equals(localName)) {
			textEffect = new TextEffect();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		final String characters = text.toString();
		text.setLength(0);

		if ("border".equals(localName)) {
			if (border != null) {
				endBorder();
			}
		} else if ("style".equals(localName)) {
			if (styleOrderG3 != null) {
				// The borders are created on demand, so a style may come before its borders.
				borderPalette.addBorderStyle(styleName, styleOn, styleOff, styleOrderG3);
				styleOrderG3 = null;
			}
		} else if ("effect".equals(localName)) {
			if (textEffect != null) {
				textEffects.add(textEffect);
				textEffect = null;
			}
		} else if (characters.length() > 0) {
			// An element without text leaves its field unchanged.
			if (border != null) {
				setBorderValue(localName, characters);
			} else if (styleOrderG3 != null) {
				setStyleValue(localName, characters);
			} else if (textEffect != null) {
				setTextEffectValue(localName, characters);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text may come in several chunks (pixel maps are long); it is used when its element
		// closes.
		text.append(ch, start, length);
	}

	private void endBorder() {
		// A border without a name cannot be looked up by the pages, so it is dropped.
		if (border.name != null) {
			Border target = borderPalette.getBorderByName(border.name, true);
			target.fillTop = border.fillTop;
			target.fillLeft = border.fillLeft;
			target.fillBottom = border.fillBottom;
			target.fillRight = border.fillRight;
			target.textTop = border.textTop;
			target.textLeft = border.textLeft;
			target.textBottom = border.textBottom;
			target.textRight = border.textRight;
		}
		border = null;
	}

	private void setBorderValue(String elementName, String characters) {
		// Numbers go through Integer.parseInt, so non-numeric text ends the parse.
		if ("name".equals(elementName)) {
			border.name = characters;
		} else if ("fillTop".equals(elementName)) {
			border.fillTop = Integer.parseInt(characters);
		} else if ("fillLeft".equals(elementName)) {
			border.fillLeft = Integer.parseInt(characters);
		} else if ("fillBottom".equals(elementName)) {
			border.fillBottom = Integer.parseInt(characters);
		} else if ("fillRight".equals(elementName)) {
			border.fillRight = Integer.parseInt(characters);
		} else if ("textTop".equals(elementName)) {
			border.textTop = Integer.parseInt(characters);
		} else if ("textLeft".equals(elementName)) {
			border.textLeft = Integer.parseInt(characters);
		} else if ("textBottom".equals(elementName)) {
			border.textBottom = Integer.parseInt(characters);
		} else if ("textRight".equals(elementName)) {
			border.textRight = Integer.parseInt(characters);
		}
	}

	private void setStyleValue(String elementName, String characters) {
		if ("name".equals(elementName)) {
			styleName = characters;
		} else if ("off".equals(elementName)) {
			styleOff = characters;
		} else if ("on".equals(elementName)) {
			styleOn = characters;
		} else if ("orderG3".equals(elementName)) {
			styleOrderG3.add(Integer.valueOf(characters));
		}
	}

	private void setTextEffectValue(String elementName, String characters) {
		if ("name".equals(elementName)) {
			textEffect.name = characters;
		} else if ("number".equals(elementName)) {
			textEffect.number = Integer.parseInt(characters);
		} else if ("startX".equals(elementName)) {
			textEffect.startX = Integer.parseInt(characters);
		} else if ("startY".equals(elementName)) {
			textEffect.startY = Integer.parseInt(characters);
		} else if ("width".equals(elementName)) {
			textEffect.width = Integer.parseInt(characters);
		} else if ("height".equals(elementName)) {
			textEffect.height = Integer.parseInt(characters);
		} else if ("cutOut".equals(elementName)) {
			textEffect.isCutOut = ONE_STRING_VALUE.equals(characters);
		} else if ("pixelMap".equals(elementName)) {
			ModelsHelper.setPixelMap(textEffect, characters);
		}
	}
}
