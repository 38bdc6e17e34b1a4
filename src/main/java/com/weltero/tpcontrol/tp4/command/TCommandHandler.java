/*
 * Sets text on every button and page model registered under one address code on the command's
 * port.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;

public final class TCommandHandler implements CommandHandler
{

	public TCommandHandler(int nameLength)
	{
		super();
		this.nameLength = nameLength;
	}

	/**
	 * The only constructor overwrites this default.
	 */
	private int nameLength = 2;

	private short addressPort;
	private Short addressCode;
	private String text;

	@Override
	public void parse(String command, short port, Tp4Player mPlayer)
	{
		addressPort = port;
		addressCode = null;
		text = null;
		if (command != null)
		{
			// The character right after the first nameLength characters is the address code, and
			// the rest is the text; with nameLength 2, "^TA" followed by "Hi|there" gives address
			// 65 and text "Hi" and "there" on two lines, with carriage returns dropped.
			addressCode = (short) command.codePointAt(nameLength);
			text = command.substring(nameLength + 1);
			if (text != null)
			{
				text = text.replaceAll("\\|", "\n");
				text = text.replaceAll("\r", "");
			}
		}
	}

	@Override
	public void execute(Tp4Player mPlayer)
	{
		if (addressCode != null)
		{
			Integer bindex = ModelsHelper.createPortCode(addressPort, addressCode);

			ArrayList<ButtonModel> buttons = mPlayer.tp4Project.buttonModels.get(bindex);
			if (buttons != null)
				for (BaseModel button : buttons)
					button.setText(text);

			ArrayList<PageModel> pages = mPlayer.tp4Project.pageModels.get(bindex);
			if (pages != null)
				for (BaseModel button : pages)
					button.setText(text);
		}
	}
}
