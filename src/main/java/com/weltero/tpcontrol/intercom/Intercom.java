/*
 * Runs the intercom audio endpoints on one background worker thread, which starts when the single
 * shared instance is built. Callers stage a peer with setNextIntercomMode and promote it with
 * applyNextIntercomMode. Then change() turns the current mode into pending UDP receive and send
 * ports in an IntercomConfig, while ice() turns them into teardown requests; both then set
 * wakeRequested and notify. On each wake the worker tears down the running UDPServer and
 * UDPSender, builds whichever endpoints the config asks for and refreshes the mode view. Speaker
 * and mic mute and volume are static, loaded from preferences when the worker starts and saved
 * when it exits.
 */
package com.weltero.tpcontrol.intercom;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.utils.Logger;

import java.net.UnknownHostException;

public class Intercom implements Runnable {
	private Thread thread = null;
	private IntercomConfig intercomConfig = new IntercomConfig();
	private IntercomMode currentIntercomMode = new IntercomMode();
	private IntercomMode nextIntercomMode = new IntercomMode();
	private IntercomManager intercomManager = null;
	private boolean wakeRequested = false;
    public static final int SampleRateInHz = 8000;//8 kHz
    /**
     * 172 minus the 12-byte header leaves 160 content bytes; at 8000 samples per second, 20 ms is
     * 160 samples.
     */
    public static final int PACKET_SIZE = 172;//20 msec + 12 bites header
    public static final int PACKET_HEADER_SIZE = 12;
    public static final int PACKET_CONTENT_SIZE = PACKET_SIZE-PACKET_HEADER_SIZE;
    /**
     * IntercomConfig treats only -1 as nothing pending, so a 0 port still reaches
     * createUDPServer/createUDPSender and takes their destroy branch.
     */
    private static final int RESET_PORT = 0;
	private static final String INTERCOM_INF = "INTERCOM_INF";
	private static final String INTERCOM_SPK_MUTE = "SP_MUTE";
	private static final String INTERCOM_MIC_MUTE = "MIC_MUTE";
	private static final String INTERCOM_SPK_VALUE = "SP_VALUE";
	private static final String INTERCOM_MIC_VALUE = "MIC_VALUE";
	/**
	 * Shared across threads without locking: read by the worker at start-up, written by
	 * IntercomManager when a mute channel toggles, and persisted when the worker exits.
	 */
	public static boolean spkMute = false;
	public static boolean micMute = false;
	public static int spkValue = 100;
	public static int micValue = 100;

    private static Intercom instance = null;
	/**
	 * Set by destroy and never reset here, so after teardown getInstance and getModeView stop
	 * creating new objects.
	 */
	public static boolean isDestroyed = false;

    protected Intercom(){
		intercomManager = new IntercomManager();
		intercomConfig.clearAll();
		thread = new Thread(this, "Intercom");
		thread.setPriority(Thread.NORM_PRIORITY);
        Logger.v("Starting intercom thread");
		thread.start();
    }

    /**
     * Only a call with forWork true can create the instance; forWork false, as getRunningMode
     * uses, just reports whether one exists. Returns null once destroy has run.
     */
    public static Intercom getInstance(boolean forWork)
    {
		if (instance == null && !isDestroyed && forWork) {
			synchronized (Intercom.class) {
				if (instance == null) {
					instance = new Intercom();
				}
			}
        }
        return instance;
    }

