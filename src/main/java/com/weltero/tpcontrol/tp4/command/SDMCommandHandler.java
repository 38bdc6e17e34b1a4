/*
 * For each targeted control, sets the parsed value as video URL on the control itself when state 0
 * is in range, otherwise on each listed state.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;

public final class SDMCommandHandler extends RangedStatedCommandHandler
{
	@Override
	protected void performAction(BaseModel control, Tp4Player mPlayer)
	{
		if (statesRange.contains((short)0))
			control.setVideoUrl(value);
		else
			for (Short rs : statesRange)
			{
				StateModel state = control.getState(rs - 1);
				if (state != null)
					state.setVideoUrl(value);
			}		
	}
}
