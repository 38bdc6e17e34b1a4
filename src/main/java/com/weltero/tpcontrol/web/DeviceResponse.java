/*
 * Immutable server reply to a device request that adds optional token, email, profile, data, sg
 * and request id strings to the common code, device type, error message and wipe hint. Only the
 * full constructor sets them; both short constructors leave every optional string null and wipe at
 * 0 (WIPE_NONE), one keeping the given code, the other using code 0.
 */
package com.weltero.tpcontrol.web;

/**
 * A class representing the response from a TPControl server.
 *
 * Optional fields are null if unused.
 */
public final class DeviceResponse extends CommonResponse {
    /**
     * Arguments run in a different order from the superclass: errorMessage and wipe come before
     * devType, so positional callers must follow this list.
     */
    public DeviceResponse(int code, String errorMessage, int wipe,
                          int devType, String token, String email,
                          String profile, String sg, String requestId,
                          String data) {
        super(code, devType, errorMessage, wipe);
        this.token = token;
        this.email = email;
        this.profile = profile;
        this.data = data;
        this.sg = sg;
        this.requestId = requestId;
    }

    public DeviceResponse(int code, int devType, String errorMessage) {
        super(code, devType, errorMessage, 0);
        this.token = null;
        this.email = null;
        this.profile = null;
        this.data = null;
        this.sg = null;
        this.requestId = null;
    }
	
	public DeviceResponse(int devType, String errorMessage) {
		super(devType, errorMessage);
		this.token = null;
		this.email = null;
		this.profile = null;
		this.data = null;
		this.sg = null;
		this.requestId = null;
	}
	
	public final String token;
	public final String email;
	public final String profile;
	public final String data;
	public final String sg;
	public final String requestId;
}
