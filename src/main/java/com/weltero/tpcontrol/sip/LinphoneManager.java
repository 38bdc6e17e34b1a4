package com.weltero.tpcontrol.sip;

import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.bus.NotifEvent;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.sip.bus.AcceptCallEvent;
import com.weltero.tpcontrol.sip.bus.CallStateEvent;
import com.weltero.tpcontrol.sip.bus.CallTerminateEvent;
import com.weltero.tpcontrol.sip.bus.CallToSipEvent;
import com.weltero.tpcontrol.sip.bus.CameraEnableEvent;
import com.weltero.tpcontrol.sip.bus.CameraSwitchEvent;
import com.weltero.tpcontrol.sip.bus.DeclineCallEvent;
import com.weltero.tpcontrol.sip.bus.DeviceRotationEvent;
import com.weltero.tpcontrol.sip.bus.DtmfTapEvent;
import com.weltero.tpcontrol.sip.bus.LinphoneVideoViewChangeEvent;
import com.weltero.tpcontrol.sip.bus.MuteMicEvent;
import com.weltero.tpcontrol.sip.bus.SipRegState;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Runs SIP for the app. Each start makes a new LinphoneThread with its own Session, which turns
 * the core's registration and call callbacks into sticky SipRegState and CallStateEvent posts and
 * an incoming-call NotifEvent. The call requests posted on the bus are carried out on the Linphone
 * thread of the running session.
 */
public final class LinphoneManager {

  private final EventBus eventBus = EventBus.getDefault();
  private final Preferences preferences = Application.getPreferences();

  /**
   * The running session, null while SIP is stopped.
   */
  private volatile Session session;
  /**
   * Raised by every stop and restart, so a start still pending from an older restart is dropped.
   */
  private int generation;
  /**
   * The sticky incoming-call notification this class posted, while it is up.
   */
  private NotifEvent incomingCallNotif;
  /**
   * True while the thread of a shut-down session is still stopping.
   */
  private boolean stopping;
  /**
   * Run once the stopping thread is down.
   */
  private Runnable afterStop;

  public LinphoneManager() {
    // Built with TasksFragment inside Application.onCreate, so nothing starts here; restart()
    // starts SIP.
    eventBus.register(this);
  }

  /**
   * Stops the running session, then starts a new one if SIP is enabled. A LinphoneThread runs
   * once, so the next one is made when the old one has stopped.
   */
  public synchronized void restart() {
    final int restartId = ++generation;
    shutDown(new Runnable() {
      @Override
      public void run() {
        synchronized (LinphoneManager.this) {
          if (restartId == generation && preferences.isSipEnabled()) {
            Session next = new Session();
            session = next;
            next.thread.start();
          }
        }
      }
    });
  }

  public synchronized void stop() {
    generation++;
    shutDown(null);
  }

  /**
   * Reports the stack as unregistered and any call as released, then stops the session's thread.
   * doOnStop runs once the thread is down.
   */
  private void shutDown(Runnable doOnStop) {
    Session old = session;
    session = null;
    eventBus.postSticky(new SipRegState(LinphoneCore.RegistrationState.RegistrationCleared, ""));
    CallStateEvent lastCall = eventBus.getStickyEvent(CallStateEvent.class);
    if (lastCall != null && lastCall.getState() != LinphoneCall.State.CallReleased) {
      eventBus.postSticky(new CallStateEvent(LinphoneCall.State.CallReleased, null, null, false));
    }
    removeIncomingCallNotif();
    if (old != null) {
      old.closed = true;
      stopping = true;
      afterStop = doOnStop;
      old.thread.stop(new Runnable() {
        @Override
        public void run() {
          Runnable next;
          synchronized (LinphoneManager.this) {
            stopping = false;
            next = afterStop;
            afterStop = null;
          }
          if (next != null) {
            next.run();
          }
        }
      });
    } else if (stopping) {
      afterStop = doOnStop;
    } else if (doOnStop != null) {
      doOnStop.run();
    }
  }

