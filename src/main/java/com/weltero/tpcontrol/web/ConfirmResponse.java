package com.weltero.tpcontrol.web;

/**
 * A class representing the response from a TPControl server.
 *
 * Optional fields are null if unused.
 */
public final class ConfirmResponse extends CommonResponse {
    /**
     * Only this form carries a wipe level; token and email are stored as given.
     */
    public ConfirmResponse(int code, int devType, String errorMessage, int wipe, String token, String email) {
        super(code, devType, errorMessage, wipe);
        this.token = token;
        this.email = email;
    }
	/**
	 * Both shorter forms set token and email to null and wipe to 0.
	 */
	public ConfirmResponse(int code, int devType, String errorMessage) {
		super(code, devType, errorMessage, 0);
		this.token = null;
		this.email = null;
	}
	public ConfirmResponse(int devType, String errorMessage) {
		super(devType, errorMessage);
		this.token = null;
		this.email = null;
	}
	
	public final String token;
	public final String email;
}
