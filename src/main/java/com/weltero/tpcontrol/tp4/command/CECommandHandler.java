package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for CE!XXX commands: for each addressed button and each requested state
 * (state 0 meaning all states) a custom event with the state's property is sent back.
 */
public abstract class CECommandHandler extends RangedStatedCommandHandler {

	/**
	 * Transparent in the "#RRGGBBAA" form that getStringColor produces; it is rewritten to
	 * G4_TransparentColor before sending.
	 */
	public static final String G3_TransparentColor = "#63356300";
	public static final String G4_TransparentColor = "#00000000";

	/**
	 * Matches "<addresses>,<states>[,<number>]". The ranges hold only digits, '.' and '&', and are
	 * expanded by CommandHelper.getRange; the optional number becomes value.
	 */
	private static final Pattern PATTERN_AddrRange_StatesRange = Pattern.compile("([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)(?:\\s*,\\s*(\\d+))?");

	protected NetLinxManager netLinxManager;

	/**
	 * Subclasses write these before each sendCustomEvent. They are instance fields, so a value a
	 * subclass does not set keeps its last value.
	 */
	protected short stateNumber = 0;
	protected short attributeValue = 9;
	protected short startPosition = 0;
	protected short flag = 0;


	@Override
	public void parse(String command, short addressPort, Tp4Player tp4Player) {
		this.port = addressPort;

		// Clears the previous command's results. If the pattern does not match, both ranges stay
		// empty and value stays null.
		value = null;
		codeRange.clear();
		statesRange.clear();
		Matcher m = PATTERN_AddrRange_StatesRange.matcher(command);
		if (m.find()) {
			value = m.group(3);
			CommandHelper.getRange(m.group(1), codeRange);
			CommandHelper.getRange(m.group(2), statesRange);
		}
	}

	protected abstract void sendParamFromState(StateModel stateModel, short addressCode, short addressPort);


	/**
	 * Converts an ARGB color to the "#RRGGBBAA" form.
	 */
	protected String getStringColor(int color) {
		// Example: 0x80FF0000 gives "80FF0000", which becomes "#FF000080". 0xFF is padded to
		// "000000FF", which becomes "#0000FF00".
		StringBuilder ss = new StringBuilder();
		ss.append(Integer.toHexString(color).toUpperCase());
		while (ss.length() != 8) {
			ss.insert(0, "0");
		}
		// Moves the leading alpha byte to the end.
		String alpha = ss.substring(0, 2);
		ss.delete(0, 2);
		ss.append(alpha);
		ss.insert(0, '#');
		String result = ss.toString();
		if (result.equals(G3_TransparentColor)) {
			result = G4_TransparentColor;
		}
		return result;
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		// Set before super.execute, because the subclasses send through it while the buttons are
		// processed.
		netLinxManager = tp4Player.netLinxManager;
		super.execute(tp4Player);
	}

	@Override
	protected final void performAction(BaseModel buttonModel, Tp4Player tp4Player) {
		// A 0 anywhere in the state list selects every state and ignores the other numbers.
		if (statesRange.contains((short) 0)) {
			for (int i = 0; i < buttonModel.getStateCount(); ++i) {
				StateModel stateModel = buttonModel.getState(i);
				// Missing states are skipped, not reported.
				if (stateModel == null) {
					continue;
				}
				sendParamFromState(stateModel, buttonModel.getAddressCode(), buttonModel.getAddressPort());
			}
		} else {
			for (Short i : statesRange) {
				StateModel stateModel = buttonModel.getState(i - 1);
				if (stateModel == null) {
					continue;
				}
				sendParamFromState(stateModel, buttonModel.getAddressCode(), buttonModel.getAddressPort());
			}
		}
	}


}
