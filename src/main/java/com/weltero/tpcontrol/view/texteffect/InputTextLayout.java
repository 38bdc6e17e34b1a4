/*
 * Lays out input text inside a fixed rectangle and locates a text cursor in it. The constructor
 * stores each line as a start/end index pair into the original string, splitting at '\n' only when
 * multiLine is set. draw renders those ranges one line height apart, and getCursor maps the
 * position given to setCursorPosition onto a line and a pixel point. draw scrolls to keep the
 * cursor visible only once a position has been set.
 */
package com.weltero.tpcontrol.view.texteffect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class InputTextLayout
{
	private final String text;
	private final List<StringDescriber> textList = new ArrayList<InputTextLayout.StringDescriber>();

	private final Paint paint;
	private final Rect rect;
	private final float lineHeight;
	private final float cursorWidth;
	private Integer cursorPosition;

	public InputTextLayout(String text, boolean multiLine, Rect rect, Paint paint)
	{
		this.text = text;
		this.rect = rect;
		this.paint = paint;
		// Line pitch: ascent (top is negative) plus descent plus leading.
		lineHeight = -paint.getFontMetrics().top + paint.getFontMetrics().bottom + paint.getFontMetrics().leading;
		// Space kept free for the cursor when deciding whether it fits.
		cursorWidth = paint.measureText("_");

		if (multiLine)
		{
			char[] textArray = text.toCharArray();
			int start = 0;
			int sizeArray = textArray.length;

			// Example: "ab\ncd" gives [0,2] and [3,5], and "ab\n" gives [0,2] and an empty [3,3].
			// Empty text gives no lines, so draw draws nothing and getCursor returns null.
			for (int i = 0; i < sizeArray; i++)
			{
				if (textArray[i] == '\n')
				{
					// new line detected, create new string object
					StringDescriber sd = new StringDescriber();
					sd.start = start;
					sd.end = i;
					textList.add(sd);
					start = i + 1;
				}
				if (i == sizeArray - 1)
				{
					// add last line, empty when the text ends with a new line
					StringDescriber sd = new StringDescriber();
					if (start <= i)
					{
						sd.start = start;
						sd.end = i + 1;
					}
					else
					{
						sd.start = i + 1;
						sd.end = i + 1;
					}
					textList.add(sd);
				}
			}
		}
		else
		{
			StringDescriber sd = new StringDescriber();
			sd.start = 0;
			sd.end = text.length();
			textList.add(sd);
		}
	}

	private static class StringDescriber
	{
		int start;
		int end;

		/**
		 * Both ends are inclusive, so the position just after a line's last character belongs to
		 * that line. Ranges never overlap because the next line starts past the '\n'.
		 */
		boolean isRange(int charPosition)
		{
			return start <= charPosition && end >= charPosition;
		}
	}

	public void draw(Canvas canvas)
	{
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(rect);

		int w = rect.width(), h = rect.height();
		float x = rect.left;
		float y = -paint.getFontMetrics().top + rect.top;

		// handle justify
		if (cursorPosition != null)
		{
			Cursor cursor = getCursor();
			if (cursor != null)
			{
				// Shifts the text left so the cursor box ends at the right edge; e.g. left 0,
				// width 100, cursor.x 120 and cursorWidth 10 give x = -30.
				if (cursor.x + cursorWidth > rect.right)
				{
					x = rect.left - (cursor.x - rect.left + cursorWidth) + w;
				}
				// Moves the first baseline up so the cursor line's descent ends exactly at
				// rect.bottom.
				if (cursor.y + lineHeight > rect.bottom)
				{
					y = rect.top - (cursor.y - rect.top + paint.getFontMetrics().bottom) + h;
				}
			}
		}

		for (StringDescriber sd : textList)
		{
			canvas.drawText(text, sd.start, sd.end, x, y, paint);
			y += lineHeight;
		}

		canvas.restore();
	}

	public void setCursorPosition(Integer cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	public Cursor getCursor()
	{
		return getCursor(false);
	}

	public Cursor getCursor(boolean handleJustification)
	{
		Cursor cursor = null;
		float y = rect.top;
		int size = textList.size();
		int i = 0;
		while (i < size)
		{
			StringDescriber sd = textList.get(i);

			// The first line whose range holds the position wins; the last line also takes any
			// position beyond its end.
			if (sd.isRange(cursorPosition) || sd.start <= cursorPosition && i == size - 1)
			{
				cursor = new Cursor();
				cursor.y = y;

				if (handleJustification && cursor.y + lineHeight > rect.bottom)
				{
					cursor.y = rect.bottom - lineHeight;
				}

				if (sd.start == sd.end)
				{
					cursor.x = rect.left;
				}
				else
				{
					cursor.x = paint.measureText(text, sd.start, cursorPosition) + rect.left;
				}

				if (handleJustification && cursor.x + cursorWidth > rect.right)
				{
					cursor.x = rect.right - cursorWidth;
				}

				// Column within the line, kept by the Cursor when moving to another line.
				cursor.position = cursorPosition - sd.start;
				cursor.curr = sd;
				if (i > 0)
				{
					cursor.prev = textList.get(i - 1);
				}
				if (i + 1 < size)
				{
					cursor.next = textList.get(i + 1);
				}
				break;
			}

			y += lineHeight;
			i++;
		}
		return cursor;
	}

	public float getTextLineHeight()
	{
		return lineHeight;
	}

	public class Cursor
	{
		private StringDescriber curr;
		private StringDescriber prev;
		private StringDescriber next;
		public float x;
		public float y;
		public int position;

		public int getCursorStartPosition()
		{
			return curr.start;
		}

		public int getCursorEndPosition()
		{
			return curr.end;
		}

		/**
		 * Same column on the previous line, clamped into its range; e.g. column 4 with a previous
		 * line [0,2] gives 2. Without a previous line the current position is returned.
		 */
		public int getCursorPositionPrevLine()
		{
			int p = cursorPosition;
			if (prev != null)
			{
				p = prev.start + position;
				if (prev.end < p)
				{
					p = prev.end;
				}
				if (prev.start > p)
				{
					p = prev.start;
				}
			}
			return p;
		}

		public int getCursorPositionNextLine()
		{
			int p = cursorPosition;
			if (next != null)
			{
				p = next.start + position;
				if (next.end < p)
				{
					p = next.end;
				}
				if (next.start > p)
				{
					p = next.start;
				}
			}
			return p;
		}
	}
}
