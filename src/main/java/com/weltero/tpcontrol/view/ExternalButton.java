package com.weltero.tpcontrol.view;

import android.content.Context;
import android.view.MotionEvent;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.Button;

/**
 * Button whose touch always counts as a hit. It cannot be dragged, and it ignores state changes,
 * animations and feedback-type changes.
 */
public class ExternalButton extends AbstractButton {

	public ExternalButton(Context context, Button button) {
		super(context, button);
	}

	protected void doChangeState(int stateAction) {

	}

	@Override
	protected boolean isTouched(TouchEvent event) {

		return true;
	}

	@Override
	public void runAnimation(Event event) {

	}

	@Override
	public boolean isDragable() {
		return false;
	}

	@Override
	public void onChangeFeedbackType() {

	}

	@Override
	public boolean onTouchEvent(TouchEvent event) {
		boolean rc = false;
		int eventAction = event.getAction();

		// set last touch event on the parent page
		if (this.getParent() instanceof PageLayout) {
			switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				((PageLayout) this.getParent()).setLastTouchEvent(System.currentTimeMillis());
				break;
			}
		}

		// A disabled button handles nothing and returns false.
		if (!button.isDisabled()) {

			if (eventAction == MotionEvent.ACTION_DOWN) {
				rc = isTouched(event);
				if (rc) {
					touchDown = true;
				}

				// Check password
				if (touchDown && button.getPasswordCharacter() != null) {
					try {

						KeyboardDialog dialog = KeyboardDialog.getInstance();

						// If checkPassword returns true, the press is dropped: touchDown is reset
						// and the event does not continue. An exception from the password check is
						// logged and the press is dropped as well.
						if (dialog.checkPassword(this.button.getPasswordCharacter(), this, event)) {
							touchDown = false;
							return rc;
						}
					} catch (Exception e) {
						Logger.d(e.toString());
						touchDown = false;
						return rc;
					}
				}
			}
			rc = onTouchEventContinue(event, false);
		}

		return rc;
	}
}
