package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.view.Button;
import com.weltero.tpcontrol.tp4.view.Popup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The panel engine as the app runs it: the real app is started once, touches are
 * dispatched to the demo page's views and their drawing is checked on real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PanelEngineTest {
    private static MainActivity activity;

    /**
     * Robolectric builds a new application for each test method, so the app is started once here
     * and the jobs run one after the other on the same panel.
     */
    @Test(timeout = 180000)
    public void demoPageAnswersTouchesAndDraws() throws Exception {
        activity = PanelStart.startActivity().get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        PanelStart.runLooper(300);

        pressOnLightChangesItsStateAndDrawsItsOnColour();
        settingsButtonOpensThePopupAndCloseHidesIt();
        draggingTheVolumeBargraphMovesItsLevel();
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
        Tp4Player player = Application.getTasksFragment().getTp4Player();
        // Without a master the connection keeps failing, and each disconnect resets the levels
        // the master manages, so the level is followed while the finger moves.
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
        int rising = 0;
        for (int i = 1, run = 0; i < levels.size(); i++) {
            run = levels.get(i) > levels.get(i - 1) ? run + 1 : 0;
            rising = Math.max(rising, run);
        }
        // the bar followed the finger in steps, not in one jump
        assertTrue(levels.toString(), rising >= 4);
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
        java.util.List<Button> found = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), Button.class, found);
        for (Button button : found) {
            if (name.equals(button.buttonModel.getName()) && button.isShown()) {
                return button;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** The shown buttons of that name that stand on a popup. */
    private static java.util.List<Button> shownPopupButtons(String name) {
        java.util.List<Button> found = new java.util.ArrayList<>();
        java.util.List<Button> named = new java.util.ArrayList<>();
        collect(activity.getWindow().getDecorView(), Button.class, found);
        for (Button button : found) {
            if (name.equals(button.buttonModel.getName()) && button.parentPage instanceof Popup && button.isShown()) {
                named.add(button);
            }
        }
        return named;
    }

    private static <T> void collect(View view, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