  /**
   * Sends the current registration state to the master on port 1.
   */
  public void sendRegistrationState() {
    SipRegState regState = eventBus.getStickyEvent(SipRegState.class);
    LinphoneCore.RegistrationState state = regState == null ? LinphoneCore.RegistrationState.RegistrationNone : regState.state;
    // RegistrationOk is sent as OK, RegistrationFailed as FAILED, and so on.
    String stateName = state.name().substring("Registration".length()).toUpperCase(Locale.US);
    sendToMaster(String.format("^PHN-REGSTATE,0,%s,SIP,%s", stateName, getLineUser()));
  }

  /**
   * Sends the current call state to the master on port 1, in the form of the ?PHN-LINESTATE reply.
   */
  public void sendCallState() {
    sendToMaster(String.format("^PHN-LINESTATE,0,%s,SIP,%s", SipHelper.getSipState(), getLineUser()));
  }

  private String getLineUser() {
    return preferences.isSipEnabled() ? preferences.getSipUserName() : "";
  }

  private void sendToMaster(String command) {
    TasksFragment tasksFragment = Application.getTasksFragment();
    Tp4Player tp4Player = tasksFragment == null ? null : tasksFragment.getTp4Player();
    if (tp4Player != null) {
      tp4Player.netLinxManager.nlConnection.sendCommand((short) 1, command);
    }
  }

  private void showIncomingCallNotif(LinphoneAddress caller) {
    String name = caller.getDisplayName();
    if (TextUtils.isEmpty(name)) {
      name = caller.asStringUriOnly();
    }
    incomingCallNotif = new NotifEvent("<b>" + TextUtils.htmlEncode(name) + "</b>", NotifEvent.NotificationState.CALL);
    eventBus.postSticky(incomingCallNotif);
  }

  /**
   * Takes the incoming-call bar down, unless it was already answered from the bar or another
   * notification replaced it.
   */
  private void removeIncomingCallNotif() {
    if (incomingCallNotif != null) {
      boolean stillShown = eventBus.removeStickyEvent(incomingCallNotif);
      incomingCallNotif = null;
      if (stillShown) {
        Application.getHandler().post(new Runnable() {
          @Override
          public void run() {
            TasksFragment tasksFragment = Application.getTasksFragment();
            if (tasksFragment != null) {
              tasksFragment.hideNotif();
            }
          }
        });
      }
    }
  }

  //
  // Requests from the bus. Each one runs on the Linphone thread of the running session.
  //

