/*
 * Declares a single no-argument hook, postUnmarshal, for implementing classes.
 */
package com.weltero.tpcontrol.xml;

public interface PostUnmarshal {
	void postUnmarshal();
}
