package com.weltero.tpcontrol.web;

import java.io.InputStream;

/**
 * A class representing the response from a TPControl server.
 *
 * Carries a file stream and its length.
 */
public final class CloudFileResponse extends CommonResponse {
	public CloudFileResponse(int devType, String errorMessage) {
		super(devType, errorMessage);
	}
	/**
	 * Passes wipe 0, which equals WIPE_NONE, so neither constructor sets a wipe level.
	 */
	public CloudFileResponse(int code, int devType, String errorMessage) {
		super(code, devType, errorMessage, 0);
	}

	/**
	 * These fields are public and mutable: length stays 0 and fileStream null until assigned.
	 */
	public int length;
	public InputStream fileStream;
}
