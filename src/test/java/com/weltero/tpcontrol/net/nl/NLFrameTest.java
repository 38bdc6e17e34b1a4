package com.weltero.tpcontrol.net.nl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ICSP frames as the panel builds them and as it parses the master's, including the frames it
 * must refuse.
 */
@RunWith(RobolectricTestRunner.class)
// the app's own Application starts the whole panel; the factory only needs its context
@Config(application = android.app.Application.class)
public class NLFrameTest {

    @Before
    public void giveTheFactoryItsContext() throws Exception {
        Field context = com.weltero.tpcontrol.Application.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
    }

    private static byte[] bytes(ByteBuffer frame) {
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        return bytes;
    }

    private static int u16(byte[] frame, int offset) {
        return ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
    }

    /** Checks the length field and the checksum of a frame, and returns its body (after the command). */
    private static byte[] checkedBody(byte[] frame, int command) {
        assertEquals(0x02, frame[0]);
        assertEquals(frame.length - 4, u16(frame, 1));
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        assertEquals((byte) sum, frame[frame.length - 1]);
        assertEquals(command, u16(frame, 20));
        byte[] body = new byte[frame.length - 23];
        System.arraycopy(frame, 22, body, 0, body.length);
        return body;
    }

    /** A master frame to system 1, device 10001, port 1 from system 1, device 0, port 1. */
    private static byte[] masterFrame(int command, byte[] body) {
        ByteBuffer frame = ByteBuffer.allocate(23 + body.length);
        frame.put((byte) 0x02).putShort((short) (19 + body.length)).putShort((short) 0x0200);
        frame.putShort((short) 1).putShort((short) 10001).putShort((short) 1);
        frame.putShort((short) 1).putShort((short) 0).putShort((short) 1);
        frame.put((byte) 0x0F).putShort((short) 1).putShort((short) command).put(body);
        int sum = 0;
        for (int i = 0; i < frame.position(); i++) {
            sum += frame.get(i) & 0xFF;
        }
        frame.put((byte) sum);
        return frame.array();
    }

    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] commandBody(int type, String text) {
        byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
        return ByteBuffer.allocate(9 + chars.length).putShort((short) 10001).putShort((short) 1).putShort((short) 1)
                .put((byte) type).putShort((short) chars.length).put(chars).array();
    }

    /** The panel's read buffer after the given bytes arrived. */
    private static ByteBuffer received(byte[]... frames) {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 64);
        for (byte[] frame : frames) {
            buffer.put(frame);
        }
        return buffer;
    }

    @Test
    public void panelFramesCarryTheRoutingTheBodyAndTheChecksum() {
        NLPackageFactory.setup((short) 1, (short) 0, (short) 1, (short) 1, (short) 10001, (short) 1);

        // push on port 1, channel 5 (the message id is a running counter)
        byte[] push = bytes(NLPackageFactory.createChannel(true, (short) 1, (short) 5));
        byte[] header = {0x02, 0x00, 0x1b, 0x03, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x27, 0x11, 0x00, 0x01, 0x0f};
        for (int i = 0; i < header.length; i++) {
            assertEquals("byte " + i, header[i], push[i]);
        }
        assertEquals("27 11 00 01 00 01 00 05", hex(checkedBody(push, 0x0084)));
        assertEquals("27 11 00 01 00 01 00 05", hex(checkedBody(bytes(NLPackageFactory.createChannel(false, (short) 1, (short) 5)), 0x0085)));

        assertEquals("27 11 00 01 00 01 00 01 41 ff ff ff 9c",
                hex(checkedBody(bytes(NLPackageFactory.createLevelValue((short) 1, (short) 1, -100)), 0x008A)));

        // characters above 0x7E go as $XX
        assertEquals(hex(commandBody(1, "caf$E9")),
                hex(checkedBody(bytes(NLPackageFactory.createCommand((short) 1, "caf\u00e9")), 0x008C)));
    }

    @Test
    public void masterFramesAreParsedOneAfterTheOther() {
        byte[] channelOn = masterFrame(0x0006, b(0x27, 0x11, 0, 1, 0, 1, 0, 5));
        byte[] level = masterFrame(0x000A, b(0x27, 0x11, 0, 2, 0, 1, 0, 3, 0x20, 0xff, 0xfe));
        byte[] command = masterFrame(0x000C, commandBody(1, "^TXT-10,0,Hi"));
        byte[] blink = masterFrame(0x0502, b());
        byte[] ping = masterFrame(0x0501, b());
        ByteBuffer buffer = received(channelOn, level, command, blink, ping);

        NLPackage nlPackage = NLPackageParser.parsePackage(buffer);
        assertEquals(0x0006, nlPackage.msgCmd);
        assertEquals(1, nlPackage.port);
        assertEquals(5, nlPackage.channel);

        assertTrue(NLPackageParser.containsFullPackage(buffer));
        nlPackage = NLPackageParser.parsePackage(buffer);
        assertEquals(0x000A, nlPackage.msgCmd);
        assertEquals(2, nlPackage.port);
        assertEquals(3, nlPackage.level);
        assertEquals(0xfffe, nlPackage.levelValue);

        nlPackage = NLPackageParser.parsePackage(buffer);
        assertEquals("^TXT-10,0,Hi", nlPackage.command);

        // the connection LED: on with a blink, off with a ping
        assertTrue(NLPackageParser.parsePackage(buffer).led);
        assertFalse(NLPackageParser.parsePackage(buffer).led);
        assertEquals(0, buffer.position());
    }

    @Test
    public void aFileChunkOf32KbOrMoreIsParsed() {
        ByteBuffer buffer = received(masterFrame(0x0204, b(0, 4, 0, 3, 0x80, 0x00)),
                masterFrame(0x0006, b(0x27, 0x11, 0, 1, 0, 1, 0, 5)));
        assertEquals(0x8000, NLPackageParser.parsePackage(buffer).fileSize);
        assertEquals(0x0006, NLPackageParser.parsePackage(buffer).msgCmd);
    }

    @Test
    public void aCommandOfAnotherTypeDoesNotRepeatTheLastOne() {
        ByteBuffer buffer = received(masterFrame(0x000C, commandBody(1, "^TXT-10,0,Hi")),
                masterFrame(0x000C, commandBody(2, "\u0000A")));
        assertEquals("^TXT-10,0,Hi", NLPackageParser.parsePackage(buffer).command);
        assertEquals("", NLPackageParser.parsePackage(buffer).command);
    }

    @Test
    public void partialBadAndForeignFramesAreRefused() {
        byte[] channelOn = masterFrame(0x0006, b(0x27, 0x11, 0, 1, 0, 1, 0, 5));

        // a frame is parsed only when all of it is there
        ByteBuffer partial = ByteBuffer.allocate(1024);
        partial.put(channelOn, 0, channelOn.length - 1);
        assertFalse(NLPackageParser.containsFullPackage(partial));
        partial.put(channelOn[channelOn.length - 1]);
        assertTrue(NLPackageParser.containsFullPackage(partial));

        // a changed byte breaks the checksum: no package, and the frame is taken out of the buffer
        byte[] broken = channelOn.clone();
        broken[29]++;
        ByteBuffer buffer = received(broken, channelOn);
        assertNull(NLPackageParser.parsePackage(buffer));
        assertEquals(channelOn.length, buffer.position());
        assertNotNull(NLPackageParser.parsePackage(buffer));

        // a wrong checksum byte alone
        byte[] wrongSum = channelOn.clone();
        wrongSum[wrongSum.length - 1]++;
        assertNull(NLPackageParser.parsePackage(received(wrongSum)));

        // another protocol id
        byte[] foreign = channelOn.clone();
        foreign[0] = 0x03;
        assertNull(NLPackageParser.parsePackage(received(foreign)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }
}
