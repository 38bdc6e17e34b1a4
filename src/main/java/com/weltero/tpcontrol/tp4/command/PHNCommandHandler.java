/*
 * Handles phone commands. parse picks a Command from the keyword after the prefix and pulls out
 * its argument: a connection id, DTMF digits, a SIP address or a setup value. execute turns the
 * result into event-bus posts for calls, preference writes, starting or stopping the Linphone
 * manager, SIP-enabled channel updates and a follow-up text command. A null command means there is
 * nothing to run. The argument fields are not cleared between parses; each branch sets only the
 * one it uses.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.sip.bus.AcceptCallEvent;
import com.weltero.tpcontrol.sip.bus.CallTerminateEvent;
import com.weltero.tpcontrol.sip.bus.CallToSipEvent;
import com.weltero.tpcontrol.sip.bus.DtmfTapEvent;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;

import de.greenrobot.event.EventBus;

public final class PHNCommandHandler implements CommandHandler
{
	private final EventBus eventBus = EventBus.getDefault();
	private final Preferences preferences = Application.getPreferences();

	private static final String ANSWER_STR = "ANSWER";
	private static final String HANGUP_STR = "HANGUP";
	private static final String DTMF_STR = "DTMF";
	private static final String CALL_STR = "CALL";
	private static final String REDIAL_STR = "REDIAL";
	private static final String SETUP_DOMAIN_STR = "SETUP-DOMAIN";
	private static final String SETUP_USERNAME_STR = "SETUP-USERNAME";
	private static final String SETUP_PASSWORD_STR = "SETUP-PASSWORD";
	private static final String SETUP_PORT_STR = "SETUP-PORT";
	private static final String SETUP_PROXYADDR_STR = "SETUP-PROXYADDR";
	private static final String SETUP_ENABLE_STR = "SETUP-ENABLE";
	private static final String SETUP_DISABLE_STR = "SETUP-DISABLE";

	/**
	 * One value per keyword. The SETUP_ values that carry an argument also make execute refresh
	 * the matching text field.
	 */
	private enum Command
	{
		ANSWER,
		HANGUP,
		DTMF,
		CALL,
		REDIAL,
		SETUP_DOMAIN,
		SETUP_USERNAME,
		SETUP_PASSWORD,
		SETUP_PORT,
		SETUP_PROXYADDR,
		SETUP_ENABLE,
		SETUP_DISABLE
	}

	private Command command;
	private char[] dtmfSequence;
	private String sipAddress;
	private String setupArgument;

	@Override
	public void parse(String command, short port, Tp4Player tp4Player)
	{
		// The upper-cased copy is used only to match the keyword. The helpers get the original
		// command, so SIP addresses, user names and passwords keep their case. Matching uses
		// startsWith, so any text right after a keyword is accepted, for example "CALLX" is
		// treated as CALL.
		String commandParams = command.substring(5).trim().toUpperCase();
		// Cleared first, so an unknown keyword or a rejected argument leaves execute with nothing
		// to do.
		this.command = null;

		if (commandParams.startsWith(ANSWER_STR))
		{
			parseAnswerCommand(command);
		}
		else if (commandParams.startsWith(HANGUP_STR))
		{
			parseHangupCommand(command);
		}
		else if (commandParams.startsWith(DTMF_STR))
		{
			parseDtmfCommand(command);
		}
		else if (commandParams.startsWith(CALL_STR))
		{
			parseCallCommand(command);
		}
		else if (commandParams.startsWith(REDIAL_STR))
		{
			this.command = Command.REDIAL;
		}
		else if (commandParams.startsWith(SETUP_DOMAIN_STR))
		{
			this.command = Command.SETUP_DOMAIN;
			parseSetupCommand(command);
		}
		else if (commandParams.startsWith(SETUP_USERNAME_STR))
		{
			this.command = Command.SETUP_USERNAME;
			parseSetupCommand(command);
		}
		else if (commandParams.startsWith(SETUP_PASSWORD_STR))
		{
			this.command = Command.SETUP_PASSWORD;
			parseSetupCommand(command);
		}
		else if (commandParams.startsWith(SETUP_PORT_STR))
		{
			this.command = Command.SETUP_PORT;
			parseSetupCommand(command);
		}
		else if (commandParams.startsWith(SETUP_PROXYADDR_STR))
		{
			this.command = Command.SETUP_PROXYADDR;
			parseSetupCommand(command);
		}
		else if (commandParams.startsWith(SETUP_ENABLE_STR))
		{
			this.command = Command.SETUP_ENABLE;
		}
		else if (commandParams.startsWith(SETUP_DISABLE_STR))
		{
			this.command = Command.SETUP_DISABLE;
		}
		else
		{
			Logger.d("Unknown PHN command received: %s", command);
		}
	}

	private void parseAnswerCommand(String command)
	{
		// ^PHN-ANSWER,X
		String[] commandParts = command.split(",");
		// The helpers split the full command on ',', so part 1 is the first argument.
		if (commandParts.length > 1)
		{
			int connId = -1;

			try
			{
				connId = Integer.parseInt(commandParts[1].trim());
			}
			catch (NumberFormatException e)
			{
				Logger.w(e);
			}

			// Only connection id 0 is answered. A non-numeric id stays at -1 and, like "ANSWER,1",
			// is only logged.
			if (connId == 0)
			{
				this.command = Command.ANSWER;
			}
			else
			{
				Logger.d("Only working with connId 0, actual id %s", connId);
			}
		}
		else
		{ // command without param => connId == 0
			this.command = Command.ANSWER;
		}
	}

	private void parseHangupCommand(String command)
	{
		// ^PHN-HANGUP,X
		String[] commandParts = command.split(",");
		if (commandParts.length > 1)
		{
			int connId = -1;

			try
			{
				connId = Integer.parseInt(commandParts[1].trim());
			}
			catch (NumberFormatException e)
			{
				Logger.w(e);
			}

			// As with ANSWER, an explicit id other than 0, or one that fails to parse, leaves the
			// command null.
			if (connId == 0)
			{
				this.command = Command.HANGUP;
			}
			else
			{
				Logger.d("Only working with connId 0, actual id %s", connId);
			}
		}
		else
		{ // command without param => any connId
			this.command = Command.HANGUP;
		}
	}

	private void parseDtmfCommand(String command)
	{
		String[] commandParts = command.split(",");
		if (commandParts.length > 1)
		{
			// The replacements are case-sensitive: "12POUND" becomes "12#", but a lowercase
			// "pound" stays as letters.
			String dtmfString = commandParts[1].trim().replaceAll("POUND", "#").replaceAll("ASTERISK", "*");

			if (!TextUtils.isEmpty(dtmfString))
			{
				Logger.d("DTMF sequence %s", dtmfString);
				// Each character is one key, sent in order by execute.
				dtmfSequence = dtmfString.toCharArray();
				this.command = Command.DTMF;
			}
			else
			{
				Logger.d("Can not parse args for DTMF %s", command);
			}
		}
		else
		{
			Logger.d("Can not parse args for DTMF %s", command);
		}
	}

	private void parseCallCommand(String command)
	{
		String[] commandParts = command.split(",");
		if (commandParts.length > 1)
		{
			// Only the text between the first and second comma is taken as the address; anything
			// after a second comma is dropped.
			String sipAddress = commandParts[1].trim();

			if (!TextUtils.isEmpty(sipAddress))
			{
				this.sipAddress = sipAddress;
				this.command = Command.CALL;
			}
			else
			{
				Logger.d("Can not parse args for CALL %s", command);
			}
		}
		else
		{
			Logger.d("Can not parse args for CALL %s", command);
		}
	}

	private void parseSetupCommand(String command)
	{
		String[] commandParts = command.split(",");
		if (commandParts.length > 1)
		{
			// The parts after the first comma are joined back with commas, so a value that
			// contains commas survives. Each part is trimmed, so "SETUP-PASSWORD,a , b" gives
			// "a,b".
			setupArgument = "";
			for (int i = 1; i < commandParts.length; i++)
			{
				if (i != 1)
				{ // Not the first iteration
					setupArgument += ",";
				}
				setupArgument += commandParts[i].trim();
			}
		}
		else
		{
			// String.split drops trailing empty strings, so "SETUP-PORT," yields one part. The
			// comma check tells that empty value apart from a command with no argument at all.
			if (command.indexOf(',') != -1)
			{ // In this case the command must have contained a ',', so it is legal if it is empty
				setupArgument = "";
			}
			else
			{
				// This undoes the Command the caller set, so execute skips the command. The log
				// text names SETUP-DOMAIN for every setup keyword.
				this.command = null;
				Logger.d("Can not parse args for SETUP-DOMAIN %s", command);
			}
		}
	}

	@Override
	public void execute(Tp4Player tp4Player)
	{
		if (this.command != null)
		{
			// Set only by the setup branches that store a value, and it triggers the text update
			// after the switch.
			String validateSetupCode = null;
			switch (this.command)
			{
				case ANSWER:
				{
					eventBus.post(new AcceptCallEvent(true));
					break;
				}
				case HANGUP:
				{
					eventBus.post(new CallTerminateEvent());
					break;
				}
				case DTMF:
				{
					// Send the digits one by one, 150 ms apart
					for (int i = 0; i < dtmfSequence.length; i++)
					{
						final char dtmfChar = dtmfSequence[i];
						// Every digit is scheduled at once on the application handler with a delay
						// of i * 150 ms, so the third digit (i = 2) fires at 300 ms. The final
						// local holds each digit for its runnable.
						Application.getHandler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								eventBus.post(new DtmfTapEvent(dtmfChar));
							}
						}, i * 150);
					}
					break;
				}
				case CALL:
				{
					eventBus.post(new CallToSipEvent(true, sipAddress, true));
					break;
				}
				case REDIAL:
				{
					// The last called address is read from preferences and also stored in
					// sipAddress. It is echoed back to the controller on port 1 as
					// "^PHN-REDIAL,<address>" before the call event is posted.
					sipAddress = preferences.getLastCallSip();
					tp4Player.netLinxManager.nlConnection.sendCommand((short) 1, "^PHN-REDIAL,"
							+ sipAddress);
					eventBus.post(new CallToSipEvent(true, sipAddress, true));
					break;
				}
				case SETUP_DOMAIN:
				{
					// Each setup change first disables and stops SIP, and SIP stays off until a
					// SETUP-ENABLE command. The value is saved twice, as the SIP setting and as
					// its address-code text.
					stopLinphone();

					preferences.setSipDomain(setupArgument);
					preferences.setSipDomainAddressCode(setupArgument);

					// The address code is turned into its decimal string form so it can be placed
					// in the follow-up ^TXT command.
					validateSetupCode = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_LOCAL_DOMAIN).toString();
					break;
				}
				case SETUP_USERNAME:
				{
					stopLinphone();

					preferences.setSipUserName(setupArgument);
					preferences.setSipUserNameAddressCode(setupArgument);

					validateSetupCode = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_USER_NAME).toString();
					break;
				}
				case SETUP_PASSWORD:
				{
					stopLinphone();

					preferences.setSipPassword(setupArgument);
					preferences.setSipPasswordAddressCode(setupArgument);

					validateSetupCode = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_PASSWORD).toString();
					break;
				}
				case SETUP_PORT:
				{
					stopLinphone();

					preferences.setSipPort(setupArgument);
					preferences.setSipPortAddressCode(setupArgument);

					validateSetupCode = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_PORT_NUMBER).toString();
					break;
				}
				case SETUP_PROXYADDR:
				{
					stopLinphone();

					preferences.setSipProxy(setupArgument);
					preferences.setSipProxyAddressCode(setupArgument);

					validateSetupCode = Short.valueOf(PortCodeConstants.ADDRESS_CODE_SIP_PROXY_ADDRESS).toString();
					break;
				}
				case SETUP_ENABLE:
				{
					preferences.setSipEnabled(true);
					// The manager is restarted after the flag is saved. The SIP-enabled channel on
					// port 0 is then switched on, and SETUP-DISABLE switches the same key off.
					Application.getLinphoneManager().restart();
					Integer portCodeKey = ModelsHelper.createPortCode((short) 0, PortCodeConstants.CHANNEL_CODE_SIP_ENABLED);
					tp4Player.channelManager.setChannel(portCodeKey, true);
					break;
				}
				case SETUP_DISABLE:
				{
					stopLinphone();
					Integer portCodeKey = ModelsHelper.createPortCode((short) 0, PortCodeConstants.CHANNEL_CODE_SIP_ENABLED);
					tp4Player.channelManager.setChannel(portCodeKey, false);
					break;
				}
			}
			if (validateSetupCode != null)
			{
				// Update the text of the matching setup field
				String commandStr = "^TXT-" + validateSetupCode + ",0," + setupArgument;
				// The command is built as "^TXT-<code>,0,<value>" and run through the player's own
				// command executor on port 0, as if it had arrived from the controller.
				tp4Player.commandExecutor.processCommand(commandStr, (short) 0);
			}
		}
	}

	private void stopLinphone()
	{
		// The preference is written as disabled before the manager is stopped.
		preferences.setSipEnabled(false);
		Application.getLinphoneManager().stop();
	}
}
