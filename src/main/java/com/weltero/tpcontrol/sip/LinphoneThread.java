/*
 * Runs a Linphone SIP core on its own looper thread. run() creates the core from a private config
 * file, applies preferences (transports, video, firewall, codecs), starts a 50 ms iterate
 * heartbeat, registers the account, and then loops until stopped. start() and stop() flip
 * isRunning, and a lock guards the looper, handler and stop callback that the caller and the
 * Linphone thread share. Other code reaches the core only by posting runnables through execute or
 * executeDelayed, which run on that thread. Camera ids are found once per process in a static
 * block.
 */
package com.weltero.tpcontrol.sip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.bus.NotifEvent;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.sip.bus.DeviceRotationEvent;
import com.weltero.tpcontrol.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

public final class LinphoneThread implements Runnable {

  /**
   * Numbers thread names across instances, so the first start is named "Linphone thread[1]".
   */
  private static final AtomicInteger COUNTER = new AtomicInteger();

  public static int frontCameraId;
  public static int backCameraId;
  public static boolean hasTwoCameras, hasCamera;

  static {
    // -1 means no such camera; when several cameras face the same way, the last one listed wins.
    int frontId = -1, backId = -1;
    for (AndroidCameraConfiguration.AndroidCamera androidCamera : AndroidCameraConfiguration.retrieveCameras())
      if (androidCamera.frontFacing)
        frontId = androidCamera.id;
      else
        backId = androidCamera.id;

    frontCameraId = frontId;
    backCameraId = backId;
    hasTwoCameras = frontCameraId != -1 && backCameraId != -1;
    hasCamera = frontCameraId != -1 || backCameraId != -1;
  }

  private final Context context = Application.getContext();
  private final AtomicBoolean isRunning = new AtomicBoolean();
  private final AtomicBoolean isHeartBeating = new AtomicBoolean();
  private final Thread thread;
  private final Handler uiHandler = Application.getHandler();
  private final LinphoneCoreFactory lpCoreFactory = LinphoneCoreFactory.instance();
  private final LinphoneCoreListener linphoneCoreListener;
  private final Preferences preferences = Application.getPreferences();

  private final String lpConfigFile;

  private Handler linphoneHandler;
  private Looper linphoneLooper;
  private Runnable stopAction;

  public LinphoneThread(LinphoneCoreListener coreListener) {
    this.linphoneCoreListener = coreListener;
    // The thread is created once per instance, and a Java Thread can only be started once.
    this.thread = new Thread(this);
    // Linphone config file
    final String path = context.getFilesDir().getAbsolutePath();
    lpConfigFile = path + "/.linphonerc";
  }

  /**
   * Copy a raw resource to a private app file, unless that file already exists
   *
   * @param id   raw resource id
   * @param dest path of the file to create
   */
  private void copyIfNotExist(int id, String dest) {

    // openFileOutput writes into getFilesDir, so the existence check only matches when dest lies
    // in that folder, as lpConfigFile does.
    File lFileToCopy = new File(dest);
    if (!lFileToCopy.exists()) {
      try {
        copyFromPackage(id, lFileToCopy.getName());
      } catch (IOException e) {
        Logger.w(e);
      }
    }
  }

  /**
   * Copy a raw resource into the specified private app file
   *
   * @param id     resource to copy
   * @param target target file name
   */
  private void copyFromPackage(int id, String target) throws IOException {
    FileOutputStream lOutputStream = context.openFileOutput(target, 0);
    InputStream lInputStream = context.getResources().openRawResource(id);
    byte[] buff = new byte[8048];
    int readByte;
    // Only the bytes actually read are written, since the last read usually fills just part of the
    // buffer.
    while ((readByte = lInputStream.read(buff)) != -1) {
      lOutputStream.write(buff, 0, readByte);
    }
    lOutputStream.flush();
    lOutputStream.close();
    lInputStream.close();
  }

