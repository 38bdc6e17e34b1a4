/*
 * Parses the ^SHA-, ^SPD-, ^SDR-, ^SHD-, ^SSH- and ^STG- commands into an address range, a
 * sub-page name, a position and a time, then on execute posts one UI-thread task per matching
 * button. Parse resets every field first. It clears cmd when a command carries an argument its
 * type does not accept, and that turns execute into a no-op. Buttons are looked up in the project
 * by port and each address code, and only those of type SUBPAGEVIEW are touched.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.ButtonType;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class SBPCommandHandler implements CommandHandler
{
	protected final HashSet<Short> codeRange = new HashSet<Short>();
	protected short port;
	
	@Override
	public void parse(String command, short port, Tp4Player mPlayer)
	{
		codeRange.clear();
		cmd = null;
		name = null;
		postition = -1;
		time = 0;
		if (command != null)
		{
			this.port = port;
			int i = command.indexOf('-') + 1;
			if (i > 0)
			{
				// cmd keeps the prefix through the '-', such as "^SSH-", and is compared to the
				// constants below ignoring case.
				cmd = command.substring(0,i);
				if (i < command.length())
				{
					command = command.substring(i).trim();
					int argIdx = 0;
					// Arguments are comma separated with surrounding spaces ignored; for example
					// "^SSH-5,menu,2,10" gives the address range parsed from 5, name menu,
					// position 2 and time 10, and numbers that fail to parse become -1.
					for (String arg : command.split("\\s*,\\s*"))
					{
						switch (argIdx)
						{
						case 0:
							CommandHelper.getRange(arg, codeRange);
							// ^SHA- needs only the address range, so any further arguments are
							// ignored.
							if (cmd.equalsIgnoreCase(SHA))
								return;
							break;
						case 1:
							// For ^SPD- the second argument is a number kept in time and later
							// passed as the padding; a third argument then rejects the command.
							if (cmd.equalsIgnoreCase(SPD))
							{
								try 
								{									
									time = Integer.parseInt(arg);
								} catch (NumberFormatException e) 
								{
									time = -1;
								}
							} else if (cmd.equalsIgnoreCase(SDR) || cmd.equalsIgnoreCase(SHD) || cmd.equalsIgnoreCase(SSH) || cmd.equalsIgnoreCase(STG))
								name = arg;
							else
							{
								cmd = null;
								return;
							}
							break;
						case 2:
							// ^SHD- ends after its time; ^SDR-, ^SSH- and ^STG- read a position
							// here and a time next, and their fourth argument ends parsing.
							if (cmd.equalsIgnoreCase(SHD))
							{
								try 
								{
									time = Integer.parseInt(arg);
								} catch (NumberFormatException e) 
								{
									time = -1;
								}
								return;
							} else if (cmd.equalsIgnoreCase(SDR) || cmd.equalsIgnoreCase(SSH) || cmd.equalsIgnoreCase(STG))
							{
								try 
								{
									postition = Integer.parseInt(arg);
								} catch (NumberFormatException e) 
								{
									postition = -1;
								}								
							} else
							{
								cmd = null;
								return;
							}
							break;
						case 3:
							if (cmd.equalsIgnoreCase(SDR) || cmd.equalsIgnoreCase(SSH) || cmd.equalsIgnoreCase(STG))
							{							
								try 
								{
									time = Integer.parseInt(arg);
								} catch (NumberFormatException e) 
								{
									time = -1;
								}
							} else
							{
								cmd = null;
								return;
							}
							return;
						}
						argIdx ++;
					}
				}
			}
		}
	}
	
	private String cmd;
	private String name;
	private int postition;
	private int time;
	@Override
	public void execute(Tp4Player mPlayer) 
	{
		if (mPlayer != null)
		if ((codeRange != null) && (cmd != null))
		{
			// The fields are copied into locals so that tasks posted to the UI handler keep this
			// command's values even if parse runs again before they execute.
			String fcmd = cmd;
			String fname = name;
			int fposition = postition;
			final int ftime= time;
			for (Short code : codeRange)
			{
				Integer bindex = ModelsHelper.createPortCode(port,code);
				ArrayList<ButtonModel> buttons = mPlayer.tp4Project.buttonModels.get(bindex);
				if (buttons != null)
					for(ButtonModel button : buttons)
						if (button.getButtonType() == ButtonType.SUBPAGEVIEW)
						{
							final ButtonModel fbutton = button;
							// ^SHA- passes a null name to subPageHide with the parsed time, which
							// stays 0 since that command reads no time.
							if (fcmd.equalsIgnoreCase(SHA))
							{
								mPlayer.uiHandler.post(new Runnable() 
								{	
									@Override
									public void run() 
									{
										fbutton.subPageHide(null,ftime);
									}
								});
							} else if (fcmd.equalsIgnoreCase(SPD))
							{
								mPlayer.uiHandler.post(new Runnable() 
								{	
									@Override
									public void run() 
									{
										fbutton.subPageSetPadding(ftime);
									}
								});								
							} else if (fcmd.equalsIgnoreCase(SDR))
							{
								mPlayer.uiHandler.post(new Runnable() 
								{	
									@Override
									public void run() 
									{
										fbutton.subPageSetDynamicReorder(fname, ftime);
									}
								});
							} else if (fcmd.equalsIgnoreCase(SHD))
							{
								mPlayer.uiHandler.post(new Runnable() 
								{	
									@Override
									public void run() 
									{
										fbutton.subPageHide(fname, ftime);
									}
								});							
							} else if (fcmd.equalsIgnoreCase(SSH))
							{
								mPlayer.uiHandler.post(new Runnable() 
								{	
									@Override
									public void run() 
									{
										fbutton.subPageShow(fname, fposition, ftime, mPlayer);
									}
								});								
							} else if (fcmd.equalsIgnoreCase(STG))
							{
								mPlayer.uiHandler.post(new Runnable() 
								{	
									@Override
									public void run() 
									{
										fbutton.subPageToggle(fname, fposition, ftime, mPlayer);
									}
								});
							}
						}
			}
		}
	}

	public static final String SHA = "^SHA-";
	public static final String SPD = "^SPD-";
	public static final String SDR = "^SDR-";
	public static final String SHD = "^SHD-";
	public static final String SSH = "^SSH-";
	public static final String STG = "^STG-";
}
