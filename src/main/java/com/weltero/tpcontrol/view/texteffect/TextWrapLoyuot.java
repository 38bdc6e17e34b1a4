/*
 * Word-wraps a string to the width of a rectangle and draws the lines inside it with one of nine
 * justifications. The constructor measures every character once with the paint. It then splits the
 * text at '\n' and wherever the collected width overflows, preferring the last space, tab, comma,
 * period or hyphen as the break point. draw clips to the rectangle, places the block at the top,
 * vertical center or bottom, and aligns each line left, middle or right. Line breaks are fixed at
 * construction, while draw reads the paint and rect each time.
 */
package com.weltero.tpcontrol.view.texteffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.xml.page.State;

import java.util.ArrayList;
import java.util.List;

public class TextWrapLoyuot
{
	private List<String> lines = new ArrayList<String>();
	private State.Justification justification;

	private float[] widths = null;

	private final Paint paint;
	private final Rect rect;

	private TextWrapLoyuot(char[] text, int index, int count, Rect rect, State.Justification j, Paint paint, Integer cursorPosition)
	{
		this.rect = rect;
		this.paint = paint;
		justification = j;
		widths = new float[count];
		paint.getTextWidths(text, index, count, widths);
		// tocken marks where the current line may be cut; sizeAfterTocken is the width of the
		// characters after it, which becomes the starting width of the next line after a cut.
		int tocken = index;
		int start = index;
		int end = index + count;
		float lineSize = 0;
		float sizeAfterTocken = 0;
		float width = rect.width();
		for (int i = start; i < end; i++)
		{
			// handle new line by return character
			if (text[i] == '\n')
			{
				tocken = i;
				lines.add(new String(text, start, tocken - start));
				start = tocken + 1;
				lineSize = 0;
				sizeAfterTocken = 0;
				continue;
			}

			// handle auto wrap
			if (width < lineSize)
			{
				// check start
				if (tocken <= start)
				{
					tocken = i;
					sizeAfterTocken = 0;
				}

				// cut to end if token not found
				if (tocken > end)
				{
					tocken = end;
				}

				lines.add(new String(text, start, tocken - start));
				start = tocken;
				lineSize = sizeAfterTocken;
			}

			// detect tocken, whereby the new line start
			switch (text[i])
			{
				// Space and tab cut before the character, so it starts the next line; comma,
				// period and hyphen cut after it, so it stays on the current line.
				case ' ':
					tocken = i;
					sizeAfterTocken = 0;
					break;
				case ',':
					tocken = i + 1;
					sizeAfterTocken = 0;
					break;
				case '.':
					tocken = i + 1;
					sizeAfterTocken = 0;
					break;
				case '-':
					tocken = i + 1;
					sizeAfterTocken = 0;
					break;
				case '\t':
					tocken = i;
					sizeAfterTocken = 0;
					break;
			}
			sizeAfterTocken += widths[i];
			lineSize += widths[i];
		}

		// The remainder is always added, so empty text or text ending in '\n' yields a trailing
		// empty line.
		lines.add(new String(text, start, end - start));
	}

	public TextWrapLoyuot(String text, Rect rect, State.Justification j, Paint paint)
	{
		this(text.toCharArray(), 0, text.length(), rect, j, paint, null);
	}