	public static synchronized void saveInfo(){
		SharedPreferences settings = Application.getContext().getSharedPreferences(INTERCOM_INF, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(INTERCOM_SPK_MUTE, spkMute);
		editor.putInt(INTERCOM_SPK_VALUE, spkValue);
		editor.putBoolean(INTERCOM_MIC_MUTE, micMute);
		editor.putInt(INTERCOM_MIC_VALUE, micValue);
		editor.commit();
	}

	public static synchronized void getInfo(){
		SharedPreferences settings = Application.getContext().getSharedPreferences(INTERCOM_INF, 0);
        micMute = settings.getBoolean(INTERCOM_MIC_MUTE, false);
        spkMute = settings.getBoolean(INTERCOM_SPK_MUTE, false);
		micValue = settings.getInt(INTERCOM_MIC_VALUE, 100);
		spkValue = settings.getInt(INTERCOM_SPK_VALUE, 100);
	}

	public void run(){
		// Saved settings are pushed through the manager before the first wait, so level displays
		// and mute channels are set before any mode is applied.
		getInfo();
		setSpeakerVolume(spkValue, true);
		setMicVolume(micValue, true);
        // Mute channels are toggles; this relies on a fresh manager starting them at 0, so a saved
        // true turns mute on.
        intercomManager.muteChannelsOn(spkMute, micMute);
		while(intercomConfig.isWork()) {
            Logger.v("Intercom: entering waiting state");
			try{
				synchronized (this) {
					// Looping on the flag instead of a bare wait means a notify sent before the
					// worker reached wait is not lost, and spurious wakeups are ignored.
					while (!wakeRequested) {
						wait();
					}
					wakeRequested = false;
				}
			}catch(InterruptedException ex){
                Logger.d(ex.toString());
				break;
			}
            Logger.v("Intercom: leaving waiting state");

            // Every wake tears down both endpoints first, so a mode change that keeps one side
            // still restarts it with the new settings.
            destroyUDPServer();
            destroyUDPSender();

			if (intercomConfig.isCreateUDPServer()) {
				createUDPServer(intercomConfig.getUDPServerPort());
			}
			if (intercomConfig.isCreateUDPSender()) {
				createUDPSender(intercomConfig.getUDPSenderPort());
			}
            showModeView();
		}
		// Cleanup runs on the worker: manager timers are cancelled, settings saved, and clearing
		// instance makes getInstance(false) return null.
		intercomManager.destroy();
		saveInfo();
		instance = null;
	}

    public synchronized void ice()
    {
        Logger.v("Current mode ICE:" + currentIntercomMode.getMode() + " " + currentIntercomMode.isApplied());

        // Marking the mode unapplied lets a later change() apply the same mode again.
        currentIntercomMode.setApplied(false);

		// Both ports become RESET_PORT rather than -1, so the worker's next pass runs the destroy
		// branch for each side.
		intercomConfig.setCreateUDPServer(RESET_PORT);
		intercomConfig.setCreateUDPSender(RESET_PORT);
        destroyUDPSender();
        destroyUDPSender();

		wakeRequested = true;
		notify();
    }

    public synchronized void change()
    {
		// Nothing to do for an unresolved peer or an already applied mode; ice and
		// applyNextIntercomMode clear the applied flag to allow another pass.
		if (!currentIntercomMode.isDefined() || currentIntercomMode.isApplied()){
            Logger.d("No changes to intercom mode");
            return;
        }

		// For AMX_TALK, getTalkPort picks the send port: with tx 5000 and rx 5002, a unicast peer
		// gets 5000 and a multicast peer gets 5002.
		switch (currentIntercomMode.getMode()) {
			case IntercomMode.AMX_LISTEN:
				intercomConfig.setCreateUDPSender(RESET_PORT);
				intercomConfig.setCreateUDPServer(currentIntercomMode.getRx());
				break;
			case IntercomMode.AMX_TALK:
				intercomConfig.setCreateUDPServer(RESET_PORT);
                intercomConfig.setCreateUDPSender(currentIntercomMode.getTalkPort());
				break;
			case IntercomMode.AMX_BOTH:
				intercomConfig.setCreateUDPServer(currentIntercomMode.getRx());
                intercomConfig.setCreateUDPSender(currentIntercomMode.getTalkPort());
				break;
			default:
				return;
		}
		wakeRequested = true;
		notify();
        // Setting applied after notify still happens before the worker acts, because the worker
        // cannot leave wait until this synchronized method releases the lock.
        currentIntercomMode.setApplied(true);
   }

    private UDPServer udpServer;

	/**
	 * Runs on the worker thread. A nonzero port starts a receiver on it for the current peer,
	 * while RESET_PORT only tears down; each path ends with the config slot at -1, so a request is
	 * consumed once.
	 */
	private void createUDPServer(int port){
        Logger.v("createUDPServer: "+ port);
		if(port != RESET_PORT) {
			IntercomMode currentIntercomMode = getCurrentIntercomMode();
            if (currentIntercomMode == null) {
                intercomConfig.clearUDPServer();
                return;
            }
            // With the app in the background and incoming-call notifications on, a notification is
            // posted instead of starting audio, and the mode is marked unapplied so a later
            // change() can start it.
            if (needIncomingCallNotification()) {
                intercomConfig.clearUDPServer();
                currentIntercomMode.setApplied(false);
                return;
            }
			if (udpServer != null && udpServer.destroyedForPort(port)) {
                destroyUDPServer();
            }
            udpServer = new UDPServer(port, currentIntercomMode.getIp());
            udpServer.start();
		} else {
            destroyUDPServer();
        }
		intercomConfig.clearUDPServer();
	}

    private UDPSender udpSender;

	/**
	 * Mirrors createUDPServer for the sending side; the destination is the current peer ip and the
	 * port change() chose.
	 */
	private void createUDPSender(int port){
        Logger.v("createUDPServer: "+ port);
		if(port != RESET_PORT ) {
			IntercomMode currentIntercomMode = getCurrentIntercomMode();
            if (currentIntercomMode == null) {
                intercomConfig.clearUDPSender();
                return;
            }
            if (needIncomingCallNotification()) {
                intercomConfig.clearUDPSender();
                currentIntercomMode.setApplied(false);
                return;
            }
            if (udpSender != null && udpSender.destroyedFor(currentIntercomMode.getIp(), port)) {
                destroyUDPSender();
            }
            udpSender = new UDPSender(currentIntercomMode.getIp(), port);
            udpSender.start();
		} else {
            destroyUDPSender();
        }
		intercomConfig.clearUDPSender();
	}

    /**
     * Synchronized because both the worker and destroy() on the caller's thread release endpoints;
     * nulling the field makes a repeat call do nothing.
     */
    private synchronized void destroyUDPServer()
    {
        if (udpServer != null) {
            udpServer.destroy();
            udpServer = null;
        }
    }

    private synchronized void destroyUDPSender()
    {
        if (udpSender != null) {
            udpSender.destroy();
            udpSender = null;
        }
    }

    /**
     * True only when no activity is active and the incoming-call preference, defaulting to true,
     * is on. The result is set before posting, so a failed post still returns true, but a failure
     * while reading state returns false.
     */
    private boolean needIncomingCallNotification()
    {
        boolean result = false;
        try {
            if(!AppContext.getInstance().isActivityActive())
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
                if(prefs.getBoolean(AppContext.getInstance().getActivity().getResources().getString(R.string.key_incomingcall), true)){
                    result =true;
                    try{
                        StartUPActivity startUPActivity = (StartUPActivity)AppContext.getInstance().getActivity();
                        startUPActivity.makeNotification("Incoming call");
                    }catch(Exception ex){
                        Logger.d(ex.toString());
                    }
                }
            }
        }catch(Exception ex)
        {
            Logger.d(ex.toString());
        }
        return result;
    }

