/*
 * Declares the drawing hooks of a view element: separate passes for bitmap, text, fill, border,
 * icon and mask, plus a level-value change with optional animation.
 */
package com.weltero.tpcontrol.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface ViewElement {
	public void changeLevelValue(int value, boolean animation);

	public void onDrawBitmap(Canvas canvas);

	public void onDrawText(Canvas canvas);

	public void onDrawFill(Canvas canvas);

	public void onDrawBorder(Bitmap bitmap);

	public void onDrawIcon(Canvas canvas);

	public void onDrawMask(Bitmap bitmap);
}
