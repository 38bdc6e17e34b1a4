package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.SCECommandHandler;
import com.weltero.tpcontrol.tp4.manager.Lic;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.view.Button;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.master.StandInMaster;

/**
 * Master commands through the CommandExecutor of the demo panel as Tp4Player loads it: button
 * looks and states, levels, page flips, the parsing rules, and queries answered to the stand-in
 * master on 127.0.0.1 behind a licence that the test itself sets up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CommandTest {
    private static final long WAIT = 30000;

    private final MasterOutput output = new MasterOutput();
    private StandInMaster master;
    private Tp4Player player;

    @After
    public void stopMaster() throws Exception {
        Lic.clean();
        if (master != null) {
            master.close();
        }
    }

    @Test(timeout = 180000)
    public void commandsChangeThePanelAndQueriesAreAnswered() throws Exception {
        master = new StandInMaster(InetAddress.getLoopbackAddress(), 0, output.printed::add);
        Thread thread = new Thread(master, "stand-in master");
        thread.setDaemon(true);
        thread.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_local_host), "127.0.0.1")
                .putString(app.getString(R.string.key_local_port), Integer.toString(master.getPort()))
                .commit();
        MainActivity activity = PanelStart.startActivity().get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        player = Application.getTasksFragment().getTp4Player();
        View root = activity.getWindow().getDecorView();

        // Behind the licence: the state a passed check leaves, set up while the panel waits on its
        // first connection, which the master then drops; the panel comes back with the licence.
        output.awaitWaitingPanel();
        Lic.setup("test-table", Application.getUdid(), "Manifest-Version: 1.0\nName: Test licence\n".getBytes(StandardCharsets.US_ASCII));
        master.execute("drop");
        output.forget();
        await("device info (static) device 10001 system 0");
        await("end of parameters");

        // The demo addresses only "Status" (port 1, code 10); Light (two states) and Volume get
        // codes 21 and 20 here so that commands can reach them.
        ButtonModel light = findButton(root, "Light");
        ButtonModel volume = findButton(root, "Volume");
        light.setAddressCode((short) 21);
        volume.setAddressCode((short) 20);
        player.tp4Project.index();

        // button looks and states, the first from the master
        master.execute("command 1 ^TXT-21,2,Bright");
        long end = System.currentTimeMillis() + WAIT;
        while (!"Bright".equals(text(light, 1)) && System.currentTimeMillis() < end) {
            PanelStart.runLooper(50);
        }
        assertEquals("Light Off", text(light, 0));
        assertEquals("Bright", text(light, 1));
        run("^BCF-21,1,ButtonOn");
        assertEquals(light.getState(1).getFillColor(), light.getState(0).getFillColor());
        run("^BMP-21,2,power.png");
        assertEquals("power.png", light.getState(1).getBitmapName());
        run("^SHO-21,0");
        assertTrue(light.isHidden());
        assertFalse(viewOf(root, "Light").isShown());
        run("^SHO-21,1");
        assertTrue(viewOf(root, "Light").isShown());
        run("^ENA-21,0");
        assertTrue(light.isDisabled());
        run("^ENA-21,1");
        assertFalse(light.isDisabled());

        // levels
        run("^GLH-20,100");
        run("^GLL-20,10");
        assertEquals(100, volume.getRangeHigh());
        assertEquals(10, volume.getRangeLow());
        run("^GLH-20,high");
        assertEquals(100, volume.getRangeHigh());

        // page flips
        run("PAGE-Second");
        assertEquals("Second", player.pagingManager.getCurrentPage().model.getName());
        run("PAGE-Main");
        assertEquals("Main", player.pagingManager.getCurrentPage().model.getName());

        // parsing: ranges with '&' and '.', state 0 = every state, justification with x,y
        run("^SHO-5&20.21,0");
        assertTrue(light.isHidden() && volume.isHidden());
        run("^SHO-20.21,1");
        assertFalse(light.isHidden() || volume.isHidden());
        run("^TXT-21,0,All");
        assertEquals("All", text(light, 0));
        assertEquals("All", text(light, 1));
        run("^JST-21,2,0,12,34");
        assertEquals(Justification.ABSOLUTE, light.getState(1).getTextJustification());
        assertEquals(12, light.getState(1).getTextX());
        assertEquals(34, light.getState(1).getTextY());
        run("^JST-21,1,7");
        assertEquals(Justification.BOTTOM_LEFT, light.getState(0).getTextJustification());

        // the mended slips: trailing spaces of ^STF, "stan" of ^DPF in any case
        run("^STF-21,1,1  ");
        assertTrue(light.getState(0).isScaledToFit());
        run("^STF-21,1,0");
        assertFalse(light.getState(0).isScaledToFit());
        int flips = light.getPageFlips().size();
        run("^APF-21,Stan,Second");
        assertEquals(flips + 1, light.getPageFlips().size());
        run("^DPF-21,stan,Second");
        assertEquals(flips, light.getPageFlips().size());

        // a one-digit refresh interval of ^RSR
        run("^RAF-cam1");
        run("^RSR-cam1,5");
        assertEquals(5, player.dynamicBitmapManager.getResource("cam1").refresh);

        // queries answered to the master: the state asked for, from the start position asked for
        output.forget();
        run("^TXT-21,1,Light Off");
        run("^TXT-21,2,X");
        run("?TXT-21,1");
        assertEquals("custom event 10001:1:1 id 21 type 1001 flag 0 values 1 9 1 \"Light Off\"", await(" type 1001 "));
        output.forget();
        run("?TXT-21,1,7");
        assertEquals("custom event 10001:1:1 id 21 type 1001 flag 1 values 1 9 7 \"Off\"", await(" type 1001 "));
        output.forget();
        run("?TXT-21,2");
        assertEquals("custom event 10001:1:1 id 21 type 1001 flag 0 values 2 1 1 \"X\"", await(" type 1001 "));
        output.forget();
        run("^BCF-21,1,#FF0000FF");
        run("?BCF-21,1");
        String fill = await(" type 1012 ");
        assertTrue(fill, fill.endsWith("\"#FF0000FF\""));
        output.forget();

        // ^SCE ports above 32767 are kept: a sub-page report of code 30 then goes out as event 40000
        run("^SCE-30,40000");
        SCECommandHandler.sendFromAddress((short) 30, (short) 1, "Settings", false,
                new ArrayList<>(List.of("Settings")), new ArrayList<>(List.of("Settings")), false);
        assertTrue(await(" type 40000 ").endsWith("\"Settings\""));
    }

    private void run(String command) throws Exception {
        player.commandExecutor.processCommand(command, (short) 1);
        PanelStart.runLooper(100);
    }

    private static String text(BaseModel model, int state) {
        return model.getState(state).getTextModel().getSourceText();
    }

    /** Runs the panel until the master has printed (since the last forget) a line holding the text; returns it. */
    private String await(String part) throws Exception {
        return output.await(line -> line.contains(part), part);
    }



    private static ButtonModel findButton(View root, String name) {
        return (ButtonModel) viewOf(root, name).baseModel;
    }

    private static Button viewOf(View view, String name) {
        if (view instanceof Button && name.equals(((Button) view).baseModel.getName())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = viewOf(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
