package com.weltero.tpcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.services.TpcontrolService;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.view.Button;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The program's start in its host: Robolectric builds the real Application and MainActivity, runs
 * the main looper and the app's background tasks until the panel is up (or for -Dpanel.seconds),
 * writes a PNG of the activity's window to -Dpanel.png and prints the state it reached.
 * <p>
 * The host's part only: every -Dpanel.pref.KEY=VALUE is written into the app's default
 * SharedPreferences under KEY before the activity starts, as the settings screen would store it
 * ("true"/"false" as a boolean, anything else as text), e.g. -Dpanel.pref.key_local_host=127.0.0.1.
 * <p>
 * Not a test: surefire runs it only when named, {@code mvn test -Dtest=PanelStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PanelStart {
    private static final String PREF_PREFIX = "panel.pref.";

    @Test
    public void start() throws Exception {
        writeSettings();
        ActivityController<MainActivity> controller = startActivity();
        long end = System.currentTimeMillis() + Long.getLong("panel.seconds", 30) * 1000;
        boolean up = false;
        while (System.currentTimeMillis() < end && !(up && Boolean.getBoolean("panel.stopWhenUp"))) {
            runLooper(100);
            up = isPanelUp();
        }
        // lets the last frames of the first page settle
        runLooper(500);
        MainActivity activity = controller.get();
        String png = System.getProperty("panel.png", "target/panel.png");
        writePng(activity.getWindow().getDecorView(), png);
        printState(png);
    }

    static void writeSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREF_PREFIX)) {
                String key = name.substring(PREF_PREFIX.length());
                String value = System.getProperty(name);
                if ("true".equals(value) || "false".equals(value)) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else {
                    editor.putString(key, value);
                }
            }
        }
        editor.commit();
    }

    /**
     * The parts of the device that Robolectric leaves to its user: the system creates the app's
     * bound service and hands its binder to whoever binds it, and the media framework plays the
     * sound files (here: each one lasts half a second).
     */
    static ActivityController<MainActivity> startActivity() {
        return startActivity(null);
    }

    /** As {@link #startActivity()}, with the intent that starts the activity (null: the launcher's). */
    static ActivityController<MainActivity> startActivity(Intent intent) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Intent service = new Intent(app, TpcontrolService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TpcontrolService.class),
                Robolectric.setupService(TpcontrolService.class).onBind(service));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper for the given time, letting background threads post their results. */
    static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Runs the app until the condition holds; fails when it does not within millis. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            runLooper(50);
        }
    }

    static boolean isPanelUp() {
        TasksFragment tasks = Application.getTasksFragment();
        Tp4Player player = tasks == null ? null : tasks.getTp4Player();
        return tasks != null && tasks.getViewState() == TasksFragment.ViewState.PANEL_UI && player != null
                && player.pagingManager.getCurrentPage() != null;
    }

    /** The views of that type under root (root included), in drawing order: parents before their children. */
    static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts of the shown buttons under root. */
    static Set<String> shownButtonTexts(View root) {
        Set<String> texts = new HashSet<>();
        for (Button button : views(root, Button.class)) {
            if (button.isShown()) {
                texts.add(button.baseModel.getCurrentState().getTextModel().getSourceText());
            }
        }
        return texts;
    }

    static void writePng(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void printState(String png) {
        TasksFragment tasks = Application.getTasksFragment();
        Tp4Player player = tasks == null ? null : tasks.getTp4Player();
        StringBuilder state = new StringBuilder("PANEL STATE");
        state.append("\n  view state: ").append(tasks == null ? null : tasks.getViewState());
        if (player != null) {
            PageController page = player.pagingManager.getCurrentPage();
            state.append("\n  page shown: ").append(page == null ? null : page.model.getName());
            state.append("\n  master: ").append(player.netLinxManager.nlConnection.getMasterAddress());
            state.append("\n  connection level (port 0, level 8): ")
                    .append(player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, (short) 8)).getValue());
        }
        state.append("\n  screenshot: ").append(png);
        System.out.println(state);
    }
}
