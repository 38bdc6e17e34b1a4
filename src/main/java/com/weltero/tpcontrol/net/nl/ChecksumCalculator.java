package com.weltero.tpcontrol.net.nl;

import org.jetbrains.annotations.NotNull;

/// <summary>
/// A very simple 8-bit checksum calculator used for the NetLinx protocol.
/// </summary>
final class ChecksumCalculator {
    // Actual checksum value.
    private long checkSum = 0;

    /// <summary>
    /// Clear the internal checksum value
    /// </summary>
    public void clear() {
        checkSum = 0;
    }

    /// <summary>
    /// Add a byte to the checksum.
    /// </summary>
    /// <param name="b">The byte.</param>
    public void addByte(byte b) {
        // The mask makes negative bytes count as 0..255. For example, (byte)-1 adds 255, not -1.
        checkSum += (b & 0xFF);
    }

    /// <summary>
    /// Add a short to the checksum.
    /// </summary>
    /// <param name="value">The short value.</param>
    public void addShort(short value) {
        // The high byte needs no mask. A negative short sign-extends, but getCheckSum keeps only
        // the low 8 bits, and those equal the high byte.
        checkSum += (value >>> 8) ;
        checkSum += (value & 0xFF);
    }

    /// <summary>
    /// Add a short to the checksum.
    /// </summary>
    /// <param name="value">The short value.</param>
    public void addShort(int value) {
        checkSum += (value >>> 8) & 0xff;
        checkSum += (value & 0xFF);
    }

    /// <summary>
    /// Get the resulting checksum from all additions.
    /// </summary>
    public byte getCheckSum() {
        // Only the low 8 bits of the running sum are kept, so the result is the sum modulo 256.
        // For example, 0x1F3 gives 0xF3.
        return (byte) checkSum;
    }

    /// <summary>
    /// Add an integer to the checksum.
    /// </summary>
    /// <param name="i">The integer.</param>
    public void addInt(int i) {
        // Adds all four bytes, low to high. The order does not change the sum.
        checkSum += (i & 0x000000FF);
        checkSum += ((i=i>>>8) & 0x000000FF);
        checkSum += ((i=i>>>8) & 0x000000FF);
        checkSum += ((i=i>>>8) & 0x000000FF);
    }

    /**
     * Add byte array to checksum.
     * @param bytes Array which contains the bytes.
     * @param offset The index from which the operation starts.
     * @param length The number of bytes to be included into calculation.
     */
    public void addBytes(@NotNull byte[] bytes, int offset, int length) {
        int end = offset + length;
        // offset and length must lie inside the array, or indexing throws.
        for (int i = offset; i < end; i++) checkSum += (bytes[i] & 0xFF);
    }

}
