package com.weltero.tpcontrol.web;

public abstract class CommonResponse {
	/**
	 * wipe is stored as given and not checked against the WIPE_ constants.
	 */
	protected CommonResponse(int code, int devType, String errorMessage, int wipe) {
		this.code = code;
		this.devType = devType;
		this.errorMessage = errorMessage;
		this.wipe = wipe;
	}

	/**
	 * This shorter form fixes code at 0 and wipe at WIPE_NONE, so only devType and errorMessage
	 * vary.
	 */
	protected CommonResponse(int devType, String errorMessage) {
		this.code = 0;
		this.devType = devType;
		this.errorMessage = errorMessage;
		this.wipe = WIPE_NONE;
	}
	
	/**
	 * The error code returned by the server
	 */
	public final int code;
	
	/**
	 * The device type returned by the server
	 */
	public final int devType;
	
	/**
	 * The error message returned by the server
	 */
	public final String errorMessage;
	
	/**
	 * Wipe levels that the server can return
	 */
	public static final int WIPE_NONE = 0;
	public static final int WIPE_HARD = 1;
	public static final int WIPE_SOFT = 2;
	
	/**
	 * A hint for the wiping level for the current session
	 */
	public final int wipe;
}
