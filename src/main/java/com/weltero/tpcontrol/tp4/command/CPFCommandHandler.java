/*
 * Clears page flips on addressed buttons. parse expands the first run of digits, '.' and '&' into
 * a set of address codes for the given port, and execute looks up the buttons under each
 * port-and-code key; parse must run first.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CPFCommandHandler implements CommandHandler {

	private static Pattern COMMAND_PATTERN = Pattern.compile("([\\.&0-9]+)");

	private final HashSet<Short> codeRange = new HashSet<>();
	private short addressPort;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		// Clearing first drops the previous command's codes, so a command with no match clears
		// nothing.
		codeRange.clear();
		this.addressPort = port;
		if (command != null) {
			Matcher m = COMMAND_PATTERN.matcher(command);
			if (m.find() && m.groupCount() == 1) {
				CommandHelper.getRange(m.group(1), codeRange);
			}
		} else {
			codeRange.clear();
		}
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		for (Short rangeCode : codeRange) {
			Integer addressPortCode = ModelsHelper.createPortCode(addressPort, rangeCode);
			ArrayList<ButtonModel> buttonModels = tp4Player.tp4Project.buttonModels.get(addressPortCode);
			// A code with no buttons on this port is skipped, and duplicate codes were already
			// merged by the set.
			if (buttonModels != null) {
				for (ButtonModel buttonModel : buttonModels) {
					buttonModel.clearPageFlips();
				}
			}
		}
	}
}
