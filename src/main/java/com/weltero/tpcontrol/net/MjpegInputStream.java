package com.weltero.tpcontrol.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads JPEG frames from an MJPEG stream. A frame is the bytes from a start marker (FF D8) to the
 * next end marker (FF D9), both included; whatever lies between frames (multipart headers) is
 * skipped.
 */
public class MjpegInputStream extends FilterInputStream {

	private static final int TIMEOUT = 5000;
	private static final int MARKER = 0xFF;
	private static final int FRAME_START = 0xD8;
	private static final int FRAME_END = 0xD9;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}

	/**
	 * Opens the stream at the given URL.
	 */
	public static MjpegInputStream read(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return new MjpegInputStream(connection.getInputStream());
	}

	/**
	 * Reads the next frame and decodes it; null if the frame is no image BitmapFactory can decode.
	 * Throws EOFException when the stream ends before a whole frame.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		// skip to the start marker
		int previous = -1;
		int b;
		while (true) {
			b = nextByte();
			if (previous == MARKER && b == FRAME_START) {
				break;
			}
			previous = b;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(MARKER);
		frame.write(FRAME_START);
		previous = -1;
		while (true) {
			b = nextByte();
			frame.write(b);
			if (previous == MARKER && b == FRAME_END) {
				break;
			}
			previous = b;
		}
		byte[] data = frame.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private int nextByte() throws IOException {
		int b = read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
