/*
 * A multi-state button that handles touches, password-protected presses and state changes driven
 * by its feedback type. onTouchEvent records the action, beeps on a hit and may hand the press to
 * KeyboardDialog.checkPassword; when the password is accepted, the dialog resumes the press
 * through onTouchEventContinue with fromPassword true. The feedback type and channel value choose
 * between state 1 and state 2 or a blink, while runAnimation plays state ranges carried by events.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.view.MotionEvent;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.Feedback;

public class MultiStateGeneralButton
extends AbstractButton {	
	public MultiStateGeneralButton(final Context context, final Button button) {
		super(context, button);
	}

	@Override
	public boolean onTouchEvent(final TouchEvent event) {
		boolean rc = false;

		// Kept in a field because runAnimation reads it to choose the direction of the default
		// animation.
		this.eventAction = event.getAction();

		if (this.getParent() instanceof PageLayout) {
			switch (this.eventAction) {
			case MotionEvent.ACTION_DOWN:
				((PageLayout)this.getParent()).setLastTouchEvent(System.currentTimeMillis());
				break;
			}
		}

		if (this.button.isDisabled()) {
			// ignore button
		} else {
			if (this.eventAction == MotionEvent.ACTION_DOWN) {
				// touchDown is set only when the down touch lands on the button, and it is not
				// cleared here on a miss.
				rc = this.isTouched(event);
				if(rc) {
					this.touchDown = true;
				}
				
				if (this.touchDown)
				{
					if (this.isDoubleBeep()) {
						AppContext.getInstance().getPlayer().beepDouble(false);
					} else {
						AppContext.getInstance().getPlayer().beepSingle(false);
					}
		
					// When checkPassword returns true, the press is put on hold: touchDown is
					// cleared and the touch is not passed on until the dialog resumes it. When it
					// returns false (no stored password), the touch goes on as normal.
					if (this.button.getPasswordCharacter()!=null)
					{
						try{
							KeyboardDialog keyboard = KeyboardDialog.getInstance(); 
							if (keyboard.checkPassword(this.button.getPasswordCharacter(), this, event))
							{
								this.touchDown = false;
								this.eventAction = MotionEvent.ACTION_DOWN;
								
								return rc;
							}
						}catch (Exception e){
							e.printStackTrace();
							this.touchDown = false;
							return rc;
						}
					}
				}
			}

			rc = this.onTouchEventContinue(event, false);
		}
		return rc;
	}
	
	private void handleAnimation(final TouchEvent event) {
		// With momentary feedback, both down and up start the default animation, and runAnimation
		// picks the direction from eventAction.
		if(Feedback.MOMENTARY == this.button.getFeedback()) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				this.runAnimation(null);
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				this.runAnimation(null);
			}
		}
	}

	@Override
	public void activate() {
		super.activate();
		this.invalidateStates();
		// Blink and auto-repeat buttons get their starting state or animation set up again on
		// every activation.
		if (this.button.getFeedback() == Feedback.BLINK || this.button.isAutoRepeat()) {
			this.onChangeFeedbackType();
		}
	}

	@Override
	public void deactivate() {
		this.stopAnimation();
		super.deactivate();
	}

	@Override
	public void runAnimation(final Event event) {
		if (null != event) {
			final int start = Integer.decode((String) event.getParams().get("startState"));
			final int end = Integer.decode((String) event.getParams().get("endState"));
			final int time = Integer.decode((String) event.getParams().get("time"));
			final int max = this.getButton().getStateCount();
			final int current = this.getCurrentState().getNumber();
			int startState = 0;
			int endState = 0;
			
			// The requested states are clamped: a value below 1 means the current state, and a
			// value above the state count is clamped to the count. With 4 states, current 2, start
			// 0 and end 9, the animation runs from 2 to 4.
			if(start < 1) {
				startState = current;
			} else if(start > max) {
				startState = max;
			} else {
				startState = start;
			}
			if(end < 1) {
				endState = current;
			} else if(end > max) {
				endState = max;
			} else {
				endState = end;
			}
			this.stopAnimation();
			// A time below 1, or an inactive button, jumps straight to the end state without
			// animating.
			if((time < 1) || !this.button.isActive()) {
				this.setCurrentState(endState);
			} else {
				this.startPlainAnimation(startState, endState, time);
			}
		} else {
			// start default animation
			this.stopAnimation();
			// With no event, the default animation heads toward the on state unless the last touch
			// action was up.
			this.startDefaultAnimation(this.eventAction != MotionEvent.ACTION_UP);
		}
	}
	
	@Override
	public boolean onTouchEventContinue(TouchEvent event, boolean fromPassword)
	{
		// Only presses that began on the button animate, so a resumed password press animates only
		// if touchDown was set again.
		if (this.touchDown)
			handleAnimation(event);
		
		return super.onTouchEventContinue(event, fromPassword);
	}

	@Override
	protected void changeStateFromChannel() {
		this.stopAnimation();
		int nextStateNumber = 1;
		// For channel changes, NONE, ON and MOMENTARY ignore the value. CHANNEL uses it as the
		// state number, INVERT maps 2 to state 1 and anything else to state 2, and BLINK with
		// value 2 starts blinking.
		switch(this.button.getFeedback()) {
		case NONE:
		case ON:
		case MOMENTARY:
			return;
		case CHANNEL:
			nextStateNumber = this.channelValue;
			break;
		case INVERT:
			if(this.channelValue == 2) {
				nextStateNumber = 1;
			} else {
				nextStateNumber = 2;
			}
			break;
		case BLINK:
			if(this.channelValue == 2) {
				this.startBlinkAnimation();
				return;
			} else {
				nextStateNumber = 1;
			}
			break;
		default:
			// no code
		}
		// Any state number other than 2, including a CHANNEL value outside 1 and 2, passes false.
		this.startDefaultAnimation(nextStateNumber == 2);
	}

	@Override
	public void onChangeFeedbackType() {
		this.stopAnimation();
		int nextStateNumber = 1;
		// Unlike changeStateFromChannel, here NONE forces state 1, ON forces state 2 and MOMENTARY
		// follows touchDown; BLINK without value 2 stops the animation and leaves the state as it
		// is.
		switch(this.button.getFeedback()) {
		case NONE:
			nextStateNumber = 1;
			break;
		case CHANNEL:
			nextStateNumber = this.channelValue;
			break;
		case INVERT:
			if(this.channelValue == 2) {
				nextStateNumber = 1;
			} else {
				nextStateNumber = 2;
			}
			break;
		case ON:
			nextStateNumber = 2;
			break;
		case MOMENTARY:
			if(this.touchDown) {
				nextStateNumber = 2;
			} else {
				nextStateNumber = 1;
			}
			break;
		case BLINK:
			if(this.channelValue == 2) {
				this.startBlinkAnimation();
			}
			return;
		default:
			// no code
		}
		this.startDefaultAnimation(nextStateNumber == 2);
	}
}
