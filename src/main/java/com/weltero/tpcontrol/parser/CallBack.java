/*
 * Receives start, progress, status and finish reports while a project loads; the integer codes
 * name load states that TP4Parser stores through StreamFactory.setLoadState.
 */
package com.weltero.tpcontrol.parser;

public interface CallBack {

	static final int LOAD_STATE_NONE = 0;
	static final int LOAD_STATE_RECEIVE = 1;
	static final int LOAD_STATE_PREPARE = 2;
	static final int LOAD_STATE_COMPLETE = 3;
	static final int LOAD_STATE_CORRUPTION = 4;
	
	void start();
	void progress(int progress);
	void status(String status);
	void finish();
	void rollback(int state);
	
}
