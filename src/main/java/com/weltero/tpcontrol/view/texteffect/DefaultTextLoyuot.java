/*
 * Draws a single line of text inside a rectangle, clipped to it, with an optional underscore
 * cursor. The line is placed vertically and horizontally by a justification. The canvas clip is
 * saved and restored around each draw. An AUTO justification is resolved on the first draw and
 * stored in the field, so later draws reuse that choice.
 */
package com.weltero.tpcontrol.view.texteffect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.weltero.tpcontrol.xml.page.State;

public class DefaultTextLoyuot {
	private final String text;
	private final Rect rect;
	/**
	 * Not final because draw replaces AUTO with the resolved justification.
	 */
	private State.Justification justification;
	private final Paint paint;
	private final Integer cursorPosition;

	public DefaultTextLoyuot(String text, Rect rect,
			State.Justification justification, Paint paint,
			Integer cursorPosition) {
		this.text = text;
		this.rect = rect;
		this.justification = justification;
		this.paint = paint;
		this.cursorPosition = cursorPosition;
	}

	public void draw(Canvas c) {
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rect);
		int w = rect.width();
		int h = rect.height();
		// Font top is negative, so the line height is the distance above the baseline plus the
		// descent plus the leading.
		float lineHeight = -paint.getFontMetrics().top + paint.getFontMetrics().bottom + paint.getFontMetrics().leading;
		// y is the baseline, so the tallest glyphs start at rect.top; TOP justifications leave it
		// there.
		float x = 0, y = -paint.getFontMetrics().top + rect.top;
		float size = paint.measureText(text), cursorOffset = 0;
		// Text narrower than the rect is left-aligned. Wider text is right-aligned, so its end
		// stays visible and its beginning is clipped.
		if (justification == State.Justification.AUTO) {
			if (size < rect.width()) {
				justification = State.Justification.CENTER_LEFT;
			} else {
				justification = State.Justification.CENTER_RIGHT;
			}
		}
		// cursorPosition must lie in 0..text.length(). cursorOffset becomes the width of the
		// characters before it.
		if (cursorPosition != null) {
			float widths[] = new float[text.length()];
			paint.getTextWidths(text, widths);
			for (int i = 0; i < cursorPosition; i++) {
				cursorOffset += widths[i];
			}
		}
		if (justification == State.Justification.CENTER_LEFT
				|| justification == State.Justification.CENTER_MIDDLE
				|| justification == State.Justification.CENTER_RIGHT) {
			// For example, a rect height of 40 with a line height of 20 moves the baseline down by
			// 10.
			y += (h - lineHeight) / 2;
		} else if (justification == State.Justification.BOTTOM_LEFT
				|| justification == State.Justification.BOTTOM_MIDDLE
				|| justification == State.Justification.BOTTOM_RIGHT) {
			y += h - lineHeight;
		}
		// x is relative to rect.left; left-aligned justifications keep x at 0.
		if (justification == State.Justification.TOP_MIDDLE
				|| justification == State.Justification.CENTER_MIDDLE
				|| justification == State.Justification.BOTTOM_MIDDLE) {
			x = (w - size) / 2;
		} else if (justification == State.Justification.TOP_RIGHT
				|| justification == State.Justification.CENTER_RIGHT
				|| justification == State.Justification.BOTTOM_RIGHT) {
			x = w - size;
		}

		c.drawText(text, rect.left + x, y, paint);
		if (cursorPosition != null) {
			// The underscore is drawn at the width of the characters before the cursor.
			c.drawText("_", rect.left + x + cursorOffset, y, paint);
		}
		c.restore();
	}

}
