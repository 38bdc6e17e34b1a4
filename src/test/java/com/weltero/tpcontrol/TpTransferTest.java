/*
 * Plays the PC design tool against the app's transfer service. It sends a UDP search whose
 * two-block answer is parsed field by field, and a datagram with another identifier that must go
 * unanswered. Then it makes a full TCP upload of a project packed from test resources, and a short
 * upload that must be refused. The settings written before the start fix the transfer port and
 * texts the answer carries, and uploads run on the tool executor so the test thread can keep
 * running the app's looper until they finish.
 */
package com.weltero.tpcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.tools.Tp4Packer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The PC-side design tool against the running app on a free port of 127.0.0.1: net/tptransfer as
 * services/TpcontrolService starts it. All ints on the wire are 4-byte little-endian.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TpTransferTest {
    /**
     * Frame identifiers, each sent or expected as the first little-endian int of a message.
     */
    private static final int SEARCH_ID = 45558712;
    private static final int ANSWER_ID = 45558713;
    private static final int ANSWER_BLOCK2_ID = 45558714;
    private static final int MANIFEST_REQUEST_ID = 921342123;
    private static final int SIZE_TP4_FILE_ID = 653710;
    private static final int FINISHED_ID = 32178238;

    /**
     * Both hold a non-ASCII letter, so byte sizes differ from character counts: Küche is 5
     * characters but 6 UTF-8 bytes.
     */
    private static final String DEVICE_NAME = "Küche";
    private static final String HR_DEVICE_ID = "Gerät 12";

    /**
     * One thread plays the tool, so its blocking socket code runs while the test thread runs the
     * app's looper.
     */
    private final ExecutorService tool = Executors.newSingleThreadExecutor();

    @Test(timeout = 180000)
    public void panelIsFoundTakesAnUploadAndRefusesMalformedRequests() throws Exception {
        // Chosen before the app starts and written to key_transfer_port, so the service listens
        // where the test sends.
        int port = freePort();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.putString("key_transfer_port", String.valueOf(port));
        editor.putString("key_device_name", DEVICE_NAME);
        editor.putString("key_license_devid", HR_DEVICE_ID);
        editor.commit();
        MainActivity activity = PanelStart.startActivity().get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }

        // Search over UDP: the panel answers with its name and licence status (no licence here).
        byte[] answer = udpSearch(port, SEARCH_ID);
        ByteBuffer block1 = ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(ANSWER_ID, block1.getInt(0));
        // Offset 4 holds 172, the size of block 1, which is also where block 2 begins below.
        assertEquals(172, block1.getInt(4));
        assertEquals(port, block1.getInt(8));
        assertEquals(AnswerSearchV1.cInvalidLicence, block1.getInt(52));
        assertEquals(-1, block1.getInt(56));
        // The name is a NUL-ended field from offset 60 up to 92; startsWith accepts any bytes
        // after the device ID part.
        String name = cString(answer, 60, 92);
        assertTrue(name, name.startsWith(DEVICE_NAME + " (" + AnswerSearchV1.getDeviceID() + ")"));

        // Block 2 gives every text with its size in bytes, so multi-byte texts come whole.
        ByteBuffer block2 = ByteBuffer.wrap(answer, 172, answer.length - 172).order(ByteOrder.LITTLE_ENDIAN);
        // Relative reads from here walk block 2 in order; each sized() call consumes a length int
        // and that many bytes.
        assertEquals(ANSWER_BLOCK2_ID, block2.getInt());
        // Block 2's second int is its own size, which must reach exactly to the end of the
        // datagram.
        assertEquals(answer.length - 172, block2.getInt());
        assertEquals(port, block2.getInt());
        assertEquals(Application.getUdid(), sized(block2));
        assertEquals(AnswerSearchV1.cInvalidLicence, block2.getInt());
        assertEquals(-1, block2.getInt());
        assertEquals(name, sized(block2));
        // Two ints this test does not check are stepped over.
        block2.getInt();
        block2.getInt();
        assertEquals(2, block2.getInt());
        assertEquals("", sized(block2));
        assertEquals(HR_DEVICE_ID, sized(block2));
        // One more text is read and left unchecked.
        sized(block2);
        assertEquals(0, block2.getInt());
        assertEquals("", sized(block2));
        assertEquals(0, block2.remaining());

        // A datagram that is no search gets no answer.
        assertNull(udpRequest(port, 4711, 1500));

        // Upload of a second project: the panel confirms it and shows that project's page.
        File upload = File.createTempFile("upload", ".tp4");
        upload.deleteOnExit();
        // Packs the project in src/test/resources/transfer into the temporary .tp4 file that is
        // uploaded next.
        Tp4Packer.main(new String[] {upload.getPath(), new File("src/test/resources/transfer").getPath()});
        byte[] tp4 = Files.readAllBytes(upload.toPath());
        Future<byte[]> confirmation = tool.submit(() -> upload(port, tp4, tp4.length));
        // Both must hold: the tool got its reply and the panel switched to the page named
        // Uploaded.
        while (!confirmation.isDone() || !isShown("Uploaded")) {
            PanelStart.runLooper(100);
        }
        assertArrayEquals(ints(FINISHED_ID, 0), confirmation.get());
        Set<String> texts = PanelStart.shownButtonTexts(activity.getWindow().getDecorView());
        // An exact set, so the shown page has only this one button text.
        assertEquals(Set.of("Uploaded Project"), texts);

        // An upload that ends before its announced size is refused: no confirmation, connection
        // closed, and the uploaded project comes back.
        Future<byte[]> refusal = tool.submit(() -> upload(port, Arrays.copyOf(tp4, 600), tp4.length));
        while (!refusal.isDone()) {
            PanelStart.runLooper(100);
        }
        // No bytes came back before the panel closed the connection.
        assertEquals(0, refusal.get().length);
        // isShown() needs the panel up, so the page is asserted only once it is up again.
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        assertTrue(isShown("Uploaded"));
        tool.shutdownNow();
    }

    /**
     * isPanelUp() is checked first, so the player and page are read only while the panel is up.
     */
    private static boolean isShown(String page) {
        return PanelStart.isPanelUp()
                && page.equals(Application.getTasksFragment().getTp4Player().pagingManager.getCurrentPage().model.getName());
    }

    /** Sends searches until the panel's UDP thread answers (it starts with the service). */
    private static byte[] udpSearch(int port, int id) throws IOException, InterruptedException {
        // Up to 50 rounds of a 200 ms receive timeout plus 100 ms of looper time, about 15 seconds
        // in all.
        for (int i = 0; i < 50; i++) {
            byte[] answer = udpRequest(port, id, 200);
            if (answer != null) return answer;
            PanelStart.runLooper(100);
        }
        throw new AssertionError("no answer to the search");
    }

    private static byte[] udpRequest(int port, int id, int timeout) throws IOException {
        // Bound to an ephemeral loopback port, where the reply comes back.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(timeout);
            // A request is the identifier followed by a zero int, 8 bytes in all.
            byte[] request = ints(id, 0);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
            // Receives up to 4096 bytes; the copy below keeps only the received length.
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /**
     * The design tool's upload: manifest request, then the size frame and the file. Returns what
     * the panel sent after the file until it closed the connection.
     */
    private static byte[] upload(int port, byte[] data, int announcedSize) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Reads may block up to 60 seconds before a SocketTimeoutException ends the upload.
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(ints(MANIFEST_REQUEST_ID));
            byte[] manifest = new byte[16];
            in.readFully(manifest);
            // The panel answers the manifest request with 16 bytes: the identifier, 1, 1 and 0.
            assertArrayEquals(ints(MANIFEST_REQUEST_ID, 1, 1, 0), manifest);
            // Size frame: 0, the file size identifier, the announced size and 0, followed by the
            // file's bytes.
            out.write(ints(0, SIZE_TP4_FILE_ID, announcedSize, 0));
            out.write(data);
            out.flush();
            // Only a short upload half-closes the socket, so the panel reads end of stream instead
            // of waiting for the missing bytes.
            if (data.length < announcedSize) socket.shutdownOutput();
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            // Reads until 8 bytes, the size of the finished frame, have come or the panel closes
            // the stream; read() returning -1 ends the loop with what was gathered.
            for (int n; rest.size() < 8 && (n = in.read(buffer)) > 0; ) {
                rest.write(buffer, 0, n);
            }
            return rest.toByteArray();
        }
    }

    private static byte[] ints(int... values) {
        // Example: ints(FINISHED_ID, 0) gives 8 bytes, and the value 1 is written as 01 00 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static String sized(ByteBuffer buffer) {
        // A length int, then that many UTF-8 bytes: Küche comes as 6 and then its 6 bytes; a
        // length past the buffer's end throws BufferUnderflowException.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String cString(byte[] bytes, int from, int to) {
        // Stops at the first NUL or at to; a field filled to its end has no NUL, so bytes 60 to 92
        // all non-zero give a 32-byte string.
        int end = from;
        while (end < to && bytes[end] != 0) end++;
        return new String(bytes, from, end - from, StandardCharsets.UTF_8);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed on return so the app can bind that
        // same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
