package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.receivers.pushnotification.C2DMReceiver;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.dialogs.PinDialog;
import com.weltero.tpcontrol.view.dialogs.PushDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Push registration, push messages and their feedback with the real app. The push service is not
 * rebuilt: the test sends the broadcasts it would send, with the extras the app reads. The app's
 * web server is a small server on 127.0.0.1 at the "beta2" server address of the app's resources,
 * which the app's server switch selects (the master's TPCS-beta2 command). The panel with the first
 * message's dialog is written to target/push-dialog.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PushTest {
    /** Each request the server got: its path, then its form fields. */
    private final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private File keys;

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.close();
        }
        if (keys != null) {
            keys.delete();
            keys.getParentFile().delete();
        }
    }

    @Test(timeout = 180000)
    public void registrationMessagesAndFeedbackReachTheServerAndThePanel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        startServer(Uri.parse(app.getString(R.string.send_c2dm_token_url_path_beta2)));

        ActivityController<MainActivity> controller = PanelStart.startActivity();
        MainActivity activity = controller.get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        // the app's server switch (the master's TPCS command uses it); the user types the token in the settings
        Application.getRequestHelper().setServer("beta2");
        Application.getPreferences().setToken("TOKEN-1");
        PanelStart.runLooper(100);

        // registration: the push service hands out the id, the app sends it with its token to the server
        app.sendBroadcast(new Intent(C2DMReceiver.ACTION_REGISTRATION).addCategory(app.getPackageName())
                .putExtra("registration_id", "REG-1"));
        Map<String, String> token = nextRequest("/push/token");
        String udid = Application.getUdid();
        assertEquals("REG-1", token.get("device_key"));
        assertEquals("TOKEN-1", token.get("token"));
        assertEquals(udid, token.get("device_udid"));
        assertEquals(StringUtils.md5(udid + token.get("device_id") + "REG-1" + app.getString(R.string.c2dm_salt)),
                token.get("checksum"));

        // a message while the panel is in front: the dialog shows it (icon -1 falls back to the info
        // title) and no notification is made
        app.sendOrderedBroadcast(message("77", "Enter your TPCloud PIN", "PIN", "2", "-1", null), null);
        PanelStart.runLooper(300);
        PushDialog dialog = (PushDialog) activity.getFragmentManager().findFragmentByTag(PushDialog.TAG);
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        View view = dialog.getView();
        assertEquals("Info message", text(view, R.id.titleText));
        assertEquals("Enter your TPCloud PIN", text(view, R.id.textContent));
        assertEquals("PIN", text(view, R.id.positiveButton));
        assertEquals(View.VISIBLE, view.findViewById(R.id.negativeButton).getVisibility());
        assertTrue(notifications("Enter your TPCloud PIN").isEmpty());
        writePng(activity.getWindow().getDecorView(), dialog.getDialog().getWindow().getDecorView(), "target/push-dialog.png");

        // its button runs the command mapped to code 2 on the panel (the PIN prompt) and posts the acceptance
        view.findViewById(R.id.positiveButton).performClick();
        PanelStart.runLooper(300);
        assertTrue(activity.getFragmentManager().findFragmentByTag("DIALOG_TAG") instanceof PinDialog);
        assertTrue(((PinDialog) activity.getFragmentManager().findFragmentByTag("DIALOG_TAG")).getDialog().isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag(PushDialog.TAG));
        Map<String, String> accepted = nextRequest("/push/feedback");
        assertEquals("77", accepted.get("mesg_id"));
        assertEquals("2", accepted.get("status"));
        assertEquals(udid, accepted.get("device_udid"));
        assertEquals(StringUtils.md5(udid + "77" + "2" + app.getString(R.string.c2dm_salt)), accepted.get("checksum"));

        // a message while the panel is in the background: a notification with the app's own sound
        // opens the panel, which then shows the message; declining runs nothing and posts the refusal
        controller.pause();
        app.sendOrderedBroadcast(message("78", "New settings", "Update", "1", "2", "singlebeep.wav"), null);
        PanelStart.runLooper(300);
        List<Notification> posted = notifications("New settings");
        assertEquals(1, posted.size());
        assertEquals(Uri.parse("android.resource://com.weltero.tpcontrol/raw/singlebeep"), posted.get(0).sound);
        Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        Bundle info = opened.getBundleExtra("COMMAND_INFO");
        assertNotNull(info);
        assertEquals("78", info.getString("M"));

        controller.newIntent(opened);
        controller.resume();
        PanelStart.runLooper(300);
        dialog = (PushDialog) activity.getFragmentManager().findFragmentByTag(PushDialog.TAG);
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        view = dialog.getView();
        assertEquals("Settings", text(view, R.id.titleText));
        assertEquals("New settings", text(view, R.id.textContent));
        view.findViewById(R.id.negativeButton).performClick();
        PanelStart.runLooper(300);
        assertNull(activity.getFragmentManager().findFragmentByTag(PushDialog.TAG));
        Map<String, String> refused = nextRequest("/push/feedback");
        assertEquals("78", refused.get("mesg_id"));
        assertEquals("1", refused.get("status"));
        // code 1 (the cloud update) would have put its own dialog in place of the PIN prompt
        assertTrue(activity.getFragmentManager().findFragmentByTag("DIALOG_TAG") instanceof PinDialog);
    }

    private static Intent message(String id, String text, String button, String code, String icon, String sound) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(C2DMReceiver.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                .putExtra("M", id).putExtra("mesg", text).putExtra("button", button).putExtra("I", code)
                .putExtra("type", "1").putExtra("icon", icon);
        if (sound != null) {
            intent.putExtra("sound", sound);
        }
        return intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Writes the panel with the dialog's window drawn over its middle, as the screen shows them. */
    private static void writePng(View panel, View dialog, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        panel.draw(canvas);
        canvas.translate((panel.getWidth() - dialog.getWidth()) / 2f, (panel.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The notifications made for the message with the given text. */
    private static List<Notification> notifications(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> found = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.tickerText != null && text.equals(notification.tickerText.toString())) {
                found.add(notification);
            }
        }
        return found;
    }

    /** The next request to the given path, waiting while the app's background threads send it. */
    private Map<String, String> nextRequest(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Map<String, String> request = requests.poll(50, TimeUnit.MILLISECONDS);
            if (request != null && path.equals(request.get(""))) {
                return request;
            }
            PanelStart.runLooper(50);
        }
        throw new AssertionError("no request to " + path);
    }

    /** Starts the server for the app's address: plain HTTP or, for an https address, TLS with a new key. */
    private void startServer(Uri address) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (!"https".equals(address.getScheme())) {
            server = new ServerSocket(address.getPort(), 10, local);
        } else {
            File dir = Files.createTempDirectory("push").toFile();
            keys = new File(dir, "server.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret12", "-keypass", "secret12")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);

            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                store.load(in, "secret12".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(store, "secret12".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = tls.getServerSocketFactory().createServerSocket(address.getPort(), 10, local);
        }
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(20000);
                    requests.add(readRequest(socket.getInputStream()));
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "push-web-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads one HTTP request: its path under the key "", then the fields of its form body. */
    private static Map<String, String> readRequest(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("request cut short");
            }
            head.append((char) c);
        }
        Map<String, String> request = new HashMap<>();
        String[] lines = head.toString().split("\r\n");
        request.put("", lines[0].split(" ")[1]);
        int length = 0;
        for (String line : lines) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return request;
    }
}
