/*
 * Checks two pieces of the master link: frames queued on NLPackageSender come out of its output
 * stream byte for byte and in queue order, and ChecksumCalculator keeps the sum of every byte
 * added, modulo 256, until it is cleared.
 */
package com.weltero.tpcontrol.net.nl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// the app's own Application starts the whole panel; this test needs none of it
@Config(application = android.app.Application.class)
public class NLPackageSenderTest {

    /**
     * Clearing first drops whatever the provided buffer held; the flip leaves position 0 and limit
     * at the byte count, so exactly these bytes are readable.
     */
    private static ByteBuffer frame(byte... bytes) {
        ByteBuffer buffer = NLPackageProvider.getPackage();
        buffer.clear();
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    /**
     * readFully blocks until all five bytes arrive, so the timeout turns a sender that never
     * writes into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void queuedFramesReachTheMasterStreamInOrder() throws Exception {
        PipedInputStream master = new PipedInputStream(4096);
        NLPackageSender sender = new NLPackageSender(new PipedOutputStream(master));

        sender.add(frame((byte) 0x02, (byte) 0x00, (byte) 0x03));
        sender.add(frame((byte) 0x04, (byte) 0xFF));

        byte[] received = new byte[5];
        new DataInputStream(master).readFully(received);
        assertArrayEquals(new byte[]{0x02, 0x00, 0x03, 0x04, (byte) 0xFF}, received);
        sender.close();
    }

    @Test
    public void checksumIsTheSumOfAllBytesModulo256() {
        ChecksumCalculator checksum = new ChecksumCalculator();
        checksum.addByte((byte) 0xFF);
        checksum.addShort((short) 0x0102);
        checksum.addShort(0x80FF);
        checksum.addInt(0x01020304);
        // Offset 1 and length 1 select only the 0x80 in the middle.
        checksum.addBytes(new byte[]{9, (byte) 0x80, 7}, 1, 1);
        // 0xFF + (0x01 + 0x02) + (0x80 + 0xFF) + (4 + 3 + 2 + 1) + 0x80 = 779 = 0x30B
        assertEquals((byte) 0x0B, checksum.getCheckSum());

        checksum.clear();
        assertEquals(0, checksum.getCheckSum());
    }
}
