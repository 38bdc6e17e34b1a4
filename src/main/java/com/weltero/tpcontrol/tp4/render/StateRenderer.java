/*
 * Composites one control's appearance into an offscreen bitmap and then draws that bitmap onto a
 * caller's canvas. The call order is: a begin overload binds the control's buffer and sets the
 * clip; then renderState, renderBargraph, renderMarker and renderCursor draw into it; then end
 * draws the result and unbinds the buffer. The canvas, paint, rectangles, opacity and disabled
 * flag are shared across these calls for one control at a time. Each call restores the paint's
 * filter and transfer mode after use, because the next layer, and end, reuse the same paint. Every
 * public method does nothing while tp4Player.isAlive() is false.
 */
package com.weltero.tpcontrol.tp4.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.controls.TextModel;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.model.enums.Layer;
import com.weltero.tpcontrol.tp4.model.enums.Slider;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.utils.LevelHelper;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;

/**
 * A renderer for the appearance of a StateModel.
 */
public final class StateRenderer {
    /**
     * Sets each of red, green and blue to the same weighted sum of the input channels and leaves
     * alpha unchanged. The weights add up to 1, so a pure white pixel stays white. end applies
     * this filter only to disabled buttons.
     */
    private static final ColorMatrixColorFilter GRAY_SCALE_FILTER = new ColorMatrixColorFilter(new float[]{
            0.3019608f, 0.5882353f, 0.10980392f, 0, 0,
            0.3019608f, 0.5882353f, 0.10980392f, 0, 0,
            0.3019608f, 0.5882353f, 0.10980392f, 0, 0,
            0, 0, 0, 1, 0
    });
    /**
     * With DST_IN, pixels already in the buffer are kept only where the drawn bitmap is opaque,
     * scaled by that bitmap's alpha. This masks a finished drawing to a chameleon image or a
     * border shape.
     */
    public static final PorterDuffXfermode XFERMODE_DST_IN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * Bound to the control buffer in begin and unbound in end, so drawing calls are only valid
     * between those two calls.
     */
    private final Canvas renderCanvas = new Canvas();
    /**
     * Region that renderState clips to. renderBargraph narrows it to one side of the split for
     * each state.
     */
    private final Rect clipRect = new Rect();
    /**
     * The whole control in buffer coordinates, always anchored at 0,0. It is the source and
     * destination rectangle for border bitmaps and the text area.
     */
    private final Rect controlRect = new Rect();
    private final Paint renderPaint = new Paint();
    private final ResourceManager resourceManager;
    private final TextRenderer textRenderer;
    private final SliderRenderer sliderRenderer;
    private final CursorRenderer cursorRenderer;
    private final Tp4Player tp4Player;
    private Bitmap renderBitmap;
    /**
     * Alpha from 0 to 255, written by each renderState call; end uses whichever value the last
     * call left.
     */
    private int opacity;
    private boolean isDisabled;

    public StateRenderer(Tp4Project tp4Project, ResourceManager resourceManager, Tp4Player tp4Player) {
        this.resourceManager = resourceManager;
        this.textRenderer = new TextRenderer(resourceManager, tp4Project);
        this.sliderRenderer = new SliderRenderer(resourceManager);
        this.cursorRenderer = new CursorRenderer(resourceManager);
        this.tp4Player = tp4Player;
    }

    /**
     * Sets both rectangles to the button's size and fetches its buffer from the resource manager.
     * The buffer is erased to transparent so layers start from empty pixels. The disabled flag is
     * stored here so end can gray the result.
     */
    public StateRenderer begin(ButtonModel buttonModel) {
        if(tp4Player.isAlive()) {
            controlRect.set(0, 0, buttonModel.getWidth(), buttonModel.getHeight());
            clipRect.set(controlRect);

            renderBitmap = resourceManager.getControlBuffer(buttonModel);
            renderCanvas.setBitmap(renderBitmap);
            renderBitmap.eraseColor(Color.TRANSPARENT);

            this.isDisabled = buttonModel.isDisabled();
        }

        return this;
    }

