/*
 * Mirrors the connection status onto port-0 receivers, both as a level value and as a channel
 * state, using the same stored number. Counters of active level receivers and channel receivers
 * gate the pushes. The first activation of each kind sends the current value, and a status change
 * is sent only while that kind's counter is above zero. The single instance is created lazily with
 * double-checked locking.
 */
package com.weltero.tpcontrol.event;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.view.AbstractElement;

public class ConnectManager implements Port0Manager {
	
	private static volatile ConnectManager INSTANCE = null;
	
	private int levelComponents = 0;
	
	private int channelComponents = 0;
	
	/**
	 * Starts at 0, so a first report of 0 counts as unchanged and is not pushed.
	 */
	private int connectionLevel = 0;
	
	public static ConnectManager getInstance() {
		if (INSTANCE == null) {
			synchronized (ConnectManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new ConnectManager();
				}
			}
		}
		return INSTANCE;
	}
	
	public void onConnectionStatusChanged(final int level) {
		// Repeated reports of the same status are dropped here.
		if (connectionLevel != level) {
			connectionLevel = level;
			if (levelComponents > 0) {
				changeLevel();
			}
			if (channelComponents > 0) {
				changeChannel();
			}
		}
	}
	
	public static boolean isReceiver(final AbstractElement element) {
		return isLevelReceiver(element) || isChannelReceiver(element);
	}

	public static boolean isLevelReceiver(final AbstractElement element) {
		Short port = element.getXMLModel().getLevelPort();
		Short code = element.getXMLModel().getLevelCode();
		return port != null && port.shortValue() == 0 && code != null && code.shortValue() == LP_ConnectionStatus;
	}
	
	public static boolean isChannelReceiver(final AbstractElement element) {
		Short port = element.getXMLModel().getChannelPort();
		Short code = element.getXMLModel().getChannelCode();
		return port != null && port.shortValue() == 0 && code != null && code.shortValue() == CP_ConnectionStatus;
	}
	
	private void changeLevel() {
		InternalCommand.changeLevelValue((short) 0, LP_ConnectionStatus, connectionLevel);
	}
	
	private void changeChannel() {
		InternalCommand.changeChannel((short) 0, CP_ConnectionStatus, connectionLevel);
	}
	
	public void onComponentActivate(final AbstractComponent component) {
		if (isLevelReceiver(component)) {
			levelComponents++;
			if (levelComponents == 1) {
				changeLevel();
			}
		}
		// Not an else: a component bound through both its level and its channel is counted in both
		// counters.
		if (isChannelReceiver(component)) {
			channelComponents++;
			if (channelComponents == 1) {
				changeChannel();
			}
		}
	}

	public void onComponentPassivate(final AbstractComponent abstractComponent) {
		if (isLevelReceiver(abstractComponent)) {
			// The guard stops the count going negative on a passivation with no earlier
			// activation.
			if (levelComponents > 0)
				levelComponents--;
		}
		if (isChannelReceiver(abstractComponent)) {
			if (channelComponents > 0)
				channelComponents--;
		}
	}
	
}
