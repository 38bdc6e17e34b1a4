/*
 * Renders a State's text into an off-screen bitmap and draws it onto a target canvas, optionally
 * with a pixel-map effect behind the glyphs. drawText fills missing paint, justification, wrap and
 * text from the State. It reserves the border's text insets unless the justification is ABSOLUTE,
 * picks a layout width, and aligns a StaticLayout by justification. It then draws the bitmap at
 * the inset offset. drawEffect stamps the effect's pixel map around every non-transparent pixel
 * into a second bitmap, with createMask keeping the higher alpha. It then lays the text over that
 * result and draws the combination back onto the input bitmap.
 */
package com.weltero.tpcontrol.view.texteffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.font.FontManager;
import com.weltero.tpcontrol.view.AbstractElementHelper;
import com.weltero.tpcontrol.xml.draw.BorderDescriber;
import com.weltero.tpcontrol.xml.page.State;

public class AbstractTextEffect {
	/**
	 * Pixel offsets. MAGIC_TOP shifts effect placement and top-aligned text, MAGIC_BOTTOM and
	 * MAGIC_RIGHT pad bottom- and right-aligned text, and MAGIC_LEFT indents left-aligned text.
	 */
	private static final int MAGIC_TOP = 1;
	private static final int MAGIC_BOTTOM = 3;
	private static final int MAGIC_LEFT = 4;
	private static final int MAGIC_RIGHT = 5;

	public static void drawEffect(Bitmap button, TextEffect effect, int color) {
		Bitmap bitmapDst = ResourceManager.getInstance().createBitmap(
				button.getWidth(), button.getHeight(), button.getConfig());
		Canvas canvasDst = new Canvas(bitmapDst);
		Canvas canvasSrc = new Canvas(button);
		// One row buffer, reused for every line of the source bitmap.
		int[] srcPixelsEl = new int[button.getWidth()];
		for (int lines = 0; lines < button.getHeight(); lines++) {
			button.getPixels(srcPixelsEl, 0, button.getWidth(), 0, lines,
					button.getWidth(), 1);
			for (int pixel = 0; pixel < srcPixelsEl.length; pixel++) {
				if (srcPixelsEl[pixel] != 0) {
					// Top-left corner of the effect area around this pixel. For example, pixel 10
					// with effect start X 2 gives startX 9.
					int startX = pixel - effect.getStartX() + MAGIC_TOP;
					int startY = lines - effect.getStartY() + MAGIC_TOP;
					// The whole effect area fits inside the bitmap, so it is merged in one block
					// at full size.
					if ((startX >= 0)
							&& (startY >= 0)
							&& (pixel - effect.getStartX() + effect.getWidth() < button
									.getWidth())
							&& (lines - effect.getStartY() + effect.getHeight() < button
									.getHeight())) {
						int[] extractPixels = new int[effect.getWidth()
								* effect.getHeight()];
						bitmapDst.getPixels(extractPixels, 0,
								effect.getWidth(), startX, startY,
								effect.getWidth(), effect.getHeight());
						int[] pixelsMask = createMask(effect, extractPixels,
								effect.getPixelMap(), color, startX, startY,
								effect.getWidth(), effect.getHeight());
						bitmapDst.setPixels(pixelsMask, 0, effect.getWidth(),
								startX, startY, effect.getWidth(),
								effect.getHeight());
					} else {
						// The effect area crosses the bitmap edge: clip it
						int width;
						int height;
						int x;
						int y;
						// Clipping at the left drops the columns before 0. For example, pixel 0,
						// effect start X 2 and width 5 give startX -1, so x = 0 and width = 4.
						if (startX <= 0) {
							x = 0;
							width = pixel - effect.getStartX() + MAGIC_TOP
									+ effect.getWidth();
						} else {
							x = startX;
							if (pixel - effect.getStartX() + effect.getWidth() < button
									.getWidth()) {
								width = effect.getWidth();
							} else {
								width = button.getWidth() - x;
							}
						}
						if (startY <= 0) {
							y = 0;
							height = lines - effect.getStartY() + MAGIC_TOP
									+ effect.getHeight();
						} else {
							y = startY;
							if (lines - effect.getStartY() + effect.getHeight() < button
									.getHeight()) {
								height = effect.getHeight();
							} else {
								height = button.getHeight() - y;
							}
						}
						// An empty clipped area is skipped.
						int[] extractPixels = new int[width * height];
						if (extractPixels.length > 0) {
							bitmapDst.getPixels(extractPixels, 0, width, x, y,
									width, height);
							int[] pixelsMask = createMask(effect, extractPixels,
									effect.getPixelMap(), color, x, y, width,
									height);
							bitmapDst.setPixels(pixelsMask, 0, width, x, y,
									width, height);
						}
					}
				}
			}
		}
		// The text is drawn over the effect so the glyphs stay on top; the combined bitmap then
		// goes back onto the input.
		canvasDst.drawBitmap(button, new Matrix(), null);
		canvasSrc.drawBitmap(bitmapDst, new Matrix(), null);
	}

