/*
 * Keeps up to four custom-event ports per address, parsed from ^SCE- commands, in a static map
 * keyed by port and address code. It uses them to report sub-page state as custom events over the
 * NetLinx connection. sendFromAddress reports nothing for an address until parse has stored ports
 * for it. A later command for the same address replaces that list, and one without a valid port
 * removes it. eventForSCE converts each message with uniStrToHexStr and splits long results into
 * numbered parts.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeMap;

public class SCECommandHandler implements CommandHandler
{
	protected final HashSet<Short> codeRange = new HashSet<Short>();
	private Integer addressCodePort;
	public static void eventForSCE(short EVENT_FOR_SCE_CHANNEL, String message, short addressCode, short addressPort, NetLinxManager nlManager)
	{
		short isObfuscated = 0;
		int eventPartNum;
		// A null message is sent once as "__none", as part 1 of 0 parts with length 0.
		int eventMaxParts = message == null ? 0 : 1;
		int messageLen = message == null ? 0 : message.length();
		if (message == null)
			nlManager.nlConnection.sendCustomEvent(EVENT_FOR_SCE_CHANNEL, addressCode, addressPort, isObfuscated, 1, 0, messageLen, "__none");
		else
		{
			String messageHex = StringUtils.uniStrToHexStr(message);
			int messageLenHex = messageHex.length();
			
			String messagePortion;
			// The flag marks messages whose converted form differs in length from the original;
			// the length sent with each part is the original message's.
			if (messageLen != messageLenHex)
				isObfuscated = 1;
			if (messageLenHex> MAX_STRING_SIZE)
			{
				// long messages are sent hex-encoded in parts of MAX_STRING_SIZE chars
				eventMaxParts = messageLenHex / MAX_STRING_SIZE + (messageLenHex % MAX_STRING_SIZE > 0 ? 1 : 0);
				// For a 400-character converted string this gives 2 parts plus 1 for the 80 left
				// over, sent as ranges 0-160, 160-320 and 320-400, the last end clamped to the
				// length.
				int eventCurrentPart = 1;
				
				int i = 0;
				int j = MAX_STRING_SIZE;
				while (eventCurrentPart <= eventMaxParts)
				{
					messagePortion = messageHex.substring(i, j);
					eventPartNum = eventCurrentPart;
					nlManager.nlConnection.sendCustomEvent(EVENT_FOR_SCE_CHANNEL, addressCode, addressPort, isObfuscated, eventPartNum, eventMaxParts, messageLen, messagePortion);
					
					eventCurrentPart++;
					i = i + MAX_STRING_SIZE;
					j = i + MAX_STRING_SIZE;
					if (j > messageLenHex)
						j = messageLenHex;
				}
			} else
			{
				// Short messages are sent in a single part, 1 of 1, hex-encoded when flagged so.
				nlManager.nlConnection.sendCustomEvent(EVENT_FOR_SCE_CHANNEL, addressCode, addressPort, isObfuscated, 1, 1, messageLen, messageHex);
			}
		}
	}
	
	private static final String SCEnone = "__none";

	public static void sendFromAddress(short addressCode, short subPageAddressPort, String sp, boolean dynamicReorder, ArrayList<String> fb, ArrayList<String> sp_order, boolean sendReorderOnClose)
	{
		Tp4Player tp4Player = Application.getTasksFragment().getTp4Player();
		NetLinxManager netLinxManager = null;
		if (tp4Player != null)
			netLinxManager = tp4Player.netLinxManager;
		if (netLinxManager != null)
		{
			
			
			// Looked up with the same port-code key that parse stores under, and copied before
			// use.
			ArrayList<Short> ports = addressPort.get(ModelsHelper.createPortCode(subPageAddressPort, addressCode));
			if(ports != null)
			{	
				ports = new ArrayList<Short>(ports);
				Short orderAllSub = null;
				StringBuilder sb = new StringBuilder();
				// When only a dynamic reorder is reported, with no sub-page name or foreground
				// list, just the fourth port gets the full order; otherwise each slot is handled
				// in turn.
				if ((!dynamicReorder) || (sp != null) || (fb != null))
				{
					for (int i=0; i < ports.size(); i++)
					{
						Short portSCE = ports.get(i);
						// Ports are stored as shorts, so values above 32767 come back negative;
						// masking restores them (40000 is held as -25536 and masks back to 40000),
						// while the 0 kept for an unused slot falls below PORT_MIN and is skipped.
						if ((portSCE & 0xFFFF) >= PORT_MIN)
							switch (i)
							{
							case 0://sub_page_name
								if (fb != null)
									eventForSCE(portSCE, sp != null ? sp : "__none", addressCode, subPageAddressPort, netLinxManager);
								break;
							case 1://subscreen_fb_order
								if (fb != null)
								{
									sb.setLength(0);
									for (String st : fb)
									{
										if (sb.length() > 0)
											sb.append('|');
										sb.append(st);
									}
									
									eventForSCE(portSCE, sb.length() > 0 ? sb.toString() : "__none", addressCode, subPageAddressPort, netLinxManager);
								}
								break;
							case 2://subscreen_bg_order (wo fb)
								if (fb != null)
								{
									sb.setLength(0);
									for (String st : sp_order)
										if (!fb.contains(st))
										{
											if (sb.length() > 0)
												sb.append('|');
											sb.append(st);
										}
									
									// An empty background list is passed as null, so eventForSCE
									// sends "__none" with 0 parts.
									eventForSCE(portSCE, sb.length() > 0 ? sb.toString() : null, addressCode, subPageAddressPort, netLinxManager);
								}
								break;
							case 3://all_bg_order
								if (sendReorderOnClose)
								{
									sb.setLength(0);
									for (String st : sp_order)
									{
										if (sb.length() > 0)
											sb.append('|');
										sb.append(st);
									}
									eventForSCE(portSCE, sb.length() > 0 ? sb.toString() : null, addressCode, subPageAddressPort, netLinxManager);
								}
								break;
							default:
								return;
							}
					}
				} else if ((ports.size() >= 4) && (((orderAllSub = ports.get(3)) & 0xFFFF) >= PORT_MIN))
				{
					for (String st : sp_order)
					{
						if (sb.length() > 0)
							sb.append('|');
						sb.append(st);
					}
					
					if (sb.length() > 0)
						eventForSCE(orderAllSub, sb.toString(), addressCode, subPageAddressPort, netLinxManager);
				}
			}
		}
	}

	public static final String SCE = "^SCE-";

	private static final int PORT_MIN = 32001;
	private static final int PORT_MAX = 65535;
	
	private final ArrayList<Short> ports = new ArrayList<Short>(4);
	protected short port;
	@Override
	public void parse(String command, short port, Tp4Player mPlayer)
	{
		codeRange.clear();
		if (command != null)
		{
			this.port = port;
			int i = command.indexOf('-') + 1;
			if (i > 0)
			{
				command = command.substring(i).trim();
				if (command.length() > 0)
				{
					int argIdx = 0;
					boolean notempty = false;
					ports.clear();
					for (String arg : command.split("\\s*,\\s*"))
					{
						switch (argIdx)
						{
						case 0:
							CommandHelper.getRange(arg, codeRange);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
							{
								// Each port must lie between PORT_MIN and PORT_MAX; unparseable or
								// out-of-range values are stored as 0 to keep the slot position,
								// and notempty records whether any slot is usable.
								int pt = 0;
								try 
								{
									pt = Integer.valueOf(arg);
								} catch (NumberFormatException e) 
								{
								}
								if ((pt < PORT_MIN) || (pt > PORT_MAX))
									pt = 0;
								else
									notempty = true;
								ports.add(argIdx - 1,(short) pt);
							}
							break;
						}
						argIdx ++;
					}
					for (Short code : codeRange)
					{
						addressCodePort = ModelsHelper.createPortCode(port, code); 
						if (notempty)
						{
							ArrayList<Short> portlist = addressPort.get(addressCodePort);
							if (portlist == null)
								addressPort.put(addressCodePort, portlist = new ArrayList<Short>(ports));
							else
							{
								portlist.clear();
								portlist.addAll(ports);
							}				
						} else
							addressPort.remove(addressCodePort);
					}
				}
			}
		}			
	}
	
	/**
	 * Shared by all instances and read by sendFromAddress; each value lists one address's ports in
	 * argument order.
	 */
	public static final TreeMap<Integer, ArrayList<Short>> addressPort = new TreeMap<Integer, ArrayList<Short>>();
	private static final int MAX_STRING_SIZE = 160;
	
	
	@Override
	public void execute(Tp4Player mPlayer) 
	{
		
	}
}
