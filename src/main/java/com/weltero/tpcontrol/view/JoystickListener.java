package com.weltero.tpcontrol.view;

import com.weltero.tpcontrol.event.Event;

/**
 * Objekt dieser Klasse werden bei den Level-Objekten registriert 
 * und bearbeiten die eingehenden Benachrichtigungen 
 *
 */
public class JoystickListener extends ButtonListener {
	
	/**
	 * The summed Y level code from Joystick, or null without a positive aux code.
	 */
	private Short levelAuxCode;
	
	/**
	 * Erzeugt ein Listener-Objekt
	 * @param joystick Die zugeordnete Komponente
	 * @param levelAuxCode Der Level-Code der Y-Achse
	 */
	public JoystickListener(Joystick joystick, Short levelAuxCode) {
		super(joystick);
		this.levelAuxCode = levelAuxCode;
	}
	
	@Override
	public void onEvent(Event e, final int flags) {
		if(e == null) {
			System.err.println("Event is null");
			return;
		}
		if(e.getCommand() == null) {
			System.err.println("Command is null");
			return;
		}
		try {
			// Only a flag-2 event for the Y code updates the Y axis. All others, the X level
			// included, go to ButtonListener. A null level code in the event throws, and the event
			// is dropped.
			if((flags & 2) != 0 && e.getLevelCode().equals(levelAuxCode)) {
				final Joystick joystick = (Joystick)getComponent();
				if (joystick != e.getParams().get("component")) {
					joystick.changeAuxLevelValueFromLevelManager(levelAuxCode);
				}
			} else {
				super.onEvent(e, flags);
			}
		} catch(Exception ex) {
			ex.printStackTrace();			
		}
	}

}
