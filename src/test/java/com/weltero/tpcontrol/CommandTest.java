package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.SCECommandHandler;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.view.Button;
import com.weltero.tpcontrol.tp4.view.SubPageListView;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import standin.master.StandInMaster;

/**
 * Master commands, sent from the stand-in master, through the CommandExecutor of the demo panel as
 * Tp4Player loads it, one or two of each group: button looks and states, levels, page flips,
 * popups, keyboards, sounds, dynamic resources, video, @-forms, ^BMC/^BMF, sub-pages, device and
 * setup, panel functions, the parsing rules and error paths, and the queries answered to the
 * stand-in master on 127.0.0.1, behind a licence that the test itself sets up. The panel after the
 * commands goes to target/commands.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CommandTest {
    private static final long WAIT = 30000;

    private final MasterOutput output = new MasterOutput();
    private StandInMaster master;
    private Tp4Player player;
    private HttpServer images;

    @After
    public void stopMaster() throws Exception {
        output.stop();
        if (images != null) {
            images.stop(0);
        }
    }

    @Test(timeout = 180000)
    public void commandsChangeThePanelAndQueriesAreAnswered() throws Exception {
        master = output.start(0);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // a transfer port of its own (an earlier test's panel may hold the default one, and the
        // retries of the busy port move the panel's clock), and no background disconnect
        int transferPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            transferPort = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_local_host), "127.0.0.1")
                .putString(app.getString(R.string.key_local_port), Integer.toString(master.getPort()))
                .putString(app.getString(R.string.key_transfer_port), Integer.toString(transferPort))
                .putString(app.getString(R.string.key_multitasking_timeout), "0")
                .commit();
        ActivityController<MainActivity> controller = PanelStart.startActivity();
        MainActivity activity = controller.get();
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        player = Application.getTasksFragment().getTp4Player();
        View root = activity.getWindow().getDecorView();

        // behind the licence; the panel comes back with it
        output.setUpLicence(master);
        output.forget();
        output.await("device info (static) device 10001 system 0");
        output.await("end of parameters");

        // The demo addresses only "Status" (port 1, code 10); Light (two states) and Volume get
        // codes 21 and 20 here so that commands can reach them.
        ButtonModel light = findButton(root, "Light");
        ButtonModel volume = findButton(root, "Volume");
        light.setAddressCode((short) 21);
        volume.setAddressCode((short) 20);
        player.tp4Project.index();

        // button looks and states
        master.execute("command 1 ^TXT-21,2,Bright");
        PanelStart.waitFor("the text Bright", WAIT, () -> "Bright".equals(text(light, 1)));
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
        // long action names of ^DPF (any case), and @CPG on the popups of the group
        run("^APF-21,ShowPopup,Settings");
        run("^APF-21,TogglePopup,Settings");
        run("^DPF-21,showpopup,Settings");
        run("^DPF-21,TogglePopup,Settings");
        assertEquals(flips, light.getPageFlips().size());
        run("@APG-Settings;G1");
        run("@CPG-G1");
        assertEquals(null, player.tp4Project.popupModelsMap.get("Settings").getGroup());

        // a one-digit refresh interval of ^RSR
        run("^RAF-cam1");
        run("^RSR-cam1,5");
        assertEquals(5, player.dynamicBitmapManager.getResource("cam1").refresh);

        // queries answered to the master: the state asked for, from the start position asked for
        output.forget();
        run("^TXT-21,1,Light Off");
        run("^TXT-21,2,X");
        run("?TXT-21,1");
        assertEquals("custom event 10001:1:1 id 21 type 1001 flag 0 values 1 9 1 \"Light Off\"", output.await(" type 1001 "));
        output.forget();
        run("?TXT-21,1,7");
        assertEquals("custom event 10001:1:1 id 21 type 1001 flag 1 values 1 9 7 \"Off\"", output.await(" type 1001 "));
        output.forget();
        run("?TXT-21,2");
        assertEquals("custom event 10001:1:1 id 21 type 1001 flag 0 values 2 1 1 \"X\"", output.await(" type 1001 "));
        output.forget();
        run("^BCF-21,1,#FF0000FF");
        run("?BCF-21,1");
        String fill = output.await(" type 1012 ");
        assertTrue(fill, fill.endsWith("\"#FF0000FF\""));
        output.forget();

        // ^SCE ports above 32767 are kept: a sub-page report of code 30 then goes out as event 40000
        run("^SCE-30,40000");
        SCECommandHandler.sendFromAddress((short) 30, (short) 1, "Settings", false,
                new ArrayList<>(List.of("Settings")), new ArrayList<>(List.of("Settings")), false);
        assertTrue(output.await(" type 40000 ").endsWith("\"Settings\""));
        // a short name with characters beyond Latin-1 goes out hex-encoded, as its flag says
        output.forget();
        SCECommandHandler.sendFromAddress((short) 30, (short) 1, "\u03A9mega", false,
                new ArrayList<>(List.of("\u03A9mega")), new ArrayList<>(List.of("\u03A9mega")), false);
        String encoded = output.await(" type 40000 ");
        assertTrue(encoded, encoded.contains(" flag 1 ") && encoded.endsWith("\"03A9006D006500670061\""));

        // popups: shown, hidden and toggled on the current page, then shown on a named page
        run("PPON-Settings");
        assertTrue(shown(root, "Close"));
        run("PPOF-Settings");
        assertFalse(shown(root, "Close"));
        run("PPOG-Settings");
        assertTrue(shown(root, "Close"));
        run("PPOG-Settings");
        assertFalse(shown(root, "Close"));
        // popups of a page that the project lacks: nothing happens, and later commands still run
        run("@PPF-Settings;Nowhere");
        run("@PPG-Settings;Nowhere");

        // keyboards: @AKB opens the built-in dialog (the demo has no _keyboard popup), @AKR closes it
        run("@AKB-abc;Name");
        DialogFragment keyboard = (DialogFragment) activity.getFragmentManager().findFragmentByTag("KeyboardDialog");
        assertTrue(keyboard.getDialog().isShowing());
        assertEquals("abc", ((TextView) keyboard.getView().findViewById(R.id.keyboard_entry)).getText().toString());
        assertEquals("Name", ((TextView) keyboard.getView().findViewById(R.id.keyboard_title)).getText().toString());
        run("@AKR");
        assertFalse(keyboard.isAdded());

        // sounds reach the sound player: ABEEP plays the beep to its end, @SOU starts a file of the project
        MediaPlayer beep = ReflectionHelpers.getField(player.mPlayer, "mpSingle");
        List<MediaPlayer> played = new ArrayList<>();
        beep.setOnCompletionListener(played::add);
        run("ABEEP");
        PanelStart.waitFor("the beep's end", WAIT, () -> !played.isEmpty());
        assertEquals(List.of(beep), played);
        run("@SOU-power.png");
        // started (the panel's background threads move the clock on, so it may have ended already)
        MediaPlayer user = ReflectionHelpers.getField(player.mPlayer, "mpUser");
        assertTrue(EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(shadowOf(user).getState()));

        // resources: ^RAF makes a resource with its address, a button shows it as dynamic bitmap
        // (fetched from an HTTP server on 127.0.0.1), ^RMF changes its file, ^RFR fetches again
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BlockingQueue<String> fetched = new LinkedBlockingQueue<>();
        byte[] png = getClass().getResourceAsStream("/demo/power.png").readAllBytes();
        images.createContext("/", exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        run("^RAF-cam2,%H127.0.0.1:" + images.getAddress().getPort() + "%Aimg%Fa.png");
        run("^BBR-21,1,cam2");
        assertEquals("/img/a.png", poll(fetched));
        run("^RMF-cam2,%Fb.png");
        assertEquals("/img/b.png", poll(fetched));
        run("^RFR-cam2");
        assertEquals("/img/b.png", poll(fetched));

        // video: the state's stream address
        ButtonModel power = findButton(root, "Power");
        power.setAddressCode((short) 22);
        player.tp4Project.index();
        run("^SDM-22,1,rtsp://127.0.0.1/cam");
        assertEquals("rtsp://127.0.0.1/cam", power.getState(0).getVideoUrl());

        // @-forms: the address is the code of the character after the name
        run("@TXT\u0016Power|@TXT");
        assertEquals("Power\n@TXT", text(power, 1));
        run("@BMP\u0016power.png");
        assertEquals("power.png", power.getState(0).getBitmapName());

        // ^BMC copies a source state's fields, ^BMF sets several fields at once
        run("^BMC-22,1,1,21,1,%CT%CB");
        assertEquals(light.getState(0).getTextColor(), power.getState(0).getTextColor());
        assertEquals(light.getState(0).getBorderColor(), power.getState(0).getBorderColor());
        // the bitmap keeps its kind: Light's is the dynamic resource cam2 (^BBR above)
        run("^BMC-22,1,1,21,1,%BM");
        assertEquals("cam2", power.getState(0).getBitmapName());
        assertTrue(power.getState(0).isBitmapDynamic());
        run("^BMF-22,0,%TOn Air%CFButtonOn%OP200");
        assertEquals("On Air", text(power, 0));
        assertEquals("On Air", text(power, 1));
        assertEquals(player.tp4Project.colorPalette.getColor("ButtonOn"), power.getState(0).getFillColor());
        assertEquals(200, power.getState(1).getOpacityAsByte());

        // the other queries, each answered with the state's field after the matching setter
        run("^BOP-21,1,128");
        run("^BRD-21,1,Bevel Raised -S");
        run("^BWW-21,1,1");
        run("^FON-21,1,33");
        run("^ICO-21,1,1");
        run("^JSB-21,1,2");
        run("^JSI-21,1,3");
        run("^TEC-21,1,Red");
        run("^TEF-21,1,Glow -S");
        output.forget();
        for (String query : new String[] {"BCB", "BCT", "BOP", "BRD", "BWW", "FON", "ICO", "JSB", "JSI", "JST", "TEC", "TEF"}) {
            run("?" + query + "-21,1");
        }
        run("?BMP-21,2");
        assertEquals(List.of("1011 flag 0 values 1 9 0 \"#A0A0A0FF\"", "1013 flag 0 values 1 9 0 \"#FFFFFFFF\"",
                "1015 flag 0 values 1 128 0 \"\"", "1014 flag 0 values 1 15 0 \"Bevel Raised -S\"",
                "1010 flag 0 values 1 1 0 \"\"", "1007 flag 0 values 1 33 0 \"\"", "1003 flag 0 values 1 1 0 \"\"",
                "1005 flag 0 values 1 2 0 \"\"", "1006 flag 0 values 1 3 0 \"\"", "1004 flag 0 values 1 7 0 \"\"",
                "1009 flag 0 values 1 9 0 \"#FF0000FF\"", "1008 flag 0 values 1 7 0 \"Glow -S\"",
                "1002 flag 0 values 2 9 0 \"power.png\""), answers(13));

        // a border of the palette without bevel art of its own: the button is drawn with its shape
        player.tp4Project.borderPalette.getBorderByName("Bevel Raised -L", true);
        run("^BRD-21,0,Bevel Raised -L");
        Button lightView = viewOf(root, "Light");
        lightView.draw(new Canvas(Bitmap.createBitmap(lightView.getWidth(), lightView.getHeight(), Bitmap.Config.ARGB_8888)));

        // parsing and error paths: an unknown command is dropped, ^TXT without a value empties the
        // text, names match in any case, an opacity beyond 255 changes nothing
        run("^XYZ-21,1,x");
        run("^TXT-21,1");
        assertEquals("", text(light, 0));
        run("^txt-21,1,Commands");
        assertEquals("Commands", text(light, 0));
        run("^BOP-21,1,256");
        assertEquals(128, light.getState(0).getOpacityAsByte());

        // device and setup: SLEEP hides the panel and WAKE shows it; ^MODEL?, ^WCN? and
        // TPCCMD-queryDeviceInfo are answered to the master
        View layout = first(root, view -> view instanceof Tp4Layout);
        run("SLEEP");
        assertEquals(View.GONE, layout.getVisibility());
        run("WAKE");
        assertEquals(View.VISIBLE, layout.getVisibility());
        output.forget();
        run("^MODEL?");
        run("^WCN?");
        run("TPCCMD-queryDeviceInfo");
        output.await("command 10001:1:1 \"" + app.getString(R.string.model_name_response) + "\"");
        output.await("command 10001:1:1 \"^WCN-");
        output.await("string 10001:1:1 \"DeviceInfo-");

        // the popup shown on the named page; its sub-page view (address 40) gets sub-pages of its
        // set by ^SSH, and ^SHD hides one
        run("@PPN-Settings;Main");
        assertTrue(shown(root, "Close"));
        ButtonModel items = findButton(root, "Items");
        run("^SSH-40,Item A,0,0");
        run("^SSH-40,Item B,1,0");
        assertEquals(List.of("Item A", "Item B"), items.getSubPagesName());
        // each one a row of its length (30) in the list
        ViewGroup list = first(root, view -> view instanceof SubPageListView);
        assertEquals(2, list.getChildCount());
        assertEquals(30, list.getChildAt(1).getHeight());
        assertTrue(shown(root, "Item A Text") && shown(root, "Item B Text"));
        run("^SHD-40,Item A,0");
        assertEquals(List.of("Item B"), items.getSubPagesName());
        // ^SDR allows and stops the user's reordering of the sub-pages
        run("^SDR-40,1");
        assertTrue(items.getSubPageAllowDynamicReordering());
        run("^SDR-40,0");
        assertFalse(items.getSubPageAllowDynamicReordering());
        // a view anchored at its top that wraps round (address 41) reports the sub-pages before
        // its anchor after those from the anchor on, in the order it shows them
        run("^SCE-41,40001,40002");
        run("^SSH-41,Item A,0,0");
        run("^SSH-41,Item B,1,0");
        output.forget();
        run("^SSH-41,Item C,2,0");
        String order = output.await(" type 40002 ");
        assertTrue(order, order.endsWith("\"Item C|Item A\""));

        // the panel after the commands
        PanelStart.runLooper(500);
        PanelStart.writePng(root, "target/commands.png");
        PanelStart.printState("target/commands.png");

        // panel functions: TPCURL opens an address, TPCNOTIFY notifies while the panel is not in front
        run("TPCURL-https://example.org/tp");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/tp", view.getDataString());
        controller.pause();
        run("TPCNOTIFY-Hello");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Hello", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** The custom events the master printed since the last forget, from their type on, once it has printed count. */
    private List<String> answers(int count) throws Exception {
        output.await(line -> output.history.stream().filter(l -> l.startsWith("custom event")).count() >= count, count + " answers");
        List<String> answers = new ArrayList<>();
        for (String line : output.history) {
            if (line.startsWith("custom event")) {
                answers.add(line.substring(line.indexOf(" type ") + 6));
            }
        }
        return answers;
    }

    private static String poll(BlockingQueue<String> fetched) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        String path = null;
        while (path == null && System.currentTimeMillis() < end) {
            PanelStart.runLooper(50);
            path = fetched.poll();
        }
        return path;
    }

    /**
     * Sends the command from the master and runs the panel until it has answered a ^MODEL? sent
     * after it: the panel takes the master's commands in order.
     */
    private void run(String command) throws Exception {
        String model = "command 10001:1:1 \"^MODEL-";
        output.printed.drainTo(output.history);
        long before = output.history.stream().filter(l -> l.startsWith(model)).count();
        master.execute("command 1 " + command);
        master.execute("command 1 ^MODEL?");
        output.await(line -> output.history.stream().filter(l -> l.startsWith(model)).count() > before, command);
        PanelStart.runLooper(100);
    }

    private static String text(BaseModel model, int state) {
        return model.getState(state).getTextModel().getSourceText();
    }

    private static ButtonModel findButton(View root, String name) {
        return (ButtonModel) viewOf(root, name).baseModel;
    }

    private static Button viewOf(View root, String name) {
        return first(root, view -> view instanceof Button && name.equals(((Button) view).baseModel.getName()));
    }

    private static boolean shown(View root, String name) {
        Button button = viewOf(root, name);
        return button != null && button.isShown();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View root, Predicate<View> match) {
        return (T) PanelStart.views(root, View.class).stream().filter(match).findFirst().orElse(null);
    }
}
