package com.weltero.tpcontrol.tasks.xml;

import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.ButtonType;
import com.weltero.tpcontrol.tp4.model.enums.Cursor;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.model.enums.LevelControl;
import com.weltero.tpcontrol.tp4.model.enums.LevelFunction;
import com.weltero.tpcontrol.tp4.model.enums.PageAnimation;
import com.weltero.tpcontrol.tp4.model.enums.PageFlipType;
import com.weltero.tpcontrol.tp4.model.enums.PopupAnimation;
import com.weltero.tpcontrol.tp4.model.enums.Slider;
import com.weltero.tpcontrol.tp4.model.enums.TouchStyle;
import com.weltero.tpcontrol.tp4.model.enums.VideoFill;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.BorderPalette;
import com.weltero.tpcontrol.tp4.model.info.BorderStyle;
import com.weltero.tpcontrol.tp4.model.info.ColorPalette;
import com.weltero.tpcontrol.tp4.model.info.PageFlip;
import com.weltero.tpcontrol.tp4.model.info.TextEffectPalette;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.StringUtils;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a PageModel with its buttons and states from a page XML through SAX callbacks. The same
 * handler reads the external-button file, whose several pages are collected by page id.
 * <p>
 * Page elements: page@type ("subpage" marks a popup), pageID, name, left, top, width, height,
 * group, resetPos, modal, showEffect, showTime, showLocX, showLocY, hideEffect, hideTime,
 * hideLocX, hideLocY, timeout, address, addressPort, channel, channelPort, stateCount and the
 * page's own sr states.
 * <p>
 * Button elements: button@type, bi, na, lt, tp, wt, ht, hs, dt, stateCount, nu/ru, nd/rd, ar, cd,
 * cc, vp, dr, ri, ji (outside a state), rl, rh, rn, lu, ld, ad, ch, lf, vt, lv, lp, va, rv, pp, co,
 * cm, op, fb, sd (outside a state), sc, da, hd, pf@type, and inside a button the page names
 * address, addressPort, channel, channelPort. Members that no older reader names take the model's
 * property name: stringPort, inputMask, maxTextLength, passChar, pageFlipAnimation (1-based
 * PageAnimation number), pageFlipAnimationTime, subPageSet, subPageSpacing, subPageOrientation,
 * subPageArchorPosition, subPageScrollBar, subPageScrollBarOffset, subPageWrapSubpages,
 * subPageShowSubpages, subPageAllowDynamicReordering, subPageResetViewOnShow.
 * <p>
 * State elements (sr@number): bm@dynamic, mi, sb, jb, bx, by, ii, ji, ix, iy, bs, cb, cf, ct, ec,
 * fi, te@unicode, ww, jt, tx, ty, et, do, oo, sd, videoFill.
 * <p>
 * Times are given in tenths of a second and kept in milliseconds, except timeout, which the popup
 * manager converts itself. Colours go through the colour palette, borders through the border
 * palette and text effects through the text-effect palette. Elements are matched by local name;
 * an element without text leaves its member unchanged.
 */
public final class PageHandler extends DefaultHandler {
	public static final String 				ONE_STRING_VALUE = "1";
	public static final String 				SUBPAGE_TYPE = "subpage";
	public static final String 				MULTIPLE_LINES = "multiple";
	public static final String 				HORIZONTAL = "horizontal";
	/**
	 * Full opacity in the page XML.
	 */
	public static final float 				OPACITY_MAX = 255f;

	private final ColorPalette 				colorPalette;
	private final BorderPalette 			borderPalette;
	private final TextEffectPalette 		textEffectPalette;

	private PageModel 						pageModel = null;
	/**
	 * Pages of the most recent document that hold buttons, by page id. Only the external-button
	 * file has more than one page.
	 */
	private HashMap<Integer, PageModel> 	externalButtonPages = new HashMap<Integer, PageModel>();

	private ButtonModel 					button = null;
	private StateModel 						state = null;
	private PageFlipType 					pageFlipType = null;

	private boolean 						unicodeText = false;
	private final StringBuilder 			text = new StringBuilder();

	public PageHandler(ColorPalette colorPalette, BorderPalette borderPalette, TextEffectPalette textEffectPalette) {
		this.colorPalette = colorPalette;
		this.borderPalette = borderPalette;
		this.textEffectPalette = textEffectPalette;
	}