  @Override
  public void run() {
    // Prepares this thread's looper, which the Handler built in launchLinphone and Looper.loop
    // below both need.
    Looper.prepare();

    LinphoneCore linphoneCore = createLinphoneCore(context.getString(R.string.app_name));

    // Order matters: settings are applied before the heartbeat starts iterating the core, and the
    // account is registered last.
    initLinphoneCore(linphoneCore);
    launchLinphone(linphoneCore);
    setupRegisterar(linphoneCore);

    // Blocks until stop() or launchLinphone quits the looper; the core is then destroyed on the
    // same thread that created it.
    Looper.loop();
    linphoneCore.destroy();
    Logger.d("Thread %s stopped", Thread.currentThread().getName());
    // stop() writes stopAction from another thread, so it is read under the same lock and handed
    // to the UI handler, which makes the callback run on the main thread.
    synchronized (this) {
      if (null != stopAction) {
        uiHandler.post(stopAction);
      }
    }
  }

  private void launchLinphone(LinphoneCore lpCore) {
    // Set before the heartbeat is posted; if stop() already ran, the looper is quit below, so the
    // posted heartbeat never runs.
    isHeartBeating.set(true);
    Runnable linphoneHeartBeat;
    synchronized (this) {
      linphoneLooper = Looper.myLooper();
      // A stop() that came before the looper was published could not quit it; quit it now.
      if (!isRunning.get()) {
        linphoneLooper.quit();
      }
      // Published under the lock so that stop() sees either no looper or one it can quit.
      linphoneHandler = new Handler(linphoneLooper);
      linphoneHeartBeat = new LinphoneIterateAction(isHeartBeating, lpCore, linphoneHandler);
    }
    linphoneHandler.post(linphoneHeartBeat);
  }

  private LinphoneCore createLinphoneCore(String appName) {
    // Copies the bundled defaults only on first use, so a config file already on disk is kept.
    copyIfNotExist(R.raw.linphonerc, lpConfigFile);

    // Debug
    lpCoreFactory.setDebugMode(preferences.isSipDebugEnabled(), appName + "_Linphone");

    try {
      // The same file serves as both user and factory config; a creation failure becomes an
      // unchecked exception that ends run().
      return lpCoreFactory.createLinphoneCore(linphoneCoreListener, lpConfigFile, lpConfigFile, null, context);
    } catch (LinphoneCoreException e) {
      throw new RuntimeException(e);
    }
  }

  private void initLinphoneCore(LinphoneCore lpCore) {
    EventBus eventBus = EventBus.getDefault();
    // The last sticky rotation posted on the bus sets the initial device rotation; if none has
    // been posted yet, it stays 0.
    DeviceRotationEvent rotationEvent = eventBus.getStickyEvent(DeviceRotationEvent.class);

    int rotation;
    if (rotationEvent == null) {
      rotation = 0;
    } else {
      rotation = rotationEvent.rotationAngle;
    }

    int availableCores = Runtime.getRuntime().availableProcessors();
    LinphoneCore.Transports transports = new LinphoneCore.Transports();
    // UDP and TCP listen on the configured port; TLS, a TCP socket too, on the next one, as SIP's
    // 5060 and 5061.
    transports.udp = preferences.getSipPort();
    transports.tcp = preferences.getSipPort();
    transports.tls = preferences.getSipPort() + 1;
    File certificate = new File(context.getExternalFilesDir("certs"), "sip_certs.pem");

    lpCore.setDeviceRotation(rotation);
    lpCore.setContext(context);

    lpCore.setUserAgent("Android/TPControl", preferences.getVersion());

    lpCore.setRing(null); //No ring will be played during incoming call
    lpCore.setPlayFile(null);

    lpCore.setCpuCount(availableCores);

    lpCore.setSignalingTransportPorts(transports);

    lpCore.setPreferredVideoSizeByName(SipHelper.getSizeName(preferences.getSipVideoSize()));
    // frontCameraId is -1 when the static scan found no front-facing camera.
    lpCore.setVideoDevice(LinphoneThread.frontCameraId);
    lpCore.setNetworkReachable(true);

    lpCore.setMaxCalls(1);
    lpCore.enableAdaptiveRateControl(true);

    //Enable video capture and display
    lpCore.enableVideo(true, true);

    //Cert setup
    if (certificate.exists()) {
      // A root CA is set only when a certificate file is present in the external certs folder.
      lpCore.setRootCA(certificate.getAbsolutePath());
    }

    //Firewall policy setup: ICE, STUN or none
    if (preferences.useSipIce()) {
      lpCore.setFirewallPolicy(LinphoneCore.FirewallPolicy.UseIce);
    } else {
      String stunServer = preferences.getSipStunServer();
      if (TextUtils.isEmpty(stunServer)) {
        lpCore.setFirewallPolicy(LinphoneCore.FirewallPolicy.NoFirewall);
      } else {
        lpCore.setFirewallPolicy(LinphoneCore.FirewallPolicy.UseStun);
        lpCore.setStunServer(stunServer);
      }
    }
    setupVideoCodecs(lpCore);
    setupAudioCodecs(lpCore);
  }

