package com.weltero.tpcontrol.web;

/**
 * A class representing the response from a TPControl server.
 *
 * Optional fields are null if unused.
 */
public final class VerifyResponse extends CommonResponse {
    /**
     * profile is the encoded licence profile from the TPC_PROFILE header, stored as given.
     */
    public VerifyResponse(int code, int devType, String errorMessage, int wipe, String profile) {
        super(code, devType, errorMessage, wipe);
        this.profile = profile;
    }

    /**
     * Both shorter forms set profile to null and wipe to 0.
     */
    public VerifyResponse(int code, int devType, String errorMessage) {
        super(code, devType, errorMessage, 0);
        this.profile = null;
    }

    public VerifyResponse(int devType, String errorMessage) {
        super(devType, errorMessage);
        this.profile = null;
    }

    public final String profile;
}
