package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.LevelManager;
import com.weltero.tpcontrol.tp4.manager.Lic;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.view.Button;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.master.StandInMaster;

/**
 * The panel against the stand-in master on 127.0.0.1: first without a licence, where the master
 * only sees the licence round and its events change nothing, then behind a licence that the test
 * itself sets up, where buttons and master traffic flow both ways.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NetLinxMasterTest {
    private static final long WAIT = 30000;
    private static final String MASTER_MAC = "0200004d5354";

    private final MasterOutput output = new MasterOutput();
    private StandInMaster master;

    @After
    public void stopMaster() throws Exception {
        output.stop();
    }

    @Test(timeout = 180000)
    public void panelTalksToTheMasterOnlyBehindTheLicence() throws Exception {
        startMaster(0);
        int port = master.getPort();
        android.app.Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_local_host), "127.0.0.1")
                .putString(app.getString(R.string.key_local_port), Integer.toString(port))
                .commit();
        MainActivity activity = PanelStart.startActivity().get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        Tp4Player player = Application.getTasksFragment().getTp4Player();
        View root = activity.getWindow().getDecorView();

        // Unlicensed: the master's events arrive (the ping behind them is answered) and are ignored.
        output.awaitWaitingPanel();
        sendFromMaster("on 1 2", "level 1 1 200", "command 1 ^TXT-10,0,From the master", "ping");
        await("ping reply");
        await("device id request from 10001:1:0");
        await("device info (dynamic) device 10001 system 1");
        await("file request \"system_license.tpc\": refused");
        PanelStart.runLooper(500);
        assertEquals("Power Off", text(findButton(root, "Power").baseModel));
        assertEquals(0f, ((ButtonModel) findButton(root, "Volume").baseModel).getLevelValue(), 0f);
        assertEquals("Status text (address port 1, code 10)", text(addressed(player, 10)));
        assertEquals("", Lic.create().name);
        for (String line : output.history) {
            assertFalse(line, line.startsWith("push") || line.contains("static") || line.startsWith("command"));
        }

        // the master's MAC (from its device info) names the profile's licence folder
        assertTrue(Application.getPreferences().getCurrentProfile().sysLicDir.endsWith(MASTER_MAC));

        // Switched off (as when the app goes to the background) and on again while the master is
        // away: the failed connect is retried.
        output.awaitWaitingPanel();
        master.close();
        player.netLinxManager.nlConnection.disconnect();
        PanelStart.runLooper(500);
        player.netLinxManager.nlConnection.connect();
        PanelStart.runLooper(500);
        output.forget();
        startMaster(port);
        await("panel connected");

        // behind the licence
        output.setUpLicence(master);
        output.forget();
        await("device info (static) device 10001 system 0");
        await("end of parameters");
        await("command 10001:1:1 \"G4WC-");

        Button light = findButton(root, "Light");
        touch(light, MotionEvent.ACTION_DOWN);
        touch(light, MotionEvent.ACTION_UP);
        await("push 10001:1:1 channel 1");
        await("release 10001:1:1 channel 1");

        sendFromMaster("on 1 2", "level 1 1 200", "command 1 ^TXT-10,0,From the master", "ping");
        await("ping reply");
        PanelStart.runLooper(500);
        assertEquals("Power On", text(findButton(root, "Power").baseModel));
        assertEquals(200f, ((ButtonModel) findButton(root, "Volume").baseModel).getLevelValue(), 0f);
        assertEquals("From the master", text(addressed(player, 10)));

        // the connection LED (port 0, level 8) of an unencrypted link: on with a blink, off with a ping
        LevelManager.LevelInfo connectionLevel = player.levelManager.getLevelInfo(ModelsHelper.createPortCode((short) 0, (short) 8));
        assertEquals(2, connectionLevel.getValue());
        sendFromMaster("blink");
        awaitLevel(connectionLevel, 1);
        sendFromMaster("ping");
        awaitLevel(connectionLevel, 2);
    }

    private static void awaitLevel(LevelManager.LevelInfo level, int value) throws Exception {
        PanelStart.waitFor("level " + value, WAIT, () -> level.getValue() == value);
    }

    private void startMaster(int port) throws Exception {
        master = output.start(port);
    }

    private void sendFromMaster(String... lines) throws Exception {
        for (String line : lines) {
            master.execute(line);
        }
    }

    /** Runs the panel until the master has printed (since the last forget) a line that starts with the text. */
    private void await(String start) throws Exception {
        output.await(line -> line.startsWith(start), start);
    }



    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(com.weltero.tpcontrol.tp4.model.controls.BaseModel model) {
        return model.getCurrentState().getTextModel().getSourceText();
    }

    private static ButtonModel addressed(Tp4Player player, int code) {
        return player.tp4Project.buttonModels.get(ModelsHelper.createPortCode((short) 1, (short) code)).get(0);
    }

    private static Button findButton(View root, String name) {
        return PanelStart.views(root, Button.class).stream()
                .filter(button -> name.equals(button.baseModel.getName())).findFirst().orElse(null);
    }
}