  public void onEvent(CallToSipEvent event) {
    final boolean isVideo = event.isVideo();
    final String address = event.getAddress();
    final boolean ignoredIfHaveCall = event.isIgnoredIfHaveCall();
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        // Only one call at a time: a request that is not skipped while a call exists ends that
        // call first.
        LinphoneCall currentCall = lc.getCurrentCall();
        if (currentCall != null) {
          if (ignoredIfHaveCall) {
            Logger.d("Call to %s ignored, a call is in progress", address);
            return;
          }
          lc.terminateCall(currentCall);
        }
        try {
          LinphoneAddress to = lc.interpretUrl(address);
          // Kept as typed, for REDIAL and the call screen's address field.
          preferences.setLastCallSip(address);
          LinphoneCallParams params = lc.createCallParams(null);
          params.setVideoEnabled(isVideo);
          lc.inviteAddressWithParams(to, params);
        } catch (LinphoneCoreException e) {
          Logger.w(e);
        }
      }
    });
  }

  public void onEvent(final AcceptCallEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        LinphoneCall call = lc.getCurrentCall();
        if (call != null && call.getState() == LinphoneCall.State.IncomingReceived) {
          LinphoneCallParams params = lc.createCallParams(call);
          params.setVideoEnabled(event.isVideoEnabled);
          try {
            lc.acceptCallWithParams(call, params);
          } catch (LinphoneCoreException e) {
            Logger.w(e);
          }
        }
      }
    });
  }

  public void onEvent(DeclineCallEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        LinphoneCall call = lc.getCurrentCall();
        if (call != null && call.getState() == LinphoneCall.State.IncomingReceived) {
          lc.terminateCall(call);
        }
      }
    });
  }

  public void onEvent(CallTerminateEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        LinphoneCall call = lc.getCurrentCall();
        if (call != null) {
          lc.terminateCall(call);
        }
      }
    });
  }

  /**
   * The sender has stored the wanted mute state in the preferences.
   */
  public void onEvent(MuteMicEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        lc.muteMic(preferences.isSipMicMuted());
      }
    });
  }

  public void onEvent(CameraEnableEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        LinphoneCall call = lc.getCurrentCall();
        if (call != null) {
          call.enableCamera(preferences.isSipSelfViewEnabled());
        }
      }
    });
  }

  public void onEvent(CameraSwitchEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        int cameraId = preferences.isSipFrontCameraEnabled() ? LinphoneThread.frontCameraId : LinphoneThread.backCameraId;
        // -1: no camera faces that way.
        if (cameraId != -1) {
          lc.setVideoDevice(cameraId);
          LinphoneCall call = lc.getCurrentCall();
          if (call != null) {
            lc.updateCall(call, null);
          }
        }
      }
    });
  }

  public void onEvent(final DtmfTapEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        lc.sendDtmf(event.getChar());
      }
    });
  }

  public void onEvent(final LinphoneVideoViewChangeEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        if (event.isVideoViewChanged) {
          lc.setVideoWindow(event.videoWindow);
        }
        if (event.isSelfViewChanged) {
          lc.setPreviewWindow(event.selfView);
        }
      }
    });
  }

  public void onEvent(final DeviceRotationEvent event) {
    execute(new CoreAction() {
      @Override
      public void run(LinphoneCore lc) {
        lc.setDeviceRotation(event.rotationAngle);
      }
    });
  }

  private void execute(CoreAction action) {
    Session current = session;
    if (current != null) {
      current.execute(action);
    } else {
      Logger.d("SIP is not running, request dropped");
    }
  }

  private interface CoreAction {
    void run(LinphoneCore lc);
  }

  /**
   * One run of the SIP stack: its thread, and its core once the core is on. The callbacks of a
   * session that was shut down are dropped, so a stopping core cannot overwrite the states
   * reported at shut-down.
   */
  private final class Session implements LinphoneCoreListener {

    final LinphoneThread thread = new LinphoneThread(this);
    volatile boolean closed;
    /**
     * Set and read on the Linphone thread only.
     */
    private LinphoneCore core;

    void execute(final CoreAction action) {
      thread.execute(new Runnable() {
        @Override
        public void run() {
          if (core != null && !closed) {
            action.run(core);
          }
        }
      });
    }

    @Override
    public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
      if (state == LinphoneCore.GlobalState.GlobalOn) {
        core = lc;
      }
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
      Logger.d("SIP registration %s: %s", state, message);
      synchronized (LinphoneManager.this) {
        if (closed) {
          return;
        }
        preferences.setSipRegSuccess(state == LinphoneCore.RegistrationState.RegistrationOk);
        eventBus.postSticky(new SipRegState(state, message));
      }
      if (preferences.isSipDebugEnabled()) {
        sendRegistrationState();
      }
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
      Logger.d("SIP call %s: %s", state, message);
      synchronized (LinphoneManager.this) {
        if (closed) {
          return;
        }
        // A connected call starts with the microphone on, as the call screen shows it, and with
        // the camera as the self-view setting says.
        if (state == LinphoneCall.State.Connected) {
          lc.muteMic(false);
          preferences.setSipMicMuted(false);
          call.enableCamera(preferences.isSipSelfViewEnabled());
        }
        LinphoneAddress remote = call.getRemoteAddress();
        eventBus.postSticky(new CallStateEvent(state, remote.getUserName(), remote.getDisplayName(),
            call.getCurrentParamsCopy().getVideoEnabled()));
        if (state == LinphoneCall.State.IncomingReceived) {
          showIncomingCallNotif(remote);
        } else {
          removeIncomingCallNotif();
        }
      }
      if (preferences.isSipDebugEnabled()) {
        sendCallState();
      }
    }
  }
}