  /**
   * Configure the Registrar
   */
  public void setupRegisterar(LinphoneCore lpCore) {
    String displayName = preferences.getSipDisplayName();
    String userName = preferences.getSipUserName();
    String domain = preferences.getSipDomain();
    String sipProxy = preferences.getSipProxy();
    String password = preferences.getSipPassword();

    // Null values pass through untrimmed. Trimming first means a proxy of only spaces counts as
    // empty below: " " becomes "" and the domain is used.
    if (displayName != null) {
      displayName = displayName.trim();
    }
    if (userName != null) {
      userName = userName.trim();
    }
    if (password != null) {
      password = password.trim();
    }
    if (domain != null) {
      domain = domain.trim();
    }
    if (sipProxy != null) {
      sipProxy = sipProxy.trim();
    }

    // Fall back to the domain when no proxy is set
    sipProxy = TextUtils.isEmpty(sipProxy) ? domain : sipProxy;

    LinphoneAddress.TransportType transportType = SipHelper.getTransport(preferences.getSipTransport());

    // The user address carries name, domain and display name; the proxy address carries only the
    // host, with the transport chosen from preferences.
    LinphoneAddress userAddress = lpCoreFactory.createLinphoneAddress(userName, domain, displayName);
    LinphoneAddress proxyAddress = lpCoreFactory.createLinphoneAddress(null, sipProxy, null);
    proxyAddress.setTransport(transportType);


    LinphoneProxyConfig proxyConfig = getProxyConfig(lpCore, userAddress, proxyAddress);
    String asStringUriOnly = proxyAddress.asStringUriOnly();
    // The credentials are tied to the proxy URI, with no realm.
    LinphoneAuthInfo authInfo = lpCoreFactory.createAuthInfo(userAddress.getUserName(), password, null, asStringUriOnly);

    // Make sure we clear before adding in case there are remaining unused authInfo and proxyConfig
    lpCore.clearAuthInfos();
    // Clearing happens after the new proxy config is built but before it is added, so only the new
    // account can remain configured.
    lpCore.clearProxyConfigs();
    lpCore.addAuthInfo(authInfo);

    setProxyConfig(lpCore, proxyConfig);
  }

  private void setupVideoCodecs(LinphoneCore lpCore) {
    // Only VP8 and H264 follow preferences, and every other video codec is disabled; the mime type
    // is lowercased before lookup.
    for (PayloadType type : lpCore.getVideoCodecs()) {
      switch (SipHelper.getCodecType(type.getMime().toLowerCase())) {
        case 1: // VP8
          enablePayload(lpCore, type, preferences.isVP8Enabled());
          break;
        case 0: // H264
          enablePayload(lpCore, type, preferences.isH264Enabled());
          break;
        default:
          enablePayload(lpCore, type, false);
          break;
      }
    }
  }

