/*
 * Drives the master connection through a two-phase licence flow and, once licensed, forwards
 * master traffic to the player's managers. In SEEK_SL a failed authorization requests a licence
 * archive, which is checked against the master MAC from onMasterInfoArrived and then leads to tp4
 * file info or a reconnect; onDisconnected decides whether the next connection runs in CONNECT_NI.
 * Only in CONNECT_NI are channel, level, time, command and LED events passed on. Connection status
 * is mirrored on a port-0 channel and level and on the profiles fragment's visibility, and events
 * arrive only after start registers this listener.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.nl.NLConnection;
import com.weltero.tpcontrol.net.nl.NLConnectionListener;
import com.weltero.tpcontrol.net.nl.NLProtocolConstants;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.IOUtils;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;
import com.weltero.tpcontrol.view.profiles.ProfilesFragment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenceManager implements UIDependantManager, NLConnectionListener, PortCodeConstants, TasksFragment.CancelCallback {
    /**
     * Values written to the port-0 status level; a port-0 level is never sent to the master and is
     * skipped by LevelManager.resetNlManagedValues, so each change here is set explicitly.
     */
    private static final int CONNECTION_LEVEL_DISCONNECT = 0;
    private static final int CONNECTION_LEVEL_BLINK_ON = 1;
    private static final int CONNECTION_LEVEL_BLINK_OFF = 2;
    private static final int CONNECTION_LEVEL_ENCRYPTION_BLINK_ON = 5;
    private static final int CONNECTION_LEVEL_ENCRYPTION_BLINK_OFF = 6;
    /**
     * Keys read from the decoded profile.bin entry of the licence archive.
     */
    private static final String MAC_KEY = "mac";
    private static final String DEV_ID_KEY = "devId";
    private static final String TABLE_KEY = "signature";

    /**
     * Requested in SEEK_SL; a received file whose name ends with this is treated as the licence
     * archive.
     */
    private static final String SYSTEM_LICENSE_FILE_NAME = "system_license.tpc";
    /**
     * The system project file; its remote mod time and size decide whether a cached local copy is
     * reused.
     */
    public static final String SYSTEM_TP4_FILE_NAME = "system_license.tp4";

    /**
     * Port 0, code 1 for the channel and port 0, code 8 for the level.
     */
    private static final Integer CHANNEL_CODE_CONNECTION_STATUS_KEY = ModelsHelper.createPortCode((short) 0, (short) 1);
    private static final Integer LEVEL_CODE_CONNECTION_STATUS_KEY = ModelsHelper.createPortCode((short) 0, (short) 8);

    /**
     * Guards start and stop so the connection listener is registered and removed at most once per
     * start/stop pair.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean();

    private final TasksFragment tasksFragment;
    private final Preferences preferences;
    private final NLConnection nlConnection;
    private final ChannelManager channelManager;
    private final Tp4Player tp4Player;

    /**
     * Obtained once from the level map; it stays the object this manager writes even if
     * LevelManager.stop later clears the map.
     */
    private final LevelManager.LevelInfo connectionLevelInfo;
    private ProfilesFragment profilesFragment;

    /**
     * SEEK_SL ignores master traffic; CONNECT_NI authorizes with true and forwards events.
     */
    private State state = State.SEEK_SL;

    /**
     * Set by onMasterInfoArrived and cleared on disconnect; a licence archive is accepted only if
     * its mac entry matches it ignoring case.
     */
    private String masterMac;
    /**
     * Remote modification time from onFileInfoReceived, stored against the downloaded tp4 file in
     * onFileReceived so the next comparison can match.
     */
    private long sysLicModTime;
    /**
     * Set by resetState so that one good SEEK_SL disconnect stays in SEEK_SL instead of advancing.
     */
    private boolean isReset;
    private boolean hasValidSL;
    private boolean hasValidRTL;
    /**
     * Starts true, so attachUi first hides the profiles fragment and the first disconnect counts
     * as a change that shows it.
     */
    private boolean isConnected = true;

    public LicenceManager(Tp4Player tp4Player) {
        this.tasksFragment = Application.getTasksFragment();
        this.preferences = Application.getPreferences();
        this.tp4Player = tp4Player;
        this.nlConnection = tp4Player.netLinxManager.nlConnection;
        this.channelManager = tp4Player.channelManager;
        this.connectionLevelInfo = tp4Player.levelManager.getLevelInfo(LEVEL_CODE_CONNECTION_STATUS_KEY);
    }

    private boolean isGood() {
        return isGood(Lic.create());
    }

    /**
     * A status is usable when it has a name and a non-negative indicator; a named status with a
     * negative indicator is the case that shows the byod_expired toast in checkSystemLicence.
     */
    private boolean isGood(Lic status) {
        return !TextUtils.isEmpty(status.name) && status.indicator >= 0;
    }

    private enum State {
        SEEK_SL, CONNECT_NI
    }

    /**
     * Runs when the licence archive arrives. Both archive entries and the decoded devId, mac and
     * signature must be present and mac must match masterMac for Lic.setup to run; otherwise
     * hasValidSL is false. The archive is deleted either way. A valid SL requests tp4 file info,
     * only a valid RT reconnects momentarily, and neither reconnects normally.
     */
    private void checkSystemLicence(String filePath) {
        File sysLicense = new File(filePath);

        HashMap<String, byte[]> zipContent = IOUtils.getZipContent(sysLicense);

        String devId = null;
        String mac = null;
        String table = null;
        byte[] metadata;

        byte[] profile = zipContent.get("profile.bin");
        metadata = zipContent.get("metadata.mf");

        if (profile != null) {
            String decodedProfile = Bar.decodeDes(new String(profile));
            HashMap<String, String> profileMap = parseProfile(decodedProfile);
            devId = profileMap.get(DEV_ID_KEY);
            mac = profileMap.get(MAC_KEY);
            table = profileMap.get(TABLE_KEY);
        }

        Lic.clean();
        hasValidRTL = isGood(Lic.createRt());

        if (mac != null && mac.equalsIgnoreCase(masterMac) && devId != null && table != null && metadata != null) {
            Lic.setup(table, devId, metadata);
            Lic status = Lic.createSl();
            hasValidSL = isGood(status);

            // Separates a named status with a negative indicator, which shows an informational
            // toast, from one with no name, which gives no message.
            if (!hasValidSL && !TextUtils.isEmpty(status.name) && status.indicator < 0) {
                String stringMessage = Application.getContext().getString(R.string.byod_expired, status.name);
                ToastMaker.construct(stringMessage, ToastMaker.ToastType.INFORMATION, 1).show();
            }
        } else {
            hasValidSL = false;
        }

        boolean delete = sysLicense.delete();
        Logger.v("License deleted: %s", delete);
        Logger.v("License SL: %s", hasValidSL);
        Logger.v("License RT: %s", hasValidRTL);

        if (hasValidRTL || hasValidSL) {
            tasksFragment.hideHelp();
        }
        if (hasValidSL) {
            nlConnection.requestFileInfo(SYSTEM_TP4_FILE_NAME);
        } else if (hasValidRTL) {
            nlConnection.reconnectMomentary();
        } else {
            nlConnection.reconnect();
        }

        if (profilesFragment != null) {
            profilesFragment.notifyProfilesChanged();
        }
    }

    /**
     * Collects each key element followed by a string element into the map; a pair with characters
     * outside the pattern's class is not matched, a later duplicate key overwrites an earlier one,
     * and null input gives an empty map.
     */
    private HashMap<String, String> parseProfile(String profile) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (profile != null) {
            Pattern pattern = Pattern.compile("<key>([\\w+-=]*)</key>\\s*<string>([\\w+-=]*)</string>\\s*");
            Matcher matcher = pattern.matcher(profile);
            while (matcher.find()) {
                int count = matcher.groupCount();
                if (count >= 2) {
                    result.put(matcher.group(1), matcher.group(2));
                }
            }
        }
        return result;
    }

    /**
     * Only an actual change updates the profiles view, so repeated calls with the same state do
     * nothing.
     */
    private void fireConnectedEvent(boolean connected) {
        if (isConnected != connected) {
            isConnected = connected;
            updateProfilesView();
        }
    }

    /**
     * Shown while disconnected and hidden while connected; does nothing without an attached
     * fragment.
     */
    private void updateProfilesView() {
        if (profilesFragment != null) {
            if (isConnected) {
                profilesFragment.hide();
            } else {
                profilesFragment.show();
            }
        }
    }

    @Override
    public void start(Context context) {
        // compareAndSet keeps a second start from registering again.
        if (isRunning.compareAndSet(false, true)) {
            nlConnection.setConnectionListener(this);
        }
    }

    @Override
    public void attachUi(Tp4Layout layout, MainActivity activity) {
        // Looked up from the activity on each attach; updateProfilesView then applies the current
        // connection state to it.
        this.profilesFragment = (ProfilesFragment) activity.getFragmentManager().findFragmentById(R.id.profiles);
        updateProfilesView();
    }

    @Override
    public void detachUi() {
        this.profilesFragment = null;
    }

    @Override
    public void stop() {
        if (isRunning.compareAndSet(true, false)) {
            nlConnection.removeConnectionListener();
        }
    }

    @Override
    public void onConnected() {
        Logger.d("State %s", state);
        nlConnection.authorize(state != State.SEEK_SL);
    }

    @Override
    public void onAuthorized(boolean statusNetLinx) {
        // On success the project configuration is sent first, then the battery manager gets
        // onDocked(0), the status channel and level are set, and finally the profiles fragment is
        // hidden.
        if (statusNetLinx) {
            Logger.d("Sending config");
            nlConnection.sendConfigOf(tp4Player.tp4Project);
            tp4Player.batteryInfoManager.onDocked(0);
            channelManager.setChannel(CHANNEL_CODE_CONNECTION_STATUS_KEY, true);
            connectionLevelInfo.setValue(CONNECTION_LEVEL_BLINK_OFF);
            fireConnectedEvent(true);
        } else {
            // Otherwise the licence archive is requested into the current profile's sysLicDir,
            // which onMasterInfoArrived set to the master MAC.
            Logger.d("Requesting licence file");
            Profile profile = preferences.getCurrentProfile();
            String sysLicenceDir = profile.sysLicDir;
            nlConnection.requestFile(SYSTEM_LICENSE_FILE_NAME, sysLicenceDir);
        }
    }

    @Override
    public void onDisconnected() {
        // Master-driven channels and levels are reset; the level reset skips port-0 keys, so the
        // status channel and level are written explicitly below.
        masterMac = null;
        tp4Player.touchProcessor.setSKTport(0);
        tp4Player.levelManager.resetNlManagedValues();
        tp4Player.channelManager.resetNlManagedValues();
        channelManager.setChannel(CHANNEL_CODE_CONNECTION_STATUS_KEY, false);
        connectionLevelInfo.setValue(CONNECTION_LEVEL_DISCONNECT);

        // Example: a SEEK_SL session that leaves a good licence moves to CONNECT_NI, so the next
        // connection authorizes with true; ending a CONNECT_NI session cleans Lic, shows help if
        // isGood fails, and returns to SEEK_SL. With isReset set, the first good SEEK_SL
        // disconnect only clears the flag.
        switch (state) {
            case SEEK_SL:
                if (isGood()) {
                    if (isReset) {
                        isReset = false;
                    } else {
                        state = State.CONNECT_NI;
                    }
                } else {
                    Lic.clean();
                }
                break;
            case CONNECT_NI:
                Lic.clean();
                if (!isGood()) {
                    tasksFragment.showHelp();
                }
                state = State.SEEK_SL;
                break;
        }

        // The flags are cleared after the state switch so each new connection revalidates its
        // licences.
        fireConnectedEvent(false);
        hasValidSL = false;
        hasValidRTL = false;
    }

    @Override
    public void onConnectionAborted(IOException reason) {
        Profile profile = preferences.getCurrentProfile();
        // Clears the current profile's licence directory, which was set to the master MAC.
        preferences.setSysLicDir(profile.id, null);
        if (profilesFragment != null) {
            profilesFragment.notifyProfilesChanged();
        }
    }

    @Override
    public void onLedStatus(boolean on, boolean encryption) {
        // LED blinking is shown only in CONNECT_NI, with separate values when encryption is on.
        if (state != State.SEEK_SL) {
            if (encryption) {
                connectionLevelInfo.setValue(on ? CONNECTION_LEVEL_ENCRYPTION_BLINK_ON : CONNECTION_LEVEL_ENCRYPTION_BLINK_OFF);
            } else {
                connectionLevelInfo.setValue(on ? CONNECTION_LEVEL_BLINK_ON : CONNECTION_LEVEL_BLINK_OFF);
            }
        }
    }

    @Override
    public void onChannelChange(Integer portCode, boolean on) {
        // This and the following master events are ignored during SEEK_SL.
        if (state != State.SEEK_SL) {
            tp4Player.channelManager.setChannel(portCode, on);
        }
    }

    @Override
    public void onLevelChange(Integer portCode, int level) {
        if (state != State.SEEK_SL) {
            // setValueFromMaster notifies listeners without sending the value back.
            tp4Player.levelManager.getLevelInfo(portCode).setValueFromMaster(level);
        }
    }

    @Override
    public void onTimeArrived(int month, int day, int year, int hour, int minute, int second, int timeOfWeek) {
        if (state != State.SEEK_SL) {
            tp4Player.clockManager.setTime(month, day, year, hour, minute, second, timeOfWeek);
        }
    }

    @Override
    public void onCommandArrived(String command, short port) {
        if (state != State.SEEK_SL) {
            tp4Player.commandExecutor.processCommand(command, port);
        }
    }

    @Override
    public void onFileReceived(String fileName) {
        Logger.d("File received %s", fileName);
        // Dispatch is by file-name suffix, so a full path still matches.
        if (fileName.endsWith(SYSTEM_LICENSE_FILE_NAME)) {
            checkSystemLicence(fileName);
        } else if (fileName.endsWith(SYSTEM_TP4_FILE_NAME)) {
            File tp4File = new File(fileName);
            // Records the mod time captured by onFileInfoReceived against this file's path, then
            // marks the profile to use the system tp4 and unpacks it into the profile's sysLicDir.
            preferences.setSlFileModTime(tp4File.getAbsolutePath(), sysLicModTime);
            Profile profile = preferences.getCurrentProfile();
            preferences.setUseSysTp4File(profile.id, true);
            tasksFragment.unpackTp4(tp4File, profile.sysLicDir);
        }
    }

    @Override
    public void onFileTransferProgress(String fileName, int progress) {
        // Only the tp4 transfer reports progress.
        if (fileName.endsWith(SYSTEM_TP4_FILE_NAME) && tasksFragment != null) {
            tasksFragment.postLicenceProgress(progress);
        }
    }

    @Override
    public void onFileTransferFail(String filePath, NLProtocolConstants.FileNakReason reason) {
        // Each failure path picks its reconnect and then loads the current project. A tp4 failure
        // also clears the profile's sysLicDir and the cancel callback; a licence failure falls
        // back to the RT check and reconnects momentarily only if it passes.
        Logger.w("File transfer fail %s, reason: %s", filePath, reason);
        if (filePath.endsWith(SYSTEM_TP4_FILE_NAME)) {
            Profile profile = preferences.getCurrentProfile();
            preferences.setSysLicDir(profile.id, null);
            tasksFragment.setCancelCallback(null);
            nlConnection.reconnectMomentary();
        } else if (filePath.endsWith(SYSTEM_LICENSE_FILE_NAME)) {
            Lic.clean();
            hasValidRTL = isGood(Lic.createRt());
            if (hasValidRTL) {
                nlConnection.reconnectMomentary();
            } else {
                nlConnection.reconnect();
            }
        } else {
            nlConnection.reconnect();
        }

        tasksFragment.loadActualTp4();
    }

    @Override
    public void onFileInfoReceived(String filePath, boolean exists, Date modTime, int size) {
        Profile profile = preferences.getCurrentProfile();
        String sysLicDir = profile.sysLicDir;

        if (filePath.endsWith(SYSTEM_TP4_FILE_NAME)) {
            File sysFilesFolder = new File(Application.getTp4FilesDir(), sysLicDir);
            File localTp4File = new File(sysFilesFolder, SYSTEM_TP4_FILE_NAME);
            boolean localFileExists = localTp4File.exists();
            long localSlFileTime = preferences.getSlFileModTime(localTp4File.getAbsolutePath());
            long localFileSize = localTp4File.length();

            if (exists) {
                Logger.v("NI mod time: %s, local mod time: %s", modTime, new Date(localSlFileTime));
                Logger.v("NI == Local: %s", modTime.getTime() == localSlFileTime);
                sysLicModTime = modTime.getTime();
                // Reuse needs the local file to exist, its recorded mod time to equal the remote
                // one and its length to equal the remote size. Example: equal mod times but 1000
                // local bytes against 1200 remote bytes start a download with this object as
                // cancel callback.
                if (localFileExists && sysLicModTime == localSlFileTime && size == localFileSize) {
                    tasksFragment.loadActualTp4();
                    nlConnection.reconnectMomentary();
                } else {
                    Logger.d("Requesting sys lic tp4");
                    tasksFragment.downloadLicenceFile();
                    tasksFragment.setCancelCallback(this);
                    nlConnection.requestFile(SYSTEM_TP4_FILE_NAME, sysLicDir);
                }
            } else {
                Logger.d("No need to update sys lic file, reconnecting");
                nlConnection.reconnectMomentary();
            }
        } else {
            // Info for any other file only clears the cancel callback.
            tasksFragment.setCancelCallback(null);
        }
    }

    @Override
    public void onMasterInfoArrived(String deviceMac) {
        // The MAC also becomes the profile's licence directory, used by later file requests.
        this.masterMac = deviceMac;
        Profile profile = preferences.getCurrentProfile();
        preferences.setSysLicDir(profile.id, deviceMac);

        // Panel info is refreshed only once licensed.
        if (state != State.SEEK_SL) {
            tp4Player.panelInfoManager.updateInfo();
        }
    }

    @Override
    public void onCancel() {
        // Called by TasksFragment while the tp4 download started in onFileInfoReceived is running.
        nlConnection.cancelTransfer();
    }

    public void resetState() {
        // Takes effect at the next disconnect: the state restarts at SEEK_SL, and a good licence
        // found then does not advance it.
        isReset = true;
        state = State.SEEK_SL;
    }
}
