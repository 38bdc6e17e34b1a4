/*
 * Drives the Linphone core by calling iterate and reposting itself on the handler every 50 ms for
 * as long as the shared heartbeat flag stays set; clearing the flag ends the loop at the next
 * pass.
 */
package com.weltero.tpcontrol.sip;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.linphone.core.LinphoneCore;

public class LinphoneIterateAction implements Runnable {

  private final AtomicBoolean isHeartBeating;
  private final LinphoneCore linphoneCore;
  private final Handler handler;

  public LinphoneIterateAction(AtomicBoolean isHeartBeating, LinphoneCore linphoneCore,
                               Handler handler) {
    this.isHeartBeating = isHeartBeating;
    this.linphoneCore = linphoneCore;
    this.handler = handler;
  }

  @Override
  public void run() {
    if (isHeartBeating.get()) {
      linphoneCore.iterate();
      handler.postDelayed(this, 50);
    }
  }

}
