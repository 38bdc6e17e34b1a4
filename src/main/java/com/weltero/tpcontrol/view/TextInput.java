/*
 * Touch-panel text field whose typed text lives in a StringBuilder mirrored into the button's
 * first state, with a cursor index into that text moved by keyboard control codes. A touch makes
 * it the active input in TextInputManager, and setActive starts a blink loop that toggles the
 * cursor every 500 ms while focused. The cursor is placed using the InputTextLayout that
 * onDrawText last built. sendExit and sendAbort send the text, or an abort word, over the NetLinx
 * network behind a name-based prefix and then empty the field.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.KeyboardDispatcher;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.font.FontManager;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.textinput.TextInputManager;
import com.weltero.tpcontrol.view.texteffect.AbstractTextEffect;
import com.weltero.tpcontrol.view.texteffect.InputTextLayout;
import com.weltero.tpcontrol.xml.draw.BorderDescriber;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.State;

public class TextInput extends AbstractComponent implements ViewElement {

	private static final String TAG = TextInput.class.getSimpleName();

	private StringBuilder builder = new StringBuilder();

	private int cursorPosition = 0;

	private boolean focus = false;

	private boolean showCursor = false;

	private CursorAnimation cursorAnimation = null;

	private Bitmap cursorBitmap = null;

	private InputTextLayout textLayout = null;

	public TextInput(Context context, Button button) {
		super(context, button);
		State textState = getTextState();
		// Starts with the stored text and the cursor at its end; for example, text "abc" gives
		// cursorPosition 3.
		if (textState.getText() != null) {
			builder.append(textState.getText());
			cursorPosition = textState.getText().length();
		}

		setBackgroundColor(Color.TRANSPARENT);

		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setDither(false);

		paint.setColor(textState.getTextColor());

		// Forces the button onto keyboard port 0 and, unless its address code already names a text
		// area, onto the single-line text-area code.
		this.button.setAddressPort(KeyboardDispatcher.PORT_0);
		if (!KeyboardDispatcher.isTextAreaAddressCode(button.getAddressCode())) {
			this.button.setAddressCode(KeyboardDispatcher.kTextAreaSingleLine);
		}

	}

	/**
	 * A disabled field ignores the touch but still returns true, so the event counts as consumed.
	 * A press gives a double beep, and the field becomes the active input before the shared touch
	 * handling runs.
	 */
	@Override
	public boolean onTouchEvent(TouchEvent event) {
		if (!button.isDisabled()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				AppContext.getInstance().getPlayer().beepDouble(false);
			}

			TextInputManager.getInstance().setActiveTextInput(this);
			onTouchEventContinue(event, false);
		}
		return true;
	}

	@Override
	public boolean onTouchEventContinue(TouchEvent event,
			boolean fromPassword) {
		// Press feedback is skipped when the call comes from the password path.
		if (!button.isDisabled() && !fromPassword) {
			handleFeedback(event);
		}
		return super.onTouchEventContinue(event, fromPassword);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = drawCurrentState();
		canvas.drawBitmap(bitmap, 0, 0, paint);
		onDrawCursor(canvas);
	}

	@Override
	public void changeLevelValue(int levelNum, boolean incremental) {
	}

	@Override
	public void onDrawText(Canvas canvas) {

		// The text always comes from state 0, while color and borders come from the current state,
		// which is state 1 while focused.
		State currState = getCurrentState();
		State textState = getTextState();
		String text = textState.getText() != null ? textState.getText() : "";

		FontManager.loadFont(paint, textState.getFontIndex());

		BorderDescriber borderDescriber = currState.getBorderDescriber();
		int left = borderDescriber.getTextLeft();
		int top = borderDescriber.getTextTop();
		int right = borderDescriber.getTextRight();
		int bottom = borderDescriber.getTextBottom();

		// Border insets form the text box; for example, a 200x50 canvas with all insets 5 gives
		// Rect(5, 5, 195, 45).
		Rect rect = new Rect(left, top, canvas.getWidth() - right,
				canvas.getHeight() - bottom);

		Bitmap bitmap = null;

		Canvas c;
		// With a text effect, the text is first drawn into an offscreen bitmap so that the effect
		// can be applied before the result is drawn onto the canvas.
		if (textState.getTextEffect() != null) {
			bitmap = ResourceManager.getInstance().createBitmap(
					canvas.getWidth(), canvas.getHeight());
			c = new Canvas(bitmap);
		} else {
			c = canvas;
		}

		paint.setColor(currState.getTextColor());

		textLayout = new InputTextLayout(text, button.isMultiLine(), rect,
				paint);

		// If the state text was changed elsewhere, the builder is resynced and the cursor moves to
		// the end; for example, the state holding "hello" while the builder holds "he" gives
		// cursorPosition 5.
		if (!builder.toString().equals(text)) {
			cursorPosition = text.length();
			builder.setLength(0);
			builder.append(text);
		}

		textLayout.setCursorPosition(cursorPosition);
		textLayout.draw(c);

		if (textState.getTextEffect() != null) {
			AbstractTextEffect.drawEffect(bitmap, textState.getTextEffect(),
					currState.getTextEffectColor());
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
	}

	private void onDrawCursor(Canvas canvas) {
		// The cursor is drawn only while focused and on the visible half of the blink, as a cached
		// underscore bitmap at the layout's cursor point.
		if (focus && showCursor) {
			textLayout.setCursorPosition(cursorPosition);
			InputTextLayout.Cursor cursor = textLayout.getCursor(true);
			if (cursor != null) {
				canvas.drawBitmap(getCursorBitmap(), cursor.x, cursor.y, paint);
			}
		}
	}

	/**
	 * Built once and cached, with the width of "_" and the height of one line from the current
	 * layout. The baseline is moved down by the negated font top so that the glyph lies inside the
	 * bitmap. Later font changes do not rebuild it.
	 */
	private Bitmap getCursorBitmap() {
		if (cursorBitmap == null) {
			int w = (int) paint.measureText("_");
			int h = (int) textLayout.getTextLineHeight();
			cursorBitmap = ResourceManager.getInstance().createBitmap(w, h,
					Bitmap.Config.ALPHA_8);
			Canvas canvas = new Canvas(cursorBitmap);
			canvas.drawText("_", 0, -paint.getFontMetrics().top, paint);
		}
		return cursorBitmap;
	}

	@Override
	public State getCurrentState() {
		// Expects the button to have at least two states: index 1 while focused, index 0
		// otherwise.
		return button.getStates().get(focus ? 1 : 0);
	}

	State getTextState() {
		return button.getStates().get(0);
	}

	/**
	 * Activation creates the blink runnable once and runs its first tick at once unless it is
	 * already looping. Deactivation only clears focus, and the loop stops itself at its next tick.
	 * Marking the state unpainted makes it redraw.
	 */
	public void setActive(boolean active) {
		focus = active;
		if (active) {
			if (cursorAnimation == null) {
				cursorAnimation = new CursorAnimation();
			}
			if (!cursorAnimation.running) {
				cursorAnimation.run();
			}
		}
		getCurrentState().setPainted(false);
		postInvalidate();
	}

	/**
	 * Inserts at the cursor and moves the cursor past the insert: "ac" with cursor 1 plus "b"
	 * gives "abc" with cursor 2. Updating the state text keeps onDrawText's resync check from
	 * resetting the cursor.
	 */
	public void insertText(String text) {
		builder.insert(cursorPosition, text);
		cursorPosition += text.length();
		getTextState().setText(builder.toString());
		invalidateStates();
		postInvalidate();
	}

	/**
	 * A null state text is read by onDrawText as an empty string.
	 */
	public void clear() {
		builder.setLength(0);
		getTextState().setText(null);
		cursorPosition = 0;
		invalidateStates();
		postInvalidate();
	}

	/**
	 * Horizontal moves clamp the cursor to [0, length]. Up, Down, Home, End and Delete need a
	 * cursor from a layout built by an earlier draw, and do nothing without one. Enter inserts a
	 * newline only on multi-line buttons.
	 */
	public void controlAction(Short controlCode) {
		getCurrentState().setPainted(false);
		InputTextLayout.Cursor cursor = null;
		if (textLayout != null) {
			cursor = textLayout.getCursor();
		}
		switch (controlCode) {
		case KeyboardDispatcher.kLeftArrow: // <
			cursorPosition--;
			if (cursorPosition < 0) {
				cursorPosition = 0;
			}
			break;
		case KeyboardDispatcher.kRightArrow: // >
			cursorPosition++;
			int l = builder.length();
			if (cursorPosition > l) {
				cursorPosition = l;
			}
			break;
		case KeyboardDispatcher.kUpArrow: // ^
			if (cursor != null) {
				cursorPosition = cursor.getCursorPositionPrevLine();
			}
			break;
		case KeyboardDispatcher.kDownArrow: // v
			if (cursor != null) {
				cursorPosition = cursor.getCursorPositionNextLine();
			}
			break;
		case KeyboardDispatcher.kEnter: // Enter\Return
			if (button.isMultiLine()) {
				insertText("\n");
			}
			break;
		case KeyboardDispatcher.kBackSpace:
			if (cursorPosition > 0) {
				cursorPosition--;
				// Removes the character before the cursor: "abc" with cursor 2 becomes "ac" with
				// cursor 1.
				builder.delete(cursorPosition, cursorPosition + 1);
				getTextState().setText(builder.toString());
				invalidateStates();
			}
			break;
		case KeyboardDispatcher.kDelete:
			if (cursor != null && cursorPosition < builder.length()) {
				// Removes the character at the cursor and leaves the cursor where it is.
				builder.delete(cursorPosition, cursorPosition + 1);
				getTextState().setText(builder.toString());
				invalidateStates();
			}
			break;
		case KeyboardDispatcher.kEnd:
			if (cursor != null) {
				cursorPosition = cursor.getCursorEndPosition();
			}
			break;
		case KeyboardDispatcher.kHome:
			if (cursor != null) {
				cursorPosition = cursor.getCursorStartPosition();
			}
			break;
		}
	}

	/**
	 * Each tick flips showCursor, requests a redraw and reschedules itself 500 ms later on the app
	 * handler while focused. The first tick after focus is lost clears running, so that setActive
	 * can start the loop again.
	 */
	private class CursorAnimation implements Runnable {

		boolean running;

		@Override
		public void run() {
			if (focus) {
				running = true;
				if (showCursor) {
					showCursor = false;
				} else {
					showCursor = true;
				}
				TextInput.this.postInvalidate();
				if (AppContext.getInstance().getHandler() != null)
					AppContext.getInstance().getHandler()
							.postDelayed(CursorAnimation.this, 500);
			} else {
				running = false;
			}
		}
	}

	@Override
	public void deactivate() {
		focus = false;
		super.deactivate();
	}

	@Override
	protected boolean isChameleonImageApplicable() {
		return false;
	}

	@Override
	public void runAnimation(Event event) {
	}

	/**
	 * Uses the button name, or "KEYB-" when there is none, and always ends in a dash; for example,
	 * the name "PASS" gives "PASS-".
	 */
	private String getPrefix() {
		String p = button.getName();
		if (p == null) {
			p = "KEYB-";
		}
		if (!p.endsWith("-")) {
			p += "-";
		}
		return p;
	}

	/**
	 * Sends the prefix plus "ABORT" as a string package; the field is emptied whether or not
	 * sending throws.
	 */
	public void sendAbort() {
		try {
			String s = getPrefix() + "ABORT";
			byte[] pkg = NetLinxNetworkManager.getInstance()
					.getPackageFactory()
					.createString((short) 1, s);
			NetLinxNetworkManager.getInstance().sendPackage(pkg);
			clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		clear();
	}

	/**
	 * Sends the prefix plus the current text, for example "KEYB-hello", then empties the field
	 * whether or not sending throws.
	 */
	public void sendExit() {
		try {
			String s = getPrefix() + builder.toString();
			byte[] pkg = NetLinxNetworkManager.getInstance()
					.getPackageFactory()
					.createString((short) 1, s);
			NetLinxNetworkManager.getInstance().sendPackage(pkg);
			clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		clear();
	}
}
