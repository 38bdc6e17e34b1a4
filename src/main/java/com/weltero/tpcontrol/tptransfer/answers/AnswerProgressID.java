/*
 * Packs the reply to a progress request into 12 bytes: id, readyTotransfer (1 unless set) and the
 * 4 address bytes.
 */
package com.weltero.tpcontrol.tptransfer.answers;

import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;

import java.nio.ByteBuffer;

public class AnswerProgressID {
	 private final int ProgressRequestID = 431288832;
	
	 private int id=ProgressRequestID;
	 private int readyTotransfer=1;
	 private byte[] ip=new byte[4];
	 
	 private ByteBuffer buffer;
	
	public void setId(int id) {
		this.id = id;
	}
	public void setReadyTotransfer(int readyTotransfer) {
		this.readyTotransfer = readyTotransfer;
	}
	public void setIp(byte[] ip) {
		this.ip = ip;
	}
	
	public byte[] getBytes(){
		// The ip array must have at most 4 bytes; a 16-byte IPv6 address overflows the 12-byte
		// buffer.
		buffer = ByteBuffer.allocate(12);
		buffer.put(TransferFactory.makeByte4FromInt(id)); 
		buffer.put(TransferFactory.makeByte4FromInt(readyTotransfer)); 
		buffer.put(ip); 
		return buffer.array();
	}
}
