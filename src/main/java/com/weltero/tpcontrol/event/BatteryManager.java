/*
 * Publishes a battery level to port-0 level receivers. The charge code gets the level as given,
 * and the discharge code gets 100 minus it. Components report activation and passivation, which
 * keep one counter per code. The first activation of a code pushes the current value at once, and
 * later level changes are pushed only while that code's counter is above zero. One shared instance
 * is created lazily with double-checked locking on the class.
 */
package com.weltero.tpcontrol.event;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.view.AbstractElement;

public class BatteryManager implements Port0Manager {
	
	/**
	 * Volatile is what makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile BatteryManager INSTANCE = null;
	
	/**
	 * Count of active components bound to the charge level code; while it is zero, no charge value
	 * is sent.
	 */
	private int levelComponentsCharge = 0;
	
	private int levelComponentsDischarge = 0;

	/**
	 * Last reported level; it starts at 0, so a first report of 0 is treated as unchanged and
	 * sends nothing.
	 */
	private int level = 0;
	
	public static BatteryManager getInstance() {
		if (INSTANCE == null) {
			synchronized (BatteryManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new BatteryManager();
				}
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Lets callers test for the instance without creating it, unlike getInstance.
	 */
	public static boolean exist() {
		return INSTANCE != null;
	}
	
	/**
	 * Resends the stored level even if it has not changed, which onLevelChanged would skip.
	 */
	public void sendCurrentLevel() {
		if (levelComponentsCharge > 0) {
			changeLevel(LP_Battery_OneCharge);
		}
		if (levelComponentsDischarge > 0) {
			changeLevel(LP_Battery_OneDischarge);
		}
	}
	
	public void onLevelChanged(final int level) {
		if (this.level != level) {
			this.level = level;
			if (levelComponentsCharge > 0) {
				changeLevel(LP_Battery_OneCharge);
			}
			if (levelComponentsDischarge > 0) {
				changeLevel(LP_Battery_OneDischarge);
			}
		}
	}
	
	public static boolean isReceiver(AbstractElement element) {
		return isLevelReceiver(element);
	}

	/**
	 * The port and the code must both be non-null, and the port must be 0, before the code is
	 * compared.
	 */
	public static boolean isLevelReceiver(AbstractElement element) {
		Short port = element.getXMLModel().getLevelPort();
		Short code = element.getXMLModel().getLevelCode();
		return port != null && port.shortValue() == 0 && code != null && (code.shortValue() == LP_Battery_OneCharge || code.shortValue() == LP_Battery_OneDischarge);
	}
	
	public static boolean isLevelChargeReceiver(AbstractElement element) {
		Short port = element.getXMLModel().getLevelPort();
		Short code = element.getXMLModel().getLevelCode();
		return port != null && port.shortValue() == 0 && code != null && code.shortValue() == LP_Battery_OneCharge;
	}
	
	public static boolean isLevelDischargeReceiver(AbstractElement element) {
		Short port = element.getXMLModel().getLevelPort();
		Short code = element.getXMLModel().getLevelCode();
		return port != null && port.shortValue() == 0 && code != null && code.shortValue() == LP_Battery_OneDischarge;
	}
	
	/**
	 * Checks address port and code rather than level ones; activation and passivation in this
	 * class do not use it.
	 */
	public static boolean isAddressReceiver(AbstractElement element) {
		Short port = element.getXMLModel().getAddressPort();
		Short code = element.getXMLModel().getAddressCode();
		return port != null && port.shortValue() == 0 && code != null && (code.shortValue() == AP_Battery_OneCharge || code.shortValue() == AP_Battery_OneDischarge);
	}

	private void changeLevel(final short code) {
		int level = this.level;
		// the discharge level is the inverse of the charge level
		if (code == LP_Battery_OneDischarge) {
			// With a level of 30, the charge code receives 30 and the discharge code receives 70.
			level = 100 - level;
		}
		InternalCommand.changeLevelValue((short) 0, code, level);
	}
	
	public void onComponentActivate(AbstractComponent component) {
		if (isLevelChargeReceiver(component)) {
			levelComponentsCharge++;
			// Only the first receiver triggers a send; later ones add to the count without
			// resending.
			if (levelComponentsCharge == 1) {
				changeLevel(LP_Battery_OneCharge);
			}
		} else if (isLevelDischargeReceiver(component)) {
			levelComponentsDischarge++;
			if (levelComponentsDischarge == 1) {
				changeLevel(LP_Battery_OneDischarge);
			}
		}
	}

	public void onComponentPassivate(AbstractComponent abstractComponent) {
		if (isLevelChargeReceiver(abstractComponent)) {
			// The guard keeps the counter at zero if a component is passivated without a matching
			// activation.
			if (levelComponentsCharge > 0)
				levelComponentsCharge--;
		}
		if (isLevelDischargeReceiver(abstractComponent)) {
			if (levelComponentsDischarge > 0)
				levelComponentsDischarge--;
		}
	}
	
}
