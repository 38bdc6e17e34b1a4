/*
 * Identifies a mapping target by a port and code of one kind: address, channel or level. Each
 * factory method sets one pair. EventDispatcher stores and looks up map elements by Key, so two
 * keys match only when all six fields are equal, with null matching null.
 */
package com.weltero.tpcontrol.event;

import java.io.Serializable;

public class Key implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 地址端口
	 */
	private Short addressPort;
	/**
	 * 地址代码
	 */
	private Short addressCode;
	/**
	 * 通道端口
	 */
	private Short channelPort;
	/**
	 * 通道代码
	 */
	private Short channelCode;
	/**
	 * 级别端口
	 */
	private Short levelPort;
	/**
	 * 级别代码
	 */
	private Short levelCode;

	/**
	 * Matches the Key that the dispatch thread builds for an address event, which likewise sets
	 * only address port and code.
	 */
	public static Key createAddressKey(Short port, Short code) {
		Key key = new Key();
		key.setAddressPort(port);
		key.setAddressCode(code);
		return key;
	}

	public static Key createChannelKey(Short port, Short code) {
		Key key = new Key();
		key.setChannelPort(port);
		key.setChannelCode(code);
		return key;
	}

	public static Key createLevelKey(Short port, Short code) {
		Key key = new Key();
		key.setLevelPort(port);
		key.setLevelCode(code);
		return key;
	}

	public Key() {
	}

	/**
	 * KeyboardDispatcher copies an event's six fields through this constructor, so a channel event
	 * yields the same Key as createChannelKey with its port and code.
	 */
	public Key(Short addressPort, Short addressCode, Short channelPort, Short channelCode, Short levelPort,
			Short levelCode) {
		this.addressPort = addressPort;
		this.addressCode = addressCode;
		this.channelPort = channelPort;
		this.channelCode = channelCode;
		this.levelPort = levelPort;
		this.levelCode = levelCode;
	}

	public Short getAddressPort() {
		return addressPort;
	}

	/**
	 * Keys are mutable, and changing a field of a Key already stored in a map changes its hash, so
	 * that lookup would no longer find it.
	 */
	public void setAddressPort(Short addressPort) {
		this.addressPort = addressPort;
	}

	public Short getAddressCode() {
		return addressCode;
	}

	public void setAddressCode(Short addressCode) {
		this.addressCode = addressCode;
	}

	public Short getChannelPort() {
		return channelPort;
	}

	public void setChannelPort(Short channelPort) {
		this.channelPort = channelPort;
	}

	public Short getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(Short channelCode) {
		this.channelCode = channelCode;
	}

	public Short getLevelPort() {
		return levelPort;
	}

	public void setLevelPort(Short levelPort) {
		this.levelPort = levelPort;
	}

	public Short getLevelCode() {
		return levelCode;
	}

	public void setLevelCode(Short levelCode) {
		this.levelCode = levelCode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds -1 instead of a hash; for the empty Key each step computes 31 * result
		// - 1, giving 30, 929, 28798, 892737, 27674846 and finally 857920225.
		result = prime * result + ((addressCode == null) ? -1 : this.addressCode.hashCode());
		result = prime * result + ((addressPort == null) ? -1 : this.addressPort.hashCode());
		result = prime * result + ((channelCode == null) ? -1 : this.channelCode.hashCode());
		result = prime * result + ((channelPort == null) ? -1 : this.channelPort.hashCode());
		result = prime * result + ((levelCode == null) ? -1 : this.levelCode.hashCode());
		result = prime * result + ((levelPort == null) ? -1 : this.levelPort.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass rather than using instanceof means a subclass of Key never equals a
		// plain Key.
		if (getClass() != obj.getClass())
			return false;
		Key other = (Key) obj;
		// Since every field counts, createAddressKey(1, 5) and createChannelKey(1, 5) are
		// different keys despite the same numbers.
		if (addressCode == null) {
			if (other.addressCode != null)
				return false;
		} else if (!addressCode.equals(other.addressCode))
			return false;
		if (addressPort == null) {
			if (other.addressPort != null)
				return false;
		} else if (!addressPort.equals(other.addressPort))
			return false;
		if (channelCode == null) {
			if (other.channelCode != null)
				return false;
		} else if (!channelCode.equals(other.channelCode))
			return false;
		if (channelPort == null) {
			if (other.channelPort != null)
				return false;
		} else if (!channelPort.equals(other.channelPort))
			return false;
		if (levelCode == null) {
			if (other.levelCode != null)
				return false;
		} else if (!levelCode.equals(other.levelCode))
			return false;
		if (levelPort == null) {
			if (other.levelPort != null)
				return false;
		} else if (!levelPort.equals(other.levelPort))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Key[addressCode=" + addressCode + ", addressPort=" + addressPort + ", channelCode=" + channelCode
				+ ", channelPort=" + channelPort + ", levelCode=" + levelCode + ", levelPort=" + levelPort + "]";
	}
}
