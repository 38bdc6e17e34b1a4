/*
 * Builds a single Page bean, with its buttons, states and page flips, from a page XML document
 * streamed through SAX callbacks. startDocument creates the Page. startElement records the
 * element's local name, clears the text buffer, and opens a Button, State or PageFlip for the
 * button, sr and pf elements, reading their attributes. characters only buffers text. endElement
 * passes the buffered text to handleText, which picks a setter on the page, the open button or the
 * open state by element name, and then attaches the closed bean to its parent. The open beans, the
 * current name and the unicode flag are instance fields, so one handler serves one parse at a
 * time.
 */
package com.weltero.tpcontrol.xml.page;

import com.weltero.tpcontrol.bargraph.BargraphSlider;
import com.weltero.tpcontrol.border.Border;
import com.weltero.tpcontrol.cursor.Cursor;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.view.texteffect.TextEffectHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * <p>
 * XML SAX Handler to handle parsing of Page document.
 * </p>
 * 
 */
public class PageHandler implements ContentHandler
{
	/**
	 * Variable to hold the most recently used element name.
	 */
	private String elementName;

	/**
	 * Page Bean.
	 */
	protected Page pageBean;

	/**
	 * Button Bean.
	 */
	private Button button = null;

	/**
	 * State Bean.
	 */
	private State state = null;

	/**
	 * Page Flip Bean.
	 */
	private PageFlip pageFlip = null;

	/**
	 * Boolean holder for unicode text.
	 */
	private boolean unicodeText = false;