    /**
     * Same setup as the button overload, but a page is never drawn grayed out.
     */
    public StateRenderer begin(PageModel pageModel) {
        if(tp4Player.isAlive()) {
            controlRect.set(0, 0, pageModel.getWidth(), pageModel.getHeight());
            clipRect.set(controlRect);

            renderBitmap = resourceManager.getControlBuffer(pageModel);
            renderCanvas.setBitmap(renderBitmap);
            renderBitmap.eraseColor(Color.TRANSPARENT);

            this.isDisabled = false;
        }

        return this;
    }

    /**
     * Draws the state's layers in the order the state lists them; a layer absent from that order
     * is not drawn. Drawing is limited to clipRect by a save and clip that the restore below
     * undoes. With opacity 0 no layer is drawn, but opacity is still set to 0, so end draws the
     * buffer fully transparent.
     */
    public StateRenderer renderState(BaseModel model, StateModel state) {
        if(tp4Player.isAlive()) {
            int width = model.getWidth();
            int height = model.getHeight();

            renderCanvas.save(Canvas.CLIP_SAVE_FLAG);
            renderCanvas.clipRect(clipRect);

            // For example, a state opacity of 0.5 gives 127.5, which rounds to 128.
            this.opacity = Math.round(state.getOpacity() * 255.0f);

            if (state.getOpacity() > 0.0f) {
                for (Layer layer : state.getDrawOrder()) {
                    switch (layer) {
                        case FILL:
                            drawFillLayer(model, state);
                            break;

                        case BITMAP:
                            drawBitmapLayer(model, state);
                            break;

                        case ICON:
                            drawIconLayer(model, state);
                            break;

                        case TEXT:
                            drawTextLayer(model, state);
                            break;

                        case BORDER:
                            drawBorderLayer(model, state);
                            break;
                    }
                }

                // Once every layer is drawn, a borderless state with a chameleon image is cut to
                // that image's shape. Pixels outside the image become transparent.
                if (!state.hasBorder()) {
                    // apply chameleon shape as mask to the bitmap
                    Bitmap chameleonImage = resourceManager.getImage(state.getChameleonImageName());
                    if (chameleonImage != null) {
                        // The subtraction and halving use integers before the result becomes a
                        // float. A width of 100 and an image width of 51 give 49 / 2 = 24, not
                        // 24.5. An image larger than the control gives a negative offset, so it
                        // stays centred and overhangs both sides.
                        float placeX = (width - chameleonImage.getWidth()) / 2;
                        float placeY = (height - chameleonImage.getHeight()) / 2;

                        renderPaint.setXfermode(XFERMODE_DST_IN);

                        renderCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                        renderCanvas.translate(placeX, placeY);
                        renderCanvas.drawBitmap(chameleonImage, 0, 0, renderPaint);
                        renderCanvas.restore();

                        renderPaint.setXfermode(null);
                    }
                }
            }

            // Pairs with the clip save above, so the next renderState call starts from the
            // unclipped canvas.
            renderCanvas.restore();
        }

        return this;
    }

    /**
     * Draws the buffer at 0,0 of the given canvas, using the alpha from the last renderState call.
     * The filter and alpha are then reset because renderPaint is shared with the next control. The
     * buffer is detached, so another begin is needed before drawing again.
     */
    public void end(Canvas canvas) {
        if(tp4Player.isAlive()) {
            if (isDisabled) {
                renderPaint.setColorFilter(GRAY_SCALE_FILTER);
            }

            renderPaint.setAlpha(opacity);

            canvas.drawBitmap(renderBitmap, 0, 0, renderPaint);

            renderPaint.setColorFilter(null);
            renderPaint.setAlpha(255);

            renderBitmap = null;
            renderCanvas.setBitmap(null);
        }
    }

    /**
     * A borderless state with a chameleon image does not fill the whole area. It draws the centred
     * image through a filter built from the fill color. A solid fill goes under the image only
     * when FILL comes before BORDER in the draw order. In every other case drawColor paints the
     * fill over the whole current clip.
     */
    private void drawFillLayer(BaseModel model, StateModel state) {
        int fillColor = state.getFillColor();
        boolean fillUnderBorder = isInSequence(Layer.FILL, Layer.BORDER, state.getDrawOrder());
        String chameleonImageName = state.getChameleonImageName();
        Bitmap chameleonImage = resourceManager.getImage(chameleonImageName);
        boolean drawChameleonImage = chameleonImage != null && !state.hasBorder();

        if (drawChameleonImage) {
            if (fillUnderBorder) {
                renderCanvas.drawColor(fillColor);
            }

            float placeX = (model.getWidth() - chameleonImage.getWidth()) / 2;
            float placeY = (model.getHeight() - chameleonImage.getHeight()) / 2;

            renderPaint.setColorFilter(resourceManager.getRedFilter(fillColor));

            renderCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            renderCanvas.translate(placeX, placeY);
            renderCanvas.drawBitmap(chameleonImage, 0, 0, renderPaint);
            renderCanvas.restore();

            renderPaint.setColorFilter(null);
        } else {
            renderCanvas.drawColor(fillColor);
        }
    }

