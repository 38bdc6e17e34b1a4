/*
 * Holds one fixed-size RTP datagram: a 12-byte header written bit by bit into a byte array,
 * followed by 160 payload bytes. The array is mirrored in a RenderScript allocation for the audio
 * converter. At 8000 samples per second, 160 one-byte samples carry 20 ms of audio.
 * getFilledAllocation must be called to push the array into the allocation before a script reads
 * it.
 */
package com.weltero.tpcontrol.tp4.manager.intercom;

import android.renderscript.Allocation;

import com.weltero.tpcontrol.Application;

public class RtpPacket {

    public static final int SAMPLE_RATE = 8000;
    public static final int CONTENT_SIZE = 160;
    public static final int HEADER_SIZE = 12;
    public static final int PACKET_SIZE = HEADER_SIZE + CONTENT_SIZE;

    private final Allocation allocation;
    private byte[] bytes;

    public RtpPacket() {
        bytes = new byte[PACKET_SIZE];

        init(0);

        allocation = Application.getScripts().createAllocation(bytes);
    }

    // region Public Api
    public void init(int ptype) {
        init(ptype, System.currentTimeMillis());
    }

    public void init(int ptype, long ssrc) {
        // The sequence number starts at a random non-negative value. The timestamp is the wall
        // clock in milliseconds, cut to its low 32 bits by setTimestamp.
        init(ptype, (int)(Math.random()* Integer.MAX_VALUE), System.currentTimeMillis(), ssrc);
    }

    public void init(int ptype, int sn, long timestamp, long ssrc) {
        this.setVersion(2);
        this.setPayloadType(ptype);
        this.setSequenceNumber(sn);
        this.setTimestamp(timestamp);
        this.setSscr(ssrc);
    }

    public int getLength() {
        return PACKET_SIZE;
    }

    public int getVersion() {
        return (this.bytes[0] >> 6) & 0x3;
    }

    public void setVersion(int v) {
        // Keeps the low six bits of byte 0 and puts the version in the top two.
        this.bytes[0] = (byte)((this.bytes[0] & 0xffffff3f) | ((v & 0x3) << 6));
    }

    public void setPadding(boolean b) {
        this.bytes[0] = setBit(b, this.bytes[0], 5);
    }

    public void setPayloadType(int pt) {
        // Keeps the top bit of byte 1 and replaces the low seven bits.
        this.bytes[1] = (byte)((this.bytes[1] & 0xffffff80) | (pt & 0x7f));
    }

    public void setSequenceNumber(int sn) {
        // Bytes 2 and 3, big-endian: 0x1234 gives 0x12 then 0x34, and higher bits are dropped.
        setInt(sn, this.bytes, 2, 4);
    }

    public void setTimestamp(long timestamp) {
        setLong(timestamp, this.bytes, 4, 8);
    }

    public void setSscr(long ssrc) {
        setLong(ssrc, this.bytes, 8, 12);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Allocation getAllocation() {
        return allocation;
    }

    public Allocation getFilledAllocation() {
        allocation.copyFrom(bytes);
        return allocation;
    }
    //endregion

    //region Implementation
    private static void setLong(long n, byte[] data, int begin, int end) {
        // Writes from the last index backward, lowest byte first, so the result is big-endian;
        // bits beyond the end - begin bytes are discarded.
        for (int index = end - 1; index >= begin; index--) {
            data[index] = (byte) (n % 256);
            n = n >> 8;
        }
    }

    private static void setInt(int n, byte[] data, int begin, int end) {
        setLong(n, data, begin, end);
    }

    private static byte setBit(boolean b, byte value, int index) {
        // Setting ORs the bit in; clearing ORs it in and then XORs it out, leaving the other bits
        // unchanged.
        return b ? (byte) ((value | (1 << index))) : (byte) ((value | (1 << index)) ^ (1 << index));
    }
    //endregion
}
