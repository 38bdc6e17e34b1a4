/*
 * Holds the values of the reply sent for a manifest request and packs them into a byte array for
 * the socket. getBytes writes four ints as a 16-byte header (id, isLicenseRequest,
 * isManifestExists, manifestSize), each as the four bytes from TransferFactory.makeByte4FromInt,
 * followed by the content bytes.
 */
package com.weltero.tpcontrol.tptransfer.answers;

import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;

import java.nio.ByteBuffer;

public class AnswerManifestID{
	 private final int manifestRequestID = 921342123;
	 
	 private int id=manifestRequestID;
	 private int isLicenseRequest;
	 private int isManifestExists;
	 private int manifestSize;
	 private ByteBuffer manifestContent;
	 
	 private ByteBuffer buffer;
	
	public void setId(int id) {
		this.id = id;
	}
	public void setIsLicenseRequest(int isLicenseRequest) {
		this.isLicenseRequest = isLicenseRequest;
	}
	public void setIsManifestExists(int isManifestExists) {
		this.isManifestExists = isManifestExists;
	}
	public void setManifestSize(int manifestSize) {
		this.manifestSize = manifestSize;
	}
	public void setManifestContent(ByteBuffer manifestContent) {
		this.manifestContent = manifestContent;
	}
	/**
	 * manifestContent must be set first, or the capacity call throws NullPointerException.
	 * manifestSize is replaced by the content capacity, so an empty buffer yields a 16-byte reply
	 * whose size field is zero.
	 */
	public byte[] getBytes(){
		buffer = ByteBuffer.allocate(manifestContent.capacity()+16);
		this.manifestSize = manifestContent.capacity();
		buffer.put(TransferFactory.makeByte4FromInt(id)); 
		buffer.put(TransferFactory.makeByte4FromInt(isLicenseRequest)); 
		buffer.put(TransferFactory.makeByte4FromInt(isManifestExists)); 
		buffer.put(TransferFactory.makeByte4FromInt(manifestSize)); 
		buffer.put(manifestContent.array()); 
		return buffer.array();
	}
}
