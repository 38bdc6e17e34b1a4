/*
 * Runs as a foreground service that owns one TpTransfer, which bound clients drive through
 * TpcontrolServiceBinder. onCreate builds the transfer and posts the ongoing notification,
 * startTpTransfer and applySettings pass calls through, and communication is stopped on both
 * unbind and destroy.
 */
package com.weltero.tpcontrol.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.net.tptransfer.TpTransfer;
import com.weltero.tpcontrol.utils.Logger;

public final class TpcontrolService extends Service {

  /**
   * startForeground requires a non-zero notification id.
   */
  private static final int FOREGROUND_ID = 1;
  private TpTransfer tpTransfer;

  @Override
  public void onCreate() {
    this.tpTransfer = new TpTransfer();

    makeForeground();
  }

  private void makeForeground() {
    Intent intent = new Intent(this, MainActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

    Notification notification = new Notification.Builder(this)
        .setSmallIcon(R.drawable.icon)
        .setContentTitle("TPControl")
        .setContentText("is running...")
        .setContentIntent(pendingIntent)
        .setWhen(System.currentTimeMillis())
        .getNotification();

    // Marks the service as foreground with an ongoing notification that opens MainActivity when
    // tapped.
    startForeground(FOREGROUND_ID, notification);
  }

  @Override
  public void onDestroy() {
    tpTransfer.stopCommunication();
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger.i("onBind");
    return new TpcontrolServiceBinder(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Logger.i("onUnbind");
    // Communication stops as soon as clients unbind, not only when the service is destroyed.
    tpTransfer.stopCommunication();
    return super.onUnbind(intent);
  }

  public void startTpTransfer(TasksFragment tasksFragment) {
    tpTransfer.startCommunication(tasksFragment);
  }

  public void applySettings() {
    tpTransfer.applySettings();
  }

}
