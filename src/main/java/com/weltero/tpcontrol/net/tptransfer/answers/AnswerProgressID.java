/*
 * Builds the fixed 12-byte reply to a progress request: id, a ready-to-transfer flag that defaults
 * to 1, and four address bytes. The address defaults to four zero bytes until setIp replaces it.
 */
package com.weltero.tpcontrol.net.tptransfer.answers;

import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;

import java.nio.ByteBuffer;

public class AnswerProgressID {
    private final int ProgressRequestID=431288832;
    private int id;
    private int readyTotransfer;
    private byte[] ip;
    private ByteBuffer buffer;

    public AnswerProgressID() {
        id = ProgressRequestID;
        readyTotransfer = 1;
        ip = new byte[4];
    }

    public void setId(int i) {
        id = i;
    }

    public void setReadyTotransfer(int i) {
        readyTotransfer = i;
    }

    public void setIp(byte[] bytes) {
        ip = bytes;
    }

    public byte[] getBytes() {
        buffer = ByteBuffer.allocate(4
                                    +4
                                    +4);

        buffer.put(TransferFactory.makeByte4FromInt(id));
        buffer.put(TransferFactory.makeByte4FromInt(readyTotransfer));
        // The buffer has exactly 4 bytes left here, so the array must hold at most 4 bytes. A
        // 16-byte IPv6 address throws BufferOverflowException, and a shorter array leaves trailing
        // zeros.
        buffer.put(ip);
        return buffer.array();
    }
}
