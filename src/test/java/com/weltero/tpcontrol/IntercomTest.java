/*
 * Robolectric test that starts the demo panel and drives its intercom only through
 * CommandExecutor, with a loopback UDP socket standing in for the far end. It checks, in order, a
 * level button that follows ^ICM-SPEAKERLEVEL while attached, that talking before ^ICS does
 * nothing, the RTP packets the panel sends, the playback of a packet it receives, muting, ^ICE and
 * a restart. The microphone comes from a ShadowAudioRecord source, and playback is captured by the
 * static queue of the nested AudioTrack shadow. tearDown resets the source and closes the peer
 * socket.
 */
package com.weltero.tpcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;
import android.view.View;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.CommandExecutor;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Intercom between the loaded demo panel and a UDP peer on 127.0.0.1, driven by the master's
 * ^ICS/^ICM/^ICE commands through the app's CommandExecutor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = IntercomTest.ShadowPlayedAudioTrack.class)
public class IntercomTest {
    /**
     * Microphone amplitude; the expected payload bytes assume gain 50 halves it to 10000.
     */
    private static final short LOUD = 20000;

    /** Robolectric's AudioTrack shadow sees byte writes only; the player writes shorts. */
    @Implements(AudioTrack.class)
    public static class ShadowPlayedAudioTrack extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow instances itself. The playback thread
         * fills it and the test takes from it with a blocking poll, clearing it before each
         * expectation.
         */
        static final BlockingQueue<short[]> played = new LinkedBlockingQueue<>();

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            // Copies only the written slice, so a later write into the same buffer cannot change
            // what was queued.
            played.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
            // Reports every short as written.
            return sizeInShorts;
        }
    }

    private DatagramSocket peer;

    @After
    public void tearDown() {
        // The source is static Robolectric state, so later tests would otherwise still read this
        // square wave.
        ShadowAudioRecord.clearSource();
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * The panel start and the real-time waits below take seconds, so the limit is generous.
     */
    @Test(timeout = 180000)
    public void intercomTalksAndListensToAPeerOnLocalhostAndStops() throws Exception {
        // The microphone: a square wave of +-LOUD, delivered in real time (160 samples per 20 ms).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
                    // Parity of the absolute index, so with payload bytes starting at the even
                    // offset 12, even payload indices carry +LOUD.
                    audioData[i] = (i % 2 == 0) ? LOUD : (short) -LOUD;
                }
                try {
                    // Paces reads to the sample rate, so packets come at real speed rather than as
                    // fast as the loop can spin.
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set so the capturing thread can see it and stop.
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });

        MainActivity activity = PanelStart.startActivity().get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        Tp4Player player = Application.getTasksFragment().getTp4Player();
        CommandExecutor commands = player.commandExecutor;
        View icon = activity.getFragmentManager().findFragmentById(R.id.intercom).getView();

        // a button that shows the speaker level (address 46) and has no level on port 0 is
        // updated while attached and no longer after detach
        ButtonModel button = new ButtonModel();
        button.addState(new StateModel());
        button.setStateCount(1);
        button.setAddressPort((short) 0);
        button.setAddressCode((short) 46);
        button.setLevelPort((short) 1);
        commands.processCommand("^ICM-SPEAKERLEVEL,40", (short) 1);
        player.intercomManager.attach(button);
        assertEquals("40", button.getCurrentState().getTextModel().getSourceText());
        commands.processCommand("^ICM-SPEAKERLEVEL,41", (short) 1);
        assertEquals("41", button.getCurrentState().getTextModel().getSourceText());
        player.intercomManager.detach(button);
        commands.processCommand("^ICM-SPEAKERLEVEL,42", (short) 1);
        // Still 41 after the 42 command, which shows detach stopped the updates.
        assertEquals("41", button.getCurrentState().getTextModel().getSourceText());

        // Bound to an ephemeral loopback port; that port becomes tx, the target of the panel's
        // packets.
        peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        peer.setSoTimeout(2000);
        int tx = peer.getLocalPort();
        // freePort closes its probe socket, so the panel can bind this port as its receive port.
        int rx = freePort();

        // talk before any ^ICS: nothing starts, nothing is sent
        commands.processCommand("^ICM-TALK", (short) 1);
        // Gives the main looper time, so a wrongly started session would show up as a packet or a
        // visible icon.
        PanelStart.runLooper(300);
        assertNull(receiveWithin(peer, 300));
        assertEquals(View.GONE, icon.getVisibility());

        // The panel sends to tx, the peer's port, and listens on rx, the port the peer sends to
        // below.
        commands.processCommand("^ICS-127.0.0.1," + tx + "," + rx + ",2", (short) 1);
        commands.processCommand("^ICM-MICLEVEL,50", (short) 1);
        commands.processCommand("^ICM-TALK", (short) 1);
        PanelStart.runLooper(300);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // the peer gets RTP/PCMU packets; the payload is the microphone at gain 50 in µ-law:
        // +10000 is 0x9C and -10000 is 0x1C
        int previous = -1;
        for (int n = 0; n < 5; n++) {
            DatagramPacket packet = receiveWithin(peer, 2000);
            assertNotNull("no RTP packet from the panel", packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            // 12 bytes of RTP header plus 160 one-byte µ-law samples.
            assertEquals(172, data.length);
            // The top two bits of the first byte are the RTP version.
            assertEquals(2, (data[0] >> 6) & 0x3);
            // Low seven bits are the payload type, 0 for PCMU; the marker bit is masked off.
            assertEquals(0, data[1] & 0x7F);
            // Big-endian 16-bit sequence number; the first packet only seeds previous.
            int sequence = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            if (previous >= 0) {
                assertEquals(previous + 1, sequence);
            }
            previous = sequence;
            for (int i = 12; i < 172; i++) {
                assertEquals("payload byte " + i, (i % 2 == 0) ? (byte) 0x9C : (byte) 0x1C, data[i]);
            }
        }

        // what the peer sends to the panel's rx port is decoded and played
        byte[] sent = new byte[172];
        // Version 2 with no padding, extension or CSRCs; byte 1 stays 0, which is payload type 0,
        // and the sequence and timestamp stay zero.
        sent[0] = (byte) 0x80;
        for (int i = 12; i < 172; i++) {
            // Repeats three µ-law codes, which decode to +32124, -32124 and 0.
            sent[i] = new byte[]{(byte) 0x80, 0x00, (byte) 0xFF}[i % 3];
        }
        ShadowPlayedAudioTrack.played.clear();
        peer.send(new DatagramPacket(sent, sent.length, InetAddress.getByName("127.0.0.1"), rx));
        // Only the first write is compared, so the packet's 160 samples must reach the track in
        // one write.
        short[] pcm = ShadowPlayedAudioTrack.played.poll(2, TimeUnit.SECONDS);
        assertNotNull("nothing played", pcm);
        short[] expected = new short[160];
        for (int i = 0; i < 160; i++) {
            // Sample k comes from payload byte k + 12. For example, sample 0 comes from byte 12,
            // 12 % 3 = 0, which is 0x80 and so 32124.
            expected[i] = new short[]{32124, -32124, 0}[(i + 12) % 3];
        }
        assertArrayEquals(expected, pcm);

        // ^ICM-MUTEMIC,0 mutes the mic: the packets stop, channel 176 shows it; ,1 brings them back
        commands.processCommand("^ICM-MUTEMIC,0", (short) 1);
        // The mute shows as channel 176 on port 0 being on.
        assertTrue(player.channelManager.getChannel(ModelsHelper.createPortCode((short) 0, (short) 176)));
        // Packets sent before the mute took effect may still be queued; draining them first lets
        // the empty receive prove silence.
        drain(peer);
        assertNull(receiveWithin(peer, 300));
        commands.processCommand("^ICM-MUTEMIC,1", (short) 1);
        assertNotNull(receiveWithin(peer, 2000));

        // ^ICE ends the traffic, hides the icon and frees the rx port at once
        commands.processCommand("^ICE", (short) 1);
        drain(peer);
        assertNull(receiveWithin(peer, 300));
        PanelStart.runLooper(300);
        assertEquals(View.GONE, icon.getVisibility());
        // Binding rx throws if the panel still holds it, which fails the test.
        new DatagramSocket(rx).close();

        // a quick restart listens on the same port again
        commands.processCommand("^ICM-LISTEN", (short) 1);
        ShadowPlayedAudioTrack.played.clear();
        long end = System.currentTimeMillis() + 2000;
        while (pcm == null || !Arrays.equals(expected, pcm)) {
            assertTrue("nothing played after the restart", System.currentTimeMillis() < end);
            peer.send(new DatagramPacket(sent, sent.length, InetAddress.getByName("127.0.0.1"), rx));
            pcm = ShadowPlayedAudioTrack.played.poll(100, TimeUnit.MILLISECONDS);
        }
        commands.processCommand("^ICE", (short) 1);
    }

    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Resets the socket timeout on each call, so it always holds the last value used. A 512-byte
     * buffer is ample for the 172-byte packets, and a timeout gives null instead of an exception.
     */
    private static DatagramPacket receiveWithin(DatagramSocket socket, int millis) throws Exception {
        socket.setSoTimeout(millis);
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        try {
            socket.receive(packet);
            return packet;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /**
     * Reads what is queued or in flight until the peer has been quiet for 200 ms; fails if it is
     * not within 10 s.
     */
    private static void drain(DatagramSocket socket) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // 200 ms of quiet counts as drained.
            if (receiveWithin(socket, 200) == null) {
                return;
            }
        }
        fail("the panel keeps sending");
    }
}
