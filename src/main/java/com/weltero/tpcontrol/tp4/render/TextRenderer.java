/*
 * Draws a state's text onto a target canvas, either directly or, when a visible text effect is
 * set, through an offscreen pass. In that pass the text is rendered into a shared bitmap, a
 * RenderScript effect kernel runs over it, and the effect is composited before the text.
 * drawTextWithEffect picks the path from the alpha of the text and effect colours. drawRawText has
 * the TextModel measure and wrap the text, then computes padding, justification offset and
 * per-line positions. The paint, metrics, rectangles, canvas, builder and textModel are fields
 * reused by every call, so calls on one instance must not overlap.
 */
package com.weltero.tpcontrol.tp4.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.text.TextPaint;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.controls.TextModel;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.Font;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;
import com.weltero.tpcontrol.tp4.script.RenderScripts;
import com.weltero.tpcontrol.tp4.script.ScriptC_TextEffectRenderer;
import com.weltero.tpcontrol.utils.StringUtils;

public final class TextRenderer {
    /**
     * Inset in pixels on every side when justification is ABSOLUTE or the state has no border.
     */
    private static final int EXTRA_PADDING = 5;
    private final ResourceManager resourceManager;
    private final Tp4Project tp4Project;
    private final RenderScript renderScript;
    private final ScriptC_TextEffectRenderer textEffectRenderer;

    /**
     * Reused for each line's characters so no new builder is allocated per line.
     */
    private final StringBuilder helper = new StringBuilder();
    private final TextPaint textPaint = new TextPaint();
    private final Paint cleanPaint = new Paint();
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final RectF textRect = new RectF();
    private final PointF textOffset = new PointF();
    private final Canvas canvas = new Canvas();
    /**
     * Set at the start of every drawTextWithEffect call and read by drawRawText, so drawRawText is
     * only valid after that assignment.
     */
    private TextModel textModel;

    public TextRenderer(ResourceManager resourceManager, Tp4Project tp4Project) {
        this.resourceManager = resourceManager;
        this.tp4Project = tp4Project;

        RenderScripts scripts = Application.getScripts();
        this.renderScript = scripts.getRs();
        this.textEffectRenderer = scripts.getTextEffectRenderer();

        textPaint.setAntiAlias(true);
    }

    public void drawTextWithEffect(Canvas renderCanvas, StateModel state, Rect renderRect) {
        textModel = state.getTextModel();

        // A missing font or a zero size returns before anything is drawn, including the cursor.
        Font font = tp4Project.fonts.get(state.getFontIndex());
        if (font == null || font.size == 0f) {
            return;
        }

        TextEffect textEffect = state.getTextEffect();
        Typeface typeface = resourceManager.loadFont(font);

        int textColor = state.getTextColor();
        int effectColor = state.getTextEffectColor();
        boolean hasEffect = textEffect != null;
        // Text counts as visible with any nonzero alpha; the effect also needs a TextEffect to be
        // present.
        boolean drawText = Color.alpha(textColor) > 0;
        boolean drawEffect = hasEffect && Color.alpha(effectColor) != 0;

        // When the text itself is invisible but the effect is drawn, glyphs go into the buffer in
        // opaque black so the effect kernel still gets their shapes as input.
        textPaint.setColor(drawText ? textColor : 0xFF000000);
        // Paint size is 1.25 times the font size, e.g. a 12 size font draws at 15.
        textPaint.setTextSize(font.size * 1.25f);
        textPaint.setTypeface(typeface);

        if (!drawText && !drawEffect) { //skip drawing
            // Nothing is drawn, but the metrics are still loaded because the cursor position below
            // reads fontMetrics.top.
            textPaint.getFontMetrics(fontMetrics);
        } else {
            if (drawText && !drawEffect) {
                drawRawText(renderCanvas, renderRect, state, font);
            } else {
                // Widens the signed ARGB int to its unsigned 32-bit value, e.g. opaque black
                // 0xFF000000 is negative as an int but becomes 4278190080 here.
                long effectColorLong = (long) effectColor & 0x00000000FFFFFFFFL;

                Bitmap textB = resourceManager.getTextBitmap();
                Bitmap effectB = resourceManager.getTextEffectsBitmap();
                Allocation textA = resourceManager.getTextAllocation();
                Allocation effectA = resourceManager.getTextEffectsAllocation();
                Allocation brushA = textEffect.getAllocation();

                //clear buffers
                textB.eraseColor(Color.TRANSPARENT);
                effectB.eraseColor(Color.TRANSPARENT);

                //draw text to buffer
                canvas.setBitmap(textB);
                // Text is laid out in the same coordinates as renderRect, so the buffer region
                // matches the target region; the bitmap is detached right after so the shared
                // canvas holds no reference to it.
                drawRawText(canvas, renderRect, state, font);
                canvas.setBitmap(null);
                // Both allocations are refreshed from the bitmaps, so the effect allocation starts
                // out fully transparent.
                textA.copyFrom(textB);
                effectA.copyFrom(effectB);

                textEffectRenderer.invoke_drawEffects(textA, effectA, brushA,
                        textEffect.width, textEffect.height,
                        textEffect.startX, textEffect.startY,
                        effectColorLong, textEffect.isCutOut,
                        renderRect.right, renderRect.bottom);

                // Blocks until the queued script work is done, so the copy back reads the finished
                // effect.
                renderScript.finish();
                effectA.copyTo(effectB);

                //draw effect
                renderCanvas.drawBitmap(effectB,
                        renderRect, renderRect, cleanPaint);

                //draw original text
                if (drawText) {
                    renderCanvas.drawBitmap(textB,
                            renderRect, renderRect, cleanPaint);
                }
            }
        }

        // The cursor Y is treated as the top of a line; subtracting the negative top metric moves
        // the baseline down by the font's top extent.
        if (textModel.isCursorVisible()) {
            renderCanvas.drawText("_",
                    textModel.getCursorX(),
                    textModel.getCursorY() - fontMetrics.top,
                    textPaint);
        }
    }