    /**
     * Disabling and latching the clear flag also drops pending ports, so the worker creates
     * nothing on its next pass.
     */
    public synchronized void clear()
    {
        try{
		if (intercomConfig.isEnable()) {
			intercomConfig.setEnable(false);
		}
		intercomConfig.setClear(true);
        } catch (Exception ex) {
            Logger.d(ex.toString());
        }
    }

    /**
     * isDestroyed blocks new instances, clear() removes pending ports and setDestroy makes isWork
     * false, all before the worker is woken, so its final pass builds nothing and the loop exits.
     * Endpoints are also released here, so audio stops without waiting for the worker.
     */
    public void destroy(){
        isDestroyed = true;
		clear();
		intercomConfig.setDestroy();
		synchronized(this) {
			wakeRequested = true;
			notify();
		}
        destroyUDPServer();
        destroyUDPSender();
        if(Bluetooth.isAvailable()){
            Bluetooth.enable(false);
        }
        intercomModeView = null;
		thread = null;
    }

    /**
     * Returns the live object, not a copy; null while the peer ip or a port is unset.
     */
    public synchronized IntercomMode getCurrentIntercomMode(){
			if (currentIntercomMode.isDefined()) {
	            return currentIntercomMode;
			}
        return null;
    }

	/**
	 * Returns whether change() has work. If next is undefined, true only when current is
	 * unapplied. If next differs, it is copied into current (clearing applied), next is cleared,
	 * and the result is true. If next is equal, true only when unapplied, and next stays staged.
	 * E.g. current applied as talk, next the same peer and ports as listen: modes differ, so it
	 * copies and returns true.
	 */
	public synchronized boolean applyNextIntercomMode(){
		boolean reallyChanged = true;
		if(!nextIntercomMode.isDefined()) {
            Logger.v("Intercom: next mode is not defined");
			if(currentIntercomMode == null || currentIntercomMode.isApplied()) {
				reallyChanged = false;
			}
		}else if(!currentIntercomMode.equals(nextIntercomMode)){
            try {
                currentIntercomMode.copyFrom(nextIntercomMode);
            } catch (UnknownHostException e) {
                Logger.w(e.toString());
                // On failure the current and staged modes are left as they were.
                return false;
            }
			nextIntercomMode.clear();
        }else if(currentIntercomMode.isApplied()){
            reallyChanged = false;
        }
		return reallyChanged;
	}