    /**
     * A dynamic image is tried first when the state marks its bitmap as dynamic. If none is found,
     * the static image of the same name is used. If neither exists, nothing is drawn.
     */
    private void drawBitmapLayer(BaseModel model, StateModel state) {
        Bitmap bitmap = null;
        String bitmapName = state.getBitmapName();

        if (state.isBitmapDynamic()) {
            bitmap = resourceManager.getDynamicImage(bitmapName);
        }

        if (bitmap == null) {
            bitmap = resourceManager.getImage(bitmapName);
        }

        if (bitmap != null) {
            drawJustifiedBitmap(bitmap, state.getBitmapJustification(), state.getBitmapX(), state.getBitmapY(), model.getWidth(), model.getHeight(), state.isScaledToFit());
        }
    }

    /**
     * The icon comes from the state's icon slot and uses the same justification and scale-to-fit
     * rules as the bitmap layer.
     */
    private void drawIconLayer(BaseModel model, StateModel state) {
        Bitmap icon = resourceManager.getIcon(state.getIconSlot());
        if (icon != null) {
            drawJustifiedBitmap(icon, state.getIconJustification(), state.getIconX(), state.getIconY(), model.getWidth(), model.getHeight(), state.isScaledToFit());
        }
    }

    /**
     * Returns early only when there is no text and no visible cursor, so a visible cursor still
     * gets drawn on empty text. prepareText must run before drawing so the text model reflects
     * this control's size.
     */
    private void drawTextLayer(BaseModel model, StateModel state) {
        TextModel textModel = state.getTextModel();
        if (!textModel.isNotEmpty() && !textModel.isCursorVisible()) {
            return;
        }
        textModel.prepareText(model);
        textRenderer.drawTextWithEffect(renderCanvas, state, controlRect);
    }

