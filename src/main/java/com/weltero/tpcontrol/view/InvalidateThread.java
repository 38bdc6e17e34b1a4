/*
 * Thread whose only work is calling postInvalidate on the component it was given.
 */
package com.weltero.tpcontrol.view;

class InvalidateThread extends Thread {

	private AbstractComponent component = null;

	InvalidateThread(AbstractComponent component) {
		this.component = component;
	}

	@Override
	public void run() {

		component.postInvalidate();
	}

}
