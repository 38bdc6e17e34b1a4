package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.info.ColorPalette;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.view.Button;
import com.weltero.tpcontrol.tp4.view.Popup;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.master.StandInMaster;

/**
 * The panel engine as the app runs it: the real app is started once against the stand-in master
 * (behind a licence that the test sets up), touches are dispatched to the demo page's views, their
 * drawing is checked on real pixels and what the panel sends is read from the master's output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PanelEngineTest {
    private static MainActivity activity;
    private final MasterOutput output = new MasterOutput();
    private StandInMaster master;
    private HttpServer images;
    private HttpServer stream;
    private final CountDownLatch streamDone = new CountDownLatch(1);
    private Tp4Player player;

    @After
    public void stopServers() throws Exception {
        output.stop();
        if (images != null) {
            images.stop(0);
        }
        streamDone.countDown();
        if (stream != null) {
            stream.stop(0);
        }
    }

    /**
     * Robolectric builds a new application for each test method, so the app is started once here
     * and the jobs run one after the other on the same panel.
     */
    @Test(timeout = 240000)
    public void demoPageAnswersTouchesAndDraws() throws Exception {
        long started = System.currentTimeMillis();
        master = output.start(0);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The panel's transfer servers retry a port they cannot bind every 10 s through
        // SystemClock.sleep, which under Robolectric moves the main looper's clock: a free port
        // keeps the popups' times apart from other runs on this machine.
        int transferPort;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            transferPort = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_local_host), "127.0.0.1")
                .putString(app.getString(R.string.key_local_port), Integer.toString(master.getPort()))
                .putString(app.getString(R.string.key_transfer_port), Integer.toString(transferPort))
                // the idle page follows two minutes without a touch
                .putString(app.getString(R.string.key_inactivity_page_flip_time), "2")
                .commit();
        activity = PanelStart.startActivity().get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        player = Application.getTasksFragment().getTp4Player();
        output.setUpLicence(master);
        output.await("end of parameters");
        PanelStart.runLooper(300);
        // Robolectric's choreographer moves the clock by itself for each frame, so that one idle
        // call would run a whole animation; paused, its frames follow the clock the test moves.
        ShadowChoreographer.setPaused(true);

        pressBeepsOnlyWhereTheHitSettingIsOn();
        pressOnLightChangesItsStateAndDrawsItsOnColour();
        settingsButtonOpensThePopupAndCloseHidesIt();
        draggingTheVolumeBargraphMovesItsLevel();
        multistateButtonRunsItsStatesWhileHeld();
        noticeSlidesInClosesOnItsTimeoutAndItsGroupHasOneShown();
        joystickDragSendsItsTwoLevels();
        textInputTakesKeysAndKeyboardTextAndSendsIt();
        clockAndPanelInfoTextsShowRealValues(started);
        dynamicImageFromALocalHttpServerAppears();
        mjpegStreamShowsItsFramesInTurn();
        iconBorderAndTextEffectAreDrawn();
        batteryAndWifiReachTheirPort0Buttons();
        brightnessBargraphSetsTheWindowBrightness();
        beepDownStepsTheInternalVolumeWhileHeld();
        colourPickerTakesTheSwatchAndSendsIt();
        clockFieldsEditTheTimeSentToTheMaster();
        swipeLeftPressesItsExternalButton();
        idlePageFollowsTwoMinutesWithoutTouch();
    }

    private void pressOnLightChangesItsStateAndDrawsItsOnColour() throws Exception {
        Button light = findButton("Light");
        assertEquals(0, light.buttonModel.getStateIndex());
        // ButtonOff in the demo palette
        assertEquals(Color.rgb(0x50, 0x50, 0x50), centrePixel(light));

        touch(light, MotionEvent.ACTION_DOWN, light.getWidth() / 2f, light.getHeight() / 2f);
        // the press is held back for a possible gesture before it acts
        PanelStart.runLooper(400);

        assertEquals(1, light.buttonModel.getStateIndex());
        // ButtonOn in the demo palette
        assertEquals(Color.rgb(0xE0, 0x80, 0x00), centrePixel(light));

        touch(light, MotionEvent.ACTION_UP, light.getWidth() / 2f, light.getHeight() / 2f);
        PanelStart.runLooper(400);
        assertEquals(0, light.buttonModel.getStateIndex());
    }

    private void settingsButtonOpensThePopupAndCloseHidesIt() throws Exception {
        assertTrue(shownPopupButtons("Close").isEmpty());

        click(findButton("Show Settings"));
        java.util.List<Button> close = shownPopupButtons("Close");
        assertEquals(1, close.size());
        assertEquals("Settings", close.get(0).buttonModel.getParentName());

        click(close.get(0));
        PanelStart.runLooper(500);
        assertTrue(shownPopupButtons("Close").isEmpty());
    }

    private void draggingTheVolumeBargraphMovesItsLevel() throws Exception {
        Button volume = findButton("Volume");
        output.forget();
        // the level is followed while the finger moves
        java.util.List<Integer> levels = new java.util.ArrayList<>();
        player.levelManager.getLevelInfo(volume.buttonModel).addLevelChangeListener((portCode, value) -> levels.add(value));
        float x = volume.getWidth() / 2f;
        int height = volume.getHeight();

        // from the bottom (range low) to the top (range high) of the vertical bar
        touch(volume, MotionEvent.ACTION_DOWN, x, height - 1);
        PanelStart.runLooper(400);
        for (int y = height - 1; y >= 0; y -= height / 8) {
            touch(volume, MotionEvent.ACTION_MOVE, x, y);
            PanelStart.runLooper(50);
        }
        touch(volume, MotionEvent.ACTION_MOVE, x, 0);
        PanelStart.runLooper(300);
        touch(volume, MotionEvent.ACTION_UP, x, 0);
        PanelStart.runLooper(300);

        assertTrue(levels.toString(), levels.contains(255));
        // and the master got it (behind the licence)
        output.await(" level 1 value 255");
        int rising = 0;
        for (int i = 1, run = 0; i < levels.size(); i++) {
            run = levels.get(i) > levels.get(i - 1) ? run + 1 : 0;
            rising = Math.max(rising, run);
        }
        // the bar followed the finger in steps, not in one jump
        assertTrue(levels.toString(), rising >= 4);
    }

    /** "Mode" (three states, 0.3 s up and down) runs up to its last state while held and back on release. */
    private void multistateButtonRunsItsStatesWhileHeld() throws Exception {
        Button mode = findButton("Mode");
        java.util.List<Integer> states = new java.util.ArrayList<>();
        touch(mode, MotionEvent.ACTION_DOWN, 60, 30);
        for (int i = 0; i < 40; i++) {
            PanelStart.runLooper(20);
            states.add(mode.buttonModel.getStateIndex());
        }
        touch(mode, MotionEvent.ACTION_UP, 60, 30);
        PanelStart.runLooper(800);
        assertTrue(states.toString(), states.contains(1) && states.get(states.size() - 1) == 2);
        assertEquals(0, mode.buttonModel.getStateIndex());
    }

    /** A press beeps (the single beep reaches its player) only while the "button hit" setting is on. */
    private void pressBeepsOnlyWhereTheHitSettingIsOn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer single = shadowOf((MediaPlayer) ReflectionHelpers.getField(player.mPlayer, "mpSingle"));
        assertEquals(ShadowMediaPlayer.State.PREPARED, single.getState());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_button_hit), false).commit();
        click(findButton("Power"));
        assertEquals(ShadowMediaPlayer.State.PREPARED, single.getState());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_button_hit), true).commit();
        touch(findButton("Power"), MotionEvent.ACTION_DOWN, 100, 40);
        PanelStart.runLooper(300);
        assertTrue(single.getState().toString(), single.getState() == ShadowMediaPlayer.State.STARTED
                || single.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        touch(findButton("Power"), MotionEvent.ACTION_UP, 100, 40);
        PanelStart.runLooper(300);
    }

    /**
     * "Notice" slides in from the bottom over its show time, stays for its timeout (3 s) and fades
     * out; "Notice 2" of the same group replaces "Notice" when shown.
     */
    private void noticeSlidesInClosesOnItsTimeoutAndItsGroupHasOneShown() throws Exception {
        Button show = findButton("Show Notice");
        touch(show, MotionEvent.ACTION_DOWN, 30, 30);
        java.util.List<Float> ys = new java.util.ArrayList<>();
        for (int i = 0; i < 100 && (ys.isEmpty() || ys.get(ys.size() - 1) > 130.5f); i++) {
            idle(20);
            View notice = popup("Notice");
            if (notice != null) {
                ys.add(notice.getY());
            }
        }
        touch(show, MotionEvent.ACTION_UP, 30, 30);
        // from below the screen up to its place, in steps
        assertTrue(ys.toString(), ys.get(0) >= 400 && Math.abs(ys.get(ys.size() - 1) - 130) < 0.5f);
        assertTrue(ys.toString(), new java.util.HashSet<>(ys).size() >= 5);
        for (int i = 1; i < ys.size(); i++) {
            assertTrue(ys.toString(), ys.get(i) <= ys.get(i - 1));
        }

        // shown through its timeout, then faded out
        idle(2500);
        assertEquals(1f, popup("Notice").getAlpha(), 0.001f);
        boolean faded = false;
        for (int i = 0; i < 100 && popup("Notice") != null; i++) {
            idle(20);
            View notice = popup("Notice");
            faded |= notice != null && notice.getAlpha() > 0.05f && notice.getAlpha() < 0.95f;
        }
        assertTrue(faded);
        assertEquals(null, popup("Notice"));

        // one popup of a group at a time
        click(findButton("Show Notice"));
        assertTrue(popup("Notice") != null);
        click(findButton("Show Notice 2"));
        assertEquals(null, popup("Notice"));
        assertTrue(popup("Notice 2") != null);
        idle(4000);
        assertEquals(null, popup("Notice 2"));
    }

    /** Each axis of the joystick sends its level: x on level 2, y on level 3 (port 1). */
    private void joystickDragSendsItsTwoLevels() throws Exception {
        Button joystick = findButton("Joystick");
        float w = joystick.getWidth(), h = joystick.getHeight();
        output.forget();
        touch(joystick, MotionEvent.ACTION_DOWN, w - 1, h - 1);
        PanelStart.runLooper(300);
        output.await(" level 2 value 255");
        output.await(" level 3 value 255");
        for (int i = 3; i >= 0; i--) {
            touch(joystick, MotionEvent.ACTION_MOVE, w * i / 4, h * i / 4);
            PanelStart.runLooper(100);
        }
        touch(joystick, MotionEvent.ACTION_UP, 0, 0);
        output.await(" level 2 value 0");
        output.await(" level 3 value 0");
        // the levels followed the finger
        assertTrue(output.history.toString(), output.history.stream().filter(l -> l.contains(" level 2 value ")).count() >= 4);
    }

    /**
     * Keys of port-0 channel 201 type their own text into the focused input and "Send" (212) sends
     * it as "name-text"; the keyboard dialog that the master opens sends what is typed in it.
     */
    private void textInputTakesKeysAndKeyboardTextAndSendsIt() throws Exception {
        click(findButton("Entry"));
        click(findButton("Key A"));
        click(findButton("Key B"));
        click(findButton("Key A"));
        assertEquals("ABA", findButton("Entry").buttonModel.getCurrentState().getTextModel().getSourceText());
        output.forget();
        click(findButton("Key Send"));
        assertTrue(output.await(" \"Entry-ABA\"").startsWith("string "));
        assertEquals("", findButton("Entry").buttonModel.getCurrentState().getTextModel().getSourceText());

        player.commandExecutor.processCommand("@AKB-;Name", (short) 1);
        PanelStart.runLooper(500);
        DialogFragment keyboard = (DialogFragment) activity.getFragmentManager().findFragmentByTag("KeyboardDialog");
        ((EditText) keyboard.getDialog().findViewById(R.id.keyboard_entry)).setText("Hello");
        keyboard.getDialog().findViewById(R.id.keyboard_done).performClick();
        PanelStart.runLooper(300);
        assertTrue(output.await(" \"KEYB-Hello\"").startsWith("string "));
    }

    /** Port-0 address 143 shows the time (H:mm) of a minute since the start, address 17 the project's job name. */
    private void clockAndPanelInfoTextsShowRealValues(long started) {
        SimpleDateFormat format = new SimpleDateFormat("H:mm");
        java.util.Set<String> minutes = new java.util.HashSet<>();
        for (long t = started, now = System.currentTimeMillis(); t < now + 60000; t += 60000) {
            minutes.add(format.format(new Date(Math.min(t, now))));
        }
        String clock = findButton("Clock").buttonModel.getCurrentState().getTextModel().getSourceText();
        assertTrue(clock + " " + minutes, minutes.contains(clock));
        assertEquals("Demo", findButton("Job Name").buttonModel.getCurrentState().getTextModel().getSourceText());
    }

    /** The dynamic resource "Camera" moved by ^RMF to a local HTTP server: its image shows on the button. */
    private void dynamicImageFromALocalHttpServerAppears() throws Exception {
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(0xD0, 0x10, 0x20));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/demo/camera.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        images.start();

        Button camera = findButton("Camera");
        assertEquals(Color.BLACK, centrePixel(camera));
        player.commandExecutor.processCommand("^RMF-Camera,%H127.0.0.1:" + images.getAddress().getPort(), (short) 1);
        PanelStart.waitFor("the fetched image", 20000, () -> centrePixel(camera) == Color.rgb(0xD0, 0x10, 0x20));
        assertEquals(Color.rgb(0xD0, 0x10, 0x20), centrePixel(camera));
    }

    /** The icon of "Power", the bevel border of "Light" and the glow around "Glow" on real pixels. */
    private void iconBorderAndTextEffectAreDrawn() {
        Bitmap icon = BitmapFactory.decodeFile("src/test/resources/demo/power.png");
        Bitmap power = draw(findButton("Power"));
        // justified centre-left
        assertEquals(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2),
                power.getPixel(icon.getWidth() / 2, power.getHeight() / 2));

        Button light = findButton("Light");
        Bitmap lit = draw(light);
        int edge = lit.getPixel(1, lit.getHeight() / 2);
        assertTrue(Integer.toHexString(edge), edge != centrePixel(light) && Color.red(edge) > 0x90);

        Bitmap glow = draw(findButton("Glow"));
        int glowing = 0;
        for (int x = 0; x < glow.getWidth(); x++) {
            for (int y = 0; y < glow.getHeight(); y++) {
                int p = glow.getPixel(x, y);
                if (Color.alpha(p) > 0x40 && Color.red(p) > 0xC0 && Color.green(p) > 0x90 && Color.blue(p) < 0x60) {
                    glowing++;
                }
            }
        }
        assertTrue("glow pixels " + glowing, glowing > 50);
    }

    /**
     * The resource "Camera" moved to a local MJPEG stream (multipart/x-mixed-replace) that, like a
     * camera, sends its current picture: green first, then blue; each shows in turn.
     */
    private void mjpegStreamShowsItsFramesInTurn() throws Exception {
        int green = Color.rgb(0x30, 0xC0, 0x40);
        int blue = Color.rgb(0x20, 0x40, 0xD0);
        java.util.concurrent.atomic.AtomicInteger picture = new java.util.concurrent.atomic.AtomicInteger(green);
        stream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stream.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mjpeg");
            t.setDaemon(true);
            return t;
        }));
        stream.createContext("/demo/camera.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                do {
                    frame(body, jpeg(picture.get()));
                } while (!streamDone.await(1, TimeUnit.SECONDS));
            } catch (InterruptedException | java.io.IOException e) {
                // the panel or the test closed the stream
            }
        });
        stream.start();

        Button camera = findButton("Camera");
        player.commandExecutor.processCommand("^RMF-Camera,%H127.0.0.1:" + stream.getAddress().getPort(), (short) 1);
        long end = System.currentTimeMillis() + 20000;
        while (!close(green, centrePixel(camera)) && System.currentTimeMillis() < end) {
            PanelStart.runLooper(100);
        }
        assertTrue(Integer.toHexString(centrePixel(camera)), close(green, centrePixel(camera)));
        picture.set(blue);
        while (!close(blue, centrePixel(camera)) && System.currentTimeMillis() < end) {
            PanelStart.runLooper(100);
        }
        assertTrue(Integer.toHexString(centrePixel(camera)), close(blue, centrePixel(camera)));
    }

    private static byte[] jpeg(int color) {
        Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 100, data);
        return data.toByteArray();
    }

    private static void frame(OutputStream body, byte[] jpeg) throws java.io.IOException {
        body.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(jpeg);
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        body.flush();
    }

    /**
     * A battery broadcast (42 %, on AC) fills the bargraph of level 0:74 and sets the docking
     * channel 0:292; a Wi-Fi scan result puts the SSID on address 0:270 and the signal (-55 dBm) as
     * a percentage on level 0:81.
     */
    private void batteryAndWifiReachTheirPort0Buttons() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC));
        PanelStart.runLooper(300);
        Button battery = findButton("Battery");
        assertEquals(42f, battery.buttonModel.getLevelValue(), 0f);
        assertTrue(player.channelManager.getChannel(ModelsHelper.createPortCode((short) 0, (short) 292)));
        Bitmap bar = draw(battery);
        assertEquals(Color.rgb(0x20, 0xA0, 0x40), bar.getPixel(bar.getWidth() / 2, bar.getHeight() * 9 / 10) | 0xFF000000);
        assertTrue(bar.getPixel(bar.getWidth() / 2, bar.getHeight() / 10) != bar.getPixel(bar.getWidth() / 2, bar.getHeight() * 9 / 10));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DemoNet");
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.SSID = "DemoNet";
        result.level = -55;
        result.frequency = 2437;
        shadowOf(wifi).setScanResults(java.util.List.of(result));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        PanelStart.runLooper(300);
        assertEquals("DemoNet", text(findButton("Wi-Fi")));
        assertEquals(50, player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, (short) 81)).getValue());
    }

    /** A touch at three quarters of the brightness bargraph (level 0:1) sets the window's brightness and its text (0:33). */
    private void brightnessBargraphSetsTheWindowBrightness() throws Exception {
        Button brightness = findButton("Brightness");
        float x = brightness.getWidth() / 2f;
        float y = brightness.getHeight() / 4f;
        touch(brightness, MotionEvent.ACTION_DOWN, x, y);
        PanelStart.runLooper(300);
        touch(brightness, MotionEvent.ACTION_MOVE, x, y);
        PanelStart.runLooper(100);
        touch(brightness, MotionEvent.ACTION_UP, x, y);
        PanelStart.runLooper(300);
        int level = Math.round(brightness.buttonModel.getLevelValue());
        assertTrue(Integer.toString(level), level > 65 && level < 85);
        assertEquals(level / 100f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(Integer.toString(level), text(brightness));
    }

    /**
     * Held, "Beep Down" (0:151) steps the internal volume (level 0:4, from the stored 100) down
     * more than once; its value shows on address 0:43, is stored and reaches the beep player.
     */
    private void beepDownStepsTheInternalVolumeWhileHeld() throws Exception {
        Button down = findButton("Beep Down");
        touch(down, MotionEvent.ACTION_DOWN, 10, 10);
        idle(1500);
        touch(down, MotionEvent.ACTION_UP, 10, 10);
        PanelStart.runLooper(300);
        int level = player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, (short) 4)).getValue();
        assertTrue(Integer.toString(level), level < 99);
        assertEquals(level, Math.round(findButton("Beep Level").buttonModel.getLevelValue()));
        assertEquals(Integer.toString(level), text(findButton("Beep Level")));
        assertEquals(level, Application.getPreferences().getBeepVolumeLevel());
        ShadowMediaPlayer single = shadowOf((MediaPlayer) ReflectionHelpers.getField(player.mPlayer, "mpSingle"));
        assertEquals(level / 100f, single.getLeftVolume(), 0.001f);
    }

    /** "Swatch" (0:193) makes its fill the picked colour, shown on address 0:93, and sends it as custom event 1101. */
    private void colourPickerTakesTheSwatchAndSendsIt() throws Exception {
        output.forget();
        click(findButton("Swatch"));
        int picked = findButton("Picked Colour").buttonModel.getCurrentState().getFillColor();
        assertTrue(Integer.toHexString(picked), close(Color.rgb(0x20, 0x60, 0xC0), picked));
        assertTrue(close(Color.rgb(0x20, 0x60, 0xC0), centrePixel(findButton("Picked Colour"))));
        String event = output.await(" type 1101 ");
        assertTrue(event, event.contains("\"" + ColorPalette.getColorString(picked) + "\""));
    }

    /** With the master's time in (10:20:30 on 4 March 2026), "Hour Up" (0:57) raises the hour field (0:134) and "Set" (0:64) sends it. */
    private void clockFieldsEditTheTimeSentToTheMaster() throws Exception {
        // as LicenceManager hands over the master's time
        player.clockManager.setTime(3, 4, 2026, 10, 20, 30, 3);
        PanelStart.runLooper(200);
        assertEquals("10", text(findButton("Set Hour")));
        click(findButton("Hour Up"));
        String hour = text(findButton("Set Hour"));
        assertTrue(hour, Integer.parseInt(hour) > 10);
        output.forget();
        click(findButton("Set Time"));
        // 4 March 2026 is a Wednesday
        output.await("set time 3/4/2026 " + hour + ":20:30 weekday 3");
        // a second Set sends the same date
        output.forget();
        click(findButton("Set Time"));
        output.await("set time 3/4/2026 " + hour + ":20:30 ");
    }

    /** A fast swipe to the left over the page presses the external button 34 of page 0 and reports the gesture (custom event 600). */
    private void swipeLeftPressesItsExternalButton() throws Exception {
        Tp4Layout layout = PanelStart.views(activity.getWindow().getDecorView(), Tp4Layout.class).get(0);
        output.forget();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, 600 - i * 100, 30, 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        PanelStart.runLooper(300);
        assertTrue(output.await("push ").contains(" channel 34"));
        output.await(" type 600 ");
        assertTrue(output.await("release ").contains(" channel 34"));
    }

    /** Two minutes without a touch (the settings' time, started with the panel) flip to the project's idle page. */
    private void idlePageFollowsTwoMinutesWithoutTouch() throws Exception {
        touch(findButton("Title"), MotionEvent.ACTION_DOWN, 10, 10);
        touch(findButton("Title"), MotionEvent.ACTION_UP, 10, 10);
        for (int s = 0; s < 115; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Main", player.pagingManager.getCurrentPage().model.getName());
        idle(6000);
        assertEquals("Second", player.pagingManager.getCurrentPage().model.getName());
    }

    private static String text(Button button) {
        return button.buttonModel.getCurrentState().getTextModel().getSourceText();
    }

    /** Each colour channel within 6 (JPEG and the colour picker's round trip through HSL). */
    private static boolean close(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 6 && Math.abs(Color.green(expected) - Color.green(actual)) <= 6
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 6;
    }

    /** Runs the main looper for that much of its clock, in 20 ms frames. */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    /** The shown popup of that name (found through its text button), or null. */
    private static View popup(String name) {
        for (Button button : shownPopupButtons("Notice Text")) {
            if (name.equals(button.buttonModel.getParentName())) {
                return button.parentPage;
            }
        }
        return null;
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void click(Button button) throws InterruptedException {
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        touch(button, MotionEvent.ACTION_DOWN, x, y);
        PanelStart.runLooper(300);
        touch(button, MotionEvent.ACTION_UP, x, y);
        PanelStart.runLooper(1000);
    }

    private static void touch(View view, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // as on a screen, where a button is drawn before it is touched: buttons with an icon
            // or a bitmap take a touch only where their drawn pixels are not transparent
            draw(view);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int centrePixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 8) | 0xFF000000;
    }

    private static Button findButton(String name) {
        for (Button button : PanelStart.views(activity.getWindow().getDecorView(), Button.class)) {
            if (name.equals(button.buttonModel.getName()) && button.isShown()) {
                return button;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** The shown buttons of that name that stand on a popup. */
    private static java.util.List<Button> shownPopupButtons(String name) {
        java.util.List<Button> named = new java.util.ArrayList<>();
        for (Button button : PanelStart.views(activity.getWindow().getDecorView(), Button.class)) {
            if (name.equals(button.buttonModel.getName()) && button.parentPage instanceof Popup && button.isShown()) {
                named.add(button);
            }
        }
        return named;
    }
}
