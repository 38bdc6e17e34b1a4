/*
 * Contract for slider renderers, which receive a resource-id array and then draw a slider at a
 * given position on a button canvas.
 */
package com.weltero.tpcontrol.bargraph;

import android.graphics.Canvas;

import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.State;

public interface BargraphHandler {
	void setResources( int[] resources );

	int[] getResources();

	void handle( Button button, Canvas c, State state, int position );
}