    /**
     * For a bordered state, the resource manager returns bitmaps at index 0 (shape), 1
     * (reflection) and 2 (shadow), built for this control's size. The shape first masks everything
     * drawn so far. The switch then chooses which of the three bitmaps to draw and how to tint
     * them. A borderless state instead tints its chameleon image with the border color.
     */
    private void drawBorderLayer(BaseModel model, StateModel state) {
        Border border = state.getBorder();
        int borderColor = state.getBorderColor();

        if (state.hasBorder()) {
            Bitmap[] borderBitmaps = resourceManager.getBorderShader(border, model.getWidth(), model.getHeight());

            if (borderBitmaps != null) {
                Bitmap shape = borderBitmaps[0];
                Bitmap reflection = borderBitmaps[1];
                Bitmap shadow = borderBitmaps[2];

                if (shape != null) {
                    renderPaint.setXfermode(XFERMODE_DST_IN);
                    // With controlRect as both the source and destination, the control-sized
                    // top-left area of the shape is drawn at the same place, without scaling.
                    renderCanvas.drawBitmap(shape, controlRect, controlRect, renderPaint);
                    renderPaint.setXfermode(null);
                }

                // Line borders draw only the tinted shape. Bevel, elite and custom borders add the
                // reflection untinted on top. Popup and neon borders draw the tinted shadow and
                // then the untinted reflection. Smart borders tint the reflection white. Any other
                // border draws only the tinted shadow.
                switch (state.getBorder().borderID) {
                    case D2_STANDARD_SINGLE_LINE:
                    case D2_STANDARD_DOUBLE_LINE:
                    case D2_STANDARD_QUAD_LINE:
                        // draw the shape in the border color
                        renderPaint.setColorFilter(resourceManager.getSolidInvertAlphaColorFilter(borderColor));
                        renderCanvas.drawBitmap(shape, controlRect, controlRect, renderPaint);
                        renderPaint.setColorFilter(null);

                        // TODO: apply line mask - it's all lines at the same color currently
                        break;

                    case AMX_ELITE_INSET_M:
                    case AMX_ELITE_INSET_L:
                    case AMX_ELITE_INSET_S:
                    case AMX_ELITE_RAISED_L:
                    case AMX_ELITE_RAISED_M:
                    case AMX_ELITE_RAISED_S:
                    case DOUBLE_BEVEL_INSET_L:
                    case DOUBLE_BEVEL_INSET_M:
                    case DOUBLE_BEVEL_INSET_S:
                    case DOUBLE_BEVEL_RAISED_L:
                    case DOUBLE_BEVEL_RAISED_M:
                    case DOUBLE_BEVEL_RAISED_S:
                    case BEVEL_INSET_L:
                    case BEVEL_INSET_M:
                    case BEVEL_INSET_S:
                    case BEVEL_RAISED_L:
                    case BEVEL_RAISED_M:
                    case BEVEL_RAISED_S:
                    case CUSTOM:
                        // draw the shape in the border color
                        renderPaint.setColorFilter(resourceManager.getSolidInvertAlphaColorFilter(borderColor));
                        renderCanvas.drawBitmap(shape, controlRect, controlRect, renderPaint);
                        renderPaint.setColorFilter(null);

                        // render bevel graphic on top, when the border has one
                        if (reflection != null) {
                            renderCanvas.drawBitmap(reflection, controlRect, controlRect, renderPaint);
                        }
                        break;

                    case POPUP:
                    case POPUP_STATUS:
                        // render shadow border in the state border color
                        // render interior with reflection
                        renderPaint.setColorFilter(resourceManager.getColorFilter(borderColor));
                        renderCanvas.drawBitmap(shadow, controlRect, controlRect, renderPaint);
                        renderPaint.setColorFilter(null);
                        renderCanvas.drawBitmap(reflection, controlRect, controlRect, renderPaint);
                        break;

                    case NEON_INACTIVE_L:
                    case NEON_INACTIVE_S:
                    case NEON_ACTIVE_F:
                    case NEON_ACTIVE_F_L:
                    case NEON_ACTIVE_N:
                    case NEON_ACTIVE_N_L:
                        // render shadow border in the state border color
                        // render interior with reflection
                        renderPaint.setColorFilter(resourceManager.getColorFilter(borderColor));
                        renderCanvas.drawBitmap(shadow, controlRect, controlRect, renderPaint);
                        renderPaint.setColorFilter(null);
                        renderCanvas.drawBitmap(reflection, controlRect, controlRect, renderPaint);
                        break;

                    case SMART_BUBBLED_SMALL:
                    case SMART_BUBBLED_MEDIUM:
                    case SMART_BUBBLED_LARGE:
                    case SMART_BUBBLED_VERY_LARGE:
                    case SMART_SQUARED_SMALL:
                    case SMART_SQUARED_MEDIUM:
                    case SMART_SQUARED_LARGE:
                        // render shadow border in the state border color
                        // render interior with reflection white
                        renderPaint.setColorFilter(resourceManager.getColorFilter(borderColor));
                        renderCanvas.drawBitmap(shadow, controlRect, controlRect, renderPaint);
                        renderPaint.setColorFilter(resourceManager.getColorFilter(Color.WHITE));
                        renderCanvas.drawBitmap(reflection, controlRect, controlRect, renderPaint);
                        renderPaint.setColorFilter(null);
                        break;

                    default:
                        // render shadow border in the state border color
                        // transparent interior
                        renderPaint.setColorFilter(resourceManager.getColorFilter(borderColor));
                        renderCanvas.drawBitmap(shadow, controlRect, controlRect, renderPaint);
                        renderPaint.setColorFilter(null);
                        break;
                }
            }
        } else {
            String chameleonImageName = state.getChameleonImageName();
            Bitmap chameleonImage = resourceManager.getImage(chameleonImageName);
            if (chameleonImage != null) {
                // tint the chameleon image with the border color
                float placeX = (model.getWidth() - chameleonImage.getWidth()) / 2;
                float placeY = (model.getHeight() - chameleonImage.getHeight()) / 2;

                // SRC_ATOP paints the tinted image only where the buffer already has pixels, so
                // the tint cannot spread into transparent areas.
                renderPaint.setColorFilter(resourceManager.getGreenFilter(borderColor));
                renderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

                renderCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                renderCanvas.translate(placeX, placeY);
                renderCanvas.drawBitmap(chameleonImage, 0, 0, renderPaint);
                renderCanvas.restore();

                renderPaint.setColorFilter(null);
                renderPaint.setXfermode(null);
            }
        }
    }

