/*
 * Bus message carrying the single character of a tapped DTMF key.
 */
package com.weltero.tpcontrol.sip.bus;

public class DtmfTapEvent {
    private final char aChar;

    public DtmfTapEvent(char c) {
        aChar = c;
    }

    public char getChar() {
        return aChar;
    }
}