	/**
	 * Despite the names, src is the region read from the destination bitmap and dst is the
	 * effect's pixel map. Matching map entries are gathered into temp, then merged into src in
	 * place.
	 */
	private static int[] createMask(TextEffect effect, int src[], int dst[],
			int color, int x, int y, int width, int height) {
		// Keeps the low 24 RGB bits and clears the top byte, e.g. 0xFF123456
		// becomes 0x00123456.
		int cl = color & 0x00FFFFFF;
		int[] temp = new int[src.length];
		// Width clipped: copies width entries per map row and skips the rest. When x is 0, offset
		// skips the columns cut off on the left, and when y is 0 also the rows cut off at the top.
		if (width != effect.getWidth()) {
			byte count = 0;
			int offset = 0;
			if (width != effect.getWidth() && x == 0) {
				offset = effect.getWidth() - width;
			}
			if (height != effect.getHeight() && y == 0) {
				offset += (effect.getHeight() - height) * effect.getWidth();
			}
			int n = 0;
			for (int i = offset; n < src.length; i++) {
				temp[n] = dst[i];
				count++;
				n++;
				if (count == width) {
					i += effect.getWidth() - width;
					count = 0;
				}
			}
		} else if (height != effect.getHeight()) {
			// Only the height is clipped, so whole map rows are skipped at the top when y is 0.
			// For example, effect height 5 clipped to 3 starts at map row 2.
			int offset = 0;
			if (height != effect.getHeight() && y == 0) {
				offset = effect.getHeight() - height;
			}
			int n = 0;
			for (int i = offset * effect.getWidth(); n < src.length; i++) {
				temp[n] = dst[i];
				n++;
			}
		} else {
			temp = dst;
		}

		// Map entries act as alpha values. Where a map entry exceeds the pixel's current alpha,
		// the pixel becomes that alpha with the effect's RGB. For example, alpha 0x40 against
		// entry 200 yields alpha 200. Only the entry's low 8 bits survive the shift.
		for (int i = 0; i < src.length; i++) {
			int t = src[i];
			t >>>= 24;
			if (t < temp[i]) {
				src[i] = (temp[i] << 24) + cl;
			}
		}
		return src;
	}

	/**
	 * A null text makes the drawing use the state's own text.
	 */
	public static void drawText(Canvas canvas, State state) {
		drawText(canvas, state, null);
	}

	public static void drawText(Canvas canvas, State state, String text) {
		TextPaint paint = new TextPaint();
		drawText(canvas, state, text, paint);
	}

	public static void drawText(Canvas canvas, State state, String text,
			TextPaint paint) {
		drawText(canvas, state, text, null, null, paint);
	}

	public static void drawText(Canvas canvas, State state, String text,
			State.Justification justific, TextPaint paint) {
		drawText(canvas, state, text, justific, null, paint);
	}

