package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.utils.Logger;

/**
 * CE!TXT -- Reports the text of the requested button states.
 * Returns EVENT CODE 1001 -- Text
 */
public final class CETXTCommandHandler extends CECommandHandler {

	/**
	 * The requested start character, 1-based. Values below 1 are treated as 1.
	 */
	private Short textFromPosition;

	@Override
	public void parse(String command, short addressPort, Tp4Player tp4Player) {
		super.parse(command, addressPort, tp4Player);

		try {
			// Short.decode also accepts "0x"/"#" hex and leading-zero octal. Unparsable input is
			// logged and falls back to 0.
			textFromPosition = value == null ? 0 : Short.decode(value);
		} catch (NumberFormatException e) {
			Logger.w(e);
			textFromPosition = 0;
		}
	}

	@Override
	protected void sendParamFromState(StateModel stateModel, short addressCode, short addressPort) {
		eventForState(stateModel, (short) stateModel.getNumber(), addressCode, addressPort);
	}

	private void eventForState(StateModel stateModel, short stateId, short addressCode, short addressPort) {
		attributeValue = 0;
		startPosition = textFromPosition;
		if (startPosition < 1) {
			startPosition = 1;
		}

		String text = null;
		// This local shadows the field, so every state starts with flag 0.
		short flag = 0;

		String sourceText = stateModel.getTextModel().getSourceText();
		if (sourceText != null && sourceText.length() > 0) {
			text = sourceText;

			// The attribute value is always the full text length, whatever the start position.
			attributeValue = (short) text.length();

			// A start past the length sends no text; for example, length 5 with start 6 sends
			// none.
			if (startPosition > attributeValue) {
				text = null;
			} else if (startPosition > 1) {
				// Converts to a 0-based index: "Hello" with start 3 gives "llo". The length then
				// differs from 5, so flag is 1.
				text = text.substring(startPosition - 1);
				text = stringToHex(text);
				if (text.length() != attributeValue) {
					flag = 1;
				}
			}
		}

		netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_TXT, addressCode, addressPort,
				flag, stateId, attributeValue, startPosition, text);
	}

	/**
	 * Returns the text unchanged if all characters fit in one byte, else the hex codes of all characters.
	 */
	private String stringToHex(String source) {
		boolean needConvert = false;
		if (source != null) {
			char[] chars = new char[source.length()];
			source.getChars(0, source.length(), chars, 0);
			for (char c : chars) {
				// Any character above 0xFF makes the whole string hex-encoded.
				if ((c >> 8) != 0) {
					needConvert = true;
					break;
				}
			}
			if (needConvert) {
				StringBuilder sb = new StringBuilder();
				for (char c : chars) {
					// Codes are not zero-padded, so 0x41 gives "41" and 0x416 gives "416". Chars
					// of 0x8000 and above print as unsigned 16-bit values.
					sb.append(String.format("%X", (short) c));
				}
				source = sb.toString();
			}
		}
		return source;
	}
}
