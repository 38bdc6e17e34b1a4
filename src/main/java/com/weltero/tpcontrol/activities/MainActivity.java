/*
 * Main screen hosting the TP4 player, which is reached through a TasksFragment kept across
 * activity recreation. Touch and key input wake the player's energy manager. Holding two fingers
 * in the bottom corners for a configured time posts SendLogsAction. When preferences enable TP
 * clock mode, hardware keys are blocked, Back opens a LockoutDialog, and a repeating alarm drives
 * OnAlarmReceiver once a second while the activity is in the background. Push receivers are
 * registered in onResume and removed in onPause. View intents with a "tpcontrol" scheme and
 * notification taps are forwarded to the player, and each rotation is posted as a sticky EventBus
 * event.
 */
package com.weltero.tpcontrol.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.receivers.OnAlarmReceiver;
import com.weltero.tpcontrol.receivers.pushnotification.C2DMHandlerUI;
import com.weltero.tpcontrol.receivers.pushnotification.ExecutePushCommand;
import com.weltero.tpcontrol.sip.bus.DeviceRotationEvent;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.action.SendLogsAction;
import com.weltero.tpcontrol.tp4.manager.DoubleSwipeGestureDetector;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;
import com.weltero.tpcontrol.view.dialogs.LockoutDialog;
import com.weltero.tpcontrol.view.profiles.ProfilesFragment;
import com.weltero.tpcontrol.view.qrc.QrcView;
import com.weltero.tpcontrol.view.stt.SttView;

import de.greenrobot.event.EventBus;

import org.jetbrains.annotations.NotNull;

public final class MainActivity extends Activity implements Tp4Player.FunctionsCallback, DoubleSwipeGestureDetector.DoubleSwipeGestureListener
{
    //region Constants
    private final static String SIP_ACTION = "SIPAction", SIP_EXTRA = "SIP_EXTRA", TPCNOTIFY_ACTION = "TPCNotify";
    /**
     * Request code for OldSettingsActivity; onActivityResult uses it to clear the configuring flag
     * and reapply settings.
     */
    private final static int PREFERENCES_RESULT_ID = 1;
    /**
     * Side length in pixels of the square zones in the bottom-left and bottom-right corners that
     * the log gesture needs.
     */
    private static final int LOG_DELIVERY_GESTURE_TOLERANCE = 200;
    /**
     * Repeat period in ms of the alarm that drives OnAlarmReceiver.
     */
    public static final int INTERVAL = 1000;
    /**
     * Delay in ms before the alarm fires for the first time.
     */
    public static final int FIRST_RUN = 500;
    /**
     * How long in ms the action bar stays visible after a Back or Menu key press.
     */
    private static final int ACTION_BAR_HIDE_TIMEOUT = 6000;
    //endregion

    //region Variables
    public static boolean showCLA = true;

    //region Handlers and UI
    private final Handler handler = Application.getHandler();
    /**
     * Posted with a delay when the gesture starts; removing it before the delay ends cancels log
     * delivery.
     */
    private final Runnable sendLogsRunnable = new SendLogsAction(this);
    private final EventBus eventBus = EventBus.getDefault();
    private TasksFragment tasksFragment;
    private FragmentManager fragmentManager;
    // Make Immersive Mode
    private Window window;
    private SttView sttView;
    private QrcView qrcView;
    private DoubleSwipeGestureDetector qrcGestureDetector;
    // Hide action bar
    private ActionBar actionBar;
    private Runnable hideActionBarAction;
    //endregion

    //region Android API specific
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    /**
     * Set to the construction time, so a Back press within one second of construction counts as
     * the second press of a pair.
     */
    private long lastBackPressTime = System.currentTimeMillis();
    private boolean isOnDestroyIsCalled = false;
    private Intent onAlarmReceiverIntent;
    /**
     * True between onResume and onPause; makeNotification posts nothing while this is true.
     */
    private boolean activityActive = false;
    //endregion

    private static int notifMessageId = 10001;
    private Preferences preferences;
    /**
     * Created in onCreate; registered for the execute-push-command action in onResume.
     */
    private ExecutePushCommand pushReceiver = null;
    /**
     * Registered for C2DM receive broadcasts in onResume.
     */
    private C2DMHandlerUI c2dmhandlerUI = null;
    //endregion