	/**
	 * The given paint is changed in place: anti-alias, dither, color and font are all set from the
	 * state.
	 */
	public static void drawText(Canvas canvas, State state, String text,
			State.Justification justific, Boolean textWordWrap, Paint paint) {
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setColor(state.getTextColor());
		FontManager.loadFont(paint, state.getFontIndex());
		// Null arguments fall back to the state's wrap flag and justification.
		Boolean wordWrap = (textWordWrap != null) ? textWordWrap : state
				.isTextWordWrap();
		State.Justification textJustific = (justific != null) ? justific : state
				.getTextJustification();
		text = (text != null) ? text : state.getText();
		BorderDescriber borderDescriber = state.getBorderDescriber();
		int textX = 0;
		int textY = 0;
		int textOuterRight = 0;
		int textOuterBottom = 0;
		// ABSOLUTE ignores the border's text insets, so the text area spans the whole canvas.
		if (textJustific != State.Justification.ABSOLUTE) {
			textX = borderDescriber.getTextLeft();
			textY = borderDescriber.getTextTop();
			textOuterRight = borderDescriber.getTextRight();
			textOuterBottom = borderDescriber.getTextBottom();
		}
		int mapWidth = canvas.getWidth() - (textX + textOuterRight);
		int mapHeight = canvas.getHeight() - (textY + textOuterBottom);
		// Nothing is drawn when the insets leave no room.
		if (mapHeight <= 0 || mapWidth <= 0) {
			return;
		}
		Bitmap bitmap = ResourceManager.getInstance().createBitmap(mapWidth,
				mapHeight);
		if (bitmap == null) {
			return;
		}

		Canvas textCanvas = new Canvas(bitmap);
		text = text.replace(String.valueOf((char) 10), "\n");
		// A '|' in the text acts as a line break.
		text = text.replace("|", "\n");
		TextPaint textPaint = new TextPaint(paint);
		int staticWidth;
		// Without wrapping, the layout is as wide as the whole text measured as one run.
		if (!wordWrap) {
			staticWidth = (int) textPaint.measureText(text);
		} else {
			int bitmapWidth = bitmap.getWidth();
			// Words are split on spaces and newlines and appended without separators. The running
			// width resets to the current word whenever it reaches the bitmap width.
			String[] lines = text.split("[ \n]");
			if (lines != null) {
				int realWidth = 0;
				int width = 0;
				StringBuilder line = new StringBuilder();
				int[] widthString = new int[lines.length];
				for (int i = 0; i < lines.length; i++) {
					line.append(lines[i]);
					width = (int) textPaint.measureText(line.toString());
					if (width >= bitmapWidth) {
						if (realWidth == 0) {
							widthString[i] = width;
						}
						realWidth = 0;
						line.setLength(realWidth);
						line.append(lines[i]);
						width = (int) textPaint.measureText(line.toString());
						realWidth = width;
						widthString[i] = realWidth;
					} else {
						realWidth = width;
						widthString[i] = realWidth;
					}
				}
				for (int i = 0; i < lines.length; i++) {
					if (realWidth < widthString[i]) {
						realWidth = widthString[i];
					}
				}
				// The layout is at least as wide as the bitmap and widens when a recorded run
				// exceeds it. For example, with bitmap 100 and words of 40, 50 and 120, the runs
				// are 40, 90 and 120, so the width is 120.
				staticWidth = (bitmapWidth > realWidth) ? bitmapWidth : realWidth;
			} else {
				staticWidth = bitmapWidth;
			}
		}
		int sx;
		int sy;
		StaticLayout st;
		// Horizontal placement: left text is indented by MAGIC_LEFT, middle text centers the
		// layout in the bitmap, and right text is padded by MAGIC_RIGHT. AUTO and ABSOLUTE use the
		// state's tx. A layout wider than the bitmap gives a negative center offset, for example
		// (100 - 120) / 2 = -10.
		switch (textJustific) {
		case TOP_LEFT:
		case CENTER_LEFT:
		case BOTTOM_LEFT:
			st = new StaticLayout(text, textPaint, staticWidth,
					Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			sx = MAGIC_LEFT;
			break;
		case TOP_MIDDLE:
		case CENTER_MIDDLE:
		case BOTTOM_MIDDLE:
			st = new StaticLayout(text, textPaint, staticWidth,
					Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			sx = (bitmap.getWidth() - st.getWidth()) / 2;
			break;
		case TOP_RIGHT:
		case CENTER_RIGHT:
		case BOTTOM_RIGHT:
			st = new StaticLayout(text, textPaint, staticWidth,
					Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 1.0f, false);
			sx = bitmap.getWidth() - st.getWidth() - MAGIC_RIGHT;
			break;
		case AUTO:
		case ABSOLUTE:
		default:
			st = new StaticLayout(text, textPaint, staticWidth,
					Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
			sx = state.getTx();
			break;
		}
		// Vertical placement follows the same pattern, using MAGIC_TOP, centering, MAGIC_BOTTOM or
		// the state's ty.
		switch (textJustific) {
		case TOP_LEFT:
		case TOP_MIDDLE:
		case TOP_RIGHT:
			sy = MAGIC_TOP;
			break;
		case CENTER_LEFT:
		case CENTER_MIDDLE:
		case CENTER_RIGHT:
			sy = (bitmap.getHeight() - st.getHeight()) / 2;
			break;
		case BOTTOM_LEFT:
		case BOTTOM_MIDDLE:
		case BOTTOM_RIGHT:
			sy = bitmap.getHeight() - st.getHeight() - MAGIC_BOTTOM;
			break;
		case AUTO:
		case ABSOLUTE:
		default:
			sy = state.getTy();
			break;
		}
		textCanvas.translate(sx, sy);
		st.draw(textCanvas);
		// The effect is applied to the text bitmap before it is placed, so the insets also apply
		// to the effect.
		if (state.getTextEffect() != null) {
			AbstractTextEffect.drawEffect(bitmap, state.getTextEffect(),
					state.getTextEffectColor());
		}
		AbstractElementHelper.drawBitmap(canvas, bitmap,
				State.Justification.ABSOLUTE, textX, textY);
	}

}
