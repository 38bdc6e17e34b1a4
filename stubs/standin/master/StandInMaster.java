/*
 * Stand-in for a NetLinx control master (ICSP over TCP), written from the frame layout of the
 * app's own net/nl classes. It is not a controller: it runs no program and grants no licence. It
 * prints each message the panel sends, decoded, and sends what its script or standard input tells
 * it (channel on/off, level, string, command, ping, blink). A request for the system licence file is
 * always answered with a refusal, so the panel never receives a valid system_license.tpc.
 *
 * Start:  java stubs/standin/master/StandInMaster.java PORT [SCRIPT]
 * Script lines (a file, then standard input):
 *   on PORT CHANNEL | off PORT CHANNEL | level PORT LEVEL VALUE | string PORT TEXT |
 *   command PORT TEXT | ping | blink | sleep MILLIS | drop (closes the panel's connection) | # comment
 */
package standin.master;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class StandInMaster implements Runnable {
    private static final int SYSTEM = 1;
    private static final int LICENCE_NAK_REASON = 5;
    /** The panel drops a connection that stays silent for 15 s; a ping every 5 s keeps it up. */
    private static final int PING_INTERVAL = 5000;
    private static final byte[] MASTER_IP = {127, 0, 0, 1};
    private static final byte[] MASTER_MAC = {0x02, 0x00, 0x00, 0x4d, 0x53, 0x54};

    private final ServerSocket server;
    private final Consumer<String> out;
    private volatile Socket panel;
    private volatile int panelDevice;
    private int msgId;

    public StandInMaster(InetAddress bindAddress, int port, Consumer<String> out) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bindAddress, port));
        this.out = out;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        StandInMaster master = new StandInMaster(null, Integer.parseInt(args[0]), System.out::println);
        // keeps serving after the script and standard input end, until the process is stopped
        new Thread(master, "master").start();
        System.out.println("master listening on port " + master.getPort());
        if (args.length > 1) {
            try (Reader file = new FileReader(args[1], StandardCharsets.UTF_8)) {
                master.runScript(file);
            }
        }
        master.runScript(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }

    public void runScript(Reader script) throws IOException, InterruptedException {
        BufferedReader lines = new BufferedReader(script);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            execute(line);
        }
    }

    public void close() throws IOException {
        server.close();
        drop();
    }

    /** Accepts one panel connection after the other. */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                panel = socket;
                panelDevice = 0;
                out.accept("panel connected from " + socket.getRemoteSocketAddress());
                serve(socket);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    out.accept("connection ended: " + e);
                }
            }
            panel = null;
            if (!server.isClosed()) {
                out.accept("panel disconnected");
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(PING_INTERVAL);
        InputStream in = socket.getInputStream();
        byte[] header = new byte[3];
        long lastPing = System.currentTimeMillis();
        while (true) {
            // a ping every 5 s, whether or not the panel sends meanwhile
            if (System.currentTimeMillis() - lastPing >= PING_INTERVAL) {
                send(0x0501, null);
                lastPing = System.currentTimeMillis();
            }
            try {
                if (!readFully(in, header, 0, 1)) {
                    return;
                }
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (!readFully(in, header, 1, 2)) {
                return;
            }
            int length = ((header[1] & 0xFF) << 8) | (header[2] & 0xFF);
            byte[] frame = new byte[length + 4];
            System.arraycopy(header, 0, frame, 0, 3);
            if (!readFully(in, frame, 3, length + 1)) {
                return;
            }
            handle(frame);
        }
    }

    private static boolean readFully(InputStream in, byte[] bytes, int offset, int count) throws IOException {
        while (count > 0) {
            int read = in.read(bytes, offset, count);
            if (read < 0) {
                return false;
            }
            offset += read;
            count -= read;
        }
        return true;
    }

    // ---------------------------------------------------------------- panel -> master

    private void handle(byte[] frame) throws IOException {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        if (frame[0] != 0x02 || (byte) sum != frame[frame.length - 1]) {
            out.accept("bad frame (protocol " + frame[0] + ", checksum " + (sum & 0xFF) + " expected, "
                    + (frame[frame.length - 1] & 0xFF) + " sent): " + hex(frame));
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(frame, 0, frame.length - 1);
        b.position(3);
        int flags = u16(b);
        b.position(11);
        int srcSystem = u16(b);
        int srcDevice = u16(b);
        int srcPort = u16(b);
        b.position(20);
        int cmd = u16(b);
        String from = srcDevice + ":" + srcPort + ":" + srcSystem;
        switch (cmd) {
            case 0x0583:
                u16(b);
                out.accept("device id request from " + from + ", address" + extendedAddress(b));
                panelDevice = srcDevice;
                send(0x0503, body -> body.putShort((short) srcDevice).putShort((short) SYSTEM));
                sendMasterInfo();
                break;
            case 0x0097:
                deviceInfo(b, flags);
                if (flags == 0x0312) {
                    panelDevice = srcDevice;
                    send(0x0001, null);
                }
                break;
            case 0x0084:
            case 0x0085:
                out.accept((cmd == 0x0084 ? "push " : "release ") + devPortSys(b) + " channel " + u16(b));
                break;
            case 0x0006:
            case 0x0007:
                out.accept("output channel " + (cmd == 0x0006 ? "on " : "off ") + devPortSys(b) + " channel " + u16(b));
                break;
            case 0x008A: {
                String address = devPortSys(b);
                int level = u16(b);
                out.accept("level " + address + " level " + level + " value " + levelValue(b));
                break;
            }
            case 0x008B:
            case 0x008C: {
                String address = devPortSys(b);
                b.get();
                out.accept((cmd == 0x008B ? "string " : "command ") + address + " \"" + text(b, u16(b)) + "\"");
                break;
            }
            case 0x008D: {
                String address = devPortSys(b);
                int id = u16(b);
                int type = u16(b);
                int flag = u16(b);
                int v1 = b.getInt();
                int v2 = b.getInt();
                int v3 = b.getInt();
                b.get();
                out.accept("custom event " + address + " id " + id + " type " + type + " flag " + flag
                        + " values " + v1 + " " + v2 + " " + v3 + " \"" + text(b, u16(b)) + "\"");
                break;
            }
            case 0x0581:
                out.accept("ping reply from " + u16(b) + ":" + u16(b));
                break;
            case 0x020E:
                out.accept("IP info dhcp " + b.get() + " host " + cString(b) + " ip " + cString(b)
                        + " mask " + cString(b) + " gateway " + cString(b));
                break;
            case 0x0090:
                out.accept("port count " + u16(b) + ":" + u16(b) + " ports " + u16(b));
                break;
            case 0x0091:
            case 0x0092:
                out.accept((cmd == 0x0091 ? "output channel count " : "level count ") + devPortSys(b) + " " + u16(b));
                break;
            case 0x0093:
            case 0x0094:
                out.accept((cmd == 0x0093 ? "string size " : "command size ") + devPortSys(b) + " type " + b.get()
                        + " " + u16(b));
                break;
            case 0x0095:
                out.accept("level size " + devPortSys(b) + " level " + u16(b));
                break;
            case 0x00A8:
                out.accept("end of parameters " + u16(b) + ":" + u16(b));
                break;
            case 0x0210:
                out.accept("time request");
                break;
            case 0x020F:
                out.accept("set time " + u16(b) + "/" + u16(b) + "/" + u16(b) + " " + u16(b) + ":" + u16(b) + ":" + u16(b)
                        + " weekday " + u16(b));
                break;
            case 0x0204:
                fileOperation(b);
                break;
            default:
                out.accept("message 0x" + Integer.toHexString(cmd) + " from " + from + ": " + hex(frame));
                break;
        }
    }

    private void deviceInfo(ByteBuffer b, int flags) {
        int device = u16(b);
        int system = u16(b);
        b.position(b.position() + 4);
        int manufacturer = u16(b);
        int deviceId = u16(b);
        String serial = text(b, 16);
        int firmware = u16(b);
        out.accept("device info (" + (flags == 0x0312 ? "static" : "dynamic") + ") device " + device + " system " + system
                + " mfg " + manufacturer + " id " + deviceId + " serial " + serial + " fw 0x" + Integer.toHexString(firmware)
                + " version \"" + cString(b) + "\" model \"" + cString(b) + "\" maker \"" + cString(b) + "\" address"
                + extendedAddress(b));
    }

    private void fileOperation(ByteBuffer b) throws IOException {
        int type = u16(b);
        int function = u16(b);
        if (type == 4 && function == 0x0104) {
            u16(b);
            String path = cString(b);
            out.accept("file request \"" + path + "\": refused, no file");
            send(0x0204, body -> body.putShort((short) 4).putShort((short) 1).putShort((short) LICENCE_NAK_REASON));
        } else if (type == 0 && function == 0x0100) {
            u16(b);
            out.accept("directory request \"" + cString(b) + "\": empty");
        } else if (type == 4 && function == 1) {
            out.accept("file transfer refused by the panel, reason " + u16(b));
        } else {
            out.accept("file operation type " + type + " function 0x" + Integer.toHexString(function));
        }
    }

    private static String extendedAddress(ByteBuffer b) {
        int type = b.get();
        int length = b.get();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length && b.hasRemaining(); i++) {
            text.append(i == 0 ? " " : ".").append(b.get() & 0xFF);
        }
        return (type == 2 ? "" : " (type " + type + ")") + text;
    }

    private static String levelValue(ByteBuffer b) {
        int type = b.get() & 0xFF;
        switch (type) {
            case 0x10: return Integer.toString(b.get() & 0xFF);
            case 0x11: return Integer.toString(b.get());
            case 0x20: return Integer.toString(u16(b));
            case 0x21: return Integer.toString(b.getShort());
            case 0x40: return Long.toString(b.getInt() & 0xFFFFFFFFL);
            case 0x41: return Integer.toString(b.getInt());
            case 0x4F: return Float.toString(b.getFloat());
            case 0x8F: return Double.toString(b.getDouble());
            default: return "(type 0x" + Integer.toHexString(type) + ")";
        }
    }

    private static String devPortSys(ByteBuffer b) {
        return u16(b) + ":" + u16(b) + ":" + u16(b);
    }

    private static int u16(ByteBuffer b) {
        return b.getShort() & 0xFFFF;
    }

    private static String text(ByteBuffer b, int length) {
        length = Math.min(length, b.remaining());
        String text = new String(b.array(), b.position(), length, StandardCharsets.ISO_8859_1);
        b.position(b.position() + length);
        return text;
    }

    private static String cString(ByteBuffer b) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte c = b.hasRemaining() ? b.get() : 0; c != 0; c = b.hasRemaining() ? b.get() : 0) {
            bytes.write(c);
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x ", b));
        }
        return text.toString().trim();
    }

    // ---------------------------------------------------------------- master -> panel

    /** Runs one script line. */
    public void execute(String line) throws IOException, InterruptedException {
        String[] words = line.trim().split("\\s+", 4);
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        switch (words[0]) {
            case "on":
            case "off": {
                short port = Short.parseShort(words[1]);
                short channel = Short.parseShort(words[2]);
                send(words[0].equals("on") ? 0x0006 : 0x0007,
                        body -> devPortSys(body, port).putShort(channel));
                break;
            }
            case "level": {
                short port = Short.parseShort(words[1]);
                short level = Short.parseShort(words[2]);
                int value = Integer.parseInt(words[3]);
                send(0x000A, body -> devPortSys(body, port).putShort(level).put((byte) 0x41).putInt(value));
                break;
            }
            case "string":
            case "command": {
                short port = Short.parseShort(words[1]);
                String rest = line.trim().substring(words[0].length()).trim();
                byte[] text = rest.substring(words[1].length()).trim().getBytes(StandardCharsets.ISO_8859_1);
                send(words[0].equals("string") ? 0x000B : 0x000C,
                        body -> devPortSys(body, port).put((byte) 1).putShort((short) text.length).put(text));
                break;
            }
            case "ping":
                send(0x0501, null);
                break;
            case "blink":
                send(0x0502, null);
                break;
            case "sleep":
                Thread.sleep(Long.parseLong(words[1]));
                break;
            case "drop":
                drop();
                break;
            default:
                out.accept("unknown script line: " + line);
                break;
        }
    }

    private ByteBuffer devPortSys(ByteBuffer body, short port) {
        return body.putShort((short) panelDevice).putShort(port).putShort((short) SYSTEM);
    }

    private void drop() throws IOException {
        Socket socket = panel;
        if (socket != null) {
            socket.close();
        }
    }

    private void sendMasterInfo() throws IOException {
        send(0x0097, body -> {
            body.putShort((short) 0).putShort((short) SYSTEM).putShort((short) 0).put((byte) 0).put((byte) 0);
            // Device id, serial number and firmware go out here as zeros, and the version as the
            // fixed text v1, where a real master reports its own identity in these fields.
            body.putShort((short) 1).putShort((short) 0).put(new byte[16]).putShort((short) 0);
            body.put("v1\0".getBytes(StandardCharsets.ISO_8859_1)).put("StandInMaster\0".getBytes(StandardCharsets.ISO_8859_1))
                    .put("\0".getBytes(StandardCharsets.ISO_8859_1));
            body.put((byte) 0x06).put((byte) 12).put(MASTER_IP).put((byte) 0).put((byte) MASTER_MAC.length).put(MASTER_MAC);
        });
    }

    private interface Body {
        void write(ByteBuffer body);
    }

    /**
     * Frame: 0x02, u16 length (bytes after it, checksum excluded), u16 flags, destination and source
     * system/device/port, hop count, u16 message id, u16 message, body, checksum (sum mod 256).
     */
    private synchronized void send(int message, Body body) throws IOException {
        Socket socket = panel;
        if (socket == null) {
            out.accept("no panel connected");
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(2048);
        frame.put((byte) 0x02).putShort((short) 0).putShort((short) 0x0200);
        frame.putShort((short) SYSTEM).putShort((short) panelDevice).putShort((short) 1);
        frame.putShort((short) SYSTEM).putShort((short) 0).putShort((short) 1);
        frame.put((byte) 0x0F).putShort((short) ++msgId).putShort((short) message);
        if (body != null) {
            body.write(frame);
        }
        frame.putShort(1, (short) (frame.position() - 3));
        int sum = 0;
        for (int i = 0; i < frame.position(); i++) {
            sum += frame.get(i) & 0xFF;
        }
        frame.put((byte) sum);
        OutputStream stream = socket.getOutputStream();
        stream.write(frame.array(), 0, frame.position());
        stream.flush();
    }
}