    //region Check gesture for log delivery
    private boolean areFingersInRange(final float x1, final float y1, final float x2, final float y2)
    {
        // Either finger may be the left one; e.g. fingers at (50,1850) and (1000,1880) on a
        // 1080x1920 display pass in either order.
        return isInLeftBottomCorner(x1, y1) && isInRightBottomCorner(x2, y2) || isInLeftBottomCorner(x2, y2) && isInRightBottomCorner(x1, y1);
    }

    private boolean isInRightBottomCorner(final float x, final float y)
    {
        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        final int width = size.x;
        final int height = size.y;

        // On a 1080x1920 display this accepts x from 880 to 1080 and y from 1720 to 1920, edges
        // included.
        return width - LOG_DELIVERY_GESTURE_TOLERANCE <= x && x <= width && height - LOG_DELIVERY_GESTURE_TOLERANCE <= y && y <= height;
    }

    private boolean isInLeftBottomCorner(final float x, final float y)
    {
        final Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        final int height = size.y;

        // The left zone spans x from 0 to 200 and the same bottom band as the right zone.
        return 0 <= x && x <= LOG_DELIVERY_GESTURE_TOLERANCE && height - LOG_DELIVERY_GESTURE_TOLERANCE <= y && y <= height;
    }
    //endregion

    //region Log delivery gesture detect
    private void stopLogDeliveryDetection()
    {
        Application.getHandler().removeCallbacks(sendLogsRunnable);
    }

    private void startLogDeliveryDetection()
    {
        final int timeout = getResources().getInteger(R.integer.logs_gesture_timeout) * 1000;

        // The resource holds seconds; e.g. a value of 5 posts the log action after 5000 ms unless
        // a finger lifts or leaves a corner first.
        Application.getHandler().postDelayed(sendLogsRunnable, timeout);
    }
    //endregion

    //region Lock device handling
    private synchronized void startCheckingTopActivity(final boolean start)
    {
        // When start is true the repeating alarm is armed; when false it is cancelled. Callers
        // pass false and then true to re-arm it from scratch.
        if (start)
        {
            // The intent, PendingIntent and AlarmManager are created once and reused, so cancel()
            // gets the same PendingIntent the alarm was set with.
            if (onAlarmReceiverIntent == null)
            {
                onAlarmReceiverIntent = new Intent(this, OnAlarmReceiver.class);
            }
            if (pendingIntent == null)
            {
                pendingIntent = PendingIntent.getBroadcast(this, 0, onAlarmReceiverIntent, 0);
            }
            if (alarmManager == null)
            {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            }
            // Fires 500 ms after now and then every 1000 ms, counting elapsed time since boot and
            // waking the device. Setting it again with the same PendingIntent replaces the earlier
            // alarm.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + FIRST_RUN, INTERVAL, pendingIntent);
        } else
        {
            // Does nothing if the alarm was never armed.
            if (alarmManager != null && pendingIntent != null)
            {
                alarmManager.cancel(pendingIntent);
            }
        }
    }
    //endregion

    public void setUdid()
    {
        // Passes the current profile's device id to AnswerSearchV1, so preferences must be loaded
        // first.
        AnswerSearchV1.setDeviceID(preferences.getCurrentProfile().deviceId);
    }

    //region Notifications
    public static enum NotificationType
    {
        TPCNOTIFY, SIP;
    }

    public void makeNotification(final String text)
    {
        // Notifies only while the activity is not in the foreground.
        if (!activityActive)
        {
            final String ns = Context.NOTIFICATION_SERVICE;
            final CharSequence title;
            final CharSequence contentText;
            final String contentTitle;

            final NotificationManager mNotificationManager;
            final Notification notify;
            final PendingIntent contentIntent;
            final Intent notifyIntent;
            final Context context;

            title = getString(R.string.app_name);
            contentText = getResources().getString(R.string.tpc_notify_text);
            // A null text falls back to the default title resource.
            if (text == null)
            {
                contentTitle = getString(R.string.tpc_notify_title);
            } else
            {
                contentTitle = text;
            }
            mNotificationManager = (NotificationManager) getSystemService(ns);
            notify = new Notification(R.drawable.icon, title, System.currentTimeMillis());
            notify.defaults = Notification.DEFAULT_LIGHTS;
            context = getApplicationContext();
            notifyIntent = new Intent(context, MainActivity.class);
            // The type marks the intent so onNewIntent can recognise a tap on this notification by
            // comparing it with the same resource string.
            notifyIntent.setType(getString(R.string.tpcnotify_accept));
            // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
            contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
            notify.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            // Always uses id 0, so a new notification replaces the previous one; onNewIntent
            // cancels id 0.
            mNotificationManager.notify(0, notify);
        }
    }

