/*
 * Removes page-flip actions from the buttons addressed by a command. parse splits the command
 * value at a comma into an action name and a page name. execute checks the action against the
 * accepted short and long names. It then walks every address code in the range for the port and
 * passes each button found there to deletePageFlip. deletePageFlip maps the action to a page-flip
 * type and drops matching flips. parse must run before execute, because execute reads the action
 * and page name that parse leaves in the fields.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.PageFlipType;
import com.weltero.tpcontrol.tp4.model.info.PageFlip;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DPFCommandHandler extends RangedCommandHandler {
	/**
	 * Each action is accepted in a short or a long form, for example "Show" or "ShowPopup", and
	 * deletePageFlip compares against the same pairs of names.
	 */
	public static final String PAGE_ACTION =
	  "^Stan(dardPage)*$|^Prev(iousPage)*$|^Show(Popup)*$|^Hide(Popup)*$|" +
	  "^Togg(lePopup)*$|^ClearG(roup)*$|^ClearP(age)*$|" +
	  "^ClearA(ll)*$";
	/**
	 * The first group is greedy, so the value is split at its last comma.
	 */
	private static Pattern pattern = Pattern.compile("(.*)\\s*,\\s*(.*)");
	/**
	 * Flag 2 is Pattern.CASE_INSENSITIVE, so "showpopup" matches as well as "ShowPopup".
	 */
	private static Pattern actionPattern = Pattern.compile(PAGE_ACTION, 2);
	private String action;
	private String pageName;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player) {
		// Cleared first so that an empty or comma-less command leaves execute with nothing to do,
		// instead of reusing the previous command's values.
		action = null;
		pageName = null;
		if (TextUtils.isEmpty(command)) {
			return;
		}
		super.parse(command, port, tp4Player);
		Matcher matcher = pattern.matcher(value);
		if (matcher.find() && matcher.groupCount() == 2) {
			action = matcher.group(1);
			pageName = matcher.group(2);
		}
	}

	@Override
	public void execute(Tp4Player tp4Player) {
		if (TextUtils.isEmpty(action) || TextUtils.isEmpty(pageName)) {
			return;
		}
		Matcher matcher = actionPattern.matcher(action);
		if (matcher.matches()) {
			for (Short addressCode : codeRange) {
				Integer portCode =
				  ModelsHelper.createPortCode(port, addressCode);
				ArrayList<ButtonModel> buttonModels =
				  tp4Player.tp4Project.buttonModels.get(portCode);
				if (buttonModels != null) {
					for (ButtonModel buttonModel : buttonModels) {
						deletePageFlip(buttonModel);
					}
				}
			}
		}
	}

	private void deletePageFlip(ButtonModel buttonModel) {
		List<PageFlip> pagesFlip = buttonModel.getPageFlips();
		PageFlipType flipType = PageFlipType.UNKNOWN;

		if (!pagesFlip.isEmpty()) {
			// Each short or long action name selects one flip type; when nothing matches, flipType
			// stays UNKNOWN and no flip is removed.
			if (action.equalsIgnoreCase("Stan") || action.equalsIgnoreCase("StandardPage")) {
				flipType = PageFlipType.NEXT_PAGE;
			} else if (action.equalsIgnoreCase("Prev") ||
			  action.equalsIgnoreCase("PreviousPage")) {
				flipType = PageFlipType.PREVIOUS_PAGE;
			} else if (action.equalsIgnoreCase("Show") ||
			  action.equalsIgnoreCase("ShowPopup")) {
				flipType = PageFlipType.SHOW_POPUP;
			} else if (action.equalsIgnoreCase("Hide") ||
			  action.equalsIgnoreCase("HidePopup")) {
				flipType = PageFlipType.HIDE_POPUP;
			} else if (action.equalsIgnoreCase("Togg") ||
			  action.equalsIgnoreCase("TogglePopup")) {
				flipType = PageFlipType.TOGGLE_POPUP;
			} else if (action.equalsIgnoreCase("ClearG") ||
			  action.equalsIgnoreCase("ClearGroup")) {
				flipType = PageFlipType.HIDE_GROUP;
			} else if (action.equalsIgnoreCase("ClearP") ||
			  action.equalsIgnoreCase("ClearPage")) {
				flipType = PageFlipType.HIDE_POPUP_ON_PAGE;
			} else if (action.equalsIgnoreCase("ClearA") ||
			  action.equalsIgnoreCase("ClearAll")) {
				flipType = PageFlipType.HIDE_ALL_POPUPS;
			}
			if (flipType != PageFlipType.UNKNOWN) {
				for (Iterator<PageFlip> iterator = pagesFlip.iterator();
				  iterator.hasNext(); ) {
					PageFlip pageFlip = iterator.next();
					// Flips of the chosen type are dropped only when their value equals the page
					// name, while flips of any other type are dropped when their value is null;
					// removal goes through the iterator so the list can be edited while it is
					// walked.
					if (pageFlip.type == flipType) {
						if (pageFlip.value != null &&
						  pageFlip.value.equals(pageName)) {
							iterator.remove();
						}
					} else {
						if (pageFlip.value == null) {
							iterator.remove();
						}
					}
				}
			}
		}
	}
}
