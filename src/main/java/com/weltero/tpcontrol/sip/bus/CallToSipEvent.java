/*
 * Immutable bus message naming a SIP address to call and whether video is used.
 */
package com.weltero.tpcontrol.sip.bus;

public class CallToSipEvent {
    private final boolean isVideo;
    private final String address;
    private final boolean ignoredIfHaveCall;

    /**
     * This constructor sets ignoredIfHaveCall to false; the three-argument one stores its third
     * argument there unchanged.
     */
    public CallToSipEvent(boolean isVideo, String address) {
        this.isVideo = isVideo;
        this.address = address;
        this.ignoredIfHaveCall = false;
    }

    public CallToSipEvent(boolean isVideo, String address, boolean onlyIfHaveCall) {
        this.isVideo = isVideo;
        this.address = address;
        this.ignoredIfHaveCall = onlyIfHaveCall;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public String getAddress() {
        return address;
    }

    public boolean isIgnoredIfHaveCall() {
        return ignoredIfHaveCall;
    }
}
