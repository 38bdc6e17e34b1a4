/*
 * Immutable bus message with a call's state, user, display name and video flag;
 * SipHelper.getSipState reads it as a sticky event.
 */
package com.weltero.tpcontrol.sip.bus;

import org.linphone.core.LinphoneCall.State;

public class CallStateEvent {

    private final State state;
    private final String user;
    private final String displayName;
    private final boolean isVideoEnabled;

    public CallStateEvent(State state, String user, String displayName, boolean isVideoEnabled) {
        this.state = state;
        this.user = user;
        this.displayName = displayName;
        this.isVideoEnabled = isVideoEnabled;
    }

    /**
     * A null state is read by SipHelper.getSipState as CallReleased and reported as "IDLE".
     */
    public State getState() {
        return state;
    }

    public String getUser() {
        return user;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getVideoEnabled() {
        return isVideoEnabled;

    }
}
