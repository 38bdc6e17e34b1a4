/*
 * On each broadcast it checks which package owns the foreground task and brings StartUPActivity
 * back to the front as a home activity whenever any other package is on top. Static flags carry
 * state between broadcasts. Seeing a foreign package sets checkAndroidPackage, and the next time
 * the app's own package is in front, ClearDisableActivity is launched at once. On HONEYCOMB and
 * later it is launched again two seconds after that. StartUPActivity.showCLA is set false around
 * the relaunch and true after it.
 */
package com.weltero.tpcontrol.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.weltero.tpcontrol.activity.dummy.ClearDisableActivity;

import java.util.List;

public class OnAlarmReceiver extends BroadcastReceiver {

    private static final long startDate = System.currentTimeMillis();
    /**
     * Set in onReceive before whatIsCurrentActivity runs and also read later by the background
     * thread, so the method needs a prior broadcast.
     */
    private Context contextt;
    /**
     * Public static flag, set when a foreign package was in front and cleared the first time the
     * app's own package is seen again.
     */
    static public boolean checkAndroidPackage = false;
    private static boolean wasTPCPackage = false;
    private static boolean wasAndroidPackage = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        contextt = context;
        whatIsCurrentActivity();
    }

    public String whatIsCurrentActivity()
    {
        String packageName = "no info";
        ActivityManager am = (ActivityManager) contextt
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // With no task info, packageName stays "no info". That value does not match the app
        // package, so the relaunch branch below still runs.
        if (taskInfo == null || taskInfo.isEmpty())
        {
            // nothing to do here just return "no info"
        }
        else
        {
            packageName = taskInfo.get(0).topActivity.getPackageName(); //this line is important for getting the Package Name

        }

        if (packageName.equals("com.weltero.tpcontrol"))
        {
            wasTPCPackage = true;
        }

        // Because the flag is cleared at once, this runs only once per switch from a foreign
        // package back to the app.
        if (packageName.equals("com.weltero.tpcontrol") && checkAndroidPackage)
        {
            checkAndroidPackage = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // The thread waits 2 s and launches ClearDisableActivity a second time; the
                // trailing 3 s sleep only delays the thread's end.
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {

                            Thread.sleep(2000);

                            // start "dummy" ClearDisableActivity
                            Intent clearActivity = new Intent(contextt, ClearDisableActivity.class);
                            // NEW_TASK is required because the context comes from a broadcast
                            // receiver, not from an Activity.
                            clearActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            contextt.startActivity(new Intent(clearActivity));

                            // wait till ClearDisableActivity will be closed
                            Thread.sleep(3000);


                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // Name the Thread.
                thread.setName("Thread from onCreate()");

                // Start a Thread.
                thread.start();
            }
            //clear old dummy Activittes for getting off (if) it from stack
            Intent clearActivity = new Intent(contextt, ClearDisableActivity.class);
            // This launch happens right away, at every SDK level.
            clearActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contextt.startActivity(new Intent(clearActivity));
        }

        // Also true for "no info", so a missing task list is treated like a foreign package.
        if (!packageName.equals("com.weltero.tpcontrol"))
        {
            checkAndroidPackage = true;
            // startActivity returns without waiting for the activity to appear, so showCLA is
            // already true again once this branch ends.
            StartUPActivity.showCLA = false;

            // bring StartUPActivity back to the front as a home activity
            Intent alwaysOnTopActivity = new Intent(contextt, StartUPActivity.class);
            alwaysOnTopActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alwaysOnTopActivity.addCategory(Intent.CATEGORY_HOME);
            contextt.startActivity(alwaysOnTopActivity);
            StartUPActivity.showCLA = true;

        }

        // onReceive ignores this return value.
        return packageName;
    }

}
