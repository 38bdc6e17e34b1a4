/*
 * Receives dispatched events for one component and turns the bits of a flag mask into updates on
 * it. The updates are reloading its level or channel, refreshing button feedback, running an
 * animation, or posting view moves and redraws. Null events or commands are reported and ignored,
 * and set bits are handled in a fixed order.
 */
package com.weltero.tpcontrol.view;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;

/**
 * Objekt dieser Klasse werden bei den Level-Objekten registriert 
 * und bearbeiten die eingehenden Benachrichtigungen 
 *
 */
public class ButtonListener implements EventListener {
    
    /** logging tag */
    private final String TAG = this.getClass().getSimpleName();
    
	/** Die zugeordnete Komponente */
	private AbstractComponent component;
	
	/**
	 * Erzeugt ein Listener-Objekt
	 * @param component Die zugeordnete Komponente
	 */
	public ButtonListener(AbstractComponent component) {
		this.component = component;
	}
	
	/**
	 * Gives subclasses such as the joystick listener access to the component for their own
	 * handling.
	 */
	protected AbstractComponent getComponent() {
		return component;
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
		    if ((flags & 2) != 0) {
		        // Skips the reload when the event names this component as its source, so a level
		        // it just sent is not read back into it.
		        if (component != e.getParams().get("component")) {
		            component.changeLevelValueFromLevelManager();
		        }
			}
			if((flags & 0x10) != 0) {
				component.runAnimation(e);
			}
			if ((flags & 8) != 0) {
			    if (component instanceof AbstractButton) {
			        ((AbstractButton)component).onChangeFeedbackType();
			    }
			}
			if ((flags & 4) != 0) {
			    component.changeChannelFromChannelManager();
			}
			// Moving and redrawing are posted to the application handler instead of running on the
			// thread that delivered the event; bit 0x10000 is passed on to moveView.
			if ((flags & 0x40) != 0) {
			    AppContext.getInstance().getHandler().post(new Runnable() {

			        @Override
			        public void run() {
	                    component.moveView((flags & 0x10000) != 0);
                        component.removeStatesBitmap();
			            component.postInvalidate();
			        }
			    });
			}
			if ((flags & 1) != 0) {
			    AppContext.getInstance().getHandler().post(new Runnable() {
			        @Override
			        public void run() {
			            component.invalidateStates();
			            component.postInvalidate();
			        }
			    });
			}
		} catch(Exception ex) {
			// An exception in any step is printed and ends handling, so the later flag steps for
			// this event are skipped.
			ex.printStackTrace();			
		}
	}

}
