/*
 * Builds the binary reply to a manifest request. The reply is four 4-byte integers (id,
 * licence-request flag, manifest-exists flag, manifest length) followed by the manifest bytes.
 * Callers set values through the setters and must supply manifest content before calling getBytes,
 * because getBytes reads that content's capacity and array.
 */
package com.weltero.tpcontrol.net.tptransfer.answers;

import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;

import java.nio.ByteBuffer;

public class AnswerManifestID {
    private final int manifestRequestID=921342123;
    private int id;
    private int isLicenseRequest;
    private int isManifestExists;
    private int manifestSize;
    private ByteBuffer manifestContent;
    private ByteBuffer buffer;

    public AnswerManifestID() {
        id = manifestRequestID;
    }

    public void setId(int i) {
        id = i;
    }

    public void setIsLicenseRequest(int i) {
        isLicenseRequest = i;
    }

    public void setIsManifestExists(int i) {
        isManifestExists = i;
    }

    public void setManifestSize(int i) {
        manifestSize = i;
    }

    public void setManifestContent(ByteBuffer content) {
        manifestContent = content;
    }

    /**
     * The buffer is 16 header bytes plus the content's capacity. For example, the empty content
     * sent by the socket server gives a 16-byte reply.
     */
    public byte[] getBytes() {
        buffer = ByteBuffer.allocate((4
                                     +4
                                     +4
                                     +4)
                                    +manifestContent.capacity());

        // The length written is always the content's capacity, which replaces any value earlier
        // given to setManifestSize.
        manifestSize = manifestContent.capacity();
        buffer.put(TransferFactory.makeByte4FromInt(id));
        buffer.put(TransferFactory.makeByte4FromInt(isLicenseRequest));
        buffer.put(TransferFactory.makeByte4FromInt(isManifestExists));
        buffer.put(TransferFactory.makeByte4FromInt(manifestSize));
        // This copies the content's whole backing array, so the content must be an array-backed
        // buffer whose array length equals its capacity.
        buffer.put(manifestContent.array());
        return buffer.array();
    }
}
