/*
 * Sets scale-to-fit on the control or on selected states, enabling it only when the parsed value
 * is positive.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

public class STFCommandHandler extends RangedStatedCommandHandler
{
	private boolean isScaledToFit;
	
	@Override
	public void parse(String command, short port, Tp4Player mPlayer) 
	{
		super.parse(command, port, mPlayer);
		
		isScaledToFit = false;
		if (value != null)
		{
			// Leading zeros and spaces and trailing spaces are removed, so "007 " parses as 7,
			// while "000" becomes empty, fails to parse and leaves the flag off.
			value = value.replaceAll("^[0 ]+| +$", "");
			int i = 0;
			try
			{
				i = Integer.parseInt(value);
			} catch (NumberFormatException e)
			{
			}
			if (i > 0)
				isScaledToFit = true;
		}
	}
	
	@Override
	protected void performAction(BaseModel baseModel, Tp4Player mPlayer) 
	{
		if (statesRange.contains((short)0))
			baseModel.setScaledToFit(isScaledToFit);
		else
			for (Short stateIdx : statesRange)
			{
				StateModel state = baseModel.getState(stateIdx - 1);
				if (state != null)
					state.setScaledToFit(isScaledToFit);
			}
	}
}
