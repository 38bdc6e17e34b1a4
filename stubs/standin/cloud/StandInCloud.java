/*
 * Stand-in for the licence and sign-in web service and the TPCloud server the panel's
 * web/RequestHelper talks to (plain HTTP, JDK only), written from RequestHelper's own request and
 * response forms. It grants no licence: a verify is always refused, a device request of a device
 * it does not know is refused, and no answer carries a licence profile (TPC_PROFILE) or a
 * connection table. Registration keeps the token and e-mail in memory and answers with them, as
 * such a service would; a device request with a registered token is answered with that token and
 * e-mail only, so the panel stays unlicensed. A cloud update (hello, get) serves the settings file
 * (the entries of a property-list <dict>) and the .TP4 named on the command line. Push token and
 * push feedback posts are answered 200 when their checksum is right.
 *
 * Every answer of register, verify, confirm and device carries Request-Id and
 * Sg = lower-case hex SHA-256 of the Request-Id, as the panel checks it.
 *
 * Start:  java stubs/standin/cloud/StandInCloud.java PORT [SETTINGS.xml|-] [PROJECT.tp4|-] [PIN]
 * (the panel's addresses in src/main/res/values/strings.xml name port 8480)
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class StandInCloud {
    /** The text of every licence refusal. */
    public static final String LICENCE_REFUSED = "No licence is assigned to this device";
    private static final int LICENCE_REFUSED_CODE = 511;
    private static final int WRONG_PIN_CODE = 550;
    private static final String CLOUD_WORD = "DAPARGAL";
    private static final String SETTINGS_ID = "settings";
    private static final String PROJECT_ID = "project";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String settings;
    private final File project;
    private final String pin;
    private final Consumer<String> out;
    /** Registered token -> e-mail and device id. */
    private final Map<String, String[]> registrations = new ConcurrentHashMap<>();
    private final Map<String, Boolean> transactions = new ConcurrentHashMap<>();

    /**
     * settings: the entries of the settings dict (may be null), project: the .TP4 served (may be
     * null), pin: the PIN a PIN cloud update must give (null: any PIN is wrong).
     */
    public StandInCloud(InetAddress bindAddress, int port, String settings, File project, String pin,
                        Consumer<String> out) throws IOException {
        server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        this.settings = settings;
        this.project = project;
        this.pin = pin;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String settings = args.length > 1 && !args[1].equals("-")
                ? new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8) : null;
        File project = args.length > 2 && !args[2].equals("-") ? new File(args[2]) : null;
        String pin = args.length > 3 ? args[3] : null;
        StandInCloud cloud = new StandInCloud(null, Integer.parseInt(args[0]), settings, project, pin,
                System.out::println);
        cloud.start();
        System.out.println("cloud stand-in listening on port " + cloud.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
            if (path.endsWith("/cloud/hello")) {
                hello(exchange, form);
            } else if (path.endsWith("/cloud/get")) {
                get(exchange, form);
            } else if (path.endsWith("/push/token")) {
                push(exchange, "token", form, form.get("device_udid") + form.get("device_id") + form.get("device_key"));
            } else if (path.endsWith("/push/feedback")) {
                push(exchange, "feedback " + form.get("mesg_id") + " status " + form.get("status"), form,
                        form.get("device_udid") + form.get("mesg_id") + form.get("status"));
            } else if (path.endsWith("/register")) {
                register(exchange, query);
            } else if (path.endsWith("/confirm")) {
                confirm(exchange, query);
            } else if (path.endsWith("/verify")) {
                out.accept("verify: refused");
                answer(exchange, LICENCE_REFUSED_CODE, deviceType(query), LICENCE_REFUSED, null);
            } else if (path.endsWith("/device")) {
                device(exchange, query);
            } else {
                out.accept("unknown request " + path);
                send(exchange, 404, new HashMap<>(), null);
            }
        } finally {
            exchange.close();
        }
    }

    /** register?token&s_email&tpc&d&devid&timestamp&protocolVersion&sg[&apn] */
    private void register(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = value(query, "token");
        String email = value(query, "s_email");
        String devId = value(query, "devid");
        if (!signed(query, devId + token + value(query, "timestamp") + value(query, "protocolVersion"))) {
            out.accept("register: bad signature");
            answer(exchange, 403, deviceType(query), "Bad request signature", null);
            return;
        }
        if (token.isEmpty() || email.isEmpty()) {
            out.accept("register: token or e-mail missing");
            answer(exchange, 400, deviceType(query), "Token and e-mail are needed", null);
            return;
        }
        String[] known = registrations.get(token);
        Map<String, String> headers = new HashMap<>();
        headers.put("TPC_TOKEN", token);
        headers.put("TPC_EMAIL", email);
        if (known != null && !known[1].equals(devId)) {
            // registered to another device: the panel asks before it takes the registration over
            headers.put("Confirm", "1");
            out.accept("register " + token + " " + email + ": registered to another device, confirm asked");
        } else {
            registrations.put(token, new String[] {email, devId});
            out.accept("register " + token + " " + email + ": registered");
        }
        answer(exchange, 200, deviceType(query), null, headers);
    }

    /** confirm?token&s_email&tpc&d&devid&timestamp&protocolVersion&sg */
    private void confirm(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = value(query, "token");
        String email = value(query, "s_email");
        String devId = value(query, "devid");
        if (!signed(query, devId + token + value(query, "timestamp") + value(query, "protocolVersion"))) {
            out.accept("confirm: bad signature");
            answer(exchange, 403, deviceType(query), "Bad request signature", null);
            return;
        }
        if (!registrations.containsKey(token)) {
            out.accept("confirm " + token + ": unknown token");
            answer(exchange, 404, deviceType(query), "Unknown token", null);
            return;
        }
        registrations.put(token, new String[] {email, devId});
        out.accept("confirm " + token + " " + email + ": registered to this device");
        Map<String, String> headers = new HashMap<>();
        headers.put("TPC_TOKEN", token);
        headers.put("TPC_EMAIL", email);
        answer(exchange, 200, deviceType(query), null, headers);
    }

    /** device?d&uid&udid&tpc&timestamp&protocolVersion&token&pin&sg */
    private void device(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = value(query, "token");
        if (!signed(query, token + value(query, "timestamp"))) {
            out.accept("device: bad signature");
            answer(exchange, 403, deviceType(query), "Bad request signature", null);
            return;
        }
        String givenPin = value(query, "pin");
        if (!givenPin.isEmpty() && !givenPin.equals(pin)) {
            out.accept("device: wrong PIN " + givenPin);
            answer(exchange, WRONG_PIN_CODE, deviceType(query), "Wrong PIN", null);
            return;
        }
        String[] known = registrations.get(token);
        if (known == null) {
            out.accept("device " + value(query, "udid") + ": not registered, licence refused");
            answer(exchange, LICENCE_REFUSED_CODE, deviceType(query), LICENCE_REFUSED, null);
            return;
        }
        out.accept("device " + value(query, "udid") + ": registered to " + known[0] + ", no licence sent");
        Map<String, String> headers = new HashMap<>();
        headers.put("TPC_TOKEN", token);
        headers.put("TPC_EMAIL", known[0]);
        headers.put("UID", Integer.toString(value(query, "udid").hashCode() & 0x7FFFFFFF));
        answer(exchange, 200, deviceType(query), null, headers);
    }

    /** hello: form udid, deviceId, checksum, getData, token */
    private void hello(HttpExchange exchange, Map<String, String> form) throws IOException {
        String udid = value(form, "udid");
        if (!hex("MD5", udid + value(form, "deviceId") + CLOUD_WORD).equals(value(form, "checksum"))) {
            out.accept("hello: bad checksum");
            cloudError(exchange, 403, "Bad checksum");
            return;
        }
        if (!registrations.containsKey(value(form, "token"))) {
            out.accept("hello: unknown token");
            cloudError(exchange, 403, "Unknown token");
            return;
        }
        String transactionId = UUID.randomUUID().toString();
        transactions.put(transactionId, Boolean.TRUE);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tpcloud><transaction_id>")
                .append(transactionId).append("</transaction_id>");
        if (settings != null) {
            xml.append("<file id=\"" + SETTINGS_ID + "\" revision=\"1\" type=\"settings\" name=\"settings.xml\"/>");
        }
        if (project != null) {
            xml.append("<file id=\"" + PROJECT_ID + "\" revision=\"1\" type=\"tp4\" name=\"")
                    .append(project.getName().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
                    .append("\"/>");
        }
        xml.append("</tpcloud>");
        out.accept("hello " + value(form, "getData") + ": transaction " + transactionId);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml; charset=utf-8");
        send(exchange, 200, headers, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** get: form udid, transactionId, fileId, revisionId, checksum [, fileName] */
    private void get(HttpExchange exchange, Map<String, String> form) throws IOException {
        String transactionId = value(form, "transactionId");
        String fileId = value(form, "fileId");
        if (!hex("MD5", value(form, "udid") + transactionId + fileId + CLOUD_WORD).equals(value(form, "checksum"))
                || !transactions.containsKey(transactionId)) {
            out.accept("get: bad checksum or transaction");
            cloudError(exchange, 403, "Bad checksum");
            return;
        }
        Map<String, String> headers = new HashMap<>();
        if (SETTINGS_ID.equals(fileId) && settings != null) {
            out.accept("get: settings");
            headers.put("Content-Type", "text/xml; charset=utf-8");
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tpcloud><transaction_id>" + transactionId
                    + "</transaction_id><dict>" + settings + "</dict></tpcloud>";
            send(exchange, 200, headers, xml.getBytes(StandardCharsets.UTF_8));
        } else if (PROJECT_ID.equals(fileId) && project != null) {
            byte[] tp4 = Files.readAllBytes(project.toPath());
            out.accept("get: " + project.getName() + " (" + tp4.length + " bytes)");
            headers.put("Content-Type", "application/octet-stream");
            send(exchange, 200, headers, tp4);
        } else {
            out.accept("get: no file " + fileId);
            cloudError(exchange, 404, "No such file");
        }
    }

    /** The checksum salt is the panel's c2dm_salt resource, which is empty. */
    private void push(HttpExchange exchange, String what, Map<String, String> form, String checked) throws IOException {
        boolean good = hex("MD5", checked).equals(value(form, "checksum"));
        out.accept("push " + what + (good ? "" : ": bad checksum"));
        send(exchange, good ? 200 : 403, new HashMap<>(), null);
    }

    private void cloudError(HttpExchange exchange, int code, String message) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Message", message);
        send(exchange, code, headers, null);
    }

    /** An answer of register, verify, confirm or device: signed with a new Request-Id. */
    private void answer(HttpExchange exchange, int code, String deviceType, String message,
                        Map<String, String> headers) throws IOException {
        Map<String, String> all = headers == null ? new HashMap<>() : headers;
        String requestId = UUID.randomUUID().toString();
        all.put("Request-Id", requestId);
        all.put("Sg", hex("SHA-256", requestId));
        all.put("ANDROID_DEV_TYPE", deviceType);
        if (message != null) {
            all.put("Message", message);
        }
        send(exchange, code, all, null);
    }

    private static void send(HttpExchange exchange, int code, Map<String, String> headers, byte[] body)
            throws IOException {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(body);
            }
        }
    }

    /** The device type (101 phone, 102 tablet) the panel sent; a phone when it sent neither. */
    private static String deviceType(Map<String, String> query) {
        String type = value(query, "d");
        return type.equals("102") ? type : "101";
    }

    private static boolean signed(Map<String, String> query, String signedText) {
        return hex("SHA-256", signedText).equalsIgnoreCase(value(query, "sg"));
    }

    private static String value(Map<String, String> values, String name) {
        String value = values.get(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Lower-case hex digest of the text's bytes. */
    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes())) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
