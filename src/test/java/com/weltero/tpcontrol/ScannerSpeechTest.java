/*
 * Drives the running panel through QR scanning, speech recognition and text to speech, each
 * started by a command the master executes and checked against the reply the panel sends back. The
 * one test first points the panel at the master through the default preferences. It then registers
 * a back camera and a recognition service with Robolectric so both features have something to use,
 * and waits for the panel and the licence setup. After that it runs scanner, speech and
 * textToSpeech in that order on the same activity and player. The helpers share master, output and
 * the preferences, and each leaves its view closed before the next starts.
 */
package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.TtsManager;
import com.weltero.tpcontrol.view.qrc.QrcView;
import com.weltero.tpcontrol.view.stt.SttView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import eu.branebex.zxscan.ScannerView;

import standin.master.StandInMaster;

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
 * The QR scanner, speech to text and text to speech in the started app, driven by the stand-in
 * master on 127.0.0.1 (behind a licence the test sets up) that sends the panel TPCQRC, TPCSTT and
 * TPCTTS commands and prints what comes back. The window with the scanner and with the speech view
 * is written to target/scanner.png and target/speech.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScannerSpeechTest {
    /**
     * Upper bound in milliseconds (20 s) for every condition passed to waitFor; one slow step
     * fails the test after this long.
     */
    private static final long WAIT_MS = 20000;

    /**
     * Starts the master and gives access to what it prints, including the panel's sends that
     * awaitSent returns and takeSent checks for.
     */
    private final MasterOutput output = new MasterOutput();
    private StandInMaster master;
    /**
     * Set only in textToSpeech, so tearDown stops it only when that section got as far as starting
     * it.
     */
    private HttpServer ttsServer;

    @After
    public void tearDown() throws Exception {
        // Cleared here too so a code left set by a failed step does not reach a later test in the
        // same JVM.
        System.clearProperty(ScannerView.CODE_PROPERTY);
        output.stop();
        if (ttsServer != null) {
            // A delay of 0 stops the HTTP server at once without waiting for open exchanges.
            ttsServer.stop(0);
        }
    }

    /**
     * 300 s covers all three sections, where each condition alone may wait up to WAIT_MS.
     */
    @Test(timeout = 300000)
    public void scannedCodesSpeechAndTtsReachTheMaster() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back with master.getPort() for the port
        // preference below.
        master = output.start(0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putString(app.getString(R.string.key_local_host), "127.0.0.1");
        editor.putString(app.getString(R.string.key_local_port), String.valueOf(master.getPort()));
        // commit writes the host and port synchronously, before the activity reads them at start.
        editor.commit();
        // the device: a back camera and a speech recognition service
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Registering this component with a filter for RecognitionService.SERVICE_INTERFACE makes
        // the package manager report a recognition service on the device.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        MainActivity activity = PanelStart.startActivity().get();
        // No timeout of its own: the looper runs in 100 ms slices until the panel is up, bounded
        // only by the test timeout.
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        // behind the licence; the panel's sends to the master need it
        output.setUpLicence(master);
        output.forget();
        // No command is executed before the master prints its end-of-parameters line.
        output.await(line -> line.startsWith("end of parameters"), "end of parameters");
        // Used by scanner to read the current page and a button's text, and by textToSpeech to
        // reach its TtsManager.
        Tp4Player player = Application.getTasksFragment().getTp4Player();

        scanner(activity, player);
        speech(activity);
        textToSpeech(app, player);
    }

    /**
     * Each block sets ScannerView.CODE_PROPERTY to the code the scanner reads, sends TPCQRC-SCAN,
     * and checks the TPCQRC- reply, which ends with ';'. The property is cleared after each block
     * so the next SCAN does not read it at once.
     */
    private void scanner(MainActivity activity, Tp4Player player) throws Exception {
        QrcView qrcView = (QrcView) activity.findViewById(R.id.qrc_view);
        ScannerView scanner = (ScannerView) qrcView.findViewById(R.id.camera_preview);
        View profiles = activity.getFragmentManager().findFragmentById(R.id.profiles).getView();

        // A command code: sent to the master as the result, then run on the panel.
        System.setProperty(ScannerView.CODE_PROPERTY, "PAGE-Second");
        // Example: with the property "PAGE-Second" the reply is "TPCQRC-PAGE-Second;", and the
        // panel then runs the code itself.
        master.execute("command 1 TPCQRC-SCAN");
        assertEquals("TPCQRC-PAGE-Second;", output.awaitSent("TPCQRC-"));
        // Running the code switches to page Second; the profiles fragment showing again and the
        // scanner being hidden, detached and stopped show the scanner closed.
        waitFor(() -> "Second".equals(player.pagingManager.getCurrentPage().model.getName()));
        waitFor(() -> profiles.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, qrcView.getVisibility());
        assertNull(qrcView.getParent());
        assertFalse(scanner.getCamera().isStarted());
        System.clearProperty(ScannerView.CODE_PROPERTY);

        // A command code with a colon that no app can open still runs on the panel.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        System.setProperty(ScannerView.CODE_PROPERTY, "^TXT-10,0,Scene: evening");
        master.execute("command 1 TPCQRC-SCAN");
        assertEquals("TPCQRC-^TXT-10,0,Scene: evening;", output.awaitSent("TPCQRC-"));
        // The key built from port 1 and 10 matches the address 10 in "^TXT-10,0,"; the first model
        // at that key should show the text after the second comma.
        ButtonModel status = player.tp4Project.buttonModels.get(ModelsHelper.createPortCode((short) 1, (short) 10)).get(0);
        waitFor(() -> "Scene: evening".equals(status.getCurrentState().getTextModel().getSourceText()));
        // Set back to false so the URL opened in the review block is recorded without an activity
        // that resolves it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        System.clearProperty(ScannerView.CODE_PROPERTY);

        // A second SCAN while the scanner is open leaves it open and scanning; the code goes out once.
        master.execute("command 1 TPCQRC-SCAN");
        // No code is set yet, so the scanner opens and keeps its camera running instead of
        // closing.
        waitFor(() -> qrcView.getParent() != null && scanner.getCamera().isStarted());
        master.execute("command 1 TPCQRC-SCAN");
        // Gives the second SCAN 300 ms to take effect before checking that the camera still runs.
        PanelStart.runLooper(300);
        assertTrue(scanner.getCamera().isStarted());
        // Set only now, so the already open scanner reads it; one reply must come for the two
        // SCANs.
        System.setProperty(ScannerView.CODE_PROPERTY, "PAGE-Main");
        assertEquals("TPCQRC-PAGE-Main;", output.awaitSent("TPCQRC-"));
        waitFor(() -> "Main".equals(player.pagingManager.getCurrentPage().model.getName()));
        System.clearProperty(ScannerView.CODE_PROPERTY);
        PanelStart.runLooper(300);
        // After the property is cleared, 300 ms more of running must bring no second TPCQRC-
        // reply.
        assertNull(output.takeSent("TPCQRC-"));
        assertNull(qrcView.getParent());

        // Review first: nothing goes out until Continue, then the URL is sent and opened.
        master.execute("command 1 TPCQRC-SCAN");
        waitFor(() -> qrcView.getParent() != null && scanner.getCamera().isStarted());
        PanelStart.runLooper(100);
        PanelStart.writePng(activity.getWindow().getDecorView(), "target/scanner.png");
        // The switcher turns on review before a code is read, so the URL below is shown in
        // qr_result rather than sent.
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
        // Review holds the result back: nothing may go out before Continue.
        assertNull(output.takeSent("TPCQRC-"));
        // The positive button both sends the URL and starts an ACTION_VIEW for it; the page stays
        // Main because a URL is not run as a panel command.
        qrcView.findViewById(R.id.positiveButton).performClick();
        assertEquals("TPCQRC-https://example.com/tp?x=1;", output.awaitSent("TPCQRC-"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/tp?x=1", opened.getDataString());
        assertEquals("Main", player.pagingManager.getCurrentPage().model.getName());
        assertNull(qrcView.getParent());

        // Cancelled by the master.
        master.execute("command 1 TPCQRC-SCAN");
        waitFor(() -> qrcView.getParent() != null && qrcView.getVisibility() == View.VISIBLE);
        // CANCEL makes the panel reply with the qrc_error_cancelled text and detach the scanner.
        master.execute("command 1 TPCQRC-CANCEL");
        assertEquals("TPCQRC-" + activity.getString(R.string.qrc_error_cancelled) + ";", output.awaitSent("TPCQRC-"));
        assertNull(qrcView.getParent());

        // The camera is gone when the user switches to the next one.
        master.execute("command 1 TPCQRC-SCAN");
        waitFor(() -> qrcView.getParent() != null && scanner.getCamera().isStarted());
        // With no camera info left, the swap button finds no camera to open and reports
        // qrc_error_no_camera.
        ShadowCamera.clearCameraInfo();
        qrcView.findViewById(R.id.qrc_swap).performClick();
        assertEquals("TPCQRC-" + activity.getString(R.string.qrc_error_no_camera) + ";", output.awaitSent("TPCQRC-"));
        assertFalse(scanner.getCamera().isStarted());
        // The scanner stays attached after that error; END closes it, and its reply is read and
        // dropped so that a later awaitSent does not receive it.
        master.execute("command 1 TPCQRC-END");
        output.awaitSent("TPCQRC-");
        assertNull(qrcView.getParent());
    }

    /**
     * Starts the recognizer with TPCSTT and drives its callbacks through the Robolectric shadow,
     * checking each TPCSTT- reply and the view's state.
     */
    private void speech(MainActivity activity) throws Exception {
        SttView sttView = (SttView) activity.findViewById(R.id.stt_view);

        // With auto-hide the view goes at the end of speech; the results still go out.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Committed before TPCSTT so the view sees auto-hide when it opens.
        preferences.edit().putBoolean(activity.getString(R.string.key_stt_autohide), true).commit();
        master.execute("command 1 TPCSTT");
        waitFor(() -> sttView.getVisibility() == View.VISIBLE && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadowRecognizer = shadowOf(recognizer);
        // The panel asks the recognizer for at most three results.
        assertEquals(3, shadowRecognizer.getLastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        shadowRecognizer.triggerOnReadyForSpeech(new Bundle());
        // READY goes out with no trailing ';', unlike the result lines.
        assertEquals("TPCSTT-READY", output.awaitSent("TPCSTT-"));
        PanelStart.writePng(activity.getWindow().getDecorView(), "target/speech.png");
        shadowRecognizer.triggerOnEndOfSpeech();
        // With auto-hide on, the view is gone at end of speech, before any results arrive.
        assertEquals(View.GONE, sttView.getVisibility());
        // up to three results, ';'-separated, a ';' inside one escaped
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("living room; lights on", "living room lights on")));
        shadowRecognizer.triggerOnResults(results);
        // Example: two results give "living room\; lights on;" then "living room lights on;" then
        // an empty third slot ";", so every line carries three ';'-terminated slots.
        assertEquals("TPCSTT-living room\\; lights on;living room lights on;;", output.awaitSent("TPCSTT-"));
        // A long result goes out in parts of at most 200 bytes, with no character cut in two.
        String start = "lights on ".repeat(20).substring(0, 199);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(start + "\u00e9 please")));
        shadowRecognizer.triggerOnResults(results);
        assertEquals("TPCSTT-" + start, output.awaitSent("TPCSTT-"));
        // The é opens the second part, written as $E9, followed by the rest of the first result
        // and the two empty slots.
        assertEquals("TPCSTT-$E9 please;;;", output.awaitSent("TPCSTT-"));

        // An error is reported and shown; the user tries again, then the master cancels.
        preferences.edit().putBoolean(activity.getString(R.string.key_stt_autohide), false).commit();
        master.execute("command 1 TPCSTT");
        waitFor(() -> sttView.getVisibility() == View.VISIBLE);
        // With auto-hide off, an error is reported as ERROR,<code>,<description>, and the view
        // stays up with the error title and the restart button.
        shadowRecognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("TPCSTT-ERROR," + SpeechRecognizer.ERROR_NO_MATCH + "," + activity.getString(R.string.stt_error_desc_speech),
                output.awaitSent("TPCSTT-"));
        assertEquals(View.VISIBLE, sttView.getVisibility());
        assertEquals(activity.getString(R.string.stt_error_title), sttView.title.getText().toString());
        assertEquals(activity.getString(R.string.stt_restart), sttView.buttonDoneRestart.getText().toString());
        sttView.buttonDoneRestart.performClick();
        assertEquals(activity.getString(R.string.stt_listening), sttView.title.getText().toString());
        shadowRecognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("TPCSTT-READY", output.awaitSent("TPCSTT-"));
        // Picking a language pauses listening, and the error that this causes is not reported;
        // listening resumes when the dialog closes.
        sttView.findViewById(R.id.stt_language).performClick();
        assertTrue(sttView.languageDialog.isShowing());
        // This ERROR_CLIENT comes while the language dialog is open; the next reply read being
        // READY shows no error line went out for it.
        shadowRecognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        sttView.languageDialog.findViewById(R.id.cancel).performClick();
        assertFalse(sttView.languageDialog.isShowing());
        assertEquals(activity.getString(R.string.stt_listening), sttView.title.getText().toString());
        shadowRecognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("TPCSTT-READY", output.awaitSent("TPCSTT-"));
        // CANCEL from the master hides the view.
        master.execute("command 1 TPCSTT-CANCEL");
        waitFor(() -> sttView.getVisibility() == View.GONE);
    }

    /**
     * Sends TPCTTS commands and checks the reply, the shadow engine's spoken text, the local
     * server's queries and the cache files.
     */
    private void textToSpeech(android.app.Application app, Tp4Player player) throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        // With the media volume off only a warning shows.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Media volume 0: the panel only shows the tts_volume_warning toast and sends nothing;
        // volume 5 restores normal play afterwards.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        master.execute("command 1 TPCTTS-good evening");
        waitFor(() -> app.getString(R.string.tts_volume_warning).equals(ShadowToast.getTextOfLatestToast()));
        PanelStart.runLooper(300);
        assertNull(output.takeSent("TPCTTS-"));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Offline engine.
        preferences.edit().putBoolean(app.getString(R.string.key_enable_offline_tts), true).commit();
        master.execute("command 1 TPCTTS-good evening");
        assertEquals("TPCTTS-OK;", output.awaitSent("TPCTTS-"));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("good evening", engine.getLastSpokenText());
        // QUEUE_FLUSH means a new text replaces whatever the engine is still speaking.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        master.execute("command 1 TPCTTS-guten Abend;de");
        // A ";de" suffix asks for German; the reply is UNSUPPORTED_LANGUAGE_LOCALE and the
        // engine's last text stays "good evening", so nothing was spoken.
        assertEquals("TPCTTS-" + TtsManager.UNSUPPORTED_LANGUAGE_LOCALE, output.awaitSent("TPCTTS-"));
        assertEquals("good evening", engine.getLastSpokenText());

        // Online: downloaded once from the TTS URL, then played from the cache.
        List<String> queries = new CopyOnWriteArrayList<>();
        byte[] mp3 = "ID3 spoken words".getBytes(StandardCharsets.US_ASCII);
        ttsServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ttsServer.createContext("/translate_tts", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            // Only a query with q=good+morning gets a 200 with this body; any other gets a 404.
            byte[] body = query.contains("q=good+morning") ? mp3 : new byte[0];
            // A length of -1 tells the HTTP server the response has no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ttsServer.start();
        // %1$s takes the language and %2$s the text, the two arguments passed to getString for
        // tts_url.
        pointTtsUrlAt(player.ttsManager, "http://127.0.0.1:" + ttsServer.getAddress().getPort()
                + "/translate_tts?ie=UTF-8&tl=%1$s&q=%2$s");
        // Offline off makes the panel try the download first.
        preferences.edit().putBoolean(app.getString(R.string.key_enable_offline_tts), false).commit();

        master.execute("command 1 TPCTTS-good morning;en");
        assertEquals("TPCTTS-OK;", output.awaitSent("TPCTTS-"));
        // The space in the text is encoded as '+', and the language after ';' becomes tl=en.
        assertEquals(Arrays.asList("ie=UTF-8&tl=en&q=good+morning"), queries);
        // The cache file is named after the hash code of the text and language joined, "good
        // morningen", plus ".mp3"; ttsHashMap.ser is written beside it.
        File cached = new File(Application.getTtsFilesDir(), String.valueOf("good morningen".hashCode()) + ".mp3");
        assertTrue(Arrays.equals(mp3, Files.readAllBytes(cached.toPath())));
        assertTrue(new File(Application.getTtsFilesDir(), "ttsHashMap.ser").isFile());
        // Cleared so the next check can show that the engine did not speak the cached text.
        engine.clearLastSpokenText();

        master.execute("command 1 TPCTTS-good morning;en");
        assertEquals("TPCTTS-OK;", output.awaitSent("TPCTTS-"));
        // Still one query and no spoken text: the second request was played from the cache.
        assertEquals(1, queries.size());
        assertNull(engine.getLastSpokenText());

        // A failed download falls back to the engine.
        master.execute("command 1 TPCTTS-see you");
        assertEquals("TPCTTS-OK;", output.awaitSent("TPCTTS-"));
        // The second query got a 404, so the panel fell back to the engine and still replied OK.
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
        // Built on the app's own assets, metrics and configuration, so every id but tts_url
        // resolves as usual.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id, Object... formatArgs) {
                return id == R.string.tts_url ? String.format(url, formatArgs) : super.getString(id, formatArgs);
            }
        };
        // Reflection replaces the manager's private context field; the wrapper overrides only
        // getResources, so other calls reach the app context.
        Field context = TtsManager.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(ttsManager, new ContextWrapper(appContext) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with the fixed description "the condition" when it is not true within WAIT_MS.
        PanelStart.waitFor("the condition", WAIT_MS, condition);
    }
}
