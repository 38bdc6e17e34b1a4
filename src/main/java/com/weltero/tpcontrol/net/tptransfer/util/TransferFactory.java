package com.weltero.tpcontrol.net.tptransfer.util;

/**
 * Int packing of the TP transfer protocol: every int on the UDP and TCP transfer sockets is
 * 4 bytes, little-endian (as UDPSocketServer reads and writes them with a LITTLE_ENDIAN buffer).
 */
public final class TransferFactory {

    private TransferFactory() {
    }

    /**
     * Example: 0x128F gives {0x8F, 0x12, 0x00, 0x00}.
     */
    public static byte[] makeByte4FromInt(int value) {
        return new byte[] {
                (byte) value,
                (byte) (value >> 8),
                (byte) (value >> 16),
                (byte) (value >> 24)
        };
    }

    /**
     * Reads the first four bytes as a little-endian int; further bytes are ignored.
     */
    public static int byteToInt(byte[] bytes) {
        return (bytes[0] & 0xFF)
                | (bytes[1] & 0xFF) << 8
                | (bytes[2] & 0xFF) << 16
                | (bytes[3] & 0xFF) << 24;
    }
}
