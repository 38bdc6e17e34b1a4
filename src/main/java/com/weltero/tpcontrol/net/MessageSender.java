/*
 * Hands a finished byte packet to whichever component transmits it.
 */
package com.weltero.tpcontrol.net;

public interface MessageSender {
	void sendMessage(byte[] msg);
}
