/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * The checked exception the core throws when it refuses a request.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {

	public LinphoneCoreException(String message) {
		super(message);
	}
}
