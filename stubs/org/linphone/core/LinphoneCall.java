/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * One call of a LinphoneCore. The peer fields tie it to the matching call of the core at the other
 * end.
 */
package org.linphone.core;

public final class LinphoneCall {

	public enum State {
		Idle,
		IncomingReceived,
		OutgoingInit,
		OutgoingProgress,
		OutgoingRinging,
		Connected,
		StreamsRunning,
		Error,
		CallEnd,
		CallReleased
	}

	final boolean outgoing;
	private final LinphoneAddress remoteAddress;
	/**
	 * Asked for by the caller's params; for an incoming call, what both sides can do.
	 */
	final boolean videoOffered;
	final LinphoneCallParams currentParams;

	State state = State.Idle;
	/**
	 * The core at the other end and, once known, its call.
	 */
	LinphoneCore peerCore;
	LinphoneCall peer;
	private boolean cameraEnabled = true;

	LinphoneCall(boolean outgoing, LinphoneAddress remoteAddress, boolean videoOffered) {
		this.outgoing = outgoing;
		this.remoteAddress = remoteAddress;
		this.videoOffered = videoOffered;
		currentParams = new LinphoneCallParams(videoOffered);
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		return new LinphoneCallParams(currentParams.getVideoEnabled());
	}

	/**
	 * Whether the local camera is sent in this call.
	 */
	public void enableCamera(boolean enabled) {
		cameraEnabled = enabled;
	}
}