	/**
	 * Text collected for the current element.
	 */
	private final StringBuilder elementText = new StringBuilder();

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		// A fresh Page is made for every parse, so a bean given through setPageBean before parsing
		// is replaced here. Every later callback relies on pageBean being non-null from this
		// point.
		pageBean = new Page();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// A parser may split one element's text over several calls, so the text is only buffered
		// and parsed once in endElement. For example, "12" delivered as "1" then "2" becomes 12,
		// where parsing each chunk would leave 2.
		elementText.append(ch, start, length);
	}

	/**
	 * Receives the full text of the element that is closing and picks the target by elementName:
	 * page fields first, then button fields when a button is open, then state fields when an sr is
	 * open. Text for a name that matches no branch is dropped.
	 */
	private void handleText(char[] ch, int start, int length) throws SAXException
	{
		if ("pageID".equals(elementName))
		{
			// The whole element text is parsed as it stands, so padding such as " 5" makes
			// Integer.valueOf throw NumberFormatException, which is not a SAXException and
			// propagates out of endElement.
			pageBean.setId(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("name".equals(elementName))
		{
			pageBean.setName(String.valueOf(ch, start, length));
		}
		else if ("left".equals(elementName))
		{
			pageBean.setX(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("top".equals(elementName))
		{
			pageBean.setY(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("width".equals(elementName))
		{
			pageBean.setWidth(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("height".equals(elementName))
		{
			pageBean.setHeight(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("group".equals(elementName))
		{
			pageBean.setGroup(String.valueOf(ch, start, length));
		}
		else if ("resetPos".equals(elementName))
		{
			// Integer.decode also takes radix prefixes: "0x10" and "#10" give 16, and "010" is
			// read as octal and gives 8.
			pageBean.setResetPos(Integer.decode(String.valueOf(ch, start, length)));
		}
		else if ("modal".equals(elementName))
		{
			// Only the exact text "1" gives true; "true", "yes" or " 1" all give false.
			pageBean.setModal("1".equals(String.valueOf(ch, start, length)));
		}
		else if ("showEffect".equals(elementName))
		{
			// The numeric code goes to Page.ShowEffect.parse. The hideEffect branch below uses the
			// same enum, so show and hide codes share one range.
			pageBean.setShowEffect(Page.ShowEffect.parse(Integer.valueOf(String.valueOf(ch, start, length))));
		}
		else if ("showTime".equals(elementName))
		{
			pageBean.setShowTime(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("showLocX".equals(elementName))
		{
			pageBean.setShowLocX(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("showLocY".equals(elementName))
		{
			pageBean.setShowLocY(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("hideLocX".equals(elementName))
		{
			pageBean.setHideLocX(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("hideLocY".equals(elementName))
		{
			pageBean.setHideLocY(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("hideEffect".equals(elementName))
		{
			pageBean.setHideEffect(Page.ShowEffect.parse(Integer.valueOf(String.valueOf(ch, start, length))));
		}
		else if ("hideTime".equals(elementName))
		{
			pageBean.setHideTime(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("timeout".equals(elementName))
		{
			pageBean.setTimeout(Integer.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("address".equals(elementName))
		{
			// Short.valueOf accepts only -32768 to 32767. A value such as 40000 throws
			// NumberFormatException.
			pageBean.setAddressCode(Short.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("addressPort".equals(elementName))
		{
			pageBean.setAddressPort(Short.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("channel".equals(elementName))
		{
			pageBean.setChannelCode(Short.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("channelPort".equals(elementName))
		{
			pageBean.setChannelPort(Short.valueOf(String.valueOf(ch, start, length)));
		}
		else if ("hs".equals(elementName))
		{
			// Button-level tags are applied only while a button element is open. The same tags at
			// page level are silently ignored.
			if (button != null)
			{
				button.setTouchStyle(TouchStyle.parse(String.valueOf(ch, start, length)));
			}
		}
		else if ("na".equals(elementName))
		{
			if (button != null)
			{
				button.setName(String.valueOf(ch, start, length));
			}
		}
		else if ("bi".equals(elementName))
		{
			if (button != null)
			{
				button.setId(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("dt".equals(elementName))
		{
			if (button != null)
			{
				// Only the exact text "multiple" sets multi-line; any other value, including a
				// different case, gives single-line.
				button.setMultiLine("multiple".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("stateCount".equals(elementName))
		{
			if (button != null)
			{
				button.setStateCount(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("nu".equals(elementName) || "ru".equals(elementName))
		{
			if (button != null)
			{
				// Both nu and ru write the same property, so if both appear in one button, the one
				// that closes last wins.
				button.setAnimTimeUp(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("nd".equals(elementName) || "rd".equals(elementName))
		{
			if (button != null)
			{
				button.setAnimTimeDown(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ar".equals(elementName))
		{
			if (button != null)
			{
				button.setAutoRepeat("1".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("cd".equals(elementName))
		{
			if (button != null)
			{
				button.setCursor(Cursor.parse(String.valueOf(ch, start, length)));
			}
		}
		else if ("cc".equals(elementName))
		{
			if (button != null)
			{
				button.setCursorColor(ColorHelper.getColor(String.valueOf(ch, start, length)));
			}
		}
		else if ("lt".equals(elementName))
		{
			if (button != null)
			{
				button.setX(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("tp".equals(elementName))
		{
			if (button != null)
			{
				button.setY(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("wt".equals(elementName))
		{
			if (button != null)
			{
				button.setWidth(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ht".equals(elementName))
		{
			if (button != null)
			{
				button.setHeight(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("vp".equals(elementName))
		{
			if (button != null)
			{
				button.setAbovePopup("1".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("zo".equals(elementName))
		{
			if (button != null)
			{
				button.setZo(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("dr".equals(elementName))
		{
			if (button != null)
			{
				button.setDirHorBargraph("horizontal".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("ri".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeInvert("1".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("ji".equals(elementName) && button != null && state == null)
		{
			// ji goes to different targets by context. This branch runs inside a button with no
			// open state. Inside a button's state, the later branch sets icon justification
			// instead. In a page-level state with no button, neither branch matches and the value
			// is dropped.
			button.setRangeAUXInvert("1".equals(String.valueOf(ch, start, length)));
		}
		else if ("rl".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeLow(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("rh".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeHigh(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ad".equals(elementName))
		{
			if (button != null)
			{
				button.setAddressCode(Short.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ch".equals(elementName))
		{
			if (button != null)
			{
				button.setChannelCode(Short.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("lf".equals(elementName))
		{
			if (button != null)
			{
				button.setLevelFunction(LevelFunction.parse(String.valueOf(ch, start, length)));
			}
		}
		else if ("vt".equals(elementName))
		{
			if (button != null)
			{
				button.setLevelControlType(LevelControlType.parse(String.valueOf(ch, start, length)));
			}
		}
		else if ("lv".equals(elementName))
		{
			if (button != null)
			{
				button.setLevelCode(Short.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("lp".equals(elementName))
		{
			if (button != null)
			{
				button.setLevelPort(Short.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("va".equals(elementName))
		{
			if (button != null)
			{
				button.setLevelControlValue(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("rv".equals(elementName))
		{
			if (button != null)
			{
				button.setLevelControlRepeatTime(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("rl".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeLow(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("rh".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeHigh(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("pp".equals(elementName))
		{
			if (button != null)
			{
				button.setPasswordCharacter(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("lu".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeTimeUp(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ld".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeTimeDown(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("rn".equals(elementName))
		{
			if (button != null)
			{
				button.setRangeDragIncrement(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("co".equals(elementName))
		{
			if (button != null)
			{
				button.setCommandPort(Short.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("cm".equals(elementName))
		{
			if (button != null)
			{
				button.addCommandString(String.valueOf(ch, start, length));
			}
		}
		else if ("op".equals(elementName))
		{
			if (button != null)
			{
				button.setStringString(String.valueOf(ch, start, length));
			}
		}
		else if ("fb".equals(elementName))
		{
			if (button != null)
			{
				button.setFeedback(Feedback.parse(String.valueOf(ch, start, length)));
			}
		}
		else if ("sd".equals(elementName))
		{
			// Inside a state, sd is a sound name; only when no state is open does it go to the
			// button's bargraph slider. A state check comes first, so state context takes
			// precedence.
			if (state != null)
			{
				state.setSound(String.valueOf(ch, start, length));
			}
			else if (button != null)
			{
				button.setBargraphSlider(BargraphSlider.parse(String.valueOf(ch, start, length)));
			}
		}
		else if ("sc".equals(elementName))
		{
			if (button != null)
			{
				button.setSliderColor(ColorHelper.getColor(String.valueOf(ch, start, length)));
			}
		}
		else if ("da".equals(elementName))
		{
			if (button != null)
			{
				button.setDisabled("1".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("hd".equals(elementName))
		{
			if (button != null)
			{
				button.setHidden("1".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("bm".equals(elementName))
		{
			if (state != null)
			{
				// State-level tags need an open sr element. That state may belong to the current
				// button or to the page itself, depending on where the sr sits.
				state.setBitmapName(String.valueOf(ch, start, length));
			}
		}
		else if ("mi".equals(elementName))
		{
			if (state != null)
			{
				state.setChameleonImageName(String.valueOf(ch, start, length));
			}
		}
		else if ("sb".equals(elementName))
		{
			if (state != null)
			{
				state.setScaleToFit("1".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("jb".equals(elementName))
		{
			if (state != null)
			{
				// The text is parsed as an integer code and mapped through
				// State.Justification.parse. The ji and jt branches use the same mapping.
				state.setBitmapJustification(State.Justification.parse(Integer.valueOf(new String(ch, start, length))));
			}
		}
		else if ("bx".equals(elementName))
		{
			if (state != null)
			{
				state.setBitmapX(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("by".equals(elementName))
		{
			if (state != null)
			{
				state.setBitmapY(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ii".equals(elementName))
		{
			if (state != null)
			{
				state.setIconSlot(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ji".equals(elementName) && state != null && button != null)
		{
			state.setIconJustification(State.Justification.parse(Integer.valueOf(String.valueOf(ch, start, length))));
		}
		else if ("ix".equals(elementName))
		{
			if (state != null)
			{
				state.setIconX(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("iy".equals(elementName))
		{
			if (state != null)
			{
				state.setIconY(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("bs".equals(elementName))
		{
			if (state != null)
			{
				state.setBorder(Border.parse(String.valueOf(ch, start, length)));
			}
		}
		else if ("cb".equals(elementName))
		{
			if (state != null)
			{
				state.setBorderColor(ColorHelper.getColor(String.valueOf(ch, start, length)));
			}
		}
		else if ("cf".equals(elementName))
		{
			if (state != null)
			{
				state.setFillColor(ColorHelper.getColor(String.valueOf(ch, start, length)));
			}
		}
		else if ("ct".equals(elementName))
		{
			if (state != null)
			{
				state.setTextColor(ColorHelper.getColor(String.valueOf(ch, start, length)));
			}
		}
		else if ("ec".equals(elementName))
		{
			if (state != null)
			{
				state.setTextEffectColor(ColorHelper.getColor(String.valueOf(ch, start, length)));
			}
		}
		else if ("fi".equals(elementName))
		{
			if (state != null)
			{
				state.setFontIndex(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("te".equals(elementName))
		{
			if (state != null)
			{
				final String text = String.valueOf(ch, start, length);
				// The flag was set from the unicode attribute when this te element opened. When it
				// is set, the raw text goes through State.convertUnicode before it is stored.
				if (unicodeText)
				{
					state.setText(State.convertUnicode(text));
				}
				else
				{
					state.setText(text);
				}
				// The flag is cleared after use so the setting of one te element does not carry
				// over to a later one. startElement also clears it whenever a te opens.
				unicodeText = false;
			}
		}
		else if ("ww".equals(elementName))
		{
			if (state != null)
			{
				state.setTextWordWrap("1".equals(String.valueOf(ch, start, length)));
			}
		}
		else if ("jt".equals(elementName))
		{
			if (state != null)
			{
				state.setTextJustification(State.Justification.parse(Integer.valueOf(String.valueOf(ch, start, length))));
			}
		}
		else if ("tx".equals(elementName))
		{
			if (state != null)
			{
				state.setTx(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("ty".equals(elementName))
		{
			if (state != null)
			{
				state.setTy(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("et".equals(elementName))
		{
			if (state != null)
			{
				state.setTextEffect(TextEffectHandler.getTextEffect(String.valueOf(ch, start, length)));
			}
		}
		else if ("do".equals(elementName))
		{
			if (state != null)
			{
				state.setDrawOrder(String.valueOf(ch, start, length));
			}
		}
		else if ("oo".equals(elementName))
		{
			if (state != null)
			{
				state.setOverallOpacity(Integer.valueOf(String.valueOf(ch, start, length)));
			}
		}
		else if ("pf".equals(elementName))
		{
			// pageFlip is created when pf opens and is nulled only after endElement has handed
			// this text over, so it is the current page flip here.
			pageFlip.setValue(String.valueOf(ch, start, length));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		// Dispatch uses the local name, which holds the element name only when the parser does
		// namespace processing. The name stays set until the element closes, so text collected by
		// characters() goes to the bean for the innermost open element when it closes.
		elementName = localName;
		// Clearing the buffer on each opening tag discards any parent text that came before a
		// child. For example, the whitespace between <button> and <na> never reaches handleText.
		elementText.setLength(0);

		if ("page".equals(elementName))
		{
			for (int i = 0; i < atts.getLength(); i++)
			{
				if ("type".equals(atts.getLocalName(i)))
				{
					// The page is a subpage only when its type attribute is exactly "subpage". An
					// absent attribute leaves the bean's default.
					pageBean.setSubPage("subpage".equals(atts.getValue(i)));
				}
			}
			return;
		}
		else if ("button".equals(elementName))
		{
			button = new Button();
			// The parent id and name are copied when the button opens, so pageID and name must
			// come before the first button in the document. Otherwise the button records whatever
			// values the page holds at that point.
			button.setParent(getPageBean().getId());
			button.setParentName(getPageBean().getName());
			for (int i = 0; i < atts.getLength(); i++)
			{
				if ("type".equals(atts.getLocalName(i)))
				{
					// The type attribute is mapped through ButtonType.parse. With no type
					// attribute, the button keeps its default type.
					button.setType(ButtonType.parse(atts.getValue(i)));
				}
			}
		}
		else if ("sr".equals(elementName))
		{
			// create new State
			state = new State();
			for (int i = 0; i < atts.getLength(); i++)
			{
				if ("number".equals(atts.getLocalName(i)))
				{
					// The number attribute is parsed with Integer.valueOf, so non-numeric text
					// throws here, while the element is opening.
					state.setNumber(Integer.valueOf(atts.getValue(i)));
				}
			}
		}
		else if ("pf".equals(elementName))
		{
			pageFlip = new PageFlip();
			for (int i = 0; i < atts.getLength(); i++)
			{
				if ("type".equals(atts.getLocalName(i)))
				{
					// The page flip type is stored as raw text. The flip's value comes later from
					// the element's text, in handleText.
					pageFlip.setType(atts.getValue(i));
				}
			}
		}
		else if ("te".equals(elementName))
		{
			unicodeText = false;
			for (int i = 0; i < atts.getLength(); i++)
			{
				if ("unicode".equals(atts.getLocalName(i)))
				{
					// An absent attribute leaves the flag off. A value other than "1" turns
					// the flag off.
					unicodeText = "1".equals(atts.getValue(i));
				}
			}
		}
		else if ("bm".equals(elementName))
		{
			for (int i = 0; i < atts.getLength(); i++)
			{
				if ("dynamic".equals(atts.getLocalName(i)))
				{
					// The dynamic attribute of a bm element is written to the state that is open
					// at that point. Its text, the bitmap name, is handled in handleText when the
					// element closes.
					state.setDynamic("1".equals(atts.getValue(i)));
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Nothing is parsed for an empty element such as <name/>, so its setter is never called
		// and the bean keeps its default. A null name means a child already closed inside this
		// element, so the parent's trailing text is ignored.
		if (elementName != null && elementText.length() > 0)
		{
			final String value = elementText.toString();
			// The text is handled before the bean is attached and nulled below, so the closing
			// element's own value still reaches the open button, state or page flip.
			handleText(value.toCharArray(), 0, value.length());
		}
		elementText.setLength(0);
		if ("button".equals(localName))
		{
			// The finished button is appended to the page's button list in document order, and the
			// field is nulled so that later tags no longer match button branches.
			pageBean.getButtons().add(button);
			button = null;
		}
		else if ("sr".equals(localName))
		{
			// A state closing inside a button becomes one of that button's states. Otherwise it is
			// passed to the page as the page's own state.
			if (button != null)
			{
				button.getStates().add(state);
			}
			else
			{
				pageBean.setState(state);
			}
			state = null;
		}
		else if ("pf".equals(localName))
		{
			// A page flip is attached to the button that encloses it.
			button.getPageFlips().add(pageFlip);
			pageFlip = null;
		}
		// Clearing the name makes whitespace between a closing tag and the next opening tag go
		// to no branch, so it is not parsed as a value.
		elementName = null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		// Method not implemented
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
		// Method not implemented
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public void setDocumentLocator(Locator locator)
	{
		// Method not implemented
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		// Method not implemented
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	@Override
	public void endPrefixMapping(String prefix) throws SAXException
	{
		// Method not implemented
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	@Override
	public void skippedEntity(String name) throws SAXException
	{
		// Method not implemented
	}

	protected void setPageBean(Page pageBean)
	{
		// Any bean set here is replaced by a new Page when startDocument runs, so this only
		// affects reads made outside a parse.
		this.pageBean = pageBean;
	}

	/**
	 * Parsed Page Bean.
	 * 
	 * @return Page Bean.
	 */
	public Page getPageBean()
	{
		// Returns the bean being filled during a parse. After endDocument, it has also been
		// through postUnmarshal.
		return pageBean;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException
	{
		// postUnmarshal runs once, after every element has been handled and every button and state
		// has been attached to the page.
		pageBean.postUnmarshal();
	}
}
