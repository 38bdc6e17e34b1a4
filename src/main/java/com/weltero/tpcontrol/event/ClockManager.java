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

/**
 * Keeps every active port-0 clock component and rewrites them all on each ClockTimer tick. Level
 * codes 21–25 get a number; address codes 141–143 and 151–158 get formatted text.
 */
public class ClockManager implements Port0Manager, ClockTimer.Listener {
	
	private static volatile ClockManager INSTANCE = null;
	
	/**
	 * Sets rather than counters, since each component needs a value for its own code.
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
		return levelPort != null && levelPort.shortValue() == 0 && levelCode != null && levelCode.shortValue() >= 21 && levelCode.shortValue() <= 25;
	}

	public static boolean isClockAddressReceiver(final AbstractElement element) {
		final Short addressPort = element.getXMLModel().getAddressPort();
		final Short addressCode = element.getXMLModel().getAddressCode();
		return addressPort != null && addressPort.shortValue() == 0 && addressCode != null && ((addressCode.shortValue() >= 151 && addressCode.shortValue() <= 158)
				|| (addressCode.shortValue() >= 141 && addressCode.shortValue() <= 143));
	}

	/**
	 * The stored time is also what later activations read before the next tick.
	 */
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

	/**
	 * Reads the time field, so onTimeChanged must have run at least once. EEEE, MMMM and the a
	 * marker follow the default locale; e.g. code 142 at 15:05 gives 3:05 PM in an English locale.
	 */
	private void changeTimeAddress(AbstractComponent component) {
		String formatString = "";
		switch (component.getXMLModel().getAddressCode()) {
		case 141:
			formatString = "h:mm";
			break;
		case 142:
			formatString = "h:mm a";
			break;
		case 143:
			formatString = "HH:mm";
			break;
		case 151:
			formatString = "EEEE";
			break;
		case 153:
			formatString = "dd/MM";
			break;
		case 152:
			formatString = "MM/dd";
			break;
		case 158:
			formatString = "yyyy-MM-dd";
			break;
		case 157:
			formatString = "dd MMMM, yyyy";
			break;
		case 156:
			formatString = "MMMM dd, yyyy";
			break;
		case 154:
			formatString = "MM/dd/yyyy";
			break;
		case 155:
			formatString = "dd/MM/yyyy";
			break;
		}
		// toMillis(false) honours the isDst field of the time.
		InternalCommand.changeComponentTextValue(component, new SimpleDateFormat(formatString).format(new Date(time.toMillis(false))));
	}

	/**
	 * Time.month runs 0–11 and weekDay counts from 0 for Sunday, so those levels are zero-based.
	 * monthDay is 1–31 and hour is 0–23.
	 */
	private void changeTimeLevel(AbstractComponent component) {
		int levelValue = 0;
		switch (component.getXMLModel().getLevelCode()) {
		case 25:
			levelValue = time.weekDay;
			break;
		case 23:
			levelValue = time.monthDay;
			break;
		case 24:
			levelValue = time.month;
			break;
		case 22:
			levelValue = time.hour;
			break;
		case 21:
			levelValue = time.minute;
			break;
		}
		InternalCommand.changeComponentLevelValue(component, levelValue);
	}

	/**
	 * A component matching both checks lands in both sets and gets both values at once.
	 */
	public void onComponentActivate(AbstractComponent component) {
		if (isClockLevelReceiver(component)) {
			levelComponents.add(component);
			changeTimeLevel(component);
		}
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
