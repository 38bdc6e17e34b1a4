/*
 * Wraps a native object handle, copying its RTP port, RTCP port, payload and address into final
 * fields once at construction, so the getters never call native code. The handle is kept only so
 * the native object can be released at finalization.
 */
package org.linphone.core;

public class LCApgarFECCImpl implements LCApgarFECC {
	private final long nativePtr;
	private final int rtpPort;
	private final int rtcpPort;
	private final String address;
	private final int payload;
	
	public LCApgarFECCImpl(long nativePtr) {
		this.nativePtr = nativePtr;
		rtpPort = getRtpPort(nativePtr);
		rtcpPort = getRtcpPort(nativePtr);
		payload = getPayload(nativePtr);
		address = getAddress(nativePtr);
	}

	@Override
	public int getRtpPort() {
		return rtpPort;
	}

	@Override
	public int getRtpcPort() {
		return rtcpPort;
	}
	
	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public int getPayload() {
		return payload;
	}
	
	// Releases the native object
	@Override
	protected void finalize() throws Throwable {
		// Frees the native object before the inherited finalizer runs.
		finalize(nativePtr);
		super.finalize();
	}
	
	private native void finalize(long ptr);
	
	private native int getRtpPort(long ptr);
	private native int getRtcpPort(long ptr);
	private native String getAddress(long ptr);
	private native int getPayload(long ptr);
}
