/*
 * Starts the app with its demo project and checks the first page it shows: the main container
 * holds a Tp4Fragment, the current page is named Main, and its buttons show the expected texts.
 */
package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.Tp4Fragment;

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
        // Extra looper time after the panel is up, so the page's buttons exist before their texts
        // are collected.
        PanelStart.runLooper(300);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof Tp4Fragment);
        assertEquals("Main", Application.getTasksFragment().getTp4Player().pagingManager.getCurrentPage().model.getName());

        Set<String> texts = PanelStart.shownButtonTexts(activity.getWindow().getDecorView());
        // containsAll lets the page show further buttons; the whole set becomes the message on
        // failure.
        assertTrue(texts.toString(), texts.containsAll(Set.of("Demo Panel", "Light Off", "Power Off", "Page 2")));
    }
}