    /**
     * Scale-to-fit uses the smaller of the two ratios, which keeps the aspect ratio. For example,
     * a 200x100 area and a 50x50 bitmap give ratios 4 and 2. The scale is 2, so the bitmap becomes
     * 100x100, and CENTER_MIDDLE places it at x = (200 - 100) / 2 = 50, y = 0. A justification not
     * listed in the switch keeps the caller's bitmapX and bitmapY as absolute offsets.
     */
    private void drawJustifiedBitmap(Bitmap bitmap, Justification justification, int bitmapX, int bitmapY, int areaWidth, int areaHeight, boolean scaledToFit) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float scale = 1.0f;

        // resize bitmap to the given area
        if (scaledToFit) {
            float scaleWidth = (float) areaWidth / bitmapWidth;
            float scaleHeight = (float) areaHeight / bitmapHeight;
            scale = Math.min(scaleWidth, scaleHeight);
        }

        int scaledBitmapWidth = scaledToFit ? Math.round(bitmapWidth * scale) : bitmapWidth;
        int scaledBitmapHeight = scaledToFit ? Math.round(bitmapHeight * scale) : bitmapHeight;

        switch (justification) {
            case TOP_LEFT:
                bitmapX = 0;
                bitmapY = 0;
                break;

            case CENTER_LEFT:
                bitmapX = 0;
                bitmapY = (areaHeight - scaledBitmapHeight) / 2;
                break;

            case BOTTOM_LEFT:
                bitmapX = 0;
                bitmapY = areaHeight - scaledBitmapHeight;
                break;

            case TOP_MIDDLE:
                bitmapX = (areaWidth - scaledBitmapWidth) / 2;
                bitmapY = 0;
                break;

            case CENTER_MIDDLE:
                bitmapX = (areaWidth - scaledBitmapWidth) / 2;
                bitmapY = (areaHeight - scaledBitmapHeight) / 2;
                break;

            case BOTTOM_MIDDLE:
                bitmapX = (areaWidth - scaledBitmapWidth) / 2;
                bitmapY = areaHeight - scaledBitmapHeight;
                break;

            case TOP_RIGHT:
                bitmapX = areaWidth - scaledBitmapWidth;
                bitmapY = 0;
                break;

            case CENTER_RIGHT:
                bitmapX = areaWidth - scaledBitmapWidth;
                bitmapY = (areaHeight - scaledBitmapHeight) / 2;
                break;

            case BOTTOM_RIGHT:
                bitmapX = areaWidth - scaledBitmapWidth;
                bitmapY = areaHeight - scaledBitmapHeight;
                break;
        }

