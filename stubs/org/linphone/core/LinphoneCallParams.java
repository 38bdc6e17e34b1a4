/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * The media asked for (or agreed on) for a call.
 */
package org.linphone.core;

public final class LinphoneCallParams {

	private boolean videoEnabled;

	LinphoneCallParams(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public boolean getVideoEnabled() {
		return videoEnabled;
	}
}
