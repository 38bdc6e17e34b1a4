/*
 * Bus event posted when a notification's first, second or third button is pressed.
 */
package com.weltero.tpcontrol.bus;

public class NotifFeedEvent
{
	public enum Button 
	{
		ONE,
		TWO,
		THREE
	}

	private final Button button;

	public NotifFeedEvent(Button button)
	{
		this.button = button;
	}

	public Button getButton()
	{
		return button;
	}
}
