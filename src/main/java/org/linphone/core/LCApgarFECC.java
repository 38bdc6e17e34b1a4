/*
 * Read-only view of RTP port, RTCP port, address and payload.
 */
package org.linphone.core;

public interface LCApgarFECC {
	public int getRtpPort();
	public int getRtpcPort();
	public String getAddress();
	public int getPayload();
}