	public void draw(Canvas canvas)
	{
		int w = rect.width(), h = rect.height();
		float l = -paint.getFontMetrics().top + paint.getFontMetrics().bottom + paint.getFontMetrics().leading;

		// The save/restore pair limits the clip to this call.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(rect);
		String str;
		if (justification == State.Justification.TOP_LEFT || justification == State.Justification.TOP_MIDDLE
		        || justification == State.Justification.TOP_RIGHT)
		{
			float baseline = -paint.getFontMetrics().top + rect.top;
			for (int i = 0; i < lines.size(); i++)
			{

				str = lines.get(i);
				// horizontal justification
				if (justification == State.Justification.TOP_MIDDLE || justification == State.Justification.CENTER_MIDDLE
				        || justification == State.Justification.BOTTOM_MIDDLE)
				{
					// Middle offsets by half the free width, right by the whole free width; a line
					// wider than the rect gets a negative offset and spills past the edges.
					float size = paint.measureText(str);
					float x = (w - size) / 2;
					canvas.drawText(str, rect.left + x, baseline, paint);
				}
				else if (justification == State.Justification.TOP_RIGHT || justification == State.Justification.CENTER_RIGHT
				        || justification == State.Justification.BOTTOM_RIGHT)
				{
					float size = paint.measureText(str);
					float x = w - size;
					canvas.drawText(str, rect.left + x, baseline, paint);
				}
				else
				{
					canvas.drawText(str, rect.left, baseline, paint);
				}

				// The check follows the drawing, so the line whose baseline first reaches the
				// bottom is still drawn, partly clipped.
				if (baseline >= rect.bottom)
				{
					break;
				}
				baseline += -paint.getFontMetrics().top + paint.getFontMetrics().bottom + paint.getFontMetrics().leading;
			}
		}
		else if (justification == State.Justification.CENTER_LEFT || justification == State.Justification.CENTER_MIDDLE
		        || justification == State.Justification.CENTER_RIGHT)
		{
			// Total block height; if it fits, the block moves down by half the free space.
			float textHeight = lines.size() * l;
			if (textHeight < h)
			{
				float baseline = -paint.getFontMetrics().top + rect.top;
				baseline += (rect.height() - textHeight) / 2;
				for (int i = 0; i < lines.size(); i++)
				{
					str = lines.get(i);
					// horizontal justification
					if (justification == State.Justification.TOP_MIDDLE || justification == State.Justification.CENTER_MIDDLE
					        || justification == State.Justification.BOTTOM_MIDDLE)
					{
						float size = paint.measureText(str);
						float x = (w - size) / 2;
						canvas.drawText(str, rect.left + x, baseline, paint);
					}
					else if (justification == State.Justification.TOP_RIGHT || justification == State.Justification.CENTER_RIGHT
					        || justification == State.Justification.BOTTOM_RIGHT)
					{
						float size = paint.measureText(str);
						float x = w - size;
						canvas.drawText(str, rect.left + x, baseline, paint);
					}
					else
					{
						canvas.drawText(str, rect.left, baseline, paint);
					}

					if (baseline >= rect.bottom)
					{
						break;
					}
					baseline += l;
				}
			}
			else
			{
				// text is higher than the rect: render it off-screen and draw its vertical center
				Bitmap bitmap = ResourceManager.getInstance().createBitmap(w, (int) textHeight);
				Canvas c = new Canvas(bitmap);

				float baseline = -paint.getFontMetrics().top;
				for (int i = 0; i < lines.size(); i++)
				{
					str = lines.get(i);
					// horizontal justification
					if (justification == State.Justification.TOP_MIDDLE || justification == State.Justification.CENTER_MIDDLE
					        || justification == State.Justification.BOTTOM_MIDDLE)
					{
						float size = paint.measureText(str);
						float x = (w - size) / 2;
						c.drawText(str, x, baseline, paint);
					}
					else if (justification == State.Justification.TOP_RIGHT || justification == State.Justification.CENTER_RIGHT
					        || justification == State.Justification.BOTTOM_RIGHT)
					{
						float size = paint.measureText(str);
						float x = w - size;
						c.drawText(str, x, baseline, paint);
					}
					else
					{
						c.drawText(str, 0, baseline, paint);
					}

					if (baseline >= textHeight)
					{
						break;
					}
					baseline += l;
				}
				Rect dst = rect;
				// Example: textHeight 300 and rect height 100 give _h 100, so bitmap rows 100 to
				// 200 are copied into the rect, cutting off equal parts above and below.
				float _h = (textHeight - dst.height()) / 2;
				Rect src = new Rect(0, (int) _h, bitmap.getWidth(), (int) (dst.height() + _h));
				canvas.drawBitmap(bitmap, src, dst, paint);
			}
		}
		else if (justification == State.Justification.BOTTOM_LEFT || justification == State.Justification.BOTTOM_MIDDLE
		        || justification == State.Justification.BOTTOM_RIGHT)
		{
			// Lines are placed from the last one upward, the last line's descent touching
			// rect.bottom; the loop stops after drawing a line whose baseline reaches rect.top.
			float baseline = rect.bottom - paint.getFontMetrics().bottom;
			for (int i = lines.size() - 1; i >= 0; i--)
			{
				str = lines.get(i);
				// horizontal justification
				if (justification == State.Justification.TOP_MIDDLE || justification == State.Justification.CENTER_MIDDLE
				        || justification == State.Justification.BOTTOM_MIDDLE)
				{
					float size = paint.measureText(str);
					float x = (w - size) / 2;
					canvas.drawText(str, rect.left + x, baseline, paint);
				}
				else if (justification == State.Justification.TOP_RIGHT || justification == State.Justification.CENTER_RIGHT
				        || justification == State.Justification.BOTTOM_RIGHT)
				{
					float size = paint.measureText(str);
					float x = w - size;
					canvas.drawText(str, rect.left + x, baseline, paint);
				}
				else
				{
					canvas.drawText(str, rect.left, baseline, paint);
				}

				if (baseline <= rect.top)
				{
					break;
				}
				baseline -= l;
			}
		}
		else
		{
			// Any other justification, including null, draws left-aligned from the top. Here the
			// bottom check comes after advancing, so a line whose baseline would fall below
			// rect.bottom is not drawn.
			float baseline = -paint.getFontMetrics().top + rect.top;
			for (int i = 0; i < lines.size(); i++)
			{
				str = lines.get(i);
				canvas.drawText(str, rect.left, baseline, paint);
				baseline += -paint.getFontMetrics().top + paint.getFontMetrics().bottom + paint.getFontMetrics().leading;
				if (baseline > rect.bottom)
				{
					break;
				}
			}
		}
		canvas.restore();
	}
}