	/**
	 * The ip is set before the mode because setMode downgrades AMX_BOTH to AMX_LISTEN for a
	 * multicast ip and checks whatever ip is stored; an unresolvable ip leaves next undefined.
	 */
	public synchronized void setNextIntercomMode(String ip, int tx, int rx, int mode){
		Logger.v("setNextIntercomMode ip:"+ip+" tx:"+tx+" rx:"+rx+" mode:"+mode);
		nextIntercomMode.setIp(ip);
		nextIntercomMode.setTx(tx);
		nextIntercomMode.setRx(rx);
		nextIntercomMode.setMode(mode);
	}

	/**
	 * With needSay true the value goes through the manager, which clamps it to 0..100 and updates
	 * displays, so 130 becomes 100; false takes the value as given, so the manager can call this
	 * without coming back to itself.
	 */
	public void setSpeakerVolume(int value, boolean needSay) {
        try {
            int realVal = value;
            if(needSay){
                realVal = getManager().setLevelSound(value);
            }
            spkValue = realVal;
            if (udpServer != null) {
                udpServer.setVolume(realVal);
            }
        }catch (Exception ex){
            Logger.d(ex.toString());
        }
	}

    public void setMicVolume(int value, boolean needSay) {
        int realVal =  value;
        if(needSay){
            realVal = getManager().setLevelMic(value);
        }
        // The sender volume is static, so it is set even while no sender is running.
        UDPSender.setVolume(realVal);
    }

    public IntercomManager getManager(){
        return intercomManager;
    }

    private static IntercomModeView intercomModeView = null;

    /**
     * Lazily builds one view with the application context; after destroy it returns null because
     * the view is dropped and creation is blocked.
     */
    public static IntercomModeView getModeView(){
		if (intercomModeView == null && !isDestroyed) {
			synchronized (Intercom.class) {
				if (intercomModeView == null) {
					intercomModeView = new IntercomModeView(Application.getContext());
				}
			}
        }
        return intercomModeView;
    }

    /**
     * Returns -1 when there is no instance or nothing is running, 0 for receiver only, 1 for
     * sender only and 2 for both, the same values as AMX_LISTEN, AMX_TALK and AMX_BOTH.
     * getInstance(false) means asking never starts the intercom.
     */
    public static int getRunningMode()
    {
        int mode = -1;

        Intercom intercom = Intercom.getInstance(false);
        if (intercom == null) {
            return mode;
        }
        UDPServer udpServer = intercom.udpServer;

        if (udpServer != null && intercom.udpServer.isRunning()) {
            mode = 0;
        }

        UDPSender udpSender = intercom.udpSender;
        if (udpSender != null && intercom.udpSender.isRunning()) {
            // A sender alone gives 1; if the receiver was already counted as 0, the result becomes
            // 2.
            mode = (mode == 0) ? 2 : 1;
        }
        return mode;
    }

    public static void showModeView()
    {
        IntercomModeView intercomModeView = Intercom.getModeView();
        if (intercomModeView != null) {
            intercomModeView.showOrHide();
        }
    }

}
