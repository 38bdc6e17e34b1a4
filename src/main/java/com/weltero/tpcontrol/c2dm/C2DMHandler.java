/*
 * Concrete push receiver. onMessageReceived stamps the extras with the arrival time and logs them.
 * Then it either forwards them as an in-app broadcast when the app's activity is active, or posts
 * a status-bar notification whose tap opens StartUPActivity with the same extras. onRegistered
 * sends the registration id together with the device udid to the server on a new thread. A static
 * counter gives each notification in this process its own id.
 */
package com.weltero.tpcontrol.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.web.ServiceHelper;

/**
 * Handles received Push notification messages.
 */
public final class C2DMHandler extends C2DMReceiver {

    /**
     * Starts at 0 in every process, so after a restart the ids repeat; notify with an existing id
     * replaces that notification.
     */
    private static int notifMessageId = 0;

    @Override
    public void onMessageReceived(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        // Added to the bundle before it is forwarded, so both the broadcast and the notification
        // intent carry the arrival time.
        extra.putLong("COMMAND_TIME", System.currentTimeMillis());

        Logger.d("Push message received { ");
        for (String key : extra.keySet()) {
            Logger.d("key: " + key + ", value: " + extra.get(key));
        }
        Logger.d("Push message received } ");

        String message = extra.getString("mesg");
        String title = extra.getString("button");
        String soundId = extra.getString("sound");
        String messageId = extra.getString("M");
        // A missing or non-numeric type leaves -1, because parseInt(null) also throws
        // NumberFormatException.
        int type = -1;
        try {
            type = Integer.parseInt(extra.getString("type"));
        } catch (NumberFormatException e) {
            Logger.d(e.toString());
        }

        // If the activity is active, pass the command to it; otherwise show a notification
        if (AppContext.getInstance() != null  && AppContext.getInstance().isActivityActive()) {
            Intent pushCommandIntent = new Intent("com.weltero.tpcontrol.action.executePushCommand");
            // setPackage limits delivery to receivers inside this app.
            pushCommandIntent.setPackage(context.getPackageName());
            pushCommandIntent.putExtra("COMMAND_INFO", extra).putExtra("M", messageId).putExtra("type", type);
            context.sendBroadcast(pushCommandIntent);
        } else {
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
            if (soundId != null) {
                try {
                    Resources res = Application.getContext().getResources();
                    String resourceName;
                    // Strips the last extension: "ding.mp3" gives "ding" and "a.b.wav" gives
                    // "a.b".
                    if(soundId.contains(".")) {
                        resourceName = soundId.substring(0, soundId.lastIndexOf("."));
                    } else {
                        resourceName = soundId;
                    }
                    // getIdentifier returns 0 when no such raw resource exists, and then the
                    // default sound is used.
                    if (res.getIdentifier(resourceName, "raw", "com.weltero.tpcontrol") != 0) {
                        notification.sound = Uri.parse("android.resource://com.weltero.tpcontrol/raw/" + resourceName);
                    } else {
                        notification.defaults = Notification.DEFAULT_SOUND;
                    }
                } catch (Exception e) {
                    notification.defaults = Notification.DEFAULT_SOUND;
                    Logger.d(e.toString());
                }
            } else {
                notification.defaults = Notification.DEFAULT_SOUND;
            }
            // AUTO_CANCEL removes the notification once it is tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

            Intent notificationIntent = new Intent(context, StartUPActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.setAction(String.valueOf(System.currentTimeMillis()));  // unique action so each pending intent keeps its own extras
            notificationIntent.putExtra("COMMAND_INFO", extra).putExtra("M", messageId);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            notification.setLatestEventInfo(context, title, message, contentIntent);

            // The current value is used and then incremented, so consecutive notifications get ids
            // 0, 1, 2 and so on.
            notifManager.notify(notifMessageId, notification);
            notifMessageId++;
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.w("Error:" + errorId);
    }

    @Override
    public void onRegistered(final Context context, final String registrationId) {
        Logger.i("Sending regId to server");
        // send the request to the server on a background thread
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                ServiceHelper serviceHelper = ServiceHelper.getInstance();
                String udid = StartUPActivity.getUdid(context);
                int result = serviceHelper.sendC2dmToken(udid, registrationId);
                Logger.d("Device UDID: " + udid);
                Logger.i("Push registration status: " + result);
            }
        });
        thread.start();

    }

    @Override
    public void onUnregistered(Context context) {
    }

    /**
     * Public wrapper for the protected stored-id lookup; it returns null when no id is stored.
     */
    public static String getPushRegistrationId() {
        return getRegistrationId();
    }

}
