/*
 * Holds the worker's pending requests: a receive port and a send port, where -1 means nothing
 * pending and any other value, including 0, asks the worker to act, plus enable, clear and
 * destroyed flags. It does no locking of its own.
 */
package com.weltero.tpcontrol.intercom;

class IntercomConfig {
	private int udpServerPort;
	private int udpSenderPort;
	private boolean isEnable;
	private boolean isDestroyed;
	private boolean isClear;

	public IntercomConfig() {
		this.udpServerPort = -1;
		this.udpSenderPort = -1;
		this.isEnable = false;
		this.isDestroyed = false;
		this.isClear = false;
	}

	public void clear() {
		this.udpServerPort = -1;
		this.udpSenderPort = -1;
		this.isClear = false;
		this.isEnable = false;
	}

	public void clearAll() {
		this.isDestroyed = false;
		clear();
	}

	public boolean isCreateUDPServer() {
		return (this.udpServerPort != -1);
	}

	public void setCreateUDPServer(int port) {
		this.udpServerPort = port;
	}

	public void clearUDPServer() {
		this.udpServerPort = -1;
	}

	public int getUDPServerPort() {
		return this.udpServerPort;
	}

	public boolean isCreateUDPSender() {
		return (this.udpSenderPort != -1);
	}

	public void setCreateUDPSender(int port) {
		this.udpSenderPort = port;
	}

	public void clearUDPSender() {
		this.udpSenderPort = -1;
	}

	public int getUDPSenderPort() {
		return this.udpSenderPort;
	}

	public boolean isEnable() {
		return this.isEnable;
	}

	/**
	 * Enabling is refused while the clear latch is set; otherwise it drops pending ports first.
	 */
	public void setEnable(boolean enable) {
		if (enable) {
			if (this.isClear) {
				return;
			}
			clear();
		}
		this.isEnable = enable;
	}

	/**
	 * setClear(true) drops pending ports and latches clear until setClear(false).
	 */
	public void setClear(boolean clear) {
		if (clear) {
			clear();
		}
		this.isClear = clear;
	}

	public boolean isWork() {
		return !this.isDestroyed;
	}

	public void setDestroy() {
		this.isDestroyed = true;
	}
}
