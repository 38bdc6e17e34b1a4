/*
 * Drives a general button: the feedback mode decides how channel values, blink ticks and touches
 * set the model's state index, and presses also start level control. For a button that is not
 * external, the press is delayed on the UI handler. The movement seen by then decides whether the
 * touch is a button press or is handed to gesture recognition, and release handling runs only for
 * accepted presses. The controller registers as the model's controller listener at construction,
 * and dispose clears that registration.
 */
package com.weltero.tpcontrol.tp4.controller;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.ChannelManager;
import com.weltero.tpcontrol.tp4.manager.StateAnimationManager;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.BorderID;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.listeners.ControllerListener;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.dialogs.KeyboardDialog;

public class GeneralButtonController extends AbstractButtonController implements ChannelManager.ChannelChangeListener, ControllerListener {

	private static final int GESTURE_DELAY_MILLIS = 150;
	/**
	 * Movement limit in unscaled layout units. The larger screen movement divided by the layout
	 * scale must stay below it for a press to be accepted.
	 */
	private static final float GESTURE_MOVE_LOW_LIMIT = 20;
	
	private final ResourceManager resourceManager;
	protected StateAnimationManager.StateAnimator stateAnimator;
	
	/**
	 * Delayed press decision. onRelease runs it at once if it has not run yet.
	 */
	private Runnable pressAction;
	private boolean pressPerformed;
	/**
	 * Whether the current touch was accepted as a press. It gates all release handling.
	 */
	private boolean processActions;
	
	/**
	 * Largest absolute offsets from the press point seen in onMove. They are reset at each press
	 * of a button that is not external.
	 */
	private float maxXMoveDistance;
	private float maxYMoveDistance;
	
	public GeneralButtonController(ButtonModel buttonModel, Tp4Player tp4Player) {
		super(buttonModel, tp4Player);
		resourceManager = tp4Player.resourceManager;
		stateAnimator = tp4Player.stateAnimationManager.getStateAnimator(this.buttonModel);
		buttonModel.setControllerListener(this);
		// Sets the initial state index and channel subscription from the model's feedback mode.
		onFeedbackChange();
	}

	@Override
	public void dispose() {
		buttonModel.setControllerListener(null);
	}

