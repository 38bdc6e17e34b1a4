/*
 * Receives push messages through the C2DMReceiver callbacks, turns each one into a status-bar
 * notification that opens MainActivity, and reports the registration to the server. onRegistered
 * calls registerOnTPC, which sends the token from a background thread. onMessageReceived reads the
 * payload, picks a bundled raw sound or the default sound, and posts the notification under a
 * static counter so earlier ones stay visible. A key joined from registration id, UDID and device
 * id lets parametersChanged tell whether those values differ from the ones saved with setPushKey.
 */
package com.weltero.tpcontrol.receivers.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.utils.Logger;

public final class GCMHandler extends C2DMReceiver {

  /**
   * Starts at 0 in each process and rises after each post, so each message gets its own status-bar
   * entry.
   */
  private static int notifMessageId = 0;

  private static String createRegistredKey() {
    // Concatenation turns a null part into the text "null", so this key is never null; the part
    // order matches setPushKey so that equal values give equal keys.
    return getRegistrationId() + Application.getUdid() + Application.getPreferences().getDeviceId();
  }

  private static boolean parametersChanged() {
    // A missing stored key counts as a change.
    boolean hasChanged = true;
    String key = getRegistredKey();
    String newKey = createRegistredKey();
    if (newKey != null && key != null) {
      //Compare new key with old key
      hasChanged = !newKey.equals(key);
    }
    return hasChanged;
  }

  public static void registerOnTPC() {
    Logger.i("Sending regId to server");
    // The request runs on a new thread so that the caller, such as onRegistered, doesn't wait for
    // it.
    final Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Application.getRequestHelper().sendC2dmToken();
      }
    });
    thread.start();
  }

  public static String getPushRegistrationId() {
    return getRegistrationId();
  }

  public static void setPushKey(String regId, String udid, String devId) {
    setRegistredKey(regId + udid + devId);
  }

  @Override
  public void onMessageReceived(Context context, Intent msgIntent) {
    Bundle extras = msgIntent.getExtras();
    // The receipt time travels on to MainActivity inside COMMAND_INFO.
    extras.putLong("COMMAND_TIME", System.currentTimeMillis());
    Logger.d("Push message received { ");
    for (String key : extras.keySet()) {
      Logger.d("key: " + key + ", value: " + extras.get(key));
    }
    Logger.d("Push message received } ");

    String message = extras.getString("mesg");
    String button = extras.getString("button");
    String sound = extras.getString("sound");
    String messageId = extras.getString("M");

    NotificationManager notifManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);

    Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());

    if (sound != null) {
      try {
        Resources resources = Application.getContext().getResources();
        //Raw resource names carry no file extension, so strip it.
        String soundName = !sound.contains(".") ? sound : sound.substring(0, sound.lastIndexOf("."));
        // For example, "bell.mp3" becomes "bell"; getIdentifier returns 0 when no raw resource has
        // that name, and then the default sound is used.
        int notificationSoundId = resources.getIdentifier(soundName, "raw", context.getPackageName());
        if (notificationSoundId != 0) {
          String path = "android.resource://" + context.getPackageName() + "/raw/" + soundName;
          notification.sound = Uri.parse(path);
        } else {
          notification.defaults = Notification.DEFAULT_SOUND;
        }
      } catch (Exception exception) {
        notification.defaults = Notification.DEFAULT_SOUND;
        Logger.d(exception.toString());
      }

    } else {
      notification.defaults = Notification.DEFAULT_SOUND;
    }

    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

    Intent notificationIntent = new Intent(context, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // A unique action makes each Intent differ, so PendingIntent.getActivity with request code 0
    // returns a new PendingIntent holding this message's extras, not an earlier one.
    notificationIntent.setAction(String.valueOf(System.currentTimeMillis()));
    notificationIntent.putExtra("COMMAND_INFO", extras).putExtra("M", messageId);

    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

    notification.setLatestEventInfo(context, button, message, intent);

    notifManager.notify(notifMessageId, notification);

    notifMessageId++;

  }

  @Override
  public void onError(Context context, String errorId) {
    Logger.w("Error:" + errorId);
  }

  @Override
  public void onRegistered(Context context, String registrationId) {
    Logger.i("onRegistered");
    registerOnTPC();
  }

  @Override
  public void onUnregistered(Context context) {
  }

}