        // The translate comes before the scale, so the offset is in area pixels and only the
        // bitmap itself is scaled.
        renderCanvas.save(Canvas.MATRIX_SAVE_FLAG);
        renderCanvas.translate(bitmapX, bitmapY);
        renderCanvas.scale(scale, scale);
        renderCanvas.drawBitmap(bitmap, 0, 0, renderPaint);
        renderCanvas.restore();
    }

    /**
     * Returns true when firstLayer appears before any occurrence of secondLayer. [FILL, TEXT,
     * BORDER] gives true, while [BORDER, FILL] gives false because BORDER was passed first. The
     * result is also false when either layer is missing or both arguments are the same layer.
     */
    private boolean isInSequence(Layer firstLayer, Layer secondLayer, Layer[] order) {
        if (firstLayer == secondLayer) {
            return false;
        }

        boolean isFirstPassed = false;
        boolean isSecondPassed = false;

        for (Layer item : order) {
            if (item == firstLayer) {
                if (isSecondPassed) {
                    return false;
                } else {
                    isFirstPassed = true;
                }
            }

            if (item == secondLayer) {
                if (isFirstPassed) {
                    return true;
                } else {
                    isSecondPassed = true;
                }
            }
        }

        return false;
    }

    /**
     * Splits the control at a position derived from the level. The first state is drawn on one
     * side of the split and the last state on the other, each within its own clip, and the slider
     * is drawn at the split. Both calls set opacity, so end uses the last state's opacity.
     * clipRect is left narrowed afterwards until the next begin resets it. Must be called after
     * begin, since it draws into the bound buffer.
     */
    public StateRenderer renderBargraph(ButtonModel buttonModel) {
        if(tp4Player.isAlive()) {
            StateModel firstState = buttonModel.getState(buttonModel.getFirstStateIndex());
            StateModel lastState = buttonModel.getState(buttonModel.getLastStateIndex());

            Border border = buttonModel.getCurrentState().getBorder();
            Slider slider = buttonModel.getSlider();
            int controlWidth = buttonModel.getWidth();
            int controlHeight = buttonModel.getHeight();
            int rangeLow = buttonModel.getRangeLow();
            int rangeHigh = buttonModel.getRangeHigh();
            boolean isInverted = buttonModel.isRangeInvert();
            // Without a slider or border, the size and insets fall back to 0, so the split can
            // reach the control's edges.
            int sliderSize = slider != null ? slider.size : 0;
            int sliderOffset = sliderSize / 2;
            int fillRight = border != null ? border.fillRight : 0;
            int fillBottom = border != null ? border.fillBottom : 0;
            int fillLeft = border != null ? border.fillLeft : 0;
            int fillTop = border != null ? border.fillTop : 0;

            float level = buttonModel.getLevelValue();
            int splittedValue;

            clipRect.set(controlRect);

            if (buttonModel.isDirHorBargraph()) {
                // The limits keep the split inside the border's fill insets, allowing for half the
                // slider size. For example, a width of 200, fill insets of 10 each and a slider
                // size of 20 give an offset of 10. That makes rightLimit = 200 - 10 - 20 + 10 =
                // 180 and leftLimit = 10 + 10 = 20.
                int rightLimit = Math.max(controlWidth - fillRight - sliderSize + sliderOffset, 0);
                int leftLimit = Math.min(fillLeft + sliderOffset, controlWidth);

                splittedValue = LevelHelper.scaleLevelToValueRange(level, rangeLow, rangeHigh, leftLimit, rightLimit, isInverted);

                // The first state covers everything right of the split and the last state covers
                // everything left of it.
                clipRect.left = splittedValue;
                renderState(buttonModel, firstState);
                clipRect.left = 0;
                clipRect.right = splittedValue;
                renderState(buttonModel, lastState);
            } else {
                int bottomLimit = Math.max(controlHeight - fillBottom - sliderSize + sliderOffset, 0);
                int topLimit = Math.min(fillTop + sliderOffset, controlHeight);

                // The inverted flag is negated for the vertical axis. With the same flag, a level
                // maps in the opposite direction to the horizontal case.
                splittedValue = LevelHelper.scaleLevelToValueRange(level, rangeLow, rangeHigh, topLimit, bottomLimit, !isInverted);

                // The first state covers everything above the split and the last state covers
                // everything below it.
                clipRect.bottom = splittedValue;
                renderState(buttonModel, firstState);
                clipRect.bottom = controlHeight;
                clipRect.top = splittedValue;
                renderState(buttonModel, lastState);
            }

            //render slider
            sliderRenderer.render(renderCanvas, buttonModel, firstState, splittedValue);
        }

        return this;
    }

    public StateRenderer renderMarker(ButtonModel buttonModel) {
        if(tp4Player.isAlive()) {
            if (buttonModel.hasDateTimeMarker()) {
                // Draws a filled circle of radius 5, centred 8 pixels from the left edge and
                // halfway down the control. The shared paint is then reset to its defaults, which
                // also turns anti-aliasing back off for the following layers.
                renderPaint.setAntiAlias(true);
                renderPaint.setColor(Color.BLUE);
                renderPaint.setStyle(Paint.Style.FILL);
                renderCanvas.drawCircle(8, buttonModel.getHeight() / 2, 5, renderPaint);
                renderPaint.reset();
            }
        }

        return this;
    }

    /**
     * Delegates cursor drawing into the bound buffer, passing both the level and the auxiliary
     * level unchanged.
     */
    public StateRenderer renderCursor(ButtonModel buttonModel, float level, float auxLevel) {
        if(tp4Player.isAlive()) {
            cursorRenderer.render(renderCanvas, buttonModel, level, auxLevel);
        }

        return this;
    }
}
