/*
 * Holds two heap byte buffers of 10240 bytes each, one named in and one named out.
 */
package com.weltero.tpcontrol.net;

import java.nio.ByteBuffer;

public class Attachment { 
	public static final int BUFFER_CAPACITY = 10*1024;

	public final ByteBuffer in = ByteBuffer.allocate(BUFFER_CAPACITY);
	public final ByteBuffer out = ByteBuffer.allocate(BUFFER_CAPACITY);
}
