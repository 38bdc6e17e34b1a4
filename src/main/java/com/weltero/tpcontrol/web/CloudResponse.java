package com.weltero.tpcontrol.web;

import com.weltero.tpcontrol.preference.TPCloudXMLHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class representing the response from a TPControl server.
 *
 * Optional fields are null if unused.
 */
public final class CloudResponse extends CommonResponse {
    public static final String PARAM_TPCLOUD = "TPCloud";

    public CloudResponse(int code, int devType, String errorMessage) {
        super(code, devType, errorMessage, 0);
    }
    public CloudResponse(int devType, String errorMessage) {
        super(devType, errorMessage);
    }
	
	public String transactionId;
	/**
	 * Both collections start empty and are never null. The references are final, but callers can
	 * still change their contents.
	 */
	public final HashMap<String, Object> data = new HashMap<String, Object>();
	public final ArrayList<TPCloudXMLHandler.TPCloudFile> files = new ArrayList<TPCloudXMLHandler.TPCloudFile>();
}
