package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.Lic;
import com.weltero.tpcontrol.utils.TtsManager;
import com.weltero.tpcontrol.view.qrc.QrcView;
import com.weltero.tpcontrol.view.stt.SttView;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import eu.branebex.zxscan.ScannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The QR scanner, speech to text and text to speech in the started app, driven by a master on
 * 127.0.0.1 that sends the panel TPCQRC, TPCSTT and TPCTTS commands and records what comes back.
 * The window with the scanner and with the speech view is written to target/scanner.png and
 * target/speech.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScannerSpeechTest {
    private static final long WAIT_MS = 20000;

    private Master master;
    private HttpServer ttsServer;

    @After
    public void tearDown() throws IOException {
        System.clearProperty(ScannerView.CODE_PROPERTY);
        Lic.clean();
        if (master != null) {
            master.close();
        }
        if (ttsServer != null) {
            ttsServer.stop(0);
        }
    }

    @Test(timeout = 300000)
    public void scannedCodesSpeechAndTtsReachTheMaster() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        master = new Master();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putString(app.getString(R.string.key_local_host), "127.0.0.1");
        editor.putString(app.getString(R.string.key_local_port), String.valueOf(master.getPort()));
        editor.commit();
        // the state a passed system licence check leaves; the panel's sends to the master need it
        Lic.setup("table", Application.getUdid(), "Manifest-Version: 1.0\nName: Test licence\n\n".getBytes(StandardCharsets.UTF_8));
        // the device: a back camera and a speech recognition service
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        MainActivity activity = PanelStart.startActivity().get();
        long end = System.currentTimeMillis() + 150000;
        while (!(PanelStart.isPanelUp() && master.isAuthorized()) && System.currentTimeMillis() < end) {
            PanelStart.runLooper(100);
        }
        assertTrue("panel up and authorized by the master", PanelStart.isPanelUp() && master.isAuthorized());
        Tp4Player player = Application.getTasksFragment().getTp4Player();

        scanner(activity, player);
        speech(activity);
        textToSpeech(app, player);
    }

    private void scanner(MainActivity activity, Tp4Player player) throws Exception {
        QrcView qrcView = (QrcView) activity.findViewById(R.id.qrc_view);
        ScannerView scanner = (ScannerView) qrcView.findViewById(R.id.camera_preview);
        View profiles = activity.getFragmentManager().findFragmentById(R.id.profiles).getView();

        // A command code: sent to the master as the result, then run on the panel.
        System.setProperty(ScannerView.CODE_PROPERTY, "PAGE-Second");
        master.command("TPCQRC-SCAN");
        assertEquals("TPCQRC-PAGE-Second;", master.awaitString("TPCQRC-"));
        waitFor(() -> "Second".equals(player.pagingManager.getCurrentPage().model.getName()));
        waitFor(() -> profiles.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, qrcView.getVisibility());
        assertNull(qrcView.getParent());
        assertFalse(scanner.getCamera().isStarted());
        System.clearProperty(ScannerView.CODE_PROPERTY);

        // A second SCAN while the scanner is open leaves it open and scanning; the code goes out once.
        master.command("TPCQRC-SCAN");
        waitFor(() -> qrcView.getParent() != null && scanner.getCamera().isStarted());
        master.command("TPCQRC-SCAN");
        PanelStart.runLooper(300);
        assertTrue(scanner.getCamera().isStarted());
        System.setProperty(ScannerView.CODE_PROPERTY, "PAGE-Main");
        assertEquals("TPCQRC-PAGE-Main;", master.awaitString("TPCQRC-"));
        waitFor(() -> "Main".equals(player.pagingManager.getCurrentPage().model.getName()));
        System.clearProperty(ScannerView.CODE_PROPERTY);
        PanelStart.runLooper(300);
        assertNull(master.takeString("TPCQRC-"));
        assertNull(qrcView.getParent());

        // Review first: nothing goes out until Continue, then the URL is sent and opened.
        master.command("TPCQRC-SCAN");
        waitFor(() -> qrcView.getParent() != null && scanner.getCamera().isStarted());
        PanelStart.runLooper(100);
        PanelStart.writePng(activity.getWindow().getDecorView(), "target/scanner.png");
        qrcView.findViewById(R.id.qrc_switcher).performClick();
        System.setProperty(ScannerView.CODE_PROPERTY, "https://example.com/tp?x=1");
        TextView result = (TextView) qrcView.findViewById(R.id.qr_result);
        waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("https://example.com/tp?x=1", result.getText().toString());
        assertEquals(View.GONE, scanner.getVisibility());
        assertFalse(scanner.getCamera().isStarted());
        assertEquals(activity.getString(R.string.qrc_review), ((TextView) qrcView.findViewById(R.id.qrc_title)).getText().toString());
        System.clearProperty(ScannerView.CODE_PROPERTY);
        PanelStart.runLooper(300);
        assertNull(master.takeString("TPCQRC-"));
        qrcView.findViewById(R.id.positiveButton).performClick();
        assertEquals("TPCQRC-https://example.com/tp?x=1;", master.awaitString("TPCQRC-"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/tp?x=1", opened.getDataString());
        assertEquals("Main", player.pagingManager.getCurrentPage().model.getName());
        assertNull(qrcView.getParent());

        // Cancelled by the master.
        master.command("TPCQRC-SCAN");
        waitFor(() -> qrcView.getParent() != null && qrcView.getVisibility() == View.VISIBLE);
        master.command("TPCQRC-CANCEL");
        assertEquals("TPCQRC-" + activity.getString(R.string.qrc_error_cancelled) + ";", master.awaitString("TPCQRC-"));
        assertNull(qrcView.getParent());

        // The camera is gone when the user switches to the next one.
        master.command("TPCQRC-SCAN");
        waitFor(() -> qrcView.getParent() != null && scanner.getCamera().isStarted());
        ShadowCamera.clearCameraInfo();
        qrcView.findViewById(R.id.qrc_swap).performClick();
        assertEquals("TPCQRC-" + activity.getString(R.string.qrc_error_no_camera) + ";", master.awaitString("TPCQRC-"));
        assertFalse(scanner.getCamera().isStarted());
        master.command("TPCQRC-END");
        master.awaitString("TPCQRC-");
        assertNull(qrcView.getParent());
    }

    private void speech(MainActivity activity) throws Exception {
        SttView sttView = (SttView) activity.findViewById(R.id.stt_view);

        // With auto-hide the view goes at the end of speech; the results still go out.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putBoolean(activity.getString(R.string.key_stt_autohide), true).commit();
        master.command("TPCSTT");
        waitFor(() -> sttView.getVisibility() == View.VISIBLE && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadowRecognizer = shadowOf(recognizer);
        assertEquals(3, shadowRecognizer.getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        shadowRecognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("TPCSTT-READY", master.awaitString("TPCSTT-"));
        PanelStart.writePng(activity.getWindow().getDecorView(), "target/speech.png");
        shadowRecognizer.triggerOnEndOfSpeech();
        assertEquals(View.GONE, sttView.getVisibility());
        // up to three results, ';'-separated, a ';' inside one escaped
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("living room; lights on", "living room lights on")));
        shadowRecognizer.triggerOnResults(results);
        assertEquals("TPCSTT-living room\\; lights on;living room lights on;;", master.awaitString("TPCSTT-"));

        // An error is reported and shown; the user tries again, then the master cancels.
        preferences.edit().putBoolean(activity.getString(R.string.key_stt_autohide), false).commit();
        master.command("TPCSTT");
        waitFor(() -> sttView.getVisibility() == View.VISIBLE);
        shadowRecognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("TPCSTT-ERROR," + SpeechRecognizer.ERROR_NO_MATCH + "," + activity.getString(R.string.stt_error_desc_speech),
                master.awaitString("TPCSTT-"));
        assertEquals(View.VISIBLE, sttView.getVisibility());
        assertEquals(activity.getString(R.string.stt_error_title), sttView.title.getText().toString());
        assertEquals(activity.getString(R.string.stt_restart), sttView.buttonDoneRestart.getText().toString());
        sttView.buttonDoneRestart.performClick();
        assertEquals(activity.getString(R.string.stt_listening), sttView.title.getText().toString());
        shadowRecognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("TPCSTT-READY", master.awaitString("TPCSTT-"));
        // Picking a language pauses listening, and the error that this causes is not reported;
        // listening resumes when the dialog closes.
        sttView.findViewById(R.id.stt_language).performClick();
        assertTrue(sttView.languageDialog.isShowing());
        shadowRecognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        sttView.languageDialog.findViewById(R.id.cancel).performClick();
        assertFalse(sttView.languageDialog.isShowing());
        assertEquals(activity.getString(R.string.stt_listening), sttView.title.getText().toString());
        shadowRecognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("TPCSTT-READY", master.awaitString("TPCSTT-"));
        master.command("TPCSTT-CANCEL");
        waitFor(() -> sttView.getVisibility() == View.GONE);
    }

    private void textToSpeech(android.app.Application app, Tp4Player player) throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        // With the media volume off only a warning shows.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        master.command("TPCTTS-good evening");
        waitFor(() -> app.getString(R.string.tts_volume_warning).equals(ShadowToast.getTextOfLatestToast()));
        PanelStart.runLooper(300);
        assertNull(master.takeString("TPCTTS-"));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Offline engine.
        preferences.edit().putBoolean(app.getString(R.string.key_enable_offline_tts), true).commit();
        master.command("TPCTTS-good evening");
        assertEquals("TPCTTS-OK;", master.awaitString("TPCTTS-"));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("good evening", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        master.command("TPCTTS-guten Abend;de");
        assertEquals("TPCTTS-" + TtsManager.UNSUPPORTED_LANGUAGE_LOCALE, master.awaitString("TPCTTS-"));
        assertEquals("good evening", engine.getLastSpokenText());

        // Online: downloaded once from the TTS URL, then played from the cache.
        List<String> queries = new CopyOnWriteArrayList<>();
        byte[] mp3 = "ID3 spoken words".getBytes(StandardCharsets.US_ASCII);
        ttsServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ttsServer.createContext("/translate_tts", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            byte[] body = query.contains("q=good+morning") ? mp3 : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ttsServer.start();
        pointTtsUrlAt(player.ttsManager, "http://127.0.0.1:" + ttsServer.getAddress().getPort()
                + "/translate_tts?ie=UTF-8&tl=%1$s&q=%2$s");
        preferences.edit().putBoolean(app.getString(R.string.key_enable_offline_tts), false).commit();

        master.command("TPCTTS-good morning;en");
        assertEquals("TPCTTS-OK;", master.awaitString("TPCTTS-"));
        assertEquals(Arrays.asList("ie=UTF-8&tl=en&q=good+morning"), queries);
        File cached = new File(Application.getTtsFilesDir(), String.valueOf("good morningen".hashCode()) + ".mp3");
        assertTrue(Arrays.equals(mp3, Files.readAllBytes(cached.toPath())));
        assertTrue(new File(Application.getTtsFilesDir(), "ttsHashMap.ser").isFile());
        engine.clearLastSpokenText();

        master.command("TPCTTS-good morning;en");
        assertEquals("TPCTTS-OK;", master.awaitString("TPCTTS-"));
        assertEquals(1, queries.size());
        assertNull(engine.getLastSpokenText());

        // A failed download falls back to the engine.
        master.command("TPCTTS-see you");
        assertEquals("TPCTTS-OK;", master.awaitString("TPCTTS-"));
        assertEquals(2, queries.size());
        assertEquals("see you", engine.getLastSpokenText());
    }

    /**
     * The online TTS URL is the string resource tts_url, read through the manager's context: the
     * test gives it a context whose resources hold another URL.
     */
    private static void pointTtsUrlAt(TtsManager ttsManager, String url) throws Exception {
        ContextWrapper appContext = (ContextWrapper) Application.getContext();
        Resources base = appContext.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id, Object... formatArgs) {
                return id == R.string.tts_url ? String.format(url, formatArgs) : super.getString(id, formatArgs);
            }
        };
        Field context = TtsManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(ttsManager, new ContextWrapper(appContext) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            PanelStart.runLooper(50);
        }
    }

    /**
     * A NetLinx master on 127.0.0.1, as far as these tests need one. It refuses the panel's first
     * (dynamic) session, which makes the licensed panel come back with a static one; it assigns that
     * one its device, pings it so that it stays up, sends it commands and records the strings it
     * sends.
     */
    private static final class Master implements Closeable {
        private static final int PING_MS = 3000;

        private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        private final List<String> strings = new CopyOnWriteArrayList<>();
        private final AtomicInteger messageId = new AtomicInteger();
        private volatile OutputStream session;
        private volatile boolean closed;

        Master() throws IOException {
            Thread thread = new Thread(this::serve, "test-master");
            thread.setDaemon(true);
            thread.start();
        }

        int getPort() {
            return server.getLocalPort();
        }

        boolean isAuthorized() {
            return session != null;
        }

        void command(String command) throws IOException {
            byte[] text = command.getBytes(StandardCharsets.ISO_8859_1);
            ByteBuffer body = ByteBuffer.allocate(9 + text.length);
            body.putShort((short) 10001).putShort((short) 1).putShort((short) 1).put((byte) 1).putShort((short) text.length).put(text);
            send(session, 0x000C, body.array());
        }

        /** Waits for the first string the panel sent that starts with the prefix and takes it. */
        String awaitString(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MS;
            String string;
            while ((string = takeString(prefix)) == null) {
                assertTrue("no " + prefix + " string from the panel; got " + strings, System.currentTimeMillis() < end);
                PanelStart.runLooper(50);
            }
            return string;
        }

        String takeString(String prefix) {
            for (String string : strings) {
                if (string.startsWith(prefix)) {
                    strings.remove(string);
                    return string;
                }
            }
            return null;
        }

        private void serve() {
            try {
                while (!closed) {
                    Socket socket = server.accept();
                    socket.setSoTimeout(PING_MS);
                    serveSession(socket);
                }
            } catch (IOException e) {
                // closed
            }
        }

        private void serveSession(Socket socket) throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            try {
                while (true) {
                    byte[] packet;
                    try {
                        packet = readPacket(in);
                    } catch (java.net.SocketTimeoutException e) {
                        if (session == out) {
                            send(out, 0x0501, new byte[0]);
                        }
                        continue;
                    }
                    int messageCommand = ((packet[20] & 0xFF) << 8) | (packet[21] & 0xFF);
                    if (messageCommand == 0x0583) {
                        // a dynamic session asks for a device id: refused
                        break;
                    } else if (messageCommand == 0x0097 && session == null) {
                        send(out, 0x0001, new byte[0]);
                        session = out;
                    } else if (messageCommand == 0x008B) {
                        int length = ((packet[29] & 0xFF) << 8) | (packet[30] & 0xFF);
                        strings.add(new String(packet, 31, length, StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (IOException e) {
                // the panel closed the session
            } finally {
                if (session == out) {
                    session = null;
                }
                socket.close();
            }
        }

        private static byte[] readPacket(DataInputStream in) throws IOException {
            byte[] head = new byte[3];
            in.readFully(head, 0, 1);
            in.readFully(head, 1, 2);
            int length = ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
            byte[] packet = Arrays.copyOf(head, length + 4);
            in.readFully(packet, 3, length + 1);
            return packet;
        }

        /** Header to the panel (device 10001) from the master (device 0), body, checksum. */
        private void send(OutputStream out, int messageCommand, byte[] body) throws IOException {
            assertNotNull("no session", out);
            ByteBuffer packet = ByteBuffer.allocate(22 + body.length + 1);
            packet.put((byte) 0x02).putShort((short) (22 + body.length - 3)).putShort((short) 0x0200);
            packet.putShort((short) 1).putShort((short) 10001).putShort((short) 1);
            packet.putShort((short) 1).putShort((short) 0).putShort((short) 1);
            packet.put((byte) 0x0F).putShort((short) messageId.incrementAndGet()).putShort((short) messageCommand).put(body);
            int sum = 0;
            for (int i = 0; i < packet.position(); i++) {
                sum += packet.get(i);
            }
            packet.put((byte) sum);
            synchronized (out) {
                out.write(packet.array());
                out.flush();
            }
        }

        @Override
        public void close() throws IOException {
            closed = true;
            server.close();
            OutputStream out = session;
            if (out != null) {
                out.close();
            }
        }
    }
}
