package com.weltero.tpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.activities.OldSettingsActivity;
import com.weltero.tpcontrol.view.dialogs.LockoutDialog;
import com.weltero.tpcontrol.view.profiles.ProfilesFragment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.master.StandInMaster;

/**
 * The app shell from the main window, against the stand-in master behind a licence the test sets
 * up: {@code tpcontrol:} links run their command (at start and while running), a crash's flag and
 * the two-finger corner hold offer the logs, TPCNOTIFY's notification answers the master, the menu
 * opens the settings screen (target/settings.png) where a changed master port reaches the
 * connection on return, the profiles popup switches the profile and reconnects, and the kiosk lock
 * guards the settings with its PIN and brings the main window back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShellTest {
    private static final long WAIT = 30000;

    private final MasterOutput output = new MasterOutput();
    private StandInMaster master;

    @After
    public void stopMaster() throws Exception {
        output.stop();
    }

    @Test(timeout = 240000)
    public void shellJobsFromTheMainWindow() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        master = output.start(0);
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ServerSocket transfer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int transferPort = transfer.getLocalPort();
            transfer.close();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.key_local_host), "127.0.0.1")
                    .putString(app.getString(R.string.key_local_port), Integer.toString(master.getPort()))
                    .putString(app.getString(R.string.key_profile2_name), "Second")
                    .putString(app.getString(R.string.key_remote_host), "127.0.0.1")
                    .putString(app.getString(R.string.key_remote_port), Integer.toString(master.getPort()))
                    // its own transfer port, so the TP transfer servers of other tests keep theirs
                    .putString(app.getString(R.string.key_transfer_port), Integer.toString(transferPort))
                    // the connection stays up while the main window is in the background, with no
                    // time limit ("0"), which the shared clock of a test run could pass at a jump
                    .putBoolean(app.getString(R.string.key_keep_wifi_active), true)
                    .putString(app.getString(R.string.key_multitasking_timeout), "0")
                    .commit();
            run(app, other);
        }
    }

    private void run(android.app.Application app, ServerSocket other) throws Exception {
        // a tpcontrol: link that starts the app runs its query once the panel is up; the flag a
        // crash leaves offers the logs once; the transfer service runs in the foreground
        Application.getPreferences().setDeliveryLogs(true);
        ActivityController<MainActivity> controller = PanelStart.startActivity(link("PAGE-Second"));
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        while (!PanelStart.isPanelUp()) {
            PanelStart.runLooper(100);
        }
        PanelStart.runLooper(300);
        assertEquals("Second", Application.getTasksFragment().getTp4Player().pagingManager.getCurrentPage().model.getName());
        AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.crash_message), shadowOf(offered).getMessage());
        offered.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PanelStart.runLooper(100);
        assertFalse(Application.getPreferences().deliveryLogs());
        assertFalse(offered.isShowing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("is running...", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());

        // two fingers held in the bottom corners (free on this page) for the gesture's time offer to
        // send the logs; one finger elsewhere offers nothing
        hold(activity, 400, 477);
        assertTrue(offered == ShadowAlertDialog.getLatestAlertDialog());
        hold(activity, 3, 477);
        AlertDialog logs = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offered != logs && logs.isShowing());
        logs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLogsSent(app);

        // behind the licence
        output.setUpLicence(master);
        output.forget();
        output.await(line -> line.startsWith("end of parameters"), "end of parameters");

        // one that comes to the running panel runs its query at once
        controller.newIntent(link("PAGE-Main"));
        PanelStart.runLooper(300);
        assertEquals("Main", Application.getTasksFragment().getTp4Player().pagingManager.getCurrentPage().model.getName());

        // TPCNOTIFY in the background: a tap on its notification answers the master
        controller.pause();
        master.execute("command 1 TPCNOTIFY-Door bell");
        PanelStart.waitFor("the notification", WAIT, () -> shadowOf(notifications).getNotification(0) != null);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Door bell", shadowOf(notification).getContentTitle());
        notification.contentIntent.send();
        controller.newIntent(shadowOf(app).getNextStartedActivity()).resume();
        output.await(line -> line.equals("string 10001:1:1 \"TPCNOTIFY-ACCEPT\""), "the accept reply");
        assertNull(shadowOf(notifications).getNotification(0));

        // the menu opens the settings screen, which lists the connection settings
        assertTrue(shadow.clickMenuItem(R.id.item_preferences));
        ShadowActivity.IntentForResult settingsStart = shadow.getNextStartedActivityForResult();
        assertEquals(OldSettingsActivity.class.getName(), settingsStart.intent.getComponent().getClassName());
        OldSettingsActivity settings = Robolectric.buildActivity(OldSettingsActivity.class, settingsStart.intent).setup().get();
        PanelStart.runLooper(200);
        PanelStart.writePng(settings.getWindow().getDecorView(), "target/settings.png");
        EditTextPreference port = (EditTextPreference) settings.findPreference(app.getString(R.string.key_local_port));
        assertEquals(Integer.toString(master.getPort()), port.getText());
        // its log entry sends the logs as the gesture's dialog does, and stays a plain trigger
        CheckBoxPreference sendLogs = (CheckBoxPreference) settings.findPreference(app.getString(R.string.key_send_logs));
        sendLogs.performClick(settings.getPreferenceScreen());
        awaitLogsSent(app);
        assertFalse(sendLogs.isChecked());

        // the master port changed there reaches the connection on return, not before
        port.setText(Integer.toString(other.getLocalPort()));
        settings.finish();
        assertFalse(reached(other, 2000));
        shadow.receiveResult(settingsStart.intent, Activity.RESULT_OK, null);
        assertTrue(reached(other, WAIT));

        // that master gone, the profiles popup offers the profiles; a tap on one makes it the
        // active one and reconnects, a tap on its box makes it the default
        ProfilesFragment profiles = (ProfilesFragment) activity.getFragmentManager().findFragmentById(R.id.profiles);
        PanelStart.waitFor("the profiles popup", WAIT, () -> profiles.getView().getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, profiles.getView().getVisibility());
        ListView list = (ListView) profiles.getView().findViewById(R.id.profiles_list);
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        output.forget();
        list.performItemClick(second, 1, list.getAdapter().getItemId(1));
        output.await(line -> line.startsWith("panel connected"), "a connection of the second profile");
        assertEquals(1, Application.getPreferences().getActiveProfile());
        second.findViewById(R.id.checkbox).performClick();
        assertEquals(1, Application.getPreferences().getDefaultProfile());

        // with the lock on, the menu asks for the PIN: a wrong one opens nothing, the right one the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_enable_TPC_lock), true)
                .putString(app.getString(R.string.key_pin_number_to_menu), "4321")
                .commit();
        // its dialog's boxes switch Wi-Fi and Bluetooth both ways; from API 19 the airplane box only
        // shows the mode (writing it is for system apps) and, when on, locks the other two
        assertTrue(shadow.clickMenuItem(R.id.item_preferences));
        PanelStart.runLooper(200);
        LockoutDialog lock = (LockoutDialog) activity.getFragmentManager().findFragmentByTag(LockoutDialog.TAG);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        CheckBox wifiBox = lock.getView().findViewById(R.id.checkBoxWiFi);
        CheckBox bluetoothBox = lock.getView().findViewById(R.id.checkBoxBlueTooth);
        CheckBox airplaneBox = lock.getView().findViewById(R.id.checkBoxAirplaneMode);
        for (int i = 0; i < 2; i++) {
            wifiBox.performClick();
            bluetoothBox.performClick();
            assertEquals(wifiBox.isChecked(), wifi.isWifiEnabled());
            assertEquals(bluetoothBox.isChecked(), BluetoothAdapter.getDefaultAdapter().isEnabled());
        }
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        lock.update(null);
        assertTrue(airplaneBox.isChecked() && !airplaneBox.isEnabled() && !wifiBox.isEnabled() && !bluetoothBox.isEnabled());
        lock.getView().findViewById(R.id.negativeButton).performClick();
        PanelStart.runLooper(100);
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

    /** The lock dialog opens on a device without Bluetooth, whose box then has nothing to switch. */
    @Test
    public void lockDialogWithoutBluetooth() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new LockoutDialog(false).show(host.getFragmentManager(), LockoutDialog.TAG);
        PanelStart.runLooper(100);
        LockoutDialog lock = (LockoutDialog) host.getFragmentManager().findFragmentByTag(LockoutDialog.TAG);
        lock.getView().findViewById(R.id.checkBoxBlueTooth).performClick();
    }

    /**
     * Runs the panel until the logs go out: an ACTION_SEND with the log (from logcat, which
     * stubs/bin/logcat stands in for) attached to it or in its text.
     */
    private static void awaitLogsSent(android.app.Application app) throws Exception {
        long end = System.currentTimeMillis() + WAIT;
        Intent sent = null;
        while (sent == null && System.currentTimeMillis() < end) {
            PanelStart.runLooper(50);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && Intent.ACTION_SEND.equals(started.getAction())) {
                sent = started;
            }
        }
        assertNotNull(sent);
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Logs from TPControl"));
        assertTrue(sent.hasExtra(Intent.EXTRA_STREAM) || sent.hasExtra(Intent.EXTRA_TEXT));
    }

    private static Intent link(String command) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tpcontrol://panel?" + command));
    }

    /** Puts a finger at (x, y) and one in the bottom right corner, and holds them for the gesture's time. */
    private static void hold(MainActivity activity, float x, float y) throws Exception {
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 797, 477));
        PanelStart.runLooper(200);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(
                activity.getResources().getInteger(R.integer.logs_gesture_timeout)));
        PanelStart.runLooper(200);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 797, 477));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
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

    /** Runs the panel until it connects to the port (the connection is closed at once); false if it doesn't within the time. */
    private static boolean reached(ServerSocket socket, long millis) throws Exception {
        socket.setSoTimeout(20);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                socket.accept().close();
                return true;
            } catch (SocketTimeoutException e) {
                PanelStart.runLooper(30);
            }
        }
        return false;
    }
}
