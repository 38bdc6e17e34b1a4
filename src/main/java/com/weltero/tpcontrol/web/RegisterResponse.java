/*
 * Immutable server reply to a registration that adds a confirmation flag and optional token,
 * email, sg, request id and data strings to the common response fields. Only the full constructor
 * sets them; the short constructors leave the strings null, isConfirmed false and wipe 0
 * (WIPE_NONE), with either the given code or 0.
 */
package com.weltero.tpcontrol.web;

/**
 * A class representing the response from a TPControl server.
 *
 * Optional fields are null if unused.
 */
public final class RegisterResponse extends CommonResponse {
    /**
     * Order differs from DeviceResponse: devType is second and errorMessage follows wipe, so
     * swapped positional arguments of the same type would not be caught.
     */
    public RegisterResponse(int code, int devType, boolean isConfirmed,
                            int wipe, String errorMessage, String token,
                            String email, String sg, String requestId,
                            String data) {
        super(code, devType, errorMessage, wipe);
        this.token = token;
        this.email = email;
        this.isConfirmed = isConfirmed;
        this.data = data;
        this.sg = sg;
        this.requestId = requestId;
    }

	public RegisterResponse(int code, int devType, String errorMessage) {
		super(code, devType, errorMessage, 0);
		this.token = null;
		this.email = null;
		this.isConfirmed = false;
		this.data = null;
		this.sg = null;
		this.requestId = null;
	}
	
	public RegisterResponse(int devType, String errorMessage) {
		super(devType, errorMessage);
		this.token = null;
		this.email = null;
		this.isConfirmed = false;
		this.data = null;
		this.sg = null;
		this.requestId = null;
	}
	
	public final String token;
	public final String email;
	public final boolean isConfirmed;
	public final String data;
	public final String sg;
	public final String requestId;
}
