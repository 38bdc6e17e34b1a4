/*
 * Mutable carrier for one command and its targets. It holds a port and a code-range iterator for
 * each of address, level and channel, single codes for the same three, a popup name, a page id and
 * a map of named parameters. A sender fills only the parts it needs; ColorPickerManager, for
 * instance, sets an address port, a one-code address range, the BCF command and two params before
 * dispatch. Every field except params starts null.
 */
package com.weltero.tpcontrol.event;

import com.weltero.tpcontrol.command.Command;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Event implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 1L;
	
	private Command command;
	
	private Short levelPort;
	
	/**
	 * The ranges are Iterators, so each can be walked once; an Event cannot replay its codes after
	 * a consumer has read them.
	 */
	private Iterator<Short> levelCodeRange;
	
	private Short addressPort;
	
	private Iterator<Short> addressCodeRange;
	
	private Short channelPort;
	
	private Iterator<Short> channelCodeRange;
	
	private Short addressCode;
	
	private Short levelCode;
	
	private Short channelCode;
	
	/**
	 * There is no setter; callers add entries through the live map returned by getParams.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	
	private String popup;
	
	private Integer pageId;

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public Short getAddressPort() {
		return addressPort;
	}

	public void setAddressPort(Short addressPort) {
		this.addressPort = addressPort;
	}

	public Iterator<Short> getAddressCodeRange() {
		return addressCodeRange;
	}

	public void setAddressCodeRange(Iterator<Short> addressCodeRange) {
		this.addressCodeRange = addressCodeRange;
	}

	public Short getChannelPort() {
		return channelPort;
	}

	public void setChannelPort(Short channelPort) {
		this.channelPort = channelPort;
	}

	public Iterator<Short> getChannelCodeRange() {
		return channelCodeRange;
	}

	public void setChannelCodeRange(Iterator<Short> channelCodeRange) {
		this.channelCodeRange = channelCodeRange;
	}

	public Short getLevelPort() {
		return levelPort;
	}

	public void setLevelPort(Short levelPort) {
		this.levelPort = levelPort;
	}

	public Iterator<Short> getLevelCodeRange() {
		return levelCodeRange;
	}

	public void setLevelCodeRange(Iterator<Short> levelCodeRange) {
		this.levelCodeRange = levelCodeRange;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public String getPopup() {
		return popup;
	}

	public void setPopup(String popup) {
		this.popup = popup;
	}

	public Short getAddressCode() {
		return addressCode;
	}

	public void setAddressCode(Short addressCode) {
		this.addressCode = addressCode;
	}

	public Short getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(Short channelCode) {
		this.channelCode = channelCode;
	}

	public Short getLevelCode() {
		return levelCode;
	}

	public void setLevelCode(Short levelCode) {
		this.levelCode = levelCode;
	}
	
	@Override
	protected Event clone() {
		// The copy gets its own params map holding the same entries. The three code ranges are the
		// same iterators as the original's, so walking one walks both.
		Event e = new Event();
		e.command = command;
		e.popup = popup;
		e.params = new HashMap<String, Object>(params);
		e.pageId = pageId;
		e.addressCodeRange = addressCodeRange;
		e.channelCodeRange = channelCodeRange;
		e.levelCodeRange = levelCodeRange;
		e.addressCode = addressCode;
		e.addressPort = addressPort;
		e.channelCode = channelCode;
		e.channelPort = channelPort;
		e.levelCode = levelCode;
		e.levelPort = levelPort;
		return e;
	}

	@Override
	public String toString() {
		// pageId is left out, and the ranges print as iterator objects rather than as their codes.
		return "Event[addressCode=" + addressCode + ", addressCodeRange="
				+ addressCodeRange + ", addressPort=" + addressPort
				+ ", channelCode=" + channelCode + ", channelCodeRange="
				+ channelCodeRange + ", channelPort=" + channelPort
				+ ", command=" + command + ", levelCode=" + levelCode
				+ ", levelCodeRange=" + levelCodeRange + ", levelPort="
				+ levelPort + ", params=" + params + ", popup=" + popup
				+ "]";
	}

	/**
	 * The setter is named for an index but writes the same pageId field that getPageId reads.
	 */
	public void setPageIndex(Integer pageId) {
		this.pageId = pageId;
	}
	
	public Integer getPageId() {
		return pageId;
	}

}
