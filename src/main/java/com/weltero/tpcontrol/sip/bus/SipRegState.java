/*
 * Bus message with a Linphone registration state and an accompanying message text, both public and
 * final.
 */
package com.weltero.tpcontrol.sip.bus;

import org.linphone.core.LinphoneCore;

public class SipRegState {
    public final String msg;
    public final LinphoneCore.RegistrationState state;

    public SipRegState(LinphoneCore.RegistrationState state, String msg) {
        this.msg = msg;
        this.state = state;
    }
}
