package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.Tp4Fragment;
import com.weltero.tpcontrol.tp4.view.Button;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {

    @Test(timeout = 120000)
    public void startShowsTheDemoPowerUpPage() throws Exception {
        MainActivity activity = PanelStart.startActivity().get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        PanelStart.runLooper(300);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof Tp4Fragment);
        assertEquals("Main", Application.getTasksFragment().getTp4Player().pagingManager.getCurrentPage().model.getName());

        Set<String> texts = new HashSet<>();
        collectButtonTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.containsAll(Set.of("Demo Panel", "Light Off", "Power Off", "Page 2")));
    }

    private static void collectButtonTexts(View view, Set<String> texts) {
        if (view instanceof Button && view.isShown()) {
            texts.add(((Button) view).baseModel.getCurrentState().getTextModel().getSourceText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtonTexts(group.getChildAt(i), texts);
            }
        }
    }
}