	/**
	 * The last page of the most recent document. It is complete only after the parse ends.
	 */
	public PageModel getPageModelBean() {
		return pageModel;
	}

	public HashMap<Integer, PageModel> getExternalButtonPages() {
		return externalButtonPages;
	}

	@Override
	public void startDocument() throws SAXException {
		pageModel = new PageModel();
		externalButtonPages = new HashMap<Integer, PageModel>();
		button = null;
		state = null;
		pageFlipType = null;
		unicodeText = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);

		if ("page".equals(localName)) {
			pageModel = new PageModel();
			for (int i=0; i<attributes.getLength(); i++) {
				if ("type".equals(attributes.getLocalName(i))) {
					// Set before any child element, because setModal only works on popups.
					pageModel.setPopupType(SUBPAGE_TYPE.equals(attributes.getValue(i))
							? PageModel.POPUP_TYPE_POPUP : PageModel.POPUP_TYPE_PAGE);
				}
			}
		} else if ("button".equals(localName)) {
			button = new ButtonModel();
			// The parent id and name are copied now, so pageID and name must come before the
			// first button.
			button.setParent(pageModel.getId());
			button.setParentName(pageModel.getName());
			for (int i=0; i<attributes.getLength(); i++) {
				if ("type".equals(attributes.getLocalName(i))) {
					button.setButtonType(ButtonType.parse(attributes.getValue(i)));
				}
			}
		} else if ("sr".equals(localName)) {
			state = new StateModel();
			for (int i=0; i<attributes.getLength(); i++) {
				if ("number".equals(attributes.getLocalName(i))) {
					state.setNumber(Integer.parseInt(attributes.getValue(i)));
				}
			}
		} else if ("pf".equals(localName)) {
			// A flip without a type is kept as UNKNOWN, which the button controller only logs.
			pageFlipType = PageFlipType.UNKNOWN;
			for (int i=0; i<attributes.getLength(); i++) {
				if ("type".equals(attributes.getLocalName(i))) {
					pageFlipType = PageFlipType.parse(attributes.getValue(i));
				}
			}
		} else if ("te".equals(localName)) {
			unicodeText = false;
			for (int i=0; i<attributes.getLength(); i++) {
				if ("unicode".equals(attributes.getLocalName(i))) {
					unicodeText = ONE_STRING_VALUE.equals(attributes.getValue(i));
				}
			}
		} else if ("bm".equals(localName) && state != null) {
			for (int i=0; i<attributes.getLength(); i++) {
				if ("dynamic".equals(attributes.getLocalName(i))) {
					state.setBitmapDynamic(ONE_STRING_VALUE.equals(attributes.getValue(i)));
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		final String characters = text.toString();
		text.setLength(0);

		if ("page".equals(localName)) {
			endPage();
		} else if ("button".equals(localName)) {
			if (button != null) {
				// Run after all states are added: it derives the port codes, the state range and
				// the per-type state fixes.
				button.correct();
				pageModel.getChildren().add(button);
				button = null;
			}
		} else if ("sr".equals(localName)) {
			if (state != null) {
				// A state outside any button belongs to the page.
				if (button != null) {
					button.addState(state);
				} else {
					pageModel.addState(state);
				}
				state = null;
			}
		} else if ("pf".equals(localName)) {
			// A flip needs no value (for example the previous page), so it is added even without
			// text. Flips outside a button are dropped.
			if (button != null) {
				button.addPageFlip(new PageFlip(pageFlipType, characters.length() > 0 ? characters : null));
			}
			pageFlipType = null;
		} else if (characters.length() > 0) {
			// Names shared by several levels are taken by the innermost open element: a state
			// first, then a button, then the page.
			boolean handled = state != null && setStateValue(localName, characters);
			if (!handled && button != null) {
				handled = setButtonValue(localName, characters);
			}
			if (!handled) {
				setPageValue(localName, characters);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text may come in several chunks; it is used when its element closes.
		text.append(ch, start, length);
	}

	private void endPage() {
		// Run after the children are added, because a popup takes its drag group from them.
		pageModel.correct();
		if (!pageModel.getChildren().isEmpty()) {
			externalButtonPages.put(pageModel.getId(), pageModel);
		}
	}

	/**
	 * Elements of the page itself, and the port elements of a button that have no short name.
	 */
	private void setPageValue(String elementName, String characters) {
		// Port and code elements go to the open button, if any, else to the page.
		BaseModel model = button != null ? button : pageModel;

		if ("pageID".equals(elementName)) {
			pageModel.setId(Integer.parseInt(characters));
		} else if ("name".equals(elementName)) {
			pageModel.setName(characters);
		} else if ("left".equals(elementName)) {
			pageModel.setX(Integer.parseInt(characters));
		} else if ("top".equals(elementName)) {
			pageModel.setY(Integer.parseInt(characters));
		} else if ("width".equals(elementName)) {
			pageModel.setWidth(Integer.parseInt(characters));
		} else if ("height".equals(elementName)) {
			pageModel.setHeight(Integer.parseInt(characters));
		} else if ("group".equals(elementName)) {
			pageModel.setGroup(characters);
		} else if ("resetPos".equals(elementName)) {
			// Integer.decode also takes hex ("0x1") and octal forms.
			pageModel.setResetPos(Integer.decode(characters) != 0);
		} else if ("modal".equals(elementName)) {
			pageModel.setModal(ONE_STRING_VALUE.equals(characters));
		} else if ("showEffect".equals(elementName)) {
			pageModel.setShowEffect(PopupAnimation.parse(Integer.parseInt(characters)));
		} else if ("showTime".equals(elementName)) {
			pageModel.setShowTime(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("showLocX".equals(elementName)) {
			pageModel.setShowLocX(Integer.parseInt(characters));
		} else if ("showLocY".equals(elementName)) {
			pageModel.setShowLocY(Integer.parseInt(characters));
		} else if ("hideEffect".equals(elementName)) {
			pageModel.setHideEffect(PopupAnimation.parse(Integer.parseInt(characters)));
		} else if ("hideTime".equals(elementName)) {
			pageModel.setHideTime(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("hideLocX".equals(elementName)) {
			pageModel.setHideLocX(Integer.parseInt(characters));
		} else if ("hideLocY".equals(elementName)) {
			pageModel.setHideLocY(Integer.parseInt(characters));
		} else if ("timeout".equals(elementName)) {
			// Kept in tenths of a second; PopupManager converts it.
			pageModel.setTimeout(Integer.parseInt(characters));
		} else if ("address".equals(elementName)) {
			// Short.valueOf throws outside -32768..32767 instead of wrapping.
			model.setAddressCode(Short.valueOf(characters));
		} else if ("addressPort".equals(elementName)) {
			model.setAddressPort(Short.valueOf(characters));
		} else if ("channel".equals(elementName)) {
			model.setChannelCode(Short.valueOf(characters));
		} else if ("channelPort".equals(elementName)) {
			model.setChannelPort(Short.valueOf(characters));
		} else if ("stateCount".equals(elementName)) {
			model.setStateCount(Integer.parseInt(characters));
		}
	}

	/**
	 * Returns false for names that are not button elements, so the page can take them.
	 */
	private boolean setButtonValue(String elementName, String characters) {
		boolean handled = true;

		if ("bi".equals(elementName)) {
			button.setId(Integer.parseInt(characters));
		} else if ("na".equals(elementName)) {
			button.setName(characters);
		} else if ("lt".equals(elementName)) {
			button.setX(Integer.parseInt(characters));
		} else if ("tp".equals(elementName)) {
			button.setY(Integer.parseInt(characters));
		} else if ("wt".equals(elementName)) {
			button.setWidth(Integer.parseInt(characters));
		} else if ("ht".equals(elementName)) {
			button.setHeight(Integer.parseInt(characters));
		} else if ("hs".equals(elementName)) {
			button.setTouchStyle(TouchStyle.parse(characters));
		} else if ("dt".equals(elementName)) {
			button.setMultiLine(MULTIPLE_LINES.equals(characters));
		} else if ("nu".equals(elementName) || "ru".equals(elementName)) {
			// Each pair sets one field, so the later of the two wins.
			button.setAnimTimeUp(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("nd".equals(elementName) || "rd".equals(elementName)) {
			button.setAnimTimeDown(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("ar".equals(elementName)) {
			button.setAutoRepeat(ONE_STRING_VALUE.equals(characters));
		} else if ("cd".equals(elementName)) {
			button.setCursor(Cursor.parse(characters));
		} else if ("cc".equals(elementName)) {
			button.setCursorColor(colorPalette.getColor(characters));
		} else if ("vp".equals(elementName)) {
			button.setAbovePopup(ONE_STRING_VALUE.equals(characters));
		} else if ("dr".equals(elementName)) {
			button.setDirHorBargraph(HORIZONTAL.equals(characters));
		} else if ("ri".equals(elementName)) {
			button.setRangeInvert(ONE_STRING_VALUE.equals(characters));
		} else if ("ji".equals(elementName)) {
			// Outside a state "ji" is the aux range invert; inside one it is the icon
			// justification and never reaches here.
			button.setRangeAuxInvert(ONE_STRING_VALUE.equals(characters));
		} else if ("rl".equals(elementName)) {
			button.setRangeLow(Integer.parseInt(characters));
		} else if ("rh".equals(elementName)) {
			button.setRangeHigh(Integer.parseInt(characters));
		} else if ("rn".equals(elementName)) {
			button.setRangeDragIncrement(Integer.parseInt(characters));
		} else if ("lu".equals(elementName)) {
			button.setRangeUpTime(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("ld".equals(elementName)) {
			button.setRangeDownTime(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("ad".equals(elementName)) {
			button.setAddressCode(Short.valueOf(characters));
		} else if ("ch".equals(elementName)) {
			button.setChannelCode(Short.valueOf(characters));
		} else if ("lf".equals(elementName)) {
			button.setLevelFunction(LevelFunction.parse(characters));
		} else if ("vt".equals(elementName)) {
			button.setLevelControlType(LevelControl.parse(characters));
		} else if ("lv".equals(elementName)) {
			// Also sets the aux level code to the next code.
			button.setLevelCode(Short.valueOf(characters));
		} else if ("lp".equals(elementName)) {
			button.setLevelPort(Short.valueOf(characters));
		} else if ("va".equals(elementName)) {
			button.setLevelControlValue(Integer.parseInt(characters));
		} else if ("rv".equals(elementName)) {
			button.setLevelControlRepeatTime(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("pp".equals(elementName)) {
			button.setPasswordProtection(Integer.parseInt(characters));
		} else if ("co".equals(elementName)) {
			button.setCommandPort(Short.valueOf(characters));
		} else if ("cm".equals(elementName)) {
			// Repeats; each one adds a command in document order.
			button.getCommands().add(characters);
		} else if ("op".equals(elementName)) {
			button.getStrings().add(characters);
		} else if ("fb".equals(elementName)) {
			button.setFeedback(Feedback.parse(characters));
		} else if ("sd".equals(elementName)) {
			// Outside a state "sd" names the bargraph slider; inside one it is the sound.
			button.setSlider(Slider.parse(characters));
		} else if ("sc".equals(elementName)) {
			button.setSliderColor(colorPalette.getColor(characters));
		} else if ("da".equals(elementName)) {
			button.setDisabled(ONE_STRING_VALUE.equals(characters));
		} else if ("hd".equals(elementName)) {
			button.setHidden(ONE_STRING_VALUE.equals(characters));
		} else if ("stringPort".equals(elementName)) {
			button.setStringPort(Short.valueOf(characters));
		} else if ("inputMask".equals(elementName)) {
			button.setInputMask(characters);
		} else if ("maxTextLength".equals(elementName)) {
			button.setMaxTextLength(Integer.parseInt(characters));
		} else if ("passChar".equals(elementName)) {
			button.setPassChar(characters);
		} else if ("pageFlipAnimation".equals(elementName)) {
			// 1-based, in PageAnimation order; 0 means none.
			int animation = Integer.parseInt(characters);
			button.setPageFlipAnimationId(animation > 0 && animation <= PageAnimation.values().length
					? PageAnimation.values()[animation - 1] : null);
		} else if ("pageFlipAnimationTime".equals(elementName)) {
			button.setPageFlipAnimationTime(Integer.parseInt(characters) * ModelsHelper.TO_MILLISECONDS_FACTOR);
		} else if ("subPageSet".equals(elementName)) {
			button.setSubPageSet(Integer.valueOf(characters));
		} else if ("subPageSpacing".equals(elementName)) {
			button.setSubPageSpacing(Integer.parseInt(characters));
		} else if ("subPageOrientation".equals(elementName)) {
			button.setSubPageOrientation(characters);
		} else if ("subPageArchorPosition".equals(elementName)) {
			button.setSubPageArchorPosition(characters);
		} else if ("subPageScrollBar".equals(elementName)) {
			button.setSubPageScrollBar(Integer.parseInt(characters));
		} else if ("subPageScrollBarOffset".equals(elementName)) {
			button.setSubPageScrollBarOffset(Integer.parseInt(characters));
		} else if ("subPageWrapSubpages".equals(elementName)) {
			button.setSubPageWrapSubpages(Integer.parseInt(characters));
		} else if ("subPageShowSubpages".equals(elementName)) {
			button.setSubPageShowSubpages(Integer.parseInt(characters));
		} else if ("subPageAllowDynamicReordering".equals(elementName)) {
			button.setSubPageAllowDynamicReordering(Integer.parseInt(characters));
		} else if ("subPageResetViewOnShow".equals(elementName)) {
			button.setSubPageResetViewOnShow(Integer.parseInt(characters));
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Returns false for names that are not state elements, so the button or page can take them.
	 */
	private boolean setStateValue(String elementName, String characters) {
		boolean handled = true;

		if ("bm".equals(elementName)) {
			state.setBitmapName(characters);
		} else if ("mi".equals(elementName)) {
			state.setChameleonImageName(characters);
		} else if ("sb".equals(elementName)) {
			state.setScaledToFit(ONE_STRING_VALUE.equals(characters));
		} else if ("jb".equals(elementName)) {
			state.setBitmapJustification(Justification.parse(Integer.parseInt(characters)));
		} else if ("bx".equals(elementName)) {
			state.setBitmapX(Integer.parseInt(characters));
		} else if ("by".equals(elementName)) {
			state.setBitmapY(Integer.parseInt(characters));
		} else if ("ii".equals(elementName)) {
			state.setIconSlot(Integer.parseInt(characters));
		} else if ("ji".equals(elementName)) {
			state.setIconJustification(Justification.parse(Integer.parseInt(characters)));
		} else if ("ix".equals(elementName)) {
			state.setIconX(Integer.parseInt(characters));
		} else if ("iy".equals(elementName)) {
			state.setIconY(Integer.parseInt(characters));
		} else if ("bs".equals(elementName)) {
			state.setBorder(getBorder(characters, state.getNumber()));
		} else if ("cb".equals(elementName)) {
			state.setBorderColor(colorPalette.getColor(characters));
		} else if ("cf".equals(elementName)) {
			state.setFillColor(colorPalette.getColor(characters));
		} else if ("ct".equals(elementName)) {
			state.setTextColor(colorPalette.getColor(characters));
		} else if ("ec".equals(elementName)) {
			state.setTextEffectColor(colorPalette.getColor(characters));
		} else if ("fi".equals(elementName)) {
			state.setFontIndex(Integer.parseInt(characters));
		} else if ("te".equals(elementName)) {
			// The unicode flag belongs to this element only.
			state.setText(unicodeText ? StringUtils.convertUnicode(characters) : characters);
			unicodeText = false;
		} else if ("ww".equals(elementName)) {
			state.setTextWordWrapped(ONE_STRING_VALUE.equals(characters));
		} else if ("jt".equals(elementName)) {
			state.setTextJustification(Justification.parse(Integer.parseInt(characters)));
		} else if ("tx".equals(elementName)) {
			state.setTextX(Integer.parseInt(characters));
		} else if ("ty".equals(elementName)) {
			state.setTextY(Integer.parseInt(characters));
		} else if ("et".equals(elementName)) {
			state.setTextEffect(textEffectPalette.get(characters));
		} else if ("do".equals(elementName)) {
			state.setStringDrawOrder(characters);
		} else if ("oo".equals(elementName)) {
			// 0..255 in the XML, 0..1 in the model.
			state.setOpacity(Integer.parseInt(characters) / OPACITY_MAX);
		} else if ("sd".equals(elementName)) {
			state.setSound(characters);
		} else if ("videoFill".equals(elementName)) {
			state.setVideoFill(VideoFill.parse(characters));
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Resolves a border name through the border palette. A name that is no border but a border
	 * style gives the style's on-state border to state 2 and its off-state border to the others. A
	 * name that is neither is added to the palette as a border of its own.
	 */
	private Border getBorder(String name, int stateNumber) {
		Border border = borderPalette.getBorderByName(name, false);
		if (border == null) {
			BorderStyle borderStyle = borderPalette.getBordersForStyle(name);
			if (borderStyle != null) {
				border = stateNumber == 2 ? borderStyle.onStateBorder : borderStyle.offStateBorder;
			} else {
				border = borderPalette.getBorderByName(name, true);
			}
		}
		return border;
	}
}
