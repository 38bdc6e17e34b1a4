/*
 * Draws a slider on a button as a three-part image stretched across the area inside the border
 * fill, placed along the other axis at setValue. Each draw puts a colour-tinted mask layer down
 * first and the untinted image layer over it. Both layers use the shared paint and reused
 * rectangles. If any bitmap of a three-piece set fails to load, that layer is skipped.
 */
package com.weltero.tpcontrol.tp4.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.enums.Slider;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;

/**
 * Renderer of the slider.
 * 
 */
public final class SliderRenderer {
	private final Paint paint = new Paint();
	/**
	 * Reused for every stretched middle piece, so drawing allocates no rectangles.
	 */
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();

	private final ResourceManager resourceManager;

	/**
	 * Create new slider renderer.
	 */
	public SliderRenderer(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	/**
	 * Render slider relative to passed values.
	 * 
	 * @param canvas
	 *            canvas in which slider should be rendered
	 * @param model
	 *            model that slider belongs to
	 * @param current
	 *            state of the model whose border is used
	 * @param setValue
	 *            value that indicates state of model
	 */
	public void render(Canvas canvas, ButtonModel model, StateModel current, int setValue) {
		Slider slider = model.getSlider();
		if (slider != null) {
			Border border = current.getBorder();
			int bFillTop = border != null ? border.fillTop : 0;
			int bFillBottom = border != null ? border.fillBottom : 0;
			int bFillLeft = border != null ? border.fillLeft : 0;
			int bFillRight = border != null ? border.fillRight : 0;
			// Inner length inside the border fill, which the slider pieces are stretched to.
			int width = model.getWidth() - bFillLeft - bFillRight;
			int height = model.getHeight() - bFillTop - bFillBottom;
			int color = model.getSliderColor();
			// When isDirHorBargraph is true, the top/middle/bottom pieces are drawn and moved
			// horizontally to setValue.
			boolean sliderVertical = model.isDirHorBargraph();

			canvas.save(Canvas.MATRIX_SAVE_FLAG);

			if (sliderVertical) {
				// Centres the slider on setValue: with size 20 and setValue 50 the pieces start at
				// x 40, and at y they start after the top fill.
				canvas.translate(setValue - slider.size / 2, bFillTop);
				drawVerticalMaskLayer(canvas, height, slider.resources, color);
				drawVerticalLayer(canvas, height, slider.resources);
			} else {
				// Same centring along y, starting after the left fill on x.
				canvas.translate(bFillLeft, setValue - slider.size / 2);
				drawHorizontalMaskLayer(canvas, width, slider.resources, color);
				drawHorizontalLayer(canvas, width, slider.resources);
			}
			canvas.restore();
		}
	}

	/**
	 * Draw horizontal button layer.
	 */
	private void drawHorizontalLayer(Canvas canvas, int width, String[] resources) {
		// The image layer is drawn only when the array has more than 11 entries and all three
		// bitmaps load.
		if (resources.length > 11) {
			Bitmap left = resourceManager.getAssetImage(resources[Slider.LEFT_PART]);
			Bitmap middle = resourceManager.getAssetImage(resources[Slider.V_PART]);
			Bitmap right = resourceManager.getAssetImage(resources[Slider.RIGHT_PART]);
			if (left != null && middle != null && right != null) {
				drawHorizontal(canvas, width, left, middle, right);
			}
		}
	}

	/**
	 * Draw vertical button layer.
	 */
	private void drawVerticalLayer(Canvas canvas, int height, String[] resources) {
		// Vertical pieces need more than 6 entries.
		if (resources.length > 6) {
			Bitmap top = resourceManager.getAssetImage(resources[Slider.TOP_PART]);
			Bitmap middle = resourceManager.getAssetImage(resources[Slider.H_PART]);
			Bitmap bottom = resourceManager.getAssetImage(resources[Slider.BOTTOM_PART]);
			if (top != null && middle != null && bottom != null) {
				drawVertical(canvas, height, top, middle, bottom);
			}
		}
	}

	/**
	 * Draw horizontal button mask layer.
	 */
	private void drawHorizontalMaskLayer(Canvas canvas, int width, String[] resources, int color) {
		Bitmap left = resourceManager.getAssetImage(resources[Slider.LEFT_MASK_PART]);
		Bitmap middle = resourceManager.getAssetImage(resources[Slider.V_MASK_PART]);
		Bitmap right = resourceManager.getAssetImage(resources[Slider.RIGHT_MASK_PART]);
		if (left != null && middle != null && right != null) {
			// The filter tints only the mask; it is removed right away so the image layer drawn
			// next stays untinted.
			paint.setColorFilter(resourceManager.getColorFilter(color));
			drawHorizontal(canvas, width, left, middle, right);
			paint.setColorFilter(null);
		}
	}

	/**
	 * Draw vertical button mask layer.
	 */
	private void drawVerticalMaskLayer(Canvas canvas, int height, String[] resources, int color) {
		Bitmap top = resourceManager.getAssetImage(resources[Slider.TOP_MASK_PART]);
		Bitmap middle = resourceManager.getAssetImage(resources[Slider.H_MASK_PART]);
		Bitmap bottom = resourceManager.getAssetImage(resources[Slider.BOTTOM_MASK_PART]);
		if (top != null && middle != null && bottom != null) {
			paint.setColorFilter(resourceManager.getColorFilter(color));
			drawVertical(canvas, height, top, middle, bottom);
			paint.setColorFilter(null);
		}
	}

	/**
	 * Draw horizontal 3 part button.
	 */
	private void drawHorizontal(Canvas canvas, int width, Bitmap left, Bitmap middle, Bitmap right) {
		// Left at x 0, middle stretched between the ends, right flush with width: width 100 and
		// 10-pixel ends stretch the middle over x 10..90.
		int rightSize = right.getWidth();
		int leftSize = left.getWidth();
		int height = middle.getHeight();
		int midSize = width - rightSize - leftSize;
		canvas.drawBitmap(left, 0, 0, paint);
		// If the ends leave no room, the middle is skipped and the right piece overlaps the left.
		if (midSize > 0) {
			srcRect.set(0, 0, middle.getWidth(), height);
			dstRect.set(leftSize, 0, width - rightSize, height);
			canvas.drawBitmap(middle, srcRect, dstRect, paint);
		}
		// The right piece is drawn only when it would start to the right of x 0.
		if (width - rightSize > 0) {
			canvas.drawBitmap(right, width - rightSize, 0, paint);
		}
	}

	/**
	 * Draw vertical 3 part button.
	 */
	private void drawVertical(Canvas canvas, int height, Bitmap top, Bitmap middle, Bitmap bottom) {
		// Same layout as drawHorizontal on the y axis: top at 0, middle stretched, bottom flush
		// with height.
		int topSize = top.getHeight();
		int bottomSize = bottom.getHeight();
		int width = middle.getWidth();
		int midSize = height - topSize - bottomSize;
		canvas.drawBitmap(top, 0, 0, paint);
		if (midSize > 0) {
			srcRect.set(0, 0, width, middle.getHeight());
			dstRect.set(0, topSize, width, height - bottomSize);
			canvas.drawBitmap(middle, srcRect, dstRect, paint);
		}
		if (height - bottomSize > 0) {
			canvas.drawBitmap(bottom, 0, height - bottomSize, paint);
		}
	}
}
