package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.activities.OldSettingsActivity;
import com.weltero.tpcontrol.view.dialogs.LockoutDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.master.StandInMaster;

/**
 * The app shell from the main window: the menu opens the settings screen, a port changed there
 * reaches the connection on return, a {@code tpcontrol:} link runs its command, and the kiosk lock
 * guards the settings with its PIN and brings the main window back to front.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShellTest {
    private static final long WAIT = 30000;

    private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private StandInMaster master;

    @After
    public void stopMaster() throws Exception {
        if (master != null) {
            master.close();
        }
    }

    @Test(timeout = 180000)
    public void settingsDeepLinkAndLockFromTheMainWindow() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        int closedPort;
        int transferPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket transfer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
            transferPort = transfer.getLocalPort();
        }
        master = new StandInMaster(InetAddress.getLoopbackAddress(), 0, printed::add);
        Thread thread = new Thread(master, "stand-in master");
        thread.setDaemon(true);
        thread.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_local_host), "127.0.0.1")
                .putString(app.getString(R.string.key_local_port), Integer.toString(closedPort))
                // its own transfer port, so the TP transfer servers of other tests keep theirs
                .putString(app.getString(R.string.key_transfer_port), Integer.toString(transferPort))
                .commit();

        ActivityController<MainActivity> controller = PanelStart.startActivity();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }

        // a tpcontrol: link runs its query as a panel command
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tpcontrol://panel?PAGE-Second")));
        PanelStart.runLooper(300);
        assertEquals("Second", Application.getTasksFragment().getTp4Player().pagingManager.getCurrentPage().model.getName());

        // the menu opens the settings screen, which lists the connection settings
        assertTrue(shadow.clickMenuItem(R.id.item_preferences));
        ShadowActivity.IntentForResult settingsStart = shadow.getNextStartedActivityForResult();
        assertEquals(OldSettingsActivity.class.getName(), settingsStart.intent.getComponent().getClassName());
        OldSettingsActivity settings = Robolectric.buildActivity(OldSettingsActivity.class, settingsStart.intent).setup().get();
        EditTextPreference port = (EditTextPreference) settings.findPreference(app.getString(R.string.key_local_port));
        assertEquals(Integer.toString(closedPort), port.getText());

        // the master port changed there reaches the connection on return
        port.setText(Integer.toString(master.getPort()));
        settings.finish();
        assertNull(await("panel connected", 2000));
        shadow.receiveResult(settingsStart.intent, Activity.RESULT_OK, null);
        assertNotNull(await("panel connected", WAIT));

        // with the lock on, the menu asks for the PIN: a wrong one opens nothing, the right one the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_enable_TPC_lock), true)
                .putString(app.getString(R.string.key_pin_number_to_menu), "4321")
                .commit();
        shadow.clearNextStartedActivities();
        enterPin(activity, "1234");
        assertNull(shadow.getNextStartedActivity());
        enterPin(activity, "4321");
        assertEquals(OldSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // leaving the main window arms the alarm whose receiver brings it back to front
        controller.pause();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent started = null;
        long end = System.currentTimeMillis() + WAIT;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            PanelStart.runLooper(500);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        controller.resume();
    }

    private static void enterPin(MainActivity activity, String pin) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_preferences));
        PanelStart.runLooper(200);
        LockoutDialog lock = (LockoutDialog) activity.getFragmentManager().findFragmentByTag("LockoutDialog");
        View view = lock.getView();
        view.findViewById(R.id.positiveButton).performClick();
        ((EditText) view.findViewById(R.id.editTextPin)).setText(pin);
        view.findViewById(R.id.positiveButton).performClick();
        PanelStart.runLooper(200);
        assertNull(activity.getFragmentManager().findFragmentByTag("LockoutDialog"));
    }

    /** Runs the panel until the master prints a line that starts with the text; null if it doesn't within the time. */
    private String await(String start, long millis) throws Exception {
        List<String> lines = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            printed.drainTo(lines);
            for (String line : lines) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            PanelStart.runLooper(50);
        }
        return null;
    }
}
