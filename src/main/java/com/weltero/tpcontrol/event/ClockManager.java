/*
 * Feeds the current time to port-0 components. Level receivers get one numeric field (minute,
 * hour, day, month or weekday), and address receivers get the time or date as formatted text.
 * Activated components are held in two sets. Each onTimeChanged from the clock timer stores the
 * time and refreshes every member of both sets. Activation adds a component and refreshes it at
 * once, and passivation removes it. Both refresh paths read the time stored by the last
 * onTimeChanged. The single instance is created lazily with double-checked locking.
 */
package com.weltero.tpcontrol.event;

import android.text.format.Time;

import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.utils.ClockTimer;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.view.AbstractElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ClockManager implements Port0Manager, ClockTimer.Listener {
	
	private static volatile ClockManager INSTANCE = null;
	
	/**
	 * Sets, so activating the same component twice keeps one entry and one removal clears it.
	 */
	private Set<AbstractComponent> levelComponents = new HashSet<AbstractComponent>();
	
	private Set<AbstractComponent> addressComponents = new HashSet<AbstractComponent>();
	
	private Time time;
	
	public static ClockManager getInstance() {
		if (INSTANCE == null) {
			synchronized (ClockManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new ClockManager();
				}
			}
		}
		return INSTANCE;
	}

	public static boolean isClockReceiver(final AbstractElement element) {
		return isClockLevelReceiver(element) || isClockAddressReceiver(element);
	}

	public static boolean isClockLevelReceiver(final AbstractElement element) {
		final Short levelPort = element.getXMLModel().getLevelPort();
		final Short levelCode = element.getXMLModel().getLevelCode();
		// The range test relies on the level codes from Minute to WeekDay being numerically
		// contiguous.
		return levelPort != null && levelPort.shortValue() == 0 && levelCode != null && levelCode.shortValue() >= LP_TimeLevel_Minute && levelCode.shortValue() <= LP_TimeLevel_WeekDay;
	}

	public static boolean isClockAddressReceiver(final AbstractElement element) {
		final Short addressPort = element.getXMLModel().getAddressPort();
		final Short addressCode = element.getXMLModel().getAddressCode();
		// Two separate ranges are accepted: the date display codes 01 to 08 and the three time
		// display codes.
		return addressPort != null && addressPort.shortValue() == 0 && addressCode != null && ((addressCode.shortValue() >= AP_DateDisplay_01 && addressCode.shortValue() <= AP_DateDisplay_08)
				|| (addressCode.shortValue() >= AP_TimeDisplay_Standard && addressCode.shortValue() <= AP_TimeDisplay_24hour));
	}

	@Override
	public void onTimeChanged(Time time) {
		this.time = time;
		for (AbstractComponent component : levelComponents) {
			changeTimeLevel(component);
		}
		for (AbstractComponent component : addressComponents) {
			changeTimeAddress(component);
		}
	}

	private void changeTimeAddress(AbstractComponent component) {
		String formatString = "";
		// The switch unboxes the Short; isClockAddressReceiver has already ensured it is non-null
		// for components added by activation.
		switch (component.getXMLModel().getAddressCode()) {
		case AP_TimeDisplay_Standard:
			formatString = "h:mm";
			break;
		case AP_TimeDisplay_StandardAMPM:
			formatString = "h:mm a";
			break;
		case AP_TimeDisplay_24hour:
			formatString = "HH:mm";
			break;
		case AP_DateDisplay_01:
			formatString = "EEEE";
			break;
		case AP_DateDisplay_03:
			formatString = "dd/MM";
			break;
		case AP_DateDisplay_02:
			formatString = "MM/dd";
			break;
		case AP_DateDisplay_08:
			formatString = "yyyy-MM-dd";
			break;
		case AP_DateDisplay_07:
			formatString = "dd MMMM, yyyy";
			break;
		case AP_DateDisplay_06:
			formatString = "MMMM dd, yyyy";
			break;
		case AP_DateDisplay_04:
			formatString = "MM/dd/yyyy";
			break;
		case AP_DateDisplay_05:
			formatString = "dd/MM/yyyy";
			break;
		}
		// SimpleDateFormat uses the default locale and time zone; at 14:05, "h:mm" gives "2:05"
		// and "HH:mm" gives "14:05".
		InternalCommand.changeComponentTextValue(component, new SimpleDateFormat(formatString).format(new Date(time.toMillis(false))));
	}

	private void changeTimeLevel(AbstractComponent component) {
		// A level code without a case below sends 0.
		int levelValue = 0;
		switch (component.getXMLModel().getLevelCode()) {
		case LP_TimeLevel_WeekDay:
			levelValue = time.weekDay;
			break;
		case LP_TimeLevel_Day:
			levelValue = time.monthDay;
			break;
		case LP_TimeLevel_Month:
			// android.text.format.Time counts months from 0, so March sends 2; monthDay runs from
			// 1 and weekDay from 0 for Sunday.
			levelValue = time.month;
			break;
		case LP_TimeLevel_Hour:
			levelValue = time.hour;
			break;
		case LP_TimeLevel_Minute:
			levelValue = time.minute;
			break;
		}
		InternalCommand.changeComponentLevelValue(component, levelValue);
	}

	public void onComponentActivate(AbstractComponent component) {
		if (isClockLevelReceiver(component)) {
			levelComponents.add(component);
			changeTimeLevel(component);
		}
		// Not an else: a component bound through both its level and its address is kept in both
		// sets and refreshed twice.
		if (isClockAddressReceiver(component)) {
			addressComponents.add(component);
			changeTimeAddress(component);
		}
	}

	public void onComponentPassivate(AbstractComponent abstractComponent) {
		if (isClockLevelReceiver(abstractComponent)) {
			levelComponents.remove(abstractComponent);
		}
		if (isClockAddressReceiver(abstractComponent)) {
			addressComponents.remove(abstractComponent);
		}
	}
	
}
