/*
 * Bus event pairing notification text with a state; TopNotificationFragment picks colours, icon,
 * buttons and auto-hide from that state.
 */
package com.weltero.tpcontrol.bus;

public class NotifEvent
{

	public enum NotificationState 
	{
		SUCCESS,
		ERROR,
		CALL,
		WAIT
	}

	private String text;
	private NotificationState state;

	public NotifEvent(String text, NotificationState state)
	{
		this.text = text;
		this.state = state;
	}

	public String getText()
	{
		return text;
	}

	public NotificationState getState()
	{
		return state;
	}
}
