/*
 * Turns text-encoded control commands into changes on page elements, and posts level, channel and
 * text events to the event dispatcher. Each setter wraps its work in a small command object whose
 * prepare, condition and action run in that order. The state-level setters go through
 * executeXMLStateCommand, which runs prepare and condition once and then action for each selected
 * state. The button-level setters go through executeButtonCommand or executeComplexButtonCommand,
 * which run action once on the element if it is a Button. Values parsed in prepare live in fields
 * of the anonymous command, so action reads what prepare left there.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.bargraph.BargraphSlider;
import com.weltero.tpcontrol.border.Border;
import com.weltero.tpcontrol.cursor.Cursor;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.textinput.TextInputManager;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.view.TextInput;
import com.weltero.tpcontrol.view.texteffect.TextEffect;
import com.weltero.tpcontrol.view.texteffect.TextEffectHandler;
import com.weltero.tpcontrol.xml.font.Font;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.ButtonType;
import com.weltero.tpcontrol.xml.page.Feedback;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InternalCommand {
	/**
	 * Key in the map from setButtonRectangle; it is true only when a fifth field equal to "rel"
	 * (any case) follows the four coordinates.
	 */
	public static final String COMPLEX_PARAM_RELATIVE = "relative";
	/**
	 * Key in the map from setButtonRectangle; it holds true only after the button's bounds were
	 * changed.
	 */
	public static final String COMPLEX_PARAM_RESULT = "result";

	/**
	 * Runs the steps in a fixed order: prepare parses input into fields, condition checks them,
	 * and only then does action change the button. A failed condition returns false without
	 * calling action.
	 */
	private static boolean executeButtonCommand(ButtonCommand elementCommand) {
		elementCommand.prepare();
		if (!elementCommand.condition()) {
			return false;
		}
		return elementCommand.action();
	}

	/**
	 * Same order as executeButtonCommand. When the condition fails it returns the shared empty
	 * map, so callers must handle a missing result key.
	 */
	private static Map<String, Object> executeComplexButtonCommand(ComplexButtonCommand complexButtonCommand) {
		complexButtonCommand.prepare();
		if (!complexButtonCommand.condition()) {
			return ComplexButtonCommand.emptyResultMap;
		}
		return complexButtonCommand.action();
	}

	/**
	 * The steps run once per call, not once per state, so state held in an anonymous command is
	 * shared across all the states it visits. A null list returns false before prepare runs. The
	 * result is true if any action reported a change.
	 */
	private static boolean executeXMLStateCommand(XMLElement element, List<Short> states, XMLStateCommand stateCommand) {
		boolean result = false;
		if (states == null) {
			return result;
		}
		stateCommand.prepare();
		if (!stateCommand.condition()) {
			return result;
		}

		// Entries before a 0 are applied first, and then the 0 applies all states again. For
		// example, [2, 0] changes state 2 and then states 1 to count.
		for (Short st : states) {
			if (st != 0) {
				State state = element.getStateByIndex(st);
				if (state != null) {
					result |= stateCommand.action(state);
				}
				continue;
			}

			// state 0 addresses all states of the element
			int count = element.getStateCount();
			for (int i = 1; i <= count; i++) {
				State state = element.getStateByIndex(i);
				if (state != null) {
					result |= stateCommand.action(state);
				}
			}
			// After an all-states pass, any entries left in the list are ignored.
			break;
		}

		return result;
	}

	/**
	 * The states are fixed as 1 and 2. prepare fills two borders in that order, and each action
	 * call removes the head of the list, so state 1 gets the first border and state 2 the second.
	 */
	public static boolean setXMLElementBorderStyle(XMLElement element, final String borderStyleString) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			ArrayList<Border> borders = new ArrayList<Border>(2);

			@Override
			public void prepare() {
				// A named style yields different off and on borders. Any other input yields one
				// border used for both states.
				Border.BorderStyle borderStyle = Border.parseBorderStyle(trimForName(borderStyleString));
				if (borderStyle != null) {
					borders.add(borderStyle.getOffStyle());
					borders.add(borderStyle.getOnStyle());
				} else {
					Border border = Border.parse(trimForName(borderStyleString));
					if (border == null) {
						int borderStyleNumber;
						try {
							// When the string has no leading digits, the fallback uses the code
							// point of its first raw character as the border number.
							borderStyleNumber = Integer.parseInt(trimForNumber(borderStyleString));
						} catch (NumberFormatException e) {
							borderStyleNumber = borderStyleString.codePointAt(0);
						}
						border = Border.parseBorder(borderStyleNumber);
					}
					borders.add(border);
					borders.add(border);
				}
			}

			@Override
			public boolean action(State state) {
				Border border = borders.remove(0);
				return state.changeBorder(border);
			}
		};
		return executeXMLStateCommand(element, Arrays.asList((short) 1, (short) 2), stateCommand);
	}

	public static boolean setXMLElementBorder(XMLElement element, List<Short> states, final Border border) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean action(State state) {
				return state.changeBorder(border);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	/**
	 * Accepts exactly five digit characters once trimmed. Each digit d sets bit d of the test
	 * mask.
	 */
	private static boolean isDrawOrderPermutationString(String string) {
		if (StringUtils.isEmpty(string)) {
			return false;
		}
		String s = string.trim();
		if (s.length() != 5) {
			return false;
		}
		// For "31245" the bits 3,1,2,4,5 give 2+4+8+16+32. "11234" gives only 30, and any 0 adds
		// bit 0 to make 63. Digits 6 to 9 set higher bits, so none of these reach the expected
		// mask.
		int test = 0;
		for (int i = 0; i < 5; i++) {
			try {
				int item = Integer.parseInt(String.valueOf(s.charAt(i)));
				test |= 1 << item;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// bits 1..5 set: every digit from 1 to 5 occurs exactly once
		return test == 62;
	}

	public static boolean setXMLElementDrawOrder(XMLElement element, List<Short> states, final String drawOrder) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			String preparedDrawOrder;

			@Override
			public void prepare() {
				// Each digit is written as two characters with a leading '0', so "31245" becomes
				// "0301020405". Input that is not a permutation leaves the field null, which fails
				// the condition.
				if (isDrawOrderPermutationString(drawOrder)) {
					String dO = drawOrder.trim();
					StringBuffer resultBuffer = new StringBuffer();
					for (int i = 0; i < 5; i++) {
						resultBuffer.append('0').append(dO.charAt(i));
					}
					preparedDrawOrder = resultBuffer.toString();
				} else {
					preparedDrawOrder = null;
				}
			}

			@Override
			public boolean condition() {
				return preparedDrawOrder != null;
			}

			@Override
			public boolean action(State state) {
				return state.changeDrawOrder(preparedDrawOrder);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	/**
	 * Returns false when the button has no state with that index.
	 */
	private static boolean setButtonStateText(AbstractComponent component, int stateNumber, String text) {
		State state = component.getButton().getStateByIndex(stateNumber);
		boolean b = false;
		if (state != null) {
			b = state.changeText(text);
		}

		return b;
	}

	/**
	 * Uses the same convention as executeXMLStateCommand, where 0 means every state, but it has no
	 * prepare or condition step.
	 */
	public static boolean setButtonStatesText(AbstractComponent component, List<Short> states, String text) {
		boolean result = false;

		for (Short st : states) {
			if (st != 0) {
				result |= setButtonStateText(component, st, text);
				continue;
			}

			int count = component.getButton().getStateCount();
			for (int i = 1; i <= count; i++) {
				result |= setButtonStateText(component, i, text);
			}
			break;
		}

		return result;
	}

	public static boolean setXMLElementText(XMLElement element, List<Short> states, final String text) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			String value;

			@Override
			public void prepare() {
				// Every '|' becomes a line break, so "A|B" shows as two lines. A null text clears
				// the state's text.
				if (text != null) {
					value = text.replaceAll("\\|", "\n");
				} else {
					value = "";
				}
			}

			@Override
			public boolean action(State state) {
				return state.changeText(value);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	/**
	 * The converted string then goes through setXMLElementText, so any '|' it contains also
	 * becomes a line break.
	 */
	public static boolean setXMLElementUnicode(XMLElement element, List<Short> states, String unicode) {
		return setXMLElementText(element, states, State.convertUnicode(unicode));
	}

	/**
	 * An empty or null text fails the condition and leaves every state unchanged. Otherwise each
	 * existing state reports a change.
	 */
	public static boolean appendXMLElementText(XMLElement element, List<Short> states, final String text) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean condition() {
				return !StringUtils.isEmpty(text);
			}

			@Override
			public boolean action(State state) {
				state.setText(new StringBuilder(String.valueOf(state.getText())).append(text).toString());
				return true;
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean appendXMLElementUnicode(XMLElement element, List<Short> states, String text) {
		return appendXMLElementText(element, states, State.convertUnicode(text));
	}

	public static boolean setXMLElementFont(XMLElement element, List<Short> states, final String fontNumberString) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			Font font = null;
			int indexFont = -1;

			// A one-character string is always read as its character code, so "5" gives 53 and not
			// 5. Longer strings use their leading digits. If parsing fails, the index stays -1.
			@Override
			public void prepare() {
				if (fontNumberString.length() == 1) {
					indexFont = fontNumberString.codePointAt(0);
				} else {
					try {
						indexFont = Integer.parseInt(trimForNumber(fontNumberString));
					} catch (NumberFormatException e) {
					}
				}
				font = AppContext.getInstance().getTp4Data().getFontList().getFonts().get(indexFont);
			}

			@Override
			public boolean condition() {
				// The font index is applied only when the lookup in the font list returned a font.
				return font != null;
			}

			@Override
			public boolean action(State state) {
				return state.changeFontIndex(indexFont);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	/**
	 * Unlike setXMLElementFont, this one has no single-character code-point path: "5" is parsed as
	 * index 5.
	 */
	public static boolean setXMLElementFontbyFON(XMLElement element, List<Short> states, final String fontNumberString) 
	{
		XMLStateCommand stateCommand = new XMLStateCommand() 
		{
			Font font = null;
			int indexFont = -1;

			@Override
			public void prepare() 
			{		
					try {
						indexFont = Integer.parseInt(trimForNumber(fontNumberString));
					} catch (NumberFormatException e) 
					{}
					font = AppContext.getInstance().getTp4Data().getFontList().getFonts().get(indexFont);
			}

			@Override
			public boolean condition() {
				return font != null;
			}

			@Override
			public boolean action(State state) 
			{
				return state.changeFontIndex(indexFont);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}
	
	public static boolean setXMLElementBitmap(XMLElement element, List<Short> states, final String fileName, final boolean isDynamic) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean action(State state) {
				return state.changeBitmapName(fileName.trim(), isDynamic);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementMaskImage(XMLElement element, List<Short> states, final String fileName) 
	{
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean action(State state) {
				return state.changeChameleonImageName(fileName);
			}
		};
		executeXMLStateCommand(element, states, stateCommand);
		return false;
	}

	/**
	 * Input without leading digits falls back to the code point of its first character. The result
	 * must lie in 1..9900.
	 */
	public static boolean setXMLElementIcon(XMLElement element, List<Short> states, final String iconNumberString) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			int value;

			@Override
			public void prepare() {
				try {
					value = Integer.parseInt(trimForNumber(iconNumberString));
				} catch (NumberFormatException e) {
					value = iconNumberString.codePointAt(0);
				}
			}

			@Override
			public boolean condition() {
				return value >= 1 && value <= 9900;
			}

			@Override
			public boolean action(State state) {
				return state.changeIconSlot(value);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementBorderColor(XMLElement element, List<Short> states, final Integer color) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean condition() {
				return color != null;
			}

			@Override
			public boolean action(State state) {
				return state.changeBorderColor(color);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementFillColor(XMLElement element, List<Short> states, final Integer color) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean condition() {
				return color != null;
			}

			@Override
			public boolean action(State state) {
				return state.changeFillColor(color);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementTextColor(XMLElement element, List<Short> states, final Integer color) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean condition() {
				return color != null;
			}

			@Override
			public boolean action(State state) {
				return state.changeTextColor(color);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	/**
	 * The effect is looked up by name inside action, so each state in the loop does its own
	 * lookup.
	 */
	public static boolean setXMLElementTextEffect(XMLElement element, List<Short> states, final String effectName) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean action(State state) {
				TextEffect textEffect = TextEffectHandler.getTextEffectByName(effectName);
				return state.changeTextEffect(textEffect);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementTextEffectColor(XMLElement element, List<Short> states, final Integer color) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean condition() {
				return color != null;
			}

			@Override
			public boolean action(State state) {
				return state.changeTextEffectColor(color);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementBitmapAlignment(XMLElement element, List<Short> states, String justificationString) {
		XMLStateCommand stateCommand = new XMLStateJustificationCommand(justificationString) {
			@Override
			public boolean action(State state) {
				return state.changeBitmapJustification(justification, x, y);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementIconAlignment(XMLElement element, List<Short> states, String justificationString) {
		XMLStateCommand stateCommand = new XMLStateJustificationCommand(justificationString) {
			@Override
			public boolean action(State state) {
				return state.changeIconJustification(justification, x, y);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	/**
	 * Base for the state-level commands. The defaults make prepare do nothing and condition pass,
	 * so a subclass only overrides what it needs.
	 */
	private abstract static class XMLStateCommand {
		public void prepare() {
		}

		public boolean condition() {
			return true;
		}

		public abstract boolean action(State state);
	}

	/**
	 * Matches an optional single justification digit, then optional x and y offsets, with optional
	 * commas and spaces between them. All parts are optional, so find() can succeed on an empty
	 * match with every group null.
	 */
	private static final Pattern jOptionsPattern = Pattern.compile("([0-9])?\\s*,?\\s*([0-9]+)?\\s*,?\\s*([0-9]+)?");

	private abstract static class XMLStateJustificationCommand extends XMLStateCommand {
		private String justificationString;
		/**
		 * These three fields are read by the action of each subclass. x and y stay 0 unless the
		 * string supplies them.
		 */
		protected State.Justification justification = null;
		protected int x = 0;
		protected int y = 0;

		public XMLStateJustificationCommand(String justificationString) {
			this.justificationString = justificationString;
		}

		@Override
		public void prepare() {
			// A first character below 32 is read as a raw justification code taken from its char
			// value. An empty string sets nothing.
			if (justificationString.isEmpty()) {
				return;
			}
			if (justificationString.charAt(0) < 32) {
				try {
					justification = State.Justification.parse(justificationString.charAt(0) & 0xff);
				} catch (Exception e) {
				}
			} else {
				Matcher m = jOptionsPattern.matcher(justificationString);
				if (m.find()) {
					// A group that did not match is null. Integer.decode then throws and the catch
					// leaves the field at its default. For example, "5,10,20" gives justification
					// 5, x=10, y=20, and "12" gives justification 1 with x=2, because the first
					// group takes only one digit.
					for (int i = 1; i <= m.groupCount(); i++) {
						if (i == 1) {
							try {
								justification = State.Justification.parse(Integer.decode(m.group(i)));
							} catch (Exception e) {
							}
						} else if (i == 2) {
							try {
								x = Integer.decode(m.group(i));
							} catch (Exception e) {
							}
						} else if (i == 3) {
							try {
								y = Integer.decode(m.group(i));
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}

		@Override
		public boolean condition() {
			// Offsets alone do nothing: without a parsed justification no state is changed.
			return justification != null;
		}
	}

	public static boolean setXMLElementTextAlignment(XMLElement element, List<Short> states, String justificationString) {
		XMLStateCommand stateCommand = new XMLStateJustificationCommand(justificationString) {
			@Override
			public boolean action(State state) {
				return state.changeTextJustification(justification, x, y);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementOpacity(XMLElement element, List<Short> states, final String opacityValue) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			int opacity = -1;

			@Override
			public void prepare() {
				// A leading '#' switches to hex, so "#80" gives 128 and "200" gives 200.
				// Unparsable input leaves -1, which fails the 0..255 check below.
				if (opacityValue != null) {
					String value = opacityValue.trim();
					int radix = 10;
					if (value.startsWith("#")) {
						value = value.substring(1);
						radix = 16;
					}
					try {
						opacity = Integer.parseInt(value, radix);
					} catch (NumberFormatException e) {
					}
				}
			}

			@Override
			public boolean condition() {
				return opacity >= 0 && opacity <= 255;
			}

			@Override
			public boolean action(State state) {
				return state.changeOverallOpacity(opacity);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setXMLElementSound(XMLElement element, List<Short> states, final String fileName) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			@Override
			public boolean action(State state) {
				state.setSound(fileName.trim());
				return false;
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	/**
	 * Base for commands on a whole button. An element that is not a Button leaves button null,
	 * which fails the default condition before action runs.
	 */
	private static abstract class ButtonCommand {
		protected Button button = null;

		public ButtonCommand(XMLElement element) {
			if (element instanceof Button) {
				button = (Button) element;
			}
		}

		protected void prepare() {
		}

		protected boolean condition() {
			return button != null;
		}

		protected abstract boolean action();
	}

	/**
	 * Like ButtonCommand, but action returns a map of named results instead of a boolean.
	 */
	private static abstract class ComplexButtonCommand {
		protected Button button = null;

		public ComplexButtonCommand(XMLElement element) {
			if (element instanceof Button) {
				button = (Button) element;
			}
		}

		protected void prepare() {
		}

		protected boolean condition() {
			return button != null;
		}

		protected abstract Map<String, Object> action();

		/**
		 * One map shared by every call whose condition fails.
		 */
		protected static final Map<String, Object> emptyResultMap = new HashMap<String, Object>();
	}

	/**
	 * The constructor keeps only the leading digits of the trimmed input, so "12ms" parses as 12.
	 * A sign or leading letter leaves nothing to parse, and value keeps MIN_VALUE, which fails
	 * every range check.
	 */
	private static abstract class ButtonIntegerCommand extends ButtonCommand {
		protected int value = Integer.MIN_VALUE;
		private String integerValue;

		public ButtonIntegerCommand(XMLElement element, String integerValue) {
			super(element);
			this.integerValue = trimForNumber(integerValue);
		}

		@Override
		public void prepare() {
			try {
				value = Integer.parseInt(integerValue);
			} catch (Exception e) {
			}
		}

		protected boolean isValidRange() {
			return value >= 1 && value <= 65535;
		}

		@Override
		protected boolean condition() {
			// Short-circuit order matters: subclasses may read button in isValidRange, which is
			// safe only once the button check has passed.
			return super.condition() && isValidRange();
		}
	}

	/**
	 * Allows a leading minus that the base digit filter would drop. For example, "-25x" becomes
	 * "-" + "25", giving -25. The range is ±999999999.
	 */
	private static abstract class ButtonLevelCommand extends ButtonIntegerCommand {
		private String levelValue;

		public ButtonLevelCommand(XMLElement element, String integerValue) {
			super(element, integerValue);
			this.levelValue = integerValue.trim();
		}

		@Override
		public void prepare() {
			boolean negative = levelValue.startsWith("-");
			try {
				value = Integer.parseInt((negative ? "-" : "") + trimForNumber(negative ? levelValue.substring(1) : levelValue));
			} catch (NumberFormatException e) {
			}
		}

		@Override
		protected boolean isValidRange() {
			return value >= -999999999 && value <= 999999999;
		}
	}

	private static abstract class ButtonOnOffCommand extends ButtonIntegerCommand {
		protected boolean boolValue;

		public ButtonOnOffCommand(XMLElement element, String integerValue) {
			super(element, integerValue);
		}

		/**
		 * Has a side effect: it sets boolValue, which action reads. This works because condition
		 * always runs before action, and only 0 or 1 is accepted.
		 */
		@Override
		protected boolean isValidRange() {
			boolean b = value >= 0 && value <= 1;
			boolValue = value == 1;
			return b;
		}
	}

	public static boolean setButtonVisibility(XMLElement element, String visibilityString) {
		ButtonCommand buttonCommand = new ButtonOnOffCommand(element, visibilityString) {
			@Override
			public boolean action() {
				// An input of 1 makes the button visible and 0 hides it.
				return button.changeHidden(!boolValue);
			}
		};

		return executeButtonCommand(buttonCommand);
	}

	public static boolean setButtonEnabled(XMLElement element, String enabledString) {
		ButtonCommand buttonCommand = new ButtonOnOffCommand(element, enabledString) {
			@Override
			public boolean action() {
				// An input of 1 enables the button and 0 disables it.
				return button.changeDisabled(!boolValue);
			}
		};

		return executeButtonCommand(buttonCommand);
	}

	/**
	 * Accepts only 0 or 1 after taking the leading digits, and 1 turns word wrap on.
	 */
	public static boolean setXMLElementWordWrap(XMLElement element, List<Short> states, final String wordWrapString) {
		XMLStateCommand stateCommand = new XMLStateCommand() {
			int value = Integer.MIN_VALUE;

			@Override
			public void prepare() {
				try {
					value = Integer.parseInt(trimForNumber(wordWrapString));
				} catch (NumberFormatException e) {
				}
			}

			protected boolean isValidRange() {
				return value >= 0 && value <= 1;
			}

			@Override
			public boolean condition() {
				return isValidRange();
			}

			@Override
			public boolean action(State state) {
				return state.changeTextWordWrap(value == 1);
			}
		};
		return executeXMLStateCommand(element, states, stateCommand);
	}

	public static boolean setButtonRangeLow(XMLElement element, String rangeValue) {
		ButtonCommand buttonCommand = new ButtonLevelCommand(element, rangeValue) {
			@Override
			public boolean action() {
				return button.changeRangeLow(value);
			}
		};

		return executeButtonCommand(buttonCommand);
	}

	public static boolean setButtonRangeHigh(XMLElement element, String rangeValue) 
	{
		ButtonCommand buttonCommand = new ButtonLevelCommand(element, rangeValue) 
		{
			@Override
			protected boolean action() {
				return button.changeRangeHigh(value);
			}
		};
		return executeButtonCommand(buttonCommand);
	}

	/**
	 * Uses the inherited range 1..65535, so an increment of 0 is rejected before action runs.
	 */
	public static boolean setButtonRangeDragIncrement(XMLElement element, String incValue) 
	{
		ButtonCommand buttonCommand = new ButtonIntegerCommand(element, incValue) 
		{
			@Override
			protected boolean action() 
			{
				button.setRangeDragIncrement(value);
				return false;
			}
		};
		return executeButtonCommand(buttonCommand);
	}

    /**
     * Same 1..65535 range as the other integer commands, so a time of 0 is not applied.
     */
    public static boolean setButtonRampDownTime(XMLElement element, String timeValue)
    {
        ButtonCommand buttonCommand = new ButtonIntegerCommand(element, timeValue)
        {
            @Override
            protected boolean action()
            {
                button.setRangeTimeDown(value);
                return false;
            }
        };
        return executeButtonCommand(buttonCommand);
    }

    public static boolean setButtonRampUpTime(XMLElement element, String timeValue)
    {
        ButtonCommand buttonCommand = new ButtonIntegerCommand(element, timeValue)
        {
            @Override
            protected boolean action()
            {
                button.setRangeTimeUp(value);
                return false;
            }
        };
        return executeButtonCommand(buttonCommand);
    }

	public static boolean setButtonSliderColor(XMLElement element, final String colorValue) {
		ButtonCommand buttonCommand = new ButtonCommand(element) {
			Integer color = null;

			@Override
			protected void prepare() {
				try {
					// Any exception from the colour parse is swallowed and leaves color null,
					// which blocks action.
					color = ColorHelper.getColor(colorValue);
				} catch (Exception e) {
				}
			}

			@Override
			protected boolean condition() {
				return super.condition() && color != null;
			}

			@Override
			protected boolean action() {
				boolean changeSliderColor;
				// Bargraphs take the colour as slider colour and joysticks as cursor colour. Other
				// button types report no change.
				switch (button.getType()) {
				case BARGRAPH:
					changeSliderColor = button.changeSliderColor(color);
					break;
				case JOYSTICK:
					changeSliderColor = button.changeCursorColor(color);
					break;
				default:
					changeSliderColor = false;
					break;
				}
				return changeSliderColor;
			}
		};

		return executeButtonCommand(buttonCommand);
	}

	public static boolean setButtonInvertedRange(XMLElement element, String rangeValue) 
	{
		ButtonCommand buttonCommand = new ButtonIntegerCommand(element, rangeValue) {
			@Override
			protected boolean isValidRange() {
				// Joysticks accept 0..3 and every other type 0..1. button is non-null here because
				// super.condition() is checked first.
				return ButtonType.JOYSTICK == button.getType() ? value >= 0 && value <= 3 : value >= 0 && value <= 1;
			}

			@Override
			protected boolean action() {
				boolean changeRangeInvert;
				// Odd values invert and even values clear the inversion. 0 and 1 address the main
				// range, and 2 and 3 address the AUX range, so 3 inverts AUX.
				switch (value) {
				case 0:
				case 1:
					changeRangeInvert = button.changeRangeInvert(value % 2 != 0);
					break;
				case 2:
				case 3:
					changeRangeInvert = button.changeRangeAUXInvert(value % 2 != 0);
					break;
				default:
					changeRangeInvert = false;
					break;
				}
				return changeRangeInvert;
			}
		};
		return executeButtonCommand(buttonCommand);
	}

	public static boolean setButtonSliderName(XMLElement element, final String sliderName) {
		ButtonCommand buttonCommand = new ButtonCommand(element) {
			@Override
			protected boolean action() {
				boolean changeBargraphSlider;
				// The name is cut to its leading name characters. It is parsed as a bargraph
				// slider or as a joystick cursor, depending on the button type.
				switch (button.getType()) {
				case BARGRAPH:
					changeBargraphSlider = button.changeBargraphSlider(BargraphSlider.parse(trimForName(sliderName)));
					break;
				case JOYSTICK:
					changeBargraphSlider = button.changeCursor(Cursor.parse(trimForName(sliderName)));
					break;
				default:
					changeBargraphSlider = false;
					break;
				}
				return changeBargraphSlider;
			}
		};

		return executeButtonCommand(buttonCommand);
	}

	public static boolean setButtonFeedback(XMLElement element, final String params) {
		ButtonCommand buttonCommand = new ButtonCommand(element) {
			@Override
			protected boolean action() {
				Feedback feedback = Feedback.find(trimForName(params));
				// An unknown feedback name returns false without touching the button.
				return feedback != null && button.changeFeedback(feedback);
			}
		};
		return executeButtonCommand(buttonCommand);
	}

	public static boolean setButtonMaxTextLength(XMLElement element, final String params) {
		ButtonCommand buttonCommand = new ButtonIntegerCommand(element, params) {
			@Override
			protected boolean action() {
				return button.changeMaxTextLength(value);
			}
		};

		return executeButtonCommand(buttonCommand);
	}

	public static boolean setButtonInputMask(XMLElement element, final String params) {
		ButtonCommand buttonCommand = new ButtonCommand(element) {
			@Override
			protected boolean action() {
				button.setInputMask(params.trim());
				return false;
			}
		};
		return executeButtonCommand(buttonCommand);
	}

	/**
	 * Keeps the leading run of letters, digits, whitespace and '-' after trimming. For example,
	 * "Style 2;x" gives "Style 2". Any space inside that run is kept.
	 */
	private static String trimForName(String name) {
		String s = name.trim();
		int i = 0;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c) && c != '-') {
				break;
			}
		}
		return s.substring(0, i);
	}

	/**
	 * Returns the leading run of digits after trimming: "42px" gives "42", while "x42" or "-1"
	 * give "", which makes Integer.parseInt throw in the callers.
	 */
	private static String trimForNumber(String number) {
		String s = number.trim();
		int i = 0;
		for (; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
		}
		return s.substring(0, i);
	}

	/**
	 * prepare resolves the text input bound to this button through the TextInputManager singleton.
	 * condition then needs both the button and that input to exist.
	 */
	private static abstract class TextInputCommand extends ButtonCommand {
		protected TextInput textInput = null;

		public TextInputCommand(XMLElement element) {
			super(element);
		}

		@Override
		protected void prepare() {
			textInput = TextInputManager.getInstance().getTextInputByXMLButton(button);
		}

		@Override
		protected boolean condition() {
			return super.condition() && textInput != null;
		}
	}

	public static boolean setTextAreaFocus(XMLElement element,final  String  params) {
		ButtonCommand buttonCommand = new TextInputCommand(element) {
			@Override
			protected boolean action() {
				// A nonzero number asks for focus. Zero or an unparsable value counts as a request
				// to remove focus.
				boolean focused = false;
				try {
					int i = Integer.parseInt(params);
					focused = i != 0 ? true : false;
				} catch (Exception e) {
				}
				TextInput active = TextInputManager.getInstance().getActiveTextInput();

				boolean result = true;
				if (focused) {
					// Focusing the input that is already active changes nothing and returns false.
					// Removing focus always returns true.
					if (textInput != active) {
						TextInputManager.getInstance().setActiveTextInput(textInput);
					} else {
						result = false;
					}
				} else {
					TextInputManager.getInstance().setDiactiveTextInput(textInput);
				}
				return result;
			}
		};
		return executeButtonCommand(buttonCommand);
	}

	public static boolean submitTextArea(XMLElement element) {
		ButtonCommand buttonCommand = new TextInputCommand(element) {
			@Override
			protected boolean action() {
				textInput.sendExit();
				return false;
			}
		};
		return executeButtonCommand(buttonCommand);
	}

	/**
	 * Builds a LEVEL_VALUE event for the component's own level port and single level code, with
	 * the new value under "level", and hands it to the dispatcher singleton.
	 */
	public static void changeComponentLevelValue(AbstractComponent component, int level) {
		Event e = new Event();
		e.setCommand(Command.LEVEL_VALUE);
		e.setLevelPort(component.getButton().getLevelPort());
		e.setLevelCodeRange(Collections.singletonList(component.getButton().getLevelCode()).iterator());
		e.getParams().put("level", level);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	public static void changeLevelValue(short port, short code, int level) {
		Event e = new Event();
		e.setCommand(Command.LEVEL_VALUE);
		e.setLevelPort(port);
		e.setLevelCodeRange(Collections.singletonList(code).iterator());
		e.getParams().put("level", level);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	/**
	 * Level 2 sends CHANNEL_ON with "state" 2. Any other level sends CHANNEL_OFF with "state" 1.
	 */
	public static void changeChannel(short port, short code, int level) {
		Event e = new Event();
		e.setCommand(level == 2 ? Command.CHANNEL_ON : Command.CHANNEL_OFF);
		e.setChannelPort(port);
		e.setChannelCodeRange(Collections.singletonList(code).iterator());
		e.getParams().put("state", level != 2 ? 1 : 2);
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	/**
	 * Sets text on every state of the buttons at the address port and code, as a ^TXT command to
	 * them would.
	 */
	public static void changeAddressText(short port, short code, String text) {
		Event e = new Event();
		e.setCommand(Command.TXT);
		e.setAddressPort(port);
		e.setAddressCodeRange(Collections.singletonList(code).iterator());
		e.getParams().put("text", text);
		e.getParams().put("states", (Serializable) Collections.singletonList((short) 0));
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	/**
	 * Same event as changeAddressText, but the port and code come from the component's button. The
	 * state list holds only 0, which the state helpers here treat as all states.
	 */
	public static void changeComponentTextValue(AbstractComponent component, String text) {
		Event e = new Event();
		e.setCommand(Command.TXT);
		e.setAddressPort(component.getButton().getAddressPort());
		e.setAddressCodeRange(Collections.singletonList(component.getButton().getAddressCode()).iterator());
		e.getParams().put("text", text);
		e.getParams().put("states", (Serializable) Collections.singletonList((short) 0));
		EventDispatcher.getInstance().dispatchEvent(e);
	}

	public static boolean setPasswordProtection(XMLElement element, final String params) {
		ButtonCommand buttonCommand = new ButtonCommand(element) {
			@Override
			protected boolean action() {
				Integer newValue = null;
				try {
					// Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "42"
					// and "0x2A" give the same value. Unparsable input passes null to the button.
					newValue = Integer.decode(params);
				} catch (NumberFormatException e) {
				}
				return button.changePasswordCharacter(newValue);
			}
		};
		return executeButtonCommand(buttonCommand);
	}

	/**
	 * The params are x1,y1,x2,y2 with an optional fifth field. For example, "10,20,110,70" sets
	 * x=10, y=20, width 100 and height 50. A corner pair that gives a zero or negative size leaves
	 * the button unchanged.
	 */
	public static Map<String, Object> setButtonRectangle(XMLElement element, final String params) {
		ComplexButtonCommand buttonCommand = new ComplexButtonCommand(element) {
			@Override
			public Map<String, Object> action() {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put(COMPLEX_PARAM_RESULT, false);
				if (StringUtils.isEmpty(params)) {
					return result;
				}
				String[] newParams = params.trim().split(",");
				if (newParams == null) {
					return result;
				}
				int[] coordinates = new int[newParams.length];
				// With fewer than four fields, the index access throws and the catch returns
				// false. Fields are not trimmed, so "10, 20,..." also fails to parse.
				for (int i = 0; i < 4; i++) {
					try {
						coordinates[i] = Integer.parseInt(newParams[i]);
					} catch (Exception e) {
						return result;
					}
				}
				int x = coordinates[0];
				int y = coordinates[1];
				int width = coordinates[2] - x;
				int height = coordinates[3] - y;

				if (width <= 0 || height <= 0) {
					return result;
				}

				button.setX(x);
				button.setY(y);
				button.setWidth(width);
				button.setHeight(height);

				result.put(COMPLEX_PARAM_RESULT, true);
				result.put(COMPLEX_PARAM_RELATIVE, newParams.length > 4 && newParams[4].trim().equalsIgnoreCase("rel"));

				return result;
			}
		};
		return executeComplexButtonCommand(buttonCommand);
	}

	
}