  private void setupAudioCodecs(LinphoneCore lpCore) {
    // Each listed audio codec follows its own preference switch; any codec that SipHelper maps to
    // another value is disabled.
    for (PayloadType type : lpCore.getAudioCodecs()) {
      switch (SipHelper.getCodecType(type.getMime().toLowerCase())) {
        case 3: // SPEEX
          enablePayload(lpCore, type, preferences.isSpeexEnabled());
          break;
        case 13: // ILBC
          enablePayload(lpCore, type, preferences.isIlbcEnabled());
          break;
        case 11: // PMCA
          enablePayload(lpCore, type, preferences.isPmcaEnabled());
          break;
        case 10: // PMCU
          enablePayload(lpCore, type, preferences.isPmcuEnabled());
          break;
        case 7: // G722
          enablePayload(lpCore, type, preferences.isG722Enabled());
          break;
        case 12: // GSM
          enablePayload(lpCore, type, preferences.isGsmEnabled());
          break;
        case 4: // OPUS
          enablePayload(lpCore, type, preferences.isOpusEnabled());
          break;
        case 9: // AMR
          enablePayload(lpCore, type, preferences.isAmrEnabled());
          break;
        case 5: // SILK
          enablePayload(lpCore, type, preferences.isSilkEnabled());
          break;
        case 6: // AAC
          enablePayload(lpCore, type, preferences.isAacEnabled());
          break;
        default:
          enablePayload(lpCore, type, false);
          break;
      }
    }
  }

  private void enablePayload(LinphoneCore lpCore, PayloadType type, boolean enable) {
    Logger.d("Codec %s enabled: %s", type.getMime(), enable);
    // A failure is logged and doesn't stop the loops in setupVideoCodecs and setupAudioCodecs from
    // handling the remaining codecs.
    try {
      lpCore.enablePayloadType(type, enable);
    } catch (LinphoneCoreException exception) {
      Logger.w(exception);
    }
  }

  public void setProxyConfig(LinphoneCore lpCore, LinphoneProxyConfig proxyConfig) {
    // When adding fails, the error is logged and a sticky NotifEvent is posted, so subscribers
    // that register later still receive it; the default proxy config is set either way.
    if (proxyConfig != null) {
      try {
        lpCore.addProxyConfig(proxyConfig);
      } catch (LinphoneCoreException exception) {
        Logger.w(exception);
        String message = Application.getContext().getString(R.string.sip_invalid_conf);
        EventBus.getDefault().postSticky(new NotifEvent(message, NotifEvent.NotificationState.ERROR));
      }
    }
    lpCore.setDefaultProxyConfig(proxyConfig);
  }

  private LinphoneProxyConfig getProxyConfig(LinphoneCore lpCore, LinphoneAddress userAddress, LinphoneAddress proxyAddress) {
    // With the outbound proxy option on, the proxy URI doubles as the route; the last argument
    // enables registration.
    boolean sipOutboundProxy = preferences.useSipOutboundProxy();
    String identity = userAddress.asString();
    String proxy = proxyAddress.asStringUriOnly();
    try {
      return lpCore.createProxyConfig(identity, proxy, sipOutboundProxy ? proxy : "", true);
    } catch (LinphoneCoreException exception) {
      throw new RuntimeException(exception);
    }
  }

  public void start() {
    if (isRunning.compareAndSet(false, true)) {
      thread.setName("Linphone thread[" + COUNTER.incrementAndGet() + "]");
      thread.start();
    }
  }

  public void stop(Runnable doOnStop) {
    // Only the call that flips running to stopped stores the callback and quits the looper; the
    // callback then runs on the UI thread after the core is destroyed. When already stopped, the
    // callback runs at once on the caller's thread.
    if (isRunning.compareAndSet(true, false)) {
      synchronized (this) {
        stopAction = doOnStop;
        isHeartBeating.set(false);
        // A null looper means launchLinphone hasn't run yet; that method checks isRunning and
        // quits the looper itself.
        if (linphoneLooper != null) {
          linphoneLooper.quit();
        }
      }
    } else if (doOnStop != null) {
      doOnStop.run();
    }
  }

  public LinphoneThread execute(Runnable action) {
    return executeDelayed(action, 0);
  }

  /**
   * Posting to linphoneHandler makes the action run on the Linphone thread that owns the core.
   * While running but before the handler is published, nothing is posted. Returns this so that
   * calls can be chained.
   */
  public LinphoneThread executeDelayed(Runnable runnable, long delayMillis) {
    if (isRunning.get()) {
      if (linphoneHandler != null) {
        linphoneHandler.postDelayed(runnable, delayMillis);
      }
    } else {
      Logger.w("Ignoring action for linphone, core is not ready yet");
    }
    return this;
  }
}
