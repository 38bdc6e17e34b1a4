/*
 * Handles a page-flip command. parseEvent splits the comma-separated argument into page name,
 * animation, origin and time, and keeps the raw text in a field. handleEvent goes back a page when
 * that text is empty. Otherwise, when the named page differs from the current one, it bounds the
 * time, turns the animation name and origin into a numeric animation id, and runs a page command
 * through TPControlListener. parseEvent must run before handleEvent for the same event, because
 * the empty-argument check reads the stored text. Any exception in handleEvent is logged and the
 * command is dropped.
 */
package com.weltero.tpcontrol.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.activity.TPControlListener;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class AFPCommandHandler extends AbstractCommandHandler {
	public static final String PAGE_NAME = "PAGE_NAME";
	public static final String ANIMATION = "ANIMATION";
	public static final String ORIGIN = "ORIGIN";
	public static final String TIME = "TIME";
	private final short defaultOrigin = 5;
	private final float DEFAULT_FLIP_TIME = 15;

	/**
	 * Raw argument from the last parseEvent call; a null or empty value selects the previous-page
	 * path in handleEvent.
	 */
	private String cmd;

	@Override
	public Event createEvent(Object... params) {
		return null;
	}

	@Override
	public void handleEvent(Event e, Object... params) {
		try {

			// Both sides reduce to the argument being null or empty, so any command that reaches
			// here without arguments goes back a page.
			if (e.getCommand() == Command.AFP2 && TextUtils.isEmpty(cmd)
					|| TextUtils.isEmpty(cmd))//"AFP2":  call back to previous page
				AppContext.getInstance().getControlListener().showPreviousPage();
			else {

				String paramPageName = (String) e.getParams().get(PAGE_NAME);
				// A missing page name throws here, and the outer catch logs it; for example, the
				// argument "," splits into no fields.
				paramPageName = paramPageName.trim();

				String paramAnimationType = (String) e.getParams().get(ANIMATION);
				if (paramAnimationType != null)
					paramAnimationType = paramAnimationType.trim();
				else
					paramAnimationType = "";

				String paramOrigin = (String) e.getParams().get(ORIGIN);
				if (paramOrigin != null)
					paramOrigin = paramOrigin.trim();

				String paramTime = (String) e.getParams().get(TIME);
				if (paramTime != null)
					paramTime = paramTime.trim();

				// Nothing happens when the target page is already shown; the comparison ignores
				// case.
				if (!AppContext.getInstance().getControlListener().getCurrentPage().getPageName()
						.equalsIgnoreCase(paramPageName)) {

					float pageFlipAnimationTime;
					if (StringUtils.isEmpty(paramTime))
						pageFlipAnimationTime = DEFAULT_FLIP_TIME;
					else {
						try {
							pageFlipAnimationTime = Float.valueOf(paramTime);
						} catch (Exception nfs) {
							pageFlipAnimationTime = DEFAULT_FLIP_TIME;
							Logger.d(nfs.toString());
						}
						// Only a parsed time is clamped to 3..30, so "50" gives 30 and "1" gives
						// 3; missing or unparsable text gives 15.
						if (pageFlipAnimationTime > 30)
							pageFlipAnimationTime = 30;
						else if (pageFlipAnimationTime < 3)
							pageFlipAnimationTime = 3;
					}

					short originId;
					if (StringUtils.isEmpty(paramOrigin))
						originId = defaultOrigin;
					else {
						try {
							// Text outside the short range, such as "70000", throws and falls back
							// to origin 5.
							originId = Short.valueOf(paramOrigin);
						} catch (Exception nfs) {
							originId = defaultOrigin;
							Logger.d(nfs.toString());
						}
					}

					// Unknown animation names keep id 0. For example, "slide" with origin 3 gives
					// 3, and "pgCurl" with an unlisted origin gives 17.
					int pageFlipAnimationId = 0;
					if (paramAnimationType.equalsIgnoreCase("slide")) {
						if (originId == 2)
							pageFlipAnimationId = 4;
						else if (originId == 3)
							pageFlipAnimationId = 3;
						else if (originId == 4)
							pageFlipAnimationId = 2;
						else if (originId == 5)
							pageFlipAnimationId = 1;
						else
							pageFlipAnimationId = 1;
					} else if (paramAnimationType.equalsIgnoreCase("sldBounce")) {
						if (originId == 2)
							pageFlipAnimationId = 8;
						else if (originId == 3)
							pageFlipAnimationId = 7;
						else if (originId == 4)
							pageFlipAnimationId = 6;
						else if (originId == 5)
							pageFlipAnimationId = 5;
						else
							pageFlipAnimationId = 5;
					} else if (paramAnimationType.equalsIgnoreCase("doorFade")) {
						if (originId == 2)
							pageFlipAnimationId = 15;
						else if (originId == 3)
							pageFlipAnimationId = 14;
						else if (originId == 4)
							pageFlipAnimationId = 13;
						else if (originId == 5)
							pageFlipAnimationId = 12;
						else
							pageFlipAnimationId = 12;
					} else if (paramAnimationType.equalsIgnoreCase("fade")) {
						pageFlipAnimationId = 11;
					} else if (paramAnimationType.equalsIgnoreCase("blkGlass")) {
						if (originId == 4)
							pageFlipAnimationId = 10;
						else if (originId == 5)
							pageFlipAnimationId = 9;
						else
							pageFlipAnimationId = 9;
					} else if (paramAnimationType.equalsIgnoreCase("pgCurl")) {
						if (originId == 6)
							pageFlipAnimationId = 16;
						else if (originId == 7)
							pageFlipAnimationId = 17;
						else if (originId == 8)
							pageFlipAnimationId = 18;
						else if (originId == 9)
							pageFlipAnimationId = 19;
						else
							pageFlipAnimationId = 17;
					}

					StartUPActivity startUpActivity = (StartUPActivity) AppContext.getInstance().getActivity();
					TPControlListener tpControlListener = startUpActivity.getTPControlListener();

					TPControlListener.PageCommand pageCommand;
					// An empty page name builds a command with code 4 and no name; otherwise code
					// 3 carries the name. For example, the argument " ,fade" trims to an empty
					// name.
					if (paramPageName.length() == 0)
						pageCommand = tpControlListener.new PageCommand(4, null, null, false,
								pageFlipAnimationId, pageFlipAnimationTime, true);
					else
						pageCommand = tpControlListener.new PageCommand(3, paramPageName, null,
								false, pageFlipAnimationId, pageFlipAnimationTime, true);

					TPControlListener.executePageCommand(pageCommand);
				}
			}

		} catch (Exception ex) {
			Logger.d(ex.toString());
		}
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		this.cmd = cmd;
		if (cmd != null) {
			// Fields are stored untrimmed, and only the fields present are set; for example,
			// "Main,slide" stores PAGE_NAME and ANIMATION but no ORIGIN or TIME.
			String[] params = cmd.split(",");
			if (params.length > 0 && params[0] != null)
				e.getParams().put(PAGE_NAME, params[0]);
			if (params.length > 1 && params[1] != null)
				e.getParams().put(ANIMATION, params[1]);
			if (params.length > 2 && params[2] != null)
				e.getParams().put(ORIGIN, params[2]);
			if (params.length > 3 && params[3] != null)
				e.getParams().put(TIME, params[3]);
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement element) {

	}
}