    public void makeNotification(final String annonce, final String url)
    {
    }

    public void makeCallNotification(final String phoneNumber)
    {
    }
    //endregion

    //region Layout
    private void initLayout()
    {
        window = getWindow();
        // Window features must be requested before setContentView, so this has to come first.
        window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);

        sttView = (SttView) findViewById(R.id.stt_view);
        qrcView = (QrcView) findViewById(R.id.qrc_view);

        actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ab_bg_color)));
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Turns on low-profile system UI and hides the bar. It is posted right away so the bar
            // starts hidden, and it is reused by onKeyDown and the quit menu item.
            hideActionBarAction = new Runnable()
            {
                @Override
                public void run()
                {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                    actionBar.hide();
                }
            };
            handler.post(hideActionBarAction);
        }
    }
    //endregion

    //region Android base init
    private void initFragments(final boolean firstStart)
    {
        Logger.i(getString(R.string.main_log_create));

        // A fresh start adds the fragment from Application under the tag. A recreated activity
        // finds the restored fragment by the same tag, so both tags must match.
        if (firstStart)
        {
            tasksFragment = Application.getTasksFragment();

            fragmentManager.beginTransaction().add(tasksFragment, "TASKS_FRAGMENT_TAG").commit();

            Logger.i("TasksFragment added");
        } else
        {
            tasksFragment = (TasksFragment) fragmentManager.findFragmentByTag("TASKS_FRAGMENT_TAG");

            Logger.i("TasksFragment already loaded");
        }
    }

    /**
     * Static so it outlives the instance; set by quit() and cleared in onAttachedToWindow and
     * onPause when TP clock mode is on.
     */
    private static boolean fromQuit = false;

    public void quit()
    {
        // The alarm is cancelled before finishing, so OnAlarmReceiver no longer fires once the app
        // has quit.
        fromQuit = true;
        startCheckingTopActivity(false);
        finish();
        Application.quit();
    }

    /**
     * This method extracts data from intent in case of handle intents with "tpcontrol" scheme.
     */
    private void processData(final Intent intent)
    {
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            final Uri uri = intent.getData();

            // The whole query string is passed on as one command; an empty or missing query is
            // ignored.
            if (uri != null && uri.getScheme().contains("tpcontrol"))
            {
                final String query = uri.getQuery();

                if (!TextUtils.isEmpty(query))
                {
                    final Tp4Player tp4Player = tasksFragment.getTp4Player();

                    // Check if tp4 player is ready to receive commands
                    if (tp4Player != null)
                    {
                        // If the player is not built yet, the query is kept as the startup command
                        // in preferences instead.
                        tp4Player.commandExecutor.processCommand(query, (short) 0);
                    } else
                    {
                        // Delay our command until TP4Player is initialized
                        preferences.setStartupCommand(query);
                    }
                }
            }
        }
    }
    //endregion

    //region Android life cycle
    public void goToSettings()
    {
        // Marks configuring and stops SIP before opening settings; onActivityResult clears the
        // flag and applies the settings.
        preferences.setConfiguring(true);
        tasksFragment.stopSip();
        // We need detect when old settings activity dismiss
        // to properly use of received arguments
        startActivityForResult(new Intent(this, OldSettingsActivity.class), PREFERENCES_RESULT_ID);
    }

    @Override
    public boolean dispatchTouchEvent(@NotNull final MotionEvent ev)
    {
        final View decorView = window.getDecorView();
        // Keep only the low profile flag of the current system UI visibility
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Every touch also reaches the double-swipe detector before normal dispatch, so it sees
        // touches that child views consume.
        qrcGestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(final int keyCode, @NotNull final KeyEvent event)
    {
        final Tp4Player player = tasksFragment.getTp4Player();

        if (player != null)
        {
            player.energyManager.wakeUp();
        }

        // In TP clock mode the listed keys are consumed and do nothing. Back falls through to the
        // double-press logic, and every other key, Menu included, returns false without reaching
        // the action bar code.
        if (Application.getPreferences().enableTPClock())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    break;
                default:
                    return false;
            }
        }
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                long now = System.currentTimeMillis();
                // Presses 700 ms apart count as a pair; 1200 ms apart, the second press just
                // restarts the window and shows the toast again.
                if (now - lastBackPressTime < 1000)
                {
                    if (Application.getPreferences().enableTPClock())
                    {
                        LockoutDialog lock;
                        lock = (LockoutDialog) getFragmentManager().findFragmentByTag("LockoutDialog");
                        // Reuses a LockoutDialog already attached under the tag rather than
                        // creating a second one.
                        if (lock == null) lock = new LockoutDialog(false);

                        lock.show(getFragmentManager(), "LockoutDialog");
                    } else
                    {
                        quit();
                    }
                } else
                {
                    lastBackPressTime = now;
                    ToastMaker.construct(R.string.toast_double_tap_2_quit, ToastMaker.ToastType.INFORMATION, ToastMaker.ToastDuration.SHORT).show();
                }
                break;
            // Menu does nothing itself; it only shows the action bar below.
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        // If the bar is already shown, the pending hide is removed so the 6-second timer starts
        // over.
        if (actionBar.isShowing())
        {
            handler.removeCallbacks(hideActionBarAction);
        } else
        {
            actionBar.show();
        }

        handler.postDelayed(hideActionBarAction, ACTION_BAR_HIDE_TIMEOUT);

        return true;
    }
    //endregion

    // region TP4 callbacks
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        final Tp4Player player = tasksFragment.getTp4Player();

        if (player != null)
        {
            player.energyManager.wakeUp();
        }

        // Only exactly two pointers can trigger or hold the log gesture; any other count cancels
        // it.
        final int pointerCount = motionEvent.getPointerCount();

        switch (motionEvent.getActionMasked())
        {
            // Lifting any finger, or a cancelled gesture, stops a pending log delivery.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                stopLogDeliveryDetection();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount == 2)
                {
                    final int pointerId1 = motionEvent.getPointerId(0);
                    final int pointerId2 = motionEvent.getPointerId(1);

                    // Check pointerId to prevent crashing
                    if (pointerId1 == -1 || pointerId2 == -1)
                    {
                        break;
                    }

                    final int index1 = motionEvent.findPointerIndex(pointerId1);
                    final int index2 = motionEvent.findPointerIndex(pointerId2);

                    // Check index to prevent crashing
                    if (index1 == -1 || index2 == -1)
                    {
                        break;
                    }

                    final float x1 = motionEvent.getX(index1);
                    final float y1 = motionEvent.getY(index1);
                    final float x2 = motionEvent.getX(index2);
                    final float y2 = motionEvent.getY(index2);

                    // Moving a finger out of its corner cancels the pending delivery, but moving
                    // back in does not restart it; only a second finger going down starts it.
                    if (!areFingersInRange(x1, y1, x2, y2))
                    {
                        stopLogDeliveryDetection();
                    }
                } else
                {
                    stopLogDeliveryDetection();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointerCount == 2)
                {
                    final int pointerId1 = motionEvent.getPointerId(0);
                    final int pointerId2 = motionEvent.getPointerId(1);

                    // Check pointerId to prevent crashing
                    if (pointerId1 == -1 || pointerId2 == -1)
                    {
                        break;
                    }

                    final int index1 = motionEvent.findPointerIndex(pointerId1);
                    final int index2 = motionEvent.findPointerIndex(pointerId2);

                    // Check index to prevent crashing
                    if (index1 == -1 || index2 == -1)
                    {
                        break;
                    }

                    final float x1 = motionEvent.getX(index1);
                    final float y1 = motionEvent.getY(index1);
                    final float x2 = motionEvent.getX(index2);
                    final float y2 = motionEvent.getY(index2);

                    // The timer starts only when the second finger lands with both fingers already
                    // in opposite bottom corners.
                    if (areFingersInRange(x1, y1, x2, y2))
                    {
                        startLogDeliveryDetection();
                    }
                } else
                {
                    stopLogDeliveryDetection();
                }
                break;
        }

        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        Logger.i("onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.screen_background);
        // Volume keys then control the media stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // preferences and fragmentManager must be set before initFragments and setUdid, which use
        // them.
        preferences = Application.getPreferences();
        fragmentManager = getFragmentManager();
        pushReceiver = new ExecutePushCommand(getFragmentManager());
        c2dmhandlerUI = new C2DMHandlerUI();

        initLayout();

        // A null state bundle means a fresh start, so the tasks fragment is added rather than
        // looked up.
        initFragments(savedInstanceState == null);

        setUdid();

        if (preferences.enableTPClock())
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        if (preferences.deliveryLogs())
        {
            // The flag is cleared before the dialog is shown, so the crash prompt appears only
            // once, whichever button is pressed.
            preferences.setDeliveryLogs(false);

            new AlertDialog.Builder(this).setTitle(getString(R.string.crash_title)).setMessage(getString(R.string.crash_message))
                    .setPositiveButton(getString(R.string.send_logs), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Application.sendLogsByEmail();
                        }
                    }).setNegativeButton(getString(R.string.ignore_logs), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            }).create().show();
        }

        // Search for URI
        final Intent intent = getIntent();
        final String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action))
        {
            // Process intent only on first start to prevent reconnect
            if (savedInstanceState == null)
            {
                processData(intent);
            }
        }

        // Must exist before the first touch, because dispatchTouchEvent calls it unconditionally.
        qrcGestureDetector = new DoubleSwipeGestureDetector(getApplicationContext(), this);

        // Posts the starting rotation so subscribers get it without a configuration change.
        postOrientationEvent();

        Logger.d("onCreate finished");
    }

    @Override
    public void onAttachedToWindow()
    {
        if (Application.getPreferences().enableTPClock())
        {
            // Cancelling and re-arming restarts the one-second schedule; outside TP clock mode the
            // alarm is only cancelled.
            startCheckingTopActivity(false);
            startCheckingTopActivity(true);
            if (fromQuit)
            {
                fromQuit = false;
            }
        } else
        {
            startCheckingTopActivity(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (!hasFocus)
        {
            // Losing window focus sets showCLA; onResume clears it again in TP clock mode.
            showCLA = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = true;
        switch (item.getItemId())
        {
            case R.id.item_preferences:
                // In TP clock mode, Preferences opens a LockoutDialog instead of the settings
                // screen.
                if (Application.getPreferences().enableTPClock())
                {
                    LockoutDialog lock;
                    lock = (LockoutDialog) getFragmentManager().findFragmentByTag("LockoutDialog");
                    Logger.i("lock=%s", lock);
                    if (lock == null) lock = new LockoutDialog();

                    lock.show(getFragmentManager(), "LockoutDialog");
                } else
                {
                    goToSettings();
                }
                break;
            case R.id.item_quit:
                // Removes the scheduled hide and runs it at once, so the bar hides immediately.
                handler.removeCallbacks(hideActionBarAction);
                hideActionBarAction.run();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        activityActive = true;

        // The alarm is not needed while the activity is in the foreground; onPause re-arms it in
        // TP clock mode.
        startCheckingTopActivity(false);

        // Clear flag about clock presence
        if (showCLA)
        {
            if (preferences.enableTPClock())
            {
                showCLA = false;
            }
        }

        final IntentFilter ifPush = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");

        // Priority 2 lets this receiver be called ahead of same-action receivers with lower
        // priority for ordered broadcasts.
        ifPush.setPriority(2);

        final IntentFilter ifaction = new IntentFilter("com.weltero.tpcontrol.action.executePushCommand");

        // Registered here and unregistered in onPause; the two must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        this.registerReceiver(pushReceiver, ifaction);
        this.registerReceiver(c2dmhandlerUI, ifPush);

        // Checks stored push commands first, then the intent that started the activity.
        pushReceiver.checkPushCommands(null);
        pushReceiver.onReceiveFromOnCreate(getIntent());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        activityActive = false;
        showCLA = true;

        // In TP clock mode the alarm runs while the activity is in the background.
        if (Application.getPreferences().enableTPClock())
        {
            startCheckingTopActivity(false);
            startCheckingTopActivity(true);
            if (fromQuit)
            {
                fromQuit = false;
            }
        } else
        {
            startCheckingTopActivity(false);
        }

        this.unregisterReceiver(pushReceiver);
        this.unregisterReceiver(c2dmhandlerUI);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case PREFERENCES_RESULT_ID:
                // resultCode and data are ignored; returning from settings always clears
                // configuring and reapplies settings.
                preferences.setConfiguring(false);
                tasksFragment.applySettings();
                break;
        }
    }

    @Override
    public void onNewIntent(final Intent intent)
    {
        Logger.i("onNewIntent" + intent);

        if (pushReceiver != null)
        {
            pushReceiver.checkPushCommands(intent);
        }

        final String type = intent.getType();

        // Matches the type that makeNotification set, so only a notification tap takes this
        // branch.
        if (type != null && type.equals(getString(R.string.tpcnotify_accept)))
        {
            final String ns = Context.NOTIFICATION_SERVICE;
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

            if (mNotificationManager != null)
            {
                mNotificationManager.cancel(0);
            }

            final Tp4Player tp4Player = tasksFragment.getTp4Player();

            if (tp4Player != null)
            {
                // Sends the type string itself on the default port, and only if the player exists.
                tp4Player.netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT, type);
            }
        }

        // Handle intents with tpcontrol scheme
        processData(intent);
    }

    @Override
    protected void onDestroy()
    {
        Logger.i("onDestroy");
        super.onDestroy();

        // The flag keeps showCLA from being reset again if onDestroy runs a second time on this
        // instance.
        if (!isOnDestroyIsCalled)
        {
            isOnDestroyIsCalled = true;
            showCLA = true;
        }

        sttView.destroy();

        // Dropped so the detector no longer refers to this activity through the listener.
        qrcGestureDetector = null;
    }
    //endregion

    //region TP4 callbacks

    @Override
    public void onStartStt(final NetLinxManager netLinxManager)
    {
        // Speech-to-text calls are passed straight to sttView.
        sttView.show(netLinxManager);
    }

    @Override
    public void onStopStt(final NetLinxManager netLinxManager)
    {
        sttView.stopListening();
    }

    @Override
    public void onCancelStt(NetLinxManager netLinxManager)
    {
        sttView.cancel();
    }

    @Override
    public void onStartQrc(Tp4Player tp4Player)
    {
        qrcView.show();
    }

    @Override
    public void onStopQrc(Tp4Player tp4Player)
    {
        qrcView.cancel();
    }

    @Override
    public void onToggleQrc(Tp4Player tp4Player)
    {
        // Toggling decides by visibility: a visible view is hidden, anything else is shown.
        if (qrcView.getVisibility() == View.VISIBLE)
        {
            qrcView.hide();
        } else
        {
            qrcView.show();
        }
    }
    //endregion

    //region Double Swipe
    @Override
    public void onDoubleSwipeToLeft()
    {
        Logger.i("Swipe Up");
    }

    @Override
    public void onDoubleSwipeToRight()
    {
        Logger.i("Swipe Down");

        // A double swipe to the right stops the player's touch recognition and forces the profiles
        // fragment to show, but only when the player exists.
        final Tp4Player tp4Player = tasksFragment.getTp4Player();

        if (tp4Player != null)
        {
            tp4Player.touchProcessor.stopRecognition();

            final ProfilesFragment fragment = (ProfilesFragment) getFragmentManager().findFragmentById(R.id.profiles);

            if (fragment != null)
            {
                // Does nothing when no fragment with that id is attached.
                fragment.showForce();
            }
        }
    }
    //endregion

    //region Orientation sensor
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        postOrientationEvent();
    }

    private void postOrientationEvent()
    {
        // One of the Surface.ROTATION_ constants, 0 to 3 for 0, 90, 180 and 270 degrees.
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();

        // A sticky post keeps the latest event, so subscribers that register later still get the
        // current rotation.
        eventBus.postSticky(new DeviceRotationEvent(rotation));
    }
    //endregion
}
