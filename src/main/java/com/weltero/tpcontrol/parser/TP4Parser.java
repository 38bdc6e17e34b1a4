/*
 * Unpacks a block-structured archive stream into separate files, written through a StreamFactory
 * into a temporary directory that is merged on success and rolled back on IOException. After a
 * 538-byte header, the stream is read as 526-byte blocks of 14 header bytes plus 512 payload
 * bytes. Blocks on the chain that starts at the header's first-entry id each open a new file. The
 * blocks after an entry carry that file's data, which is gunzipped when the first data block
 * starts with the gzip magic. The output stream sits in a static field so abortParse can close it
 * while a parse runs.
 */
package com.weltero.tpcontrol.parser;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class TP4Parser {

	private static final String TAG = TP4Parser.class.getSimpleName();
	/**
	 * Shared by parse and abortParse; holds the stream of the file being written, and still refers
	 * to the last closed stream once an entry has been finished.
	 */
	private static OutputStream out;

	public static void parse(InputStream in, StreamFactory streamFactory, CallBack callBack) throws IOException {
		// A negative length means the total is unknown, so reading goes on until the stream ends
		// on a block boundary.
		parse(in, streamFactory, callBack, -1);
	}

	/**
	 * Fills the buffer completely, looping because read may return fewer bytes than asked. Returns
	 * buffer.length, or -1 when the stream ends while undefined is set, dropping a partly filled
	 * buffer; with undefined clear, an early end throws IOException.
	 */
	private static int loadBytes(InputStream in, byte[] buffer, boolean undefined) throws IOException {
		int size = 0;
		while(size < buffer.length){
			int s = in.read(buffer, size, buffer.length - size);
			if(s >= 0){
				size += s;
				continue;
			}
			if(undefined)
				size = -1;
			else
				throw new IOException("End of stream!!!");
			break;
		}
		return size;
	}

	public static void parse(InputStream in, StreamFactory streamFactory, CallBack callBack, int length) throws IOException {

		try{
			// Switching to the temporary directory first means the state file and each extracted
			// file land there until mergeTmpDir moves them.
			streamFactory.splitTmpDir();
			streamFactory.setLoadState(CallBack.LOAD_STATE_NONE);

			byte[] tempbytes;		
			out = null;

			
			ByteBuffer bout = null; 
			int bsize = 0;

			// header: id of the first block at offset 8, rest skipped
			int size = 0;
			// idx counts the bytes consumed; it drives both the loop bound and the progress value.
			int idx = 0;
			tempbytes = new byte[12];
			size = loadBytes(in, tempbytes, false);
			idx += size;

			// Little-endian id of the first file-entry block; each later entry is found through
			// the next pointer of the entry before it.
			long _nextBlock = getDWORD(tempbytes, 8);
			// Skips the rest of the 538-byte header.
			loadBytes(in, new byte[526], false);
			idx += 526;

			// set on a new file; its first data block is checked for a gzip header
			boolean gzip_active = false;

			// With a known length the loop stops once idx reaches it; for example, length 1590
			// ends after two blocks (538 + 2 × 526).
			boolean undefined = length < 0;

			while(idx < length || undefined){
				tempbytes = new byte[14];
				int s = loadBytes(in, tempbytes, undefined);
				if(s < 0)
					break;
				idx += s;

				int offset = 0;

				long thisBlock = getDWORD(tempbytes, offset);
				offset += 4;

				@SuppressWarnings("unused")
				long prevBlock = getDWORD(tempbytes, offset);
				offset += 4;

				long nextBlock = getDWORD(tempbytes, offset);
				offset += 4;

				// Number of meaningful bytes in the following 512-byte payload; only that many are
				// written or buffered.
				int usesByte = getUSHORT(tempbytes, offset);

				tempbytes = new byte[512];
				s = loadBytes(in, tempbytes, undefined);
				if(s < 0)
					break;
				idx += s;

				// The block is the next file entry, so its payload holds the file name and size
				// rather than file data.
				if (thisBlock == _nextBlock) {
					_nextBlock = nextBlock;
					gzip_active = true;

					// Finishes the previous file: buffered gzip data is inflated into its stream
					// before that stream is closed.
					if(bout != null){
						GZIPByteBuffer(bout, out);
						bout = null;
					}

					if(out != null){
						out.close();
					}


					// The name is the bytes before the first NUL in the first 160; if there is no
					// NUL or the name is empty, the entry opens no new output.
					int end = -1;
					for(int i = 0; i < 160; i++){
						if(tempbytes[i] == 0){
							end = i;
							break;
						}
					}

					if(end <= 0)
						continue;

					String filename = new String(tempbytes, 0, end);
					if(callBack != null){
						int progress = 0;
						if(length > 0){
							// Percent of length, with idx widened to long so idx * 100 cannot
							// overflow; for example, idx 5260 of 52600 gives 10. Without a length,
							// the raw byte count is reported.
							progress = (int) ((long) idx * 100 / length);
						} else{
							progress = idx;
						}
						callBack.progress(progress);
					}

					Log.i(TAG, filename);
					out = streamFactory.createOutputStream(filename);
					// Unsigned 32-bit value at payload offset 0x118 (280), used as the capacity of
					// the gzip buffer.
					bsize = (int) getDWORD(tempbytes, 0x118);

					continue;
				} else if(gzip_active){

					// Only the first data block after an entry is checked for the gzip magic bytes
					// 1F 8B.
					gzip_active = false;

					// start gzip?

					if((tempbytes[0] & 0xFF) == 0x1F){
						if((tempbytes[1] & 0xFF) == 0x8B ){
							// Compressed data is collected in memory so it can be inflated in one
							// pass; put throws BufferOverflowException if the file's blocks carry
							// more than bsize bytes.
							bout = ByteBuffer.allocate(bsize);									
						}
					}
				}

				if(bout != null){
					bout.put(tempbytes, 0, usesByte);

				} else {
					out.write(tempbytes, 0 , usesByte);
				}
			}

			// The last file has no following entry to flush it, so its buffer and stream are
			// finished here.
			if(bout != null){
				GZIPByteBuffer(bout, out);
			}

			if(out != null){
				out.close();
			}
			streamFactory.mergeTmpDir();
			
		} catch (IOException e) {
			// Closes the partial file and points the factory back at the previous directory before
			// rethrowing, so the state is not advanced to PREPARE.
			if(out != null){
				try {
					out.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
			streamFactory.rollbackTmpDir();
			throw e;
		}
		// Written after mergeTmpDir, so the state file lands in the merged directory.
		streamFactory.setLoadState(CallBack.LOAD_STATE_PREPARE);

	}

	/**
	 * Inflates the collected gzip bytes into out in 512-byte chunks until read reports the end;
	 * the backing array is read from its start.
	 */
	private static void GZIPByteBuffer(ByteBuffer bout, OutputStream out) throws IOException{


		bout.flip();
		InputStream zin = new GZIPInputStream(new ByteArrayInputStream(bout.array()));

		byte[] buffer;
		int len;
		while(true){
			buffer = new byte[512];

			len = zin.read(buffer);	

			if(len <= 0)
				break;

			out.write(buffer, 0, len);
		}

		zin.close();
	}

	/**
	 * Little-endian unsigned 16-bit read: bytes 34 12 give 0x1234 (4660).
	 */
	private static int getUSHORT(byte[] bytes, int offset) {
		int a = (int)bytes[offset+0] & 0xFF;
		int b = (int)bytes[offset+1] & 0xFF;
		return a | (b << 8);
	}

	/**
	 * Little-endian 32-bit read, masked to stay unsigned: bytes FF FF FF FF give 4294967295 rather
	 * than -1.
	 */
	private static long getDWORD(byte[] bytes, int offset) {
		int a = (int)bytes[offset+0] & 0xFF;
		int b = (int)bytes[offset+1] & 0xFF;
		int c = (int)bytes[offset+2] & 0xFF;
		int d = (int)bytes[offset+3] & 0xFF;
		long dval = a | (b << 8) | (c << 16) | (d << 24);		
		return dval & 0xFFFFFFFFl;
	}

	/**
	 * Closes the stream parse is currently writing, so a later write to it inside parse throws
	 * IOException.
	 */
	public static void abortParse() {
		Log.i(TAG, "abort!!!");
		if(out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
