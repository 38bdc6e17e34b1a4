/*
 * A bargraph that shows its level by switching between the button's states: each level change
 * picks a state index from the level, and onDraw paints the current state's bitmap over the base
 * drawing.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.Button;

public class MultiStateBargraph
extends AbstractBargraph
implements ViewElement {

	public MultiStateBargraph(final Context context, final Button button) {
		super(context, button);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final Bitmap bitmap = this.drawCurrentState();
		canvas.drawBitmap(bitmap, 0, 0, this.paint);
	}

	@Override
	protected void changeLevelValueExtra(final int value) throws Exception {
		super.changeLevelValueExtra(value);

		// The level is scaled with 1 and the button's state count as bounds, and the button's
		// range-invert flag is passed along.
		final int newIndex = this.scaleLevelToSize(this.levelValue, 1, this.button.getStateCount(), this.button.getRangeInvert());

		this.setCurrentStateIndex(newIndex);

	}

	/**
	 * Animation events do nothing here; the shown state follows only the level.
	 */
	@Override
	public void runAnimation(final Event event) {
		//noop
	}
}
