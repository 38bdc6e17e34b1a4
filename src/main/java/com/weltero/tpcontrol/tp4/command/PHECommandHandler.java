/*
 * Sets a popup's hide animation. parse reads "name;effect", checks the effect against a fixed set
 * of names and maps it to a code from 0 to 9. execute converts that code with PopupAnimation.parse
 * and stores it on the named popup. Unmatched effects leave hideEffect null, and nothing changes.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.enums.PopupAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PHECommandHandler implements CommandHandler
{
	/**
	 * The anchors force the whole string to match one alternative, and CASE_INSENSITIVE lets
	 * "FADE" or "SlideToTop" through. Because of "(fade)*", "slidetoleftfadefade" also matches,
	 * but it equals no branch below, so hideEffect stays null.
	 */
	private static final String HIDE_EFFECT = "^none$|^Fade$|^slideto(left|right|top|bottom)(fade)*$";
	private static final Pattern HIDE_EFFECT_PATTERN = Pattern.compile(HIDE_EFFECT, Pattern.CASE_INSENSITIVE);

	private String popupName;
	private Integer hideEffect;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player)
	{
		popupName = null;
		hideEffect = null;

		String commandParams = command.substring(5);

		if (commandParams != null)
		{
			String[] result = commandParams.split(";");
			if (result.length > 0)
			{
				// The popup name is stored only when an effect part follows it; any parts after
				// the second are ignored.
				if(result.length >= 2)
				{
					popupName = result[0];

					// Spaces are removed before matching, so "slide to left" is read as
					// "slidetoleft".
					final Matcher matcher = HIDE_EFFECT_PATTERN.matcher(result[1].replaceAll(" ", ""));
					if (matcher.find())
					{
						String val = matcher.group(0);
						if(val != null)
						{
							// Lowercasing lets any casing reach the same branch. The codes are
							// none 0, fade 1, slide to left/right/top/bottom 2 to 5, and the same
							// four slides with fade 6 to 9.
							val = val.toLowerCase();
							if(val.equals("none"))
							{
								hideEffect = 0;
							}
							else if(val.equals("fade"))
							{
								hideEffect = 1;
							}
							else if(val.equals("slidetoleft"))
							{
								hideEffect = 2;
							}
							else if(val.equals("slidetoright"))
							{
								hideEffect = 3;
							}
							else if(val.equals("slidetotop"))
							{
								hideEffect = 4;
							}
							else if(val.equals("slidetobottom"))
							{
								hideEffect = 5;
							}
							else if(val.equals("slidetoleftfade"))
							{
								hideEffect = 6;
							}
							else if(val.equals("slidetorightfade"))
							{
								hideEffect = 7;
							}
							else if(val.equals("slidetotopfade"))
							{
								hideEffect = 8;
							}
							else if(val.equals("slidetobottomfade"))
							{
								hideEffect = 9;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void execute(Tp4Player tp4Player)
	{
		if(!TextUtils.isEmpty(popupName) && hideEffect != null)
		{
			PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
			if (pageModel != null)
			{
				pageModel.setHideEffect(PopupAnimation.parse(hideEffect));
			}
		}
	}
}
