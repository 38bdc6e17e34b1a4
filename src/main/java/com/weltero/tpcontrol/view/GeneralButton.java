/*
 * A standard button. A touch inside it starts a press with a single or double beep and an optional
 * password check through the keyboard dialog, then continues into the shared press handling. The
 * feedback mode and the channel value choose which of the two states, 1 or 2, is shown.
 * changeStateFromChannel handles channel updates, and onChangeFeedbackType re-evaluates the state
 * after the mode itself changes. runAnimation jumps straight to the state named in the event.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.view.MotionEvent;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.Button;

/**
 * Standard-Button
 * 
 * 
 */
public class GeneralButton extends AbstractButton {
    
    /**
     * Erzeugt einen Standard-Button 
     * 
     * @param context Der Kontext
     * @param button Das zugeordnete Button-Objekt
     */
	public GeneralButton(Context context, Button button) {
		super(context, button);
	}

	@Override
	public boolean onTouchEvent(TouchEvent event) {
		boolean rc = false;
		// Only ACTION_DOWN records the touch time and starts a press.
		int eventAction = event.getAction();
		// Zeitpunkt der letzten Beruehrung an die Seite melden
		if (getParent() instanceof PageLayout && eventAction == MotionEvent.ACTION_DOWN) {
		    ((PageLayout) getParent()).setLastTouchEvent(System.currentTimeMillis());
		}
		// A disabled button skips all press handling, including onTouchEventContinue, and returns
		// false.
		if (!button.isDisabled()) {
			if (eventAction == MotionEvent.ACTION_DOWN) {
				// rc reports whether the down event hit the button, and only a hit sets touchDown.
				rc = isTouched(event);
				if (rc) {
					touchDown = true;					
				}
				if (touchDown) {
				    if (isDoubleBeep()) {
				        AppContext.getInstance().getPlayer().beepDouble(false);
				    } else {
				        AppContext.getInstance().getPlayer().beepSingle(false);
				    }	
				    // Buttons with a password character hand the touch to the keyboard dialog
				    // first.
				    if (button.getPasswordCharacter() != null) {
				        try {
				            KeyboardDialog dialog = KeyboardDialog.getInstance();
				            // A true result clears the press and returns before
				            // onTouchEventContinue. If the check throws, the exception is printed
				            // and the press is cleared the same way.
				            if (dialog.checkPassword(button.getPasswordCharacter(), this, event)) {
				                touchDown = false;	// Touch-Down zurücksetzen...
				                return rc;
				            }
				        } catch (Exception e) {
				            e.printStackTrace();
				            touchDown = false;	// Touch-Down zurücksetzen...
				            return rc;
				        }
				    }				    
				}
			} 
			// Every event on an enabled button, including moves and ups, reaches
			// onTouchEventContinue unless the password path returned early, and its result becomes
			// the return value.
			rc = onTouchEventContinue(event, false);
		}
		return rc;
	}
	
	
	
	@Override
    protected void changeStateFromChannel() {
	    // Maps the channel value onto the shown state; the NONE, ON and MOMENTARY modes leave the
	    // state as it is.
	    int newStateIdx = 1;
	    stopAnimation();
	    switch(button.getFeedback()) {
        case NONE:
        case ON:
        case MOMENTARY:
            return;  // Nix zu tun!
        case CHANNEL:
            // The channel value becomes the state index as it is, e.g. 2 selects state 2.
            newStateIdx = channelValue;
            break;
        case INVERT:
            // Example: a channel value of 2 gives state 1, and any other value gives state 2.
            if (channelValue == 2) {
                newStateIdx = 1;
            } else {
                newStateIdx = 2;
            }
            break;
        case BLINK:
            // With value 2 the blink animation runs and no state is set; otherwise the button
            // rests in state 1.
            if (channelValue == 2) {
                startBlinkAnimation();
                return;
            }
            newStateIdx = 1;
            break;
        }
	    int oldStateIdx = getCurrentStateIndex();
	    // setCurrentState is called only on an actual change.
	    if (newStateIdx != oldStateIdx) {
	        setCurrentState(newStateIdx);
	    }
	}
	
	
	@Override
	public void onChangeFeedbackType() {
        // Unlike changeStateFromChannel, this also sets a state for NONE, MOMENTARY and ON,
        // because the feedback mode itself has changed.
        int oldStateIdx = getCurrentStateIndex();
        int newStateIdx = 1;
        stopAnimation();
        switch (button.getFeedback()) {
        case NONE:
            newStateIdx = 1;
            break;
        case MOMENTARY:
            // Momentary feedback shows state 2 only while a press is active.
            if (touchDown) {
                newStateIdx = 2;
            } else {
                newStateIdx = 1;
            }
            break;
        case ON:
            newStateIdx = 2;
            break;
        case CHANNEL:
            newStateIdx = channelValue;
            break;
        case INVERT:
            if (channelValue == 2) {
                newStateIdx = 1;
            } else {
                newStateIdx = 2;
            }
            break;
        case BLINK:
            // Blink never sets a state here, even when the channel value is not 2; any running
            // animation was already stopped above.
            if (channelValue == 2) {
                startBlinkAnimation();
            }
            return;
        }
        if (oldStateIdx != newStateIdx) {
            setCurrentState(newStateIdx);
        }
    }	

    @Override
    public Button getButton() {
        return button;
    }

    @Override
    public void runAnimation(Event event) {
        // endState arrives as a string decoded with Integer.decode, so "2" and "0x2" both select
        // state 2.
        int endState = Integer.decode((String) event.getParams().get("endState")).intValue();
        setCurrentState(endState);
    }

}
