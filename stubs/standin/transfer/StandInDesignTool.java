/*
 * Stand-in for the PC-side design tool's panel transfer, written from the frames of the app's own
 * net/tptransfer classes (UDPSocketServer, TCPSocketServer, answers/*). It sends a search to the
 * panel, prints the panel's answer decoded, and uploads a .TP4 file in the frames the panel reads.
 * It prints only what the panel sent. All ints on the wire are 4 bytes, little-endian.
 *
 * Start:  java stubs/standin/transfer/StandInDesignTool.java ADDRESS PORT FILE.TP4
 */
package standin.transfer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class StandInDesignTool {
    private static final int SEARCH_ID = 45558712;
    private static final int ANSWER_ID = 45558713;
    private static final int ANSWER_BLOCK2_ID = 45558714;
    private static final int ANSWER_BLOCK1_SIZE = 172;
    private static final int DATA_REQUEST_ID = 653711;
    private static final int DATA_TP4_NAME = 6;
    private static final int MANIFEST_REQUEST_ID = 921342123;
    private static final int SIZE_TP4_FILE_ID = 653710;
    private static final int FINISHED_ID = 32178238;
    private static final int TIMEOUT = 5000;

    private StandInDesignTool() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/standin/transfer/StandInDesignTool.java ADDRESS PORT FILE.TP4");
            System.exit(2);
        }
        InetAddress address = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        Path file = Path.of(args[2]);

        byte[] answer = udpSearch(address, port);
        if (answer == null) {
            System.out.println("no UDP answer, searching over TCP");
            answer = tcpSearch(address, port);
        }
        printAnswer(answer);

        sendFileName(address, port, file.getFileName().toString());
        upload(address, port, Files.readAllBytes(file));
    }

    private static byte[] udpSearch(InetAddress address, int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            byte[] request = ints(SEARCH_ID, 0);
            socket.send(new DatagramPacket(request, request.length, address, port));
            DatagramPacket reply = new DatagramPacket(new byte[65536], 65536);
            while (true) {
                socket.receive(reply);
                byte[] data = Arrays.copyOf(reply.getData(), reply.getLength());
                // The panel's own 8-byte announcement is no answer.
                if (data.length >= 4 && intAt(data, 0) == ANSWER_ID) return data;
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private static byte[] tcpSearch(InetAddress address, int port) throws IOException {
        try (Socket socket = new Socket(address, port)) {
            socket.setSoTimeout(TIMEOUT);
            socket.getOutputStream().write(ints(SEARCH_ID, 0));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[ANSWER_BLOCK1_SIZE + 8];
            in.readFully(head);
            byte[] answer = Arrays.copyOf(head, ANSWER_BLOCK1_SIZE + intAt(head, ANSWER_BLOCK1_SIZE + 4));
            in.readFully(answer, head.length, answer.length - head.length);
            return answer;
        }
    }

    private static void printAnswer(byte[] answer) {
        System.out.println("search answer, " + answer.length + " bytes");
        if (answer.length < ANSWER_BLOCK1_SIZE || intAt(answer, 0) != ANSWER_ID) {
            System.out.println("  not a search answer");
            return;
        }
        System.out.println("  port:           " + intAt(answer, 8));
        System.out.println("  udid:           " + cString(answer, 12, 52));
        System.out.println("  licence state:  " + licenceState(intAt(answer, 52)));
        System.out.println("  licence days:   " + intAt(answer, 56));
        System.out.println("  panel name:     " + cString(answer, 60, 92));
        System.out.println("  device type:    " + intAt(answer, 92));
        System.out.println("  answer version: " + intAt(answer, 100));
        System.out.println("  licence name:   " + cString(answer, 104, ANSWER_BLOCK1_SIZE));
        if (answer.length < ANSWER_BLOCK1_SIZE + 8 || intAt(answer, ANSWER_BLOCK1_SIZE) != ANSWER_BLOCK2_ID) return;
        ByteBuffer block = ByteBuffer.wrap(answer, ANSWER_BLOCK1_SIZE + 8, answer.length - ANSWER_BLOCK1_SIZE - 8)
                .order(ByteOrder.LITTLE_ENDIAN);
        block.getInt();
        sized(block);
        block.getInt();
        block.getInt();
        sized(block);
        block.getInt();
        block.getInt();
        block.getInt();
        sized(block);
        System.out.println("  HR device id:   " + sized(block));
        System.out.println("  device id:      " + sized(block));
        block.getInt();
        System.out.println("  token:          " + sized(block));
    }

    private static String licenceState(int state) {
        switch (state) {
            case 6231580: return state + " (valid)";
            case 6231512: return state + " (trial)";
            case 6231513: return state + " (expired)";
            case 6231572: return state + " (invalid)";
            default: return String.valueOf(state);
        }
    }

    /** Data request type 6: the name under which the panel stores the next uploaded file. */
    private static void sendFileName(InetAddress address, int port, String name) throws IOException {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(address, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(ints(DATA_REQUEST_ID, 12 + bytes.length, DATA_TP4_NAME));
            out.write(bytes);
            out.flush();
        }
    }

    /** Manifest request, then the size frame and the file; the panel confirms once it has unpacked it. */
    private static void upload(InetAddress address, int port, byte[] tp4) throws IOException {
        try (Socket socket = new Socket(address, port)) {
            socket.setSoTimeout(120000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(ints(MANIFEST_REQUEST_ID));
            byte[] manifest = new byte[16];
            in.readFully(manifest);
            if (intAt(manifest, 0) != MANIFEST_REQUEST_ID) {
                System.out.println("unexpected answer to the manifest request: " + hex(manifest));
                return;
            }
            in.readFully(new byte[intAt(manifest, 12)]);
            System.out.printf("manifest answer: licence request %d, manifest exists %d, manifest size %d%n",
                    intAt(manifest, 4), intAt(manifest, 8), intAt(manifest, 12));
            out.write(ints(0, SIZE_TP4_FILE_ID, tp4.length, 0));
            out.write(tp4);
            out.flush();
            System.out.println("sent " + tp4.length + " bytes");
            byte[] reply = readUpTo(in, 8);
            if (reply.length == 8 && intAt(reply, 0) == FINISHED_ID) {
                System.out.println("panel: upload finished");
                out.write(0);
            } else {
                System.out.println("panel closed the connection without confirming" + (reply.length > 0 ? ": " + hex(reply) : ""));
            }
        }
    }

    private static byte[] readUpTo(InputStream in, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[count];
        int n;
        while (bytes.size() < count && (n = in.read(buffer, 0, count - bytes.size())) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static int intAt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static String sized(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String cString(byte[] bytes, int from, int to) {
        int end = from;
        while (end < to && bytes[end] != 0) end++;
        return new String(bytes, from, end - from, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x ", b));
        return text.toString().trim();
    }
}