	@Override
	public void onFeedbackChange() 
	{
		boolean hasChannel = buttonModel.hasChannel();
		Integer channelKey = buttonModel.getChannelPortCode();
		boolean channelValue = false; 
		// The old channel subscription and blink attachment are removed before re-adding, so
		// repeated calls do not register twice. The channel value is read first so it can be
		// applied right away.
		if(hasChannel)
		{
			channelValue = channelManager.getChannel(channelKey);
			channelManager.removeChannelChangeListener(channelKey, this);
			blinkManager.detach(this);
		}
		switch (buttonModel.getFeedback()) 
		{
			case NONE:				
				turnOff();
				break;
			case ON:
				turnOn();
				break;
			case BLINK:
			case INVERT:
			case CHANNEL:
				if(hasChannel)
				{
					channelManager.addChannelChangeListener(channelKey, this);
					// Applies the current channel value immediately instead of waiting for the
					// next change.
					onChannelChange(channelKey, channelValue);
				}
				else
				{
					turnOff();
				}
				break;
			case MOMENTARY:
				turnOff();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isTouchable(float x, float y) {

		// Disabled or out-of-bounds points are never touchable. PASS_THROUGH never takes touches,
		// BOUNDING_BOX takes the whole rectangle, and any other style tests the pixel under the
		// point.
		boolean touchable = false;

		if (!buttonModel.isDisabled()) {

			if (0 <= x && x < buttonModel.getWidth() && 0 <= y && y < buttonModel.getHeight()) {

				switch (buttonModel.getTouchStyle()) {
				case PASS_THROUGH:
					touchable = false;
					break;
				case BOUNDING_BOX:
					touchable = true;
					break;
				default:
					// Coordinates are rounded, e.g. x = 9.6 tests pixel column 10.
					touchable = isPixelVisible(Math.round(x), Math.round(y));
					break;
				}
			} else {
				touchable = false;
			}
		}

		return touchable;
	}

	@Override
	public void onChannelChange(Integer portCode, boolean channelValue) 
	{

		// Disabled buttons ignore channel changes.
		if (!buttonModel.isDisabled()) 
		{
			switch (buttonModel.getFeedback()) 
			{
				case BLINK:
					if(channelValue)
					{
						// While the channel is on, toggling is left to blinkManager. Off detaches
						// it and forces the off state.
						blinkManager.attach(this);
					}
					else
					{
						blinkManager.detach(this);
						turnOff();
					}
					break;
				case INVERT:
				// INVERT and CHANNEL share this path; the inversion happens inside turnOn and
				// turnOff. The case falls into default, which does nothing.
				case CHANNEL:
					if (channelValue) 
					{
						turnOn();
					} 
					else 
					{
						turnOff();
					}
				default:
					break;
			}
		}
	}

	public void executeBlink(final boolean blinkStateOn) 
	{
		if (!buttonModel.isDisabled()) 
		{
			// Only GENERAL and MULTISTATE_GENERAL buttons blink. The state change is posted to the
			// application handler rather than applied on the calling thread.
			switch (buttonModel.getButtonType()) 
			{
				case GENERAL:
				case MULTISTATE_GENERAL:
						
					Application.getHandler().post(new Runnable() 
					{
						@Override
						public void run() 
						{
							if (blinkStateOn) 
							{
								turnOn();
							} 
							else 
							{
								turnOff();
							}
						}
					});
					break;
			}
		}
	}

	public void onChannelChange() 
	{
		// Re-applies the current channel value. It does nothing for a button without a channel.
		if(buttonModel.hasChannel())
		{
			onChannelChange(buttonModel.getChannelPortCode(),
				channelManager.getChannel(buttonModel.getChannelPortCode()));
		}
	}
	
	public void powerUpForChannel()
	{
		if(buttonModel.hasChannel())
		{
			// A disabled button is forced off. Otherwise the channel value is re-applied unless
			// the model's wasCommandANI flag is set.
			if(buttonModel.isDisabled())
			{
				turnOff();
			}
			else 
			{
				if(!buttonModel.wasCommandANI())
				{
					onChannelChange(buttonModel.getChannelPortCode(),
							channelManager.getChannel(buttonModel.getChannelPortCode()));
				}
				
			}
		}
	}
	
	@Override
	public void onPress(final float x, final float y) 
	{
		// External buttons skip the gesture delay, so the press is performed and accepted at once.
		if(buttonModel.isExternal())
		{
			super.onPress(x, y);
			processActions = true;
			pressPerformed = true;
		}
		else
		{
			pressPerformed = false;
			processActions = false;
			maxYMoveDistance = 0;
			maxXMoveDistance = 0;
			pressAction = new Runnable() {
				@Override
				public void run() 
				{
					pressPerformed = true;
					Logger.d("Max distances %s %s", maxXMoveDistance, maxYMoveDistance);
					Tp4Layout layout = tp4Player.getLayout();
					if(layout!=null)
					{
						// Only the dominant axis is compared. Example: scaleX 2, 30 px of X
						// movement and 10 px of Y movement gives 30 / 2 = 15 < 20, so the press is
						// accepted. With no layout, processActions stays false.
						if(maxXMoveDistance > maxYMoveDistance)
						{
							processActions = (maxXMoveDistance/layout.getScaleX()) < GESTURE_MOVE_LOW_LIMIT;
						}
						else
						{
							processActions = (maxYMoveDistance/layout.getScaleY()) < GESTURE_MOVE_LOW_LIMIT;
						}
					}
					Logger.d("Press %s:%s performed, handling actions %s",buttonModel.getId(), buttonModel.getName(), processActions);
					if(processActions)
					{
						// An accepted press stops gesture recognition before the superclass press
						// runs; a declined one hands the touch back to the recognizer.
						tp4Player.touchProcessor.stopRecognition();
						GeneralButtonController.super.onPress(x, y);
						Application.getTasksFragment().hideNotif();
					}
					else
					{
						tp4Player.touchProcessor.proceedRecognition();
					}
				}
			};
			// delay the press so that a gesture can be recognized first
			tp4Player.uiHandler.postDelayed(pressAction, GESTURE_DELAY_MILLIS);
		}
	}
	
	@Override
	public void onMove(float x, float y)
	{
		super.onMove(x, y);
		// Offsets are measured from pressX and pressY.
		maxXMoveDistance = Math.max(maxXMoveDistance, Math.abs(x-pressX));
		maxYMoveDistance = Math.max(maxYMoveDistance, Math.abs(y-pressY));
	}
	
	@Override
	public void onRelease(float x, float y) 
	{
		// On a release before the delay ends, the pending callback is cancelled and run now, so
		// the press decision exists before release handling.
		if(!pressPerformed)
		{
			tp4Player.uiHandler.removeCallbacks(pressAction);
			pressAction.run();
		}
		if(processActions)
		{
			super.onRelease(x, y);		
			handleReleaseFeedback();
			handleReleaseLevelControl();
		}
	}

	@Override
	public void handlePressLogic(float x, float y) 
	{
		super.handlePressLogic(x, y);
		// Level control starts after the superclass press logic.
		handlePressLevelControl();
	}

	@Override
	public void handlePressFeedback() 
	{
		switch (buttonModel.getFeedback()) 
		{
			case CHANNEL:
				
				// On channel port 0, these channel codes act on SIP settings directly. 416 toggles
				// the status channel and enables saving, 418 to 423 each open a keyboard dialog
				// for one SIP field, 424 saves, and 425 updates; both 424 and 425 disable the save
				// button.
				if (buttonModel.getChannelPort() == 0)
				{
					Bundle bundle = null;
					
					// SIP settings channels
					switch(buttonModel.getChannelCode())
					{
						case 416:
							Integer sipStatusPortCode = ModelsHelper.createPortCode((short) 0, (short)416);
							tp4Player.channelManager.setChannel(
								sipStatusPortCode, !tp4Player.channelManager.getChannel(sipStatusPortCode));
							
							tp4Player.sipStatusManager.enableSaveButton(true);
						
							break;
						
						case 418:
							bundle = KeyboardDialog.createBundle(0, (short) 0, 
									Application.getPreferences().getSipProxyAddressCode(), 
									"Sip Proxy Address", "SIP_PROXY");
							break;
							
						case 419:
							bundle = KeyboardDialog.createBundle(0, (short) 0, 
									Application.getPreferences().getSipPortAddressCode(), 
									"Sip Port Number", "SIP_PORT_NUMBER");
							break;
						case 420:
							bundle = KeyboardDialog.createBundle(0, (short) 0, 
									Application.getPreferences().getSipStunServerAddressCode(), 
									"Sip STUN Address", "SIP_STUN_SERVER");
							break;
						case 421:
							bundle = KeyboardDialog.createBundle(0, (short) 0, 
									Application.getPreferences().getSipDomainAddressCode(), 
									"Sip Local Domain", "SIP_LOCAL_DOMAIN");
							break;
						case 422:
							bundle = KeyboardDialog.createBundle(0, (short) 0, 
									Application.getPreferences().getSipUserNameAddressCode(), 
									"Sip User Name", "SIP_USER_NAME");
							break;
						case 423:
							bundle = KeyboardDialog.createBundle(0, (short) 0, 
									Application.getPreferences().getSipPasswordAddressCode(), 
									"Sip Password", "SIP_PASSWORD");
							break;
						case 424:
							tp4Player.sipStatusManager.saveSipSettings();
							tp4Player.sipStatusManager.enableSaveButton(false);
							break;
						case 425:
							tp4Player.sipStatusManager.updateSipSettings();
							tp4Player.sipStatusManager.enableSaveButton(false);
							break;
					}
					
					if(bundle!=null)
					{
						// A final copy is needed so the anonymous Runnable can capture the bundle.
						// The keyboard is shown through uiHandler.
						final Bundle b = bundle;
						tp4Player.uiHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								tp4Player.popupManager.showKeyboard(b);
							}
						});
					}
				}
				break;
			case MOMENTARY:
				// Momentary buttons go on at press, and handleReleaseFeedback turns them off at
				// release.
				turnOn();
				break;
			default:
				break;
		}
	}

	public void turnOn() {
		// INVERT swaps the meaning of the states: on is the first state index, and otherwise on is
		// the last.
		if (buttonModel.getFeedback() == Feedback.INVERT) {
			buttonModel.setStateIndex(buttonModel.getFirstStateIndex());
		} else {
			buttonModel.setStateIndex(buttonModel.getLastStateIndex());
		}
	}

	private void handlePressLevelControl() {

		// ABSOLUTE animates toward the fixed control value. RELATIVE steps by that value at each
		// repeat time until handleReleaseLevelControl stops it on release.
		if (buttonModel.hasLevel()) {

			switch (buttonModel.getLevelControlType()) {
			case ABSOLUTE:
				levelInfo.animateTo(buttonModel.getRangeLow(), buttonModel.getRangeHigh(), buttonModel.getRangeUpTime(),
						buttonModel.getRangeDownTime(), buttonModel.getLevelControlValue());
				break;
			case RELATIVE:
				levelInfo.animateWithStepping(buttonModel.getRangeLow(), buttonModel.getRangeHigh(),
						buttonModel.getLevelControlValue(), buttonModel.getLevelControlRepeatTime());
				break;
			default:
				break;
			}
		}
	}

	private void handleReleaseFeedback() {
		switch (buttonModel.getFeedback()) {
		case MOMENTARY:
			turnOff();
			break;
		default:
			break;
		}
	}

	public void turnOff() 
	{
		// A disabled button always shows the first state, even with INVERT feedback.
		if (buttonModel.isDisabled()) 
		{
			buttonModel.setStateIndex(buttonModel.getFirstStateIndex());
		} 
		else 
		{
			if (buttonModel.getFeedback() == Feedback.INVERT) 
			{
				buttonModel.setStateIndex(buttonModel.getLastStateIndex());
			} 
			else 
			{
				buttonModel.setStateIndex(buttonModel.getFirstStateIndex());
			}
		}
	}

	private void handleReleaseLevelControl() {

		if (buttonModel.hasLevel()) {
			switch (buttonModel.getLevelControlType()) {
			case RELATIVE:
				levelInfo.stopStepAnimation();
				break;
			default:
				break;
			}
		}
	}


	private boolean isPixelVisible(int x, int y) {

		boolean transparent = true;

		if (0 <= x && x < buttonModel.getWidth() && 0 <= y && y < buttonModel.getHeight()) {

			StateModel state = buttonModel.getCurrentState();
			Border border = state.getBorder();

			// A visible border, or a state with no chameleon image, bitmap or icon, counts the
			// whole box as opaque. Otherwise the alpha of the rendered buffer pixel decides.
			boolean emptyBorder = (border == null || border.borderID == BorderID.VOID);
			boolean hasChameleon = !TextUtils.isEmpty(state.getChameleonImageName());
			boolean hasBitmap = !TextUtils.isEmpty(state.getBitmapName());
			boolean hasIcon = tp4Player.tp4Project.icons.containsKey(state.getIconSlot());

			if (!emptyBorder || (!hasChameleon && !hasBitmap && !hasIcon)) {
				transparent = false;
			} else {
				Bitmap buffer = resourceManager.getControlBuffer(buttonModel);
				// A missing buffer or a pixel outside the buffer is treated as transparent, and so
				// is an alpha of 0.
				if (buffer != null && x < buffer.getWidth() && y < buffer.getHeight()) {
					transparent = Color.alpha(buffer.getPixel(x, y)) <= 0;
				} else {
					transparent = true;
				}
			}
		}

		return !transparent;
	}
}
