package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tools.Tp4Packer;
import com.weltero.tpcontrol.tp4.manager.Lic;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.StandInCloud;

/**
 * The cloud requests of web/RequestHelper as the app runs them, against the cloud stand-in on the
 * port the app's address resources name (8480; the beta server's 8481 for a server with a wrong
 * answer signature).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CloudRequestTest {
    private static final int LIVE_PORT = 8480;
    private static final int BETA_PORT = 8481;
    private static final String SETTINGS = "<key>isKeepAliveWiFi</key><string>false</string>"
            + "<key>profiles</key><dict><key>profile2</key><dict><key>ProfileName</key><string>Cloud Room</string>"
            + "</dict></dict>";

    private static final List<String> log = new CopyOnWriteArrayList<>();
    private static StandInCloud cloud;
    private HttpServer badSigner;

    /** The stand-in listens before the app is created, so the first start's device request reaches it. */
    @BeforeClass
    public static void startCloud() throws Exception {
        File tp4 = File.createTempFile("cloud", ".tp4");
        Tp4Packer.main(new String[] {tp4.getPath(), new File("src/test/resources/transfer").getPath()});
        cloud = new StandInCloud(InetAddress.getLoopbackAddress(), LIVE_PORT, SETTINGS, tp4, "2468", log::add);
        cloud.start();
    }

    @AfterClass
    public static void stopCloud() {
        if (cloud != null) cloud.stop();
    }

    @After
    public void tearDown() {
        log.forEach(line -> System.out.println("cloud stand-in: " + line));
        Lic.clean();
        if (badSigner != null) badSigner.stop(0);
    }

    @Test(timeout = 240000)
    public void requestsKeepTheLicenceChecksAndACloudUpdateLoadsTheServedProject() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();

        // First start: the silent device request is refused, and the unlicensed help comes as a
        // toast (no token yet).
        MainActivity activity = PanelStart.startActivity().get();
        waitFor(() -> PanelStart.isPanelUp() && ShadowToast.showedToast(app.getString(R.string.s4)));
        assertTrue(log.toString(), log.get(0).endsWith("not registered, licence refused"));
        Preferences prefs = Application.getPreferences();
        assertEquals(511, prefs.getResponseCode());
        TasksFragment tasks = Application.getTasksFragment();

        // Verify device: the refusal's licence text is shown.
        tasks.makeDeviceRequest();
        waitFor(() -> StandInCloud.LICENCE_REFUSED.equals(dialogText(activity, R.id.content_text)));
        click(activity, R.id.positiveButton);

        // An answer whose Sg is not the SHA-256 of its Request-Id is refused: nothing is stored.
        badSigner = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BETA_PORT), 0);
        badSigner.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Request-Id", "r-1");
            exchange.getResponseHeaders().set("Sg", "0f");
            exchange.getResponseHeaders().set("TPC_TOKEN", "FORGED");
            exchange.getResponseHeaders().set("TPC_EMAIL", "forged@example.org");
            exchange.getResponseHeaders().set("ANDROID_DEV_TYPE", "101");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        badSigner.start();
        Application.getRequestHelper().setServer("beta");
        register(activity, tasks, "token-1", "panel@example.org");
        waitFor(() -> app.getString(R.string.invalid_http_checksum).equals(dialogText(activity, R.id.reg_info)));
        assertEquals("", prefs.getToken());
        click(activity, R.id.cancel_btn);
        Application.getRequestHelper().setServer("main");

        // Registration with the stand-in: the verify before it is refused, the token (typed in
        // lower case, sent upper case) and e-mail are stored, and the registration is confirmed.
        register(activity, tasks, "token-1", "panel@example.org");
        waitFor(() -> log.stream().anyMatch(line -> line.startsWith("confirm TOKEN-1")));
        PanelStart.runLooper(300);
        assertEquals("TOKEN-1", prefs.getToken());
        assertEquals("panel@example.org", prefs.getEmail());
        assertEquals("Device successfully registered to", dialogText(activity, R.id.reg_info));
        assertTrue(log.toString(), log.contains("verify: refused"));
        click(activity, R.id.cancel_btn);

        // PIN cloud update with a PIN the server does not know: the PIN is marked wrong and the
        // server's answer shown.
        tasks.showPinDialog();
        waitFor(() -> dialogView(activity) != null && dialogView(activity).findViewById(R.id.pin_code) != null);
        ((EditText) dialogView(activity).findViewById(R.id.pin_code)).setText("1111");
        dialogView(activity).findViewById(R.id.send_btn).performClick();
        waitFor(() -> "Wrong PIN".equals(dialogText(activity, R.id.status)));
        assertTrue(log.toString(), log.contains("device: wrong PIN 1111"));
        click(activity, R.id.close_btn);

        // The registered device still has no licence: the cloud update stops after the device
        // request, before any cloud file is asked for.
        tasks.runCloudUpdate();
        waitFor(() -> app.getString(R.string.cloud_update_error).equals(dialogText(activity, R.id.content_text)));
        assertEquals("", Lic.create().name);
        assertFalse(log.toString(), log.stream().anyMatch(line -> line.startsWith("hello")));
        click(activity, R.id.positiveButton);

        // Behind a licence (set up by this test), the cloud update applies the served settings
        // and shows the served project. The master connection is stopped first: its failed
        // attempts would drop the licence (LicenceManager cleans it when a connection ends).
        tasks.getTp4Player().netLinxManager.stop();
        PanelStart.runLooper(500);
        Lic.setup("test-table", Application.getUdid(), "Manifest-Version: 1.0\nName: Test licence\n".getBytes(StandardCharsets.US_ASCII));
        tasks.runCloudUpdate();
        waitFor(() -> isShown("Uploaded"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_keep_wifi_active", true));
        assertTrue(prefs.getNamedProfiles().stream().map(profile -> profile.name).anyMatch("Cloud Room"::equals));
        assertTrue(log.toString(), log.contains("get: settings"));
    }

    /** The register dialog as the help dialog opens it: both fields typed, then submit. */
    private static void register(MainActivity activity, TasksFragment tasks, String token, String email) throws Exception {
        tasks.showRegisterDialog();
        waitFor(() -> dialogView(activity) != null && dialogView(activity).findViewById(R.id.token) != null);
        View view = dialogView(activity);
        ((EditText) view.findViewById(R.id.token)).setText(token);
        ((EditText) view.findViewById(R.id.user_id)).setText(email);
        view.findViewById(R.id.confirm_btn).performClick();
    }

    private static View dialogView(MainActivity activity) {
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("DIALOG_TAG");
        return dialog instanceof DialogFragment && dialog.isResumed() ? dialog.getView() : null;
    }

    private static String dialogText(MainActivity activity, int id) {
        View view = dialogView(activity);
        View text = view == null ? null : view.findViewById(id);
        return text instanceof TextView ? ((TextView) text).getText().toString() : null;
    }

    private static void click(MainActivity activity, int id) throws InterruptedException {
        dialogView(activity).findViewById(id).performClick();
        PanelStart.runLooper(200);
    }

    private static boolean isShown(String page) {
        return PanelStart.isPanelUp()
                && page.equals(Application.getTasksFragment().getTp4Player().pagingManager.getCurrentPage().model.getName());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        PanelStart.waitFor("the condition", 60000, condition);
    }
}