    private void drawRawText(Canvas textCanvas, Rect renderRect, StateModel state, Font font) {
        Justification justification = state.getTextJustification();
        Border border = state.getBorder();

        int paddingLeft = EXTRA_PADDING,
                paddingTop = EXTRA_PADDING,
                paddingRight = EXTRA_PADDING,
                paddingBottom = EXTRA_PADDING;

        // With a border, each side's inset is its text inset plus its fill inset.
        if (justification == Justification.ABSOLUTE || border == null) {
            //skip padding
        } else {
            paddingLeft = border.textLeft + border.fillLeft;
            paddingTop = border.textTop + border.fillTop;
            paddingRight = border.textRight + border.fillRight;
            paddingBottom = border.textBottom + border.fillBottom;
        }

        int w = renderRect.right - renderRect.left;
        int h = renderRect.bottom - renderRect.top;

        // Space left for text, e.g. a width of 200 with 10 left and 10 right padding gives 180.
        int maxWidth = w - (paddingLeft + paddingRight);
        int maxHeight = h - (paddingTop + paddingBottom);

        //calc text offset
        textPaint.getFontMetrics(fontMetrics);
        // Fills the model's lines, text width, text height and line height, which are all read
        // below.
        textModel.measureAndFormat(textPaint, fontMetrics, state.isTextWordWrapped(), maxWidth);

        float textWidth = textModel.getTextWidth();
        float textHeight = textModel.getTextHeight();

        // Padded content box, passed to the model when the text is editable.
        textRect.set(paddingLeft, paddingTop, paddingLeft + maxWidth, paddingTop + maxHeight);

        // Vertical centering uses the full height and ignores padding, e.g. h 100 and text height
        // 20 give y 40; right alignment with w 200, text width 50 and right padding 10 gives x
        // 140.
        switch (justification) {
            case TOP_LEFT:
                textOffset.x = paddingLeft;
                textOffset.y = paddingTop;
                break;
            case CENTER_LEFT:
                textOffset.x = paddingLeft;
                textOffset.y = (h - textHeight) / 2f;
                break;
            case BOTTOM_LEFT:
                textOffset.x = paddingLeft;
                textOffset.y = h - textHeight - paddingBottom;
                break;
            case TOP_MIDDLE:
                textOffset.x = (w - textWidth) / 2f;
                textOffset.y = paddingTop;
                break;
            case CENTER_MIDDLE:
                textOffset.x = (w - textWidth) / 2f;
                textOffset.y = (h - textHeight) / 2f;
                break;
            case BOTTOM_MIDDLE:
                textOffset.x = (w - textWidth) / 2f;
                textOffset.y = h - textHeight - paddingBottom;
                break;
            case TOP_RIGHT:
                textOffset.x = w - textWidth - paddingRight;
                textOffset.y = paddingTop;
                break;
            case CENTER_RIGHT:
                textOffset.x = w - textWidth - paddingRight;
                textOffset.y = (h - textHeight) / 2f;
                break;
            case BOTTOM_RIGHT:
                textOffset.x = w - textWidth - paddingRight;
                textOffset.y = h - textHeight - paddingBottom;
                break;

            default:
            // Any value without its own case, such as AUTO, takes the state's absolute text
            // position.
            case ABSOLUTE: {
                textOffset.x = state.getTextX();
                textOffset.y = state.getTextY();
                break;
            }
        }

        // Text in the "AMX Icon" font moves down by a fifth of the font size, e.g. 4 pixels at
        // size 20.
        textOffset.y += font.name.equalsIgnoreCase("AMX Icon") ? font.size / 5f : 0;

        if (textModel.isTextEditable()) {
            // The offset and box are handed to the model before any line is drawn, so any change
            // it makes to textOffset applies to every line.
            textModel.focusToCursor(textOffset, textRect);
        }

        float yShift = 0f;

        String renderText = textModel.getRenderText();
        boolean containsRtlChars = StringUtils.containsRtlChars(renderText);
        float lineHeight = textModel.getLineHeight();
        // textOffset.y is the top of the text block; subtracting the negative ascent gives the
        // first baseline, e.g. 10 minus -15 is 25.
        float lineOffsetY = textOffset.y - fontMetrics.ascent;

        for (TextModel.Line txt : textModel.getLines()) {
            //append raw text to temp buffer
            helper.setLength(0);
            helper.append(renderText, txt.start, txt.end);
            // If any RTL character appears anywhere in the text, every line is reversed character
            // by character.
            if (containsRtlChars) {
                helper.reverse();
            }

            String line = helper.toString();

            switch (justification) {
                case TOP_LEFT:
                case CENTER_LEFT:
                case BOTTOM_LEFT:
                case AUTO:
                case ABSOLUTE:
                    textCanvas.drawText(line, textOffset.x, lineOffsetY + yShift, textPaint);
                    break;

                case TOP_MIDDLE:
                case CENTER_MIDDLE:
                case BOTTOM_MIDDLE:
                    textCanvas.drawText(line, textOffset.x + (textWidth - txt.width)/2f, lineOffsetY + yShift, textPaint);
                    break;

                case TOP_RIGHT:
                case CENTER_RIGHT:
                case BOTTOM_RIGHT:
                    textCanvas.drawText(line, textOffset.x + (textWidth - txt.width), lineOffsetY + yShift, textPaint);
                    break;

                // Justifications not listed draw nothing for the line, though yShift still
                // advances.
                default:
                    break;
            }

            yShift += lineHeight;
        }
    }
}
