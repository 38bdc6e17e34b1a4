/*
 * Turns touch and keyboard input on a bargraph button into a level value within the button's
 * configured range, and formats that level into the state texts. Keyboard presses move between
 * neighbouring state levels. ACTIVE modes map the absolute touch position to a level and animate
 * toward it. DRAG modes add level steps based on how far the finger moves from a stored reference
 * point, and CENTERING modes snap back to mid-range on release. Every level change goes through
 * changeLevelValue, which trims, stores, repaints and optionally sends the value.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.view.MotionEvent;

import com.weltero.tpcontrol.bargraph.BargraphSlider;
import com.weltero.tpcontrol.event.ColorPickerManager;
import com.weltero.tpcontrol.event.KeyboardDispatcher;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.level.LevelManager;
import com.weltero.tpcontrol.utils.Calc;
import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.ButtonType;
import com.weltero.tpcontrol.xml.page.LevelFunction;
import com.weltero.tpcontrol.xml.page.State;

public abstract class AbstractBargraph extends AbstractComponent {
	// Konstanten:
	private static final String TAG = AbstractBargraph.class.getSimpleName();

	// Membervariablen:
	private int oldX;
	/**
	 * Vertical drag reference point; oldX plays the same role horizontally. Both are set on
	 * ACTION_DOWN and read on later ACTION_MOVE events.
	 */
	private int oldY;

	public AbstractBargraph(Context context, Button xmlButton) {
		super(context, xmlButton);
	}

	@Override
	public boolean onTouchEvent(TouchEvent event) {
		if (!button.isDisabled()) {
			int action = event.getAction();
			// Keyboard: odd level while pressed, even level when released:
			if (KeyboardDispatcher.isKeyboardEvent(this)) {
				// Rounds the state index down to an even level: index 3 or 4 gives 2, so a press
				// sets 3 and a release sets 2; index 1 gives 0.
				final int x = ((getCurrentStateIndex() - 1) / 2) * 2;
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					changeLevelValue(x + 1, true);
					KeyboardDispatcher.getInstance().handleKeyboardEvent(this);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					changeLevelValue(x, true);
					break;
				}
			}
			if (action == MotionEvent.ACTION_DOWN) {
				AppContext.getInstance().getPlayer().beepSingle(false);
			}
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				// User moved Slider:
				switch (button.getLevelFunction()) {
				case ACTIVE:
				case ACTIVE_CENTERING:
					final BargraphSlider bargraphSlider = button.getBargraphSlider();
					final int value;
					if (button.isDirHorBargraph()) {
						// Without a slider the size is 1; otherwise the horizontal case uses the
						// width of handler resource 0 and the vertical case uses the height of
						// resource 2.
						final int sliderWidth = (bargraphSlider == null) ? 1 : ResourceManager.getInstance()
								.getBitmap(Integer.valueOf(bargraphSlider.getHandler().getResources()[0])).getWidth();
						value = scaleXToLevel(event.getX(), sliderWidth);
					} else {
						final int sliderHeight = (bargraphSlider == null) ? 1 : ResourceManager.getInstance()
								.getBitmap(Integer.valueOf(bargraphSlider.getHandler().getResources()[2])).getHeight();
						value = scaleYToLevel(event.getY(), sliderHeight, !button.getRangeInvert());
					}

					// Are we a colorpicker?
					if (ColorPickerManager.isColorPickerLevelActor(this)) {
						ColorPickerManager.getInstance().setValue(button.getLevelCode(), value);
						ColorPickerManager.getInstance().handleColorPickerEvent();
					}

					// No animation is started when the touch maps to the current level.
					if (value != getLevelValue()) {
						LevelManager.getInstance().startAnimation(this, value, false);
					}
					break;
				case DRAG:
				case DRAG_CENTERING:
					// User drags Handler:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (button.isDirHorBargraph()) {
							oldX = (int) event.getX();
						} else {
							oldY = (int) event.getY();
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						int delta = 0;
						// Innerhalb? Dann hochzaehlen:
						final float factor = (float) button.getRangeDragIncrement()
								/ (button.getRangeHigh() - button.getRangeLow() + 1);
						if (button.isDirHorBargraph()) {
							final float actX = event.getX();
							// Moves outside the button's bounds leave delta at 0 and are ignored.
							if (Calc.isInRange(actX, 0, button.getWidth() - 1)) {
								// A level distance of 25 times 0.1 rounds to 3 steps. The
								// reference moves only when a step occurs, so small moves add up
								// until they reach one.
								delta = Math.round((scaleXToLevel(actX) - scaleXToLevel(oldX)) * factor);
								if (delta != 0) {
									oldX = (int) event.getX();
								}
							}
						} else {
							final float actY = event.getY();
							if (Calc.isInRange(actY, 0, button.getHeight() - 1)) {
								delta = Math.round((scaleYToLevel(actY, !button.getRangeInvert()) - scaleYToLevel(oldY,
										!button.getRangeInvert()))
										* factor);
								if (delta != 0) {
									oldY = (int) event.getY();
								}
							}
						}
						if (delta != 0) {
							// The relative step is added to the current level; changeLevelValue
							// trims any overshoot to the range.
							delta = delta + levelValue;
							changeLevelValue(delta, true);
							dispatchLevelEvent(delta);
						}
					}
					break;
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// User released slider (like potentiometer):
				switch (button.getLevelFunction()) {
				case ACTIVE:
					LevelManager.getInstance().stopAnimation(this);
					break;
				case ACTIVE_CENTERING:
				case DRAG_CENTERING:
					LevelManager.getInstance().stopAnimation(this);
					// Midpoint uses integer division: range 0..100 gives 50, range 10..21 gives
					// 15.
					final int value = (button.getRangeHigh() - button.getRangeLow()) / 2 + button.getRangeLow();
					changeLevelValue(value, true);
					dispatchLevelEvent(value);
					break;
				case DRAG:
					break;
				}
			}
			// Feedback runs for every action, including those that changed no level.
			onTouchEventContinue(event, false);
		}
		// The event is reported as handled even when the button is disabled.
		return true;
	}

	@Override
	public boolean onTouchEventContinue(TouchEvent event, boolean secondTimeAfterPassword) {
		if (!button.isDisabled()) {
			// On the second pass after a password prompt, feedback is not repeated.
			if (!secondTimeAfterPassword) {
				// Haptic, Laser etc.
				handleFeedback(event);
			}
		}
		return super.onTouchEventContinue(event, secondTimeAfterPassword);
	}

	@Override
	protected String prepareText(String textOrg) {
		String text = textOrg;
		try {
			// Tokens are replaced in a fixed order, each only if present.
			if (text.contains("$V")) {
				text = text.replaceAll("\\$V", Integer.toString(levelValue));
			}
			if (text.contains("$P") && button.getRangeHigh() != button.getRangeLow()) {
				// Range 0..200 with level 50 gives 25. An empty range would divide by zero, so
				// the $P token is left as it is and the later tokens are still replaced.
				text = text.replaceAll("\\$P", Integer.toString(((levelValue - button.getRangeLow()) * 100 / (button
						.getRangeHigh() - button.getRangeLow()))));
			}
			if (text.contains("$L")) {
				text = text.replaceAll("\\$L", Integer.toString(button.getRangeLow()));
			}
			if (text.contains("$H")) {
				text = text.replaceAll("\\$H", Integer.toString(button.getRangeHigh()));
			}
			if (text.contains("$A")) {
				text = text.replaceAll("\\$A", Integer.toString(levelValue - button.getRangeLow()));
			}
			if (text.contains("$R")) {
				text = text.replaceAll("\\$R", Integer.toString(button.getRangeHigh() - button.getRangeLow()));
			}
			if (text.contains("$$")) {
				// In the replacement string, "\\$" yields a literal dollar sign, so "$$" becomes
				// "$".
				text = text.replaceAll("\\$\\$", "\\$");
			}
			if (text.contains("$S")) {
				// A plain BARGRAPH always shows 1 here; other types show their state index.
				text = text.replaceAll("\\$S", Integer.toString(button.getType() == ButtonType.BARGRAPH ? 1
						: getCurrentStateIndex()));
			}
		} catch (ArithmeticException ce) {
		}
		return text;
	}

	/**
	 * Will change all parts of the button to the new level value.
	 * 
	 * @param value
	 *            the new level, trimmed to the level range
	 * @param sendToServer
	 *            whether the level is also sent to the server
	 */
	@Override
	public void changeLevelValue(int value, boolean sendToServer) {
		try {
			// Trimming comes first, so out-of-range input is clamped before the comparison. An
			// unchanged value skips the repaint but is still sent when sendToServer is true.
			value = trimToLevelRange(value);
			if (levelValue != value) {
				levelValue = value;
				changeLevelValueExtra(value);
				postInvalidate();
			}
			if (sendToServer) {
				sendLevelToNL(value);
			}
		} catch (Exception e) {
			// Failures are only printed; callers carry on as if the change succeeded.
			e.printStackTrace();
		}
	}

	/**
	 * Called from changeLevelValue.
	 * 
	 * @param value
	 *            the new level
	 * @throws Exception
	 */
	protected void changeLevelValueExtra(int value) throws Exception {
		// Wenn im Text $V und/oder $P enthalten ist, dann die nächsten Anzeigen
		// vorbereiten, da bei aktivem Bargraph sonst nie neue Anzeigen
		// gezeichnet werden.
		for (final State state : button.getStates()) {
			final String textOriginal = state.getText();
			// States whose text contains neither token keep their painted flag.
			if (textOriginal != null && ((textOriginal.indexOf("$V") >= 0) || (textOriginal.indexOf("$P") >= 0))) {
				state.setPainted(false);
			}
		}
	}
}
