/*
 * Turns a TPCCMD argument string from the master into either a TPCloud PIN dialog action or a
 * batch of settings changes and internal commands. parseEvent stores the trimmed argument as ARG1,
 * and handleEvent reads it back. Strings starting with tpcloudpin go to the PIN dialog manager;
 * anything else is split into key,value pairs in mParams, an ordered map that applySettings
 * consumes right away. applySettings maps each key to a preference key through getKeyByParamName,
 * checks some values and saves the result through CurrentPreferences. Keys that have no value and
 * no mapping are passed to checkInternalCommand. mParams is replaced on every settings command, so
 * applySettings must run right after it is filled.
 */
package com.weltero.tpcontrol.command;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.c2dm.C2DMHandler;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.preference.Preferences;
import com.weltero.tpcontrol.preference.Profile;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.verifydevice.VerifyDeviceManager;
import com.weltero.tpcontrol.view.TPCloudPinDialogManager;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command handler for TPCCMD command. Applies settings and runs internal
 * commands received from the master.
 * 
 */
public class TPCCMDCommandHandler extends AbstractCommandHandler {

    // Settings keys which need extra validation of the received values.
    private static final String SCREEN_RESIZE_KEY 		= "resizeTP4Mode";
    private static final String INACTIVITY_TIME_KEY 	= "inactivityTime";
    private static final String BEEP_LEVEL_KEY 			= "volumeLevelForSystemSound";
    /**
     * Compared with the lowercased command, so the prefix matches in any case, e.g.
     * "TPCloudPin,1234".
     */
    private static final String TPCLOUD_PIN_COMMAND_START = "tpcloudpin";

    /**
     * Listed in tpcCommands as a valueless command; checkInternalCommand answers it by sending a
     * DeviceInfo- string back to the master.
     */
    private static final String QUERY_DEVICE_INFO       = "queryDeviceInfo";

    /**
     * Internal commands without value, checked in checkInternalCommand.
     */
    ArrayList<String> tpcCommands = new ArrayList<String>(   Arrays.asList("restoreallsettings",
    																	   "clearuserpages",
    																	   "downloaddemo",
    																	   "reprocesstp4",
    																	   "verify",
    																	   "update",
                                                                                QUERY_DEVICE_INFO)) 
    {
        private static final long serialVersionUID = 1L;

        //case insensitive search of command in set
        @Override
        public boolean contains(Object o) {
            // A non-String argument fails the cast and is only logged, which leaves cmd null so
            // the method returns false instead of throwing.
            String cmd = null;
            
            try {
                cmd = (String) o;
            } catch (Exception e) {
                Logger.d(e.toString());
            }

            if (cmd != null) {
                Iterator<String> it = iterator();

                while (it.hasNext()) {
                    String tmp = it.next();

                    // A linear case-insensitive scan, so "ReprocessTP4" from the master matches
                    // the stored "reprocesstp4", which ArrayList's equals-based contains would
                    // miss.
                    if (tmp.equalsIgnoreCase(cmd)) {
                        return true;
                    }
                }
            }

            return false;
        }
    };

    // Map which containg all command keys and their values.
    private Map<String, String> mParams;

    @Override
    public Event createEvent(Object... params) {
        //NOT USED!!
        return null;
    }

    @Override
    public void parseEvent(Event event, String eventParams) {
        // The whole trimmed argument is kept as one string and is only split into commands in
        // handleEvent; a null argument stores nothing under ARG1.
        if (eventParams != null) {
            // Put full argument string.
            event.getParams().put("ARG1", eventParams.trim());
        }
    }

    @Override
    public void handleEvent(Event event, XMLElement currentXMLElement) {
        // not used here. it's CMD command.
    }

    @Override
    public void handleEvent(Event event, Object... params) {
        try {
            // Extract the command.
            String command = ((String) event.getParams().get("ARG1")).trim();

            // "tpcloudpin" alone opens an empty dialog if none is showing. "tpcloudpin,1234" feeds
            // 1234 into a dialog that is already open, or else opens a new one that is already
            // filled in and started. Three or more comma parts match neither branch, so nothing
            // happens.
            if (command.toLowerCase().startsWith(TPCLOUD_PIN_COMMAND_START)) {
                String[] commands = command.split(",");
                TPCloudPinDialogManager pinDialogManager = TPCloudPinDialogManager
                        .getInstance();

                if (pinDialogManager == null) {
                    return;
                }

                if (commands.length == 1) {
                    if (!pinDialogManager.isShowing()) {
                        pinDialogManager.showDialog("", false, false);
                    }
                } else if (commands.length == 2) {
                    String pin = commands[1];

                    // While a shown dialog is still processing a PIN, a newly received PIN is
                    // dropped and the running process is not restarted.
                    if (pinDialogManager.isShowing() && pinDialogManager.isProcessRunning()) {
                        return;
                    } else if (pinDialogManager.isShowing()) {
                        pinDialogManager.setPINAndStartProcess(pin);
                    } else {
                        pinDialogManager.showDialog(pin, true, true);
                    }
                }
            } else {
                // init temp parameter map
                mParams = new LinkedHashMap<String, String>();

                // separate received command key,value pairs
                String[] mComandArray = command.split(";");

                for (String str : mComandArray) {
                    String key = str.split(",")[0].trim();
                    String data = null;

                    if (str.split(",").length > 1) {
                        data = str.split(",")[1].trim();
                    }

                    mParams.put(key, data);
                }

                // apply settings what comes from master
                applySettings();
            }
        } catch (Exception e) {
            // Any failure, such as a missing ARG1 or an activity of another type, is only logged,
            // and the rest of the command is dropped.
            Logger.d(e);
        }
    }
    
    //check singular commands like verifyDevice, gather update, etc
    private boolean checkInternalCommand(String command) {
        // Runs a valueless command from tpcCommands and tells whether it was handled. A name
        // missing from the list returns false without any action; the list is searched through the
        // overridden case-insensitive contains.
        boolean isInternalCmd = false;
        
        if (tpcCommands.contains(command)) {
            StartUPActivity activity = (StartUPActivity) AppContext.getInstance().getActivity();
            TPCloudPinDialogManager pinDialogManager = TPCloudPinDialogManager
                    .getInstance();

            // While the PIN dialog is on screen, every listed command is swallowed and reported as
            // handled, so none of them runs behind the dialog.
            if (pinDialogManager != null && pinDialogManager.isShowing()) {
                // blocking if TPCc pin request dialog is populated on the screen
                return true;
            }

            if (command.equalsIgnoreCase("verify")) {
                VerifyDeviceManager.getInstance().verifyDevice();
                isInternalCmd = true;
            } else if (command.equalsIgnoreCase("RestoreAllSettings")) {
                // RestoreAllSettings runs in this order: restore the activity settings, reload
                // CurrentPreferences, broadcast CHANGE_SETTINGS with no extras, then refresh the
                // preference screen.
                Intent prefResetBroadcast = new Intent();
                prefResetBroadcast.setAction("com.weltero.tpcontrol.action.CHANGE_SETTINGS");

                Preferences prefs = (Preferences) AppContext.getInstance().getAppPreferences();

                activity.restoreSettings(0);
                
                AppContext.getInstance().setCurrentPreferences();

                activity.sendBroadcast(prefResetBroadcast);

                prefs.restorePreferences();
                isInternalCmd = true;
            } else if (command.equalsIgnoreCase("ClearUserPages")) {
                // ClearUserPages, DownloadDemo and ReprocessTP4 share a single broadcast; they are
                // told apart only by the option 1, 2 or 3 passed to tp4FileOptions.
                tp4FileOptions(1);
                isInternalCmd = true;
            } else if (command.equalsIgnoreCase("DownloadDemo")) {
                tp4FileOptions(2);
                isInternalCmd = true;
            } else if (command.equalsIgnoreCase("ReprocessTP4")) {
                tp4FileOptions(3);
                isInternalCmd = true;
            } else if (command.equalsIgnoreCase(QUERY_DEVICE_INFO)) {
                // Gathers the push registration id, the udid and the license device id. Any of
                // them may be null, and the udid and device id stay null when AppContext is
                // missing; null or empty fields are left out of the reply.
                String registrationId = C2DMHandler.getPushRegistrationId();
                String udid = null;
                String deviceId = null;

                AppContext appContext = AppContext.getInstance();

                if (appContext != null) {
                    CurrentPreferences currentPreferences = appContext
                            .getCurrentPreferences();

                    if (currentPreferences != null) {
                        deviceId = currentPreferences.getLicenseDevId();
                    }
                    udid = StartUPActivity.getUdid(appContext.getContext());
                }

                String deviceInfo = constructDeviceInfoString(udid,
                        registrationId, deviceId);
                // The reply is sent to the master through the NetLinx network manager as a string
                // package built by its package factory.
                NetLinxNetworkManager.getInstance().sendPackage(
                        NetLinxNetworkManager.getInstance().getPackageFactory()
                                .createString((short) 1, deviceInfo));
            }

        }
        return isInternalCmd;
    }

    /**
     * Writes name,value; for each non-empty field in the order TPCDeviceID, udid, push_token, then
     * adds the prefix. Example: devId 42 and udid abc with no token give
     * "DeviceInfo-TPCDeviceID,42;udid,abc;".
     */
    private String constructDeviceInfoString(String udid, String pushToken, String devId) {
        StringBuilder deviceInfo = new StringBuilder();
        
        if (!TextUtils.isEmpty(devId)) {
            deviceInfo.append("TPCDeviceID").append(',').append(devId).append(';');
        }
        
        if (!TextUtils.isEmpty(udid)) {
            deviceInfo.append("udid").append(',').append(udid).append(';');
        }

        if (!TextUtils.isEmpty(pushToken)) {
            deviceInfo.append("push_token").append(',').append(pushToken)
                    .append(';');
        }

        // With all three fields empty the result is "DeviceInfo-;". The prefix is inserted after
        // this check, so the check sees only the field text.
        if (deviceInfo.length() == 0) {
            deviceInfo.append(';');
        }

        deviceInfo.insert(0, "DeviceInfo-");
        
        return deviceInfo.toString();
    }

    /**
     * Broadcast with the TP4 file option to apply.
     * 
     * @param option
     */
    private void tp4FileOptions(int option) {
        // Any failure, such as a missing activity, is logged, and the option is then not
        // broadcast.
        try {
            Intent prefResetBroadcast = new Intent();
            prefResetBroadcast.setAction("com.weltero.tpcontrol.action.CHANGE_SETTINGS");
            StartUPActivity activity = (StartUPActivity) AppContext.getInstance().getActivity();
            String keyTp4FileOptions = activity.getResources().getString(R.string.key_tp4_file_options);
            // The extra's key is read from the key_tp4_file_options string resource, so the
            // receiver has to look the option up under that same resource string.
            prefResetBroadcast.putExtra(keyTp4FileOptions, option);
            activity.sendBroadcast(prefResetBroadcast);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }
    
    /**
     * Apply settings changes what comes from master.
     */
    private void applySettings() {
        // Builds benchMap, which maps preference keys to values, from mParams. It then rewrites a
        // few composite keys, saves the map through CurrentPreferences, and refreshes the activity
        // and the preferences only when setSettings returns true.
        CurrentPreferences mCurrentPreferences = AppContext.getInstance().getCurrentPreferences();
        StartUPActivity activity = (StartUPActivity) AppContext.getInstance().getActivity();
        
        // temp map for need command keys/values
        Map<String, Object> benchMap = new HashMap<String, Object>();
        Resources resources = AppContext.getInstance().getActivity().getResources();
        // Profile 1 is used when the command does not start with a profile number.
        int profileNumber = 1;
        
        // check profile name and if exists save for apply
        Map.Entry<String, String> firstEntry = mParams.entrySet().iterator().next();
        
        // A leading bare digit from 1 to 5 with no value selects the profile for every later key
        // and is removed so it is not run as a command; e.g. "3;ProfileApply" applies profile 3. A
        // bare 0 or 6 stays in the map and is looked up like any other key.
        if (firstEntry != null && firstEntry.getValue() == null 
                && firstEntry.getKey().matches("^[1-5]$")) {
            profileNumber = Integer.valueOf(firstEntry.getKey());
            mParams.remove(firstEntry.getKey());
        }

        for (Map.Entry<String, String> entry : mParams.entrySet()) {

            String key = entry.getKey();
            String data = entry.getValue();

            // seek and change every entry to key from miscellaneous
            // preferences class by param number
            String entryName = getKeyByParamName(key, profileNumber);
            // validation and checking received value and forming result map
            // every valid value with found key
            if (data != null) {
                // there is command what expects value
                if (entryName == null) {
                    // not valid command
                    continue;
                } else if (entryName.equalsIgnoreCase(INACTIVITY_TIME_KEY)) {
                    // For inactivityTime, "never" becomes 0, and any value not found in the
                    // pref_inactivity_page_flip_time_values array is skipped.
                    if (data.equalsIgnoreCase("never")) {
                        data = "0";
                    }

                    ArrayList<String> values = new ArrayList(
                            Arrays.asList(resources
                                    .getStringArray(R.array.pref_inactivity_page_flip_time_values)));

                    if (!values.contains(data.trim())) {
                        continue;
                    }
                } else if (entryName.equalsIgnoreCase(SCREEN_RESIZE_KEY)) {
                    // ScreenResize words become stored numbers, matched in any case: None 0, Scale
                    // 1, Stretch 2. Any other word drops the key.
                    if (data.equalsIgnoreCase("None")) {
                        data = "0";
                    } else if (data.equalsIgnoreCase("Scale")) {
                        data = "1";
                    } else if (data.equalsIgnoreCase("Stretch")) {
                        data = "2";
                    } else {
                        // not valid command
                        continue;
                    }
                } else if (key.equalsIgnoreCase("LockOutPin")
                        && !TextUtils.isDigitsOnly(data)) {
                    // not valid lockout pin
                    continue;
                }
                // Values for all other mapped keys are stored as received, without range or type
                // checks; a LockOutPin that reaches this point is digits only.
                benchMap.put(entryName, data);
            } else {
                // A key with no value and no mapping is tried as an internal command only when
                // profileNumber is 1, i.e. with no prefix or a prefix of 1. Under any other
                // profile such commands are skipped.
                if (entryName == null) {
                    // unknown root command. Check it also
                    if (profileNumber == 1) {
                        checkInternalCommand(key);
                    }
                    continue;
                } else if (entryName.equalsIgnoreCase("profileapply")) {
                    // Valueless mapped keys get their data here. ProfileApply and QueryProfile
                    // store the profile number, e.g. "3" after a 3 prefix; TTSClearCache stores
                    // "true" and update stores an empty string. Any other valueless mapped key is
                    // stored with a null value.
                    data = String.valueOf(profileNumber);
                } else if (entryName.equalsIgnoreCase("QueryProfile")) {
                    data = String.valueOf(profileNumber);
                } else if (entryName.equalsIgnoreCase("TTSClearCache")) {
                    data = String.valueOf(true);
                } else if (entryName.equalsIgnoreCase("update")) {
                    data = "";
                }
                benchMap.put(entryName, data);
            }
        }
        
        // LocalHost field may contain both the ip address and a port separated
        // by ':' for example, 192.168.1.222:18000, so we need to parse it
        if (benchMap.containsKey("LocalHost")) {
            // The generic LocalHost entry is replaced by the profile's host key, plus its port key
            // when a colon is present. The port is the text after the first colon, and anything
            // after a second colon is dropped.
            String localHost = (String) benchMap.get("LocalHost");

            benchMap.remove("LocalHost");

            if (localHost.contains(":")) {
                String host = localHost.split(":")[0];
                String port = localHost.split(":")[1];
                benchMap.put(Profile.getKeyHostForTpcCmdKey(profileNumber), host);
                benchMap.put(Profile.getKeyPortForTpcCmdKey(profileNumber), port);
            } else {
                benchMap.put(Profile.getKeyHostForTpcCmdKey(profileNumber), localHost);
            }
        }

        // DefaultProfile rewrites the default flag of all five profiles at once: "true" for
        // profileNumber and "false" for the rest, so exactly one profile is left as the default.
        if (benchMap.containsKey("DefaultProfile")) {
            benchMap.remove("DefaultProfile");

            for (int i = 1; i <= 5; i++) {
                benchMap.put(Profile.getKeyDefaultForTpcCmdKey(i),
                        String.valueOf(i == profileNumber));
            }
        }

        // The update value, empty when sent without data, goes to device verification before the
        // save; the update key itself still stays in the map passed to setSettings.
        if (benchMap.containsKey("update")) {
            VerifyDeviceManager.getInstance().verifyDevice(benchMap.get("update"));
        }
        
        // The preferences object may be null, and its refresh is then skipped; the activity is
        // refreshed before it either way.
        if (mCurrentPreferences.setSettings(benchMap)) {
            activity.applySettings(false);
            
            Preferences mPreferences = (Preferences) AppContext.getInstance().getAppPreferences();
            
            if (mPreferences != null) {
                mPreferences.updatePreferences();
            }
        }

        // The profile query runs after the settings are saved and uses the same profile number
        // that was chosen above.
        if (benchMap.containsKey("QueryProfile")) {
            CurrentPreferences mCurrentPreferencesObject = AppContext.getsCurrentPreferences();
            
            if (mCurrentPreferencesObject != null) {
                mCurrentPreferencesObject.queryProfile(profileNumber);
            }
        }
    }
    
    /**
     * Return AppPreferences key by TPC comand arguments string
     * 
     * @param paramName TPCC command parameter name
     * @param profileNumber
     * @return
     */
    private String getKeyByParamName(String paramName, int profileNumber) {
        // Matches paramName in any case against a fixed table of app-wide names and falls back to
        // a per-profile lookup. Every table entry returns a non-null name, so a null result (an
        // unknown key) can only come from Profile.getKeyForTpcCmdKey.
        String keyName = null;

        // seek and change every entry to key from miscellaneous
        // preferences class by param number
        if (paramName.equalsIgnoreCase("KeepWiFiActive")) {
            keyName = "isKeepAliveWiFi";
        } else if (paramName.equalsIgnoreCase("Gestures")) {
            keyName = "isGesturesSupported";
        } else if (paramName.equalsIgnoreCase("AutoLock")) {
            keyName = "isEnableAutoLock";
        } else if (paramName.equalsIgnoreCase("LockRotation")) {
            keyName = "isLockRotate";
        } else if (paramName.equalsIgnoreCase("DarkScreen")) {
            keyName = "isDarkRoom";
        } else if (paramName.equalsIgnoreCase("DisableMultitouch")) {
            keyName = "isDisableMultiTouch";
        } else if (paramName.equalsIgnoreCase("InactivityTimeout")) {
            keyName = INACTIVITY_TIME_KEY;
        } else if (paramName.equalsIgnoreCase("ScreenResize")) {
            keyName = SCREEN_RESIZE_KEY;
        } else if (paramName.equalsIgnoreCase("ButtonHit")) {
            keyName = "isButHit";
        } else if (paramName.equalsIgnoreCase("ButtonMiss")) {
            keyName = "isButMiss";
        } else if (paramName.equalsIgnoreCase("BeepLevel")) {
            keyName = BEEP_LEVEL_KEY;
        } else if (paramName.equalsIgnoreCase("DeveloperMode")) {
            keyName = "isDevelopMode";
        } else if (paramName.equalsIgnoreCase("TransferPort")) {
            keyName = "tptPort";
        } else if (paramName.equalsIgnoreCase("IntercomCallNotify")) {
            keyName = "isIncomingCall";
        } else if (paramName.equalsIgnoreCase("ProfilePrompt")) {
            keyName = "isAllowPrompt";
        } else if (paramName.equalsIgnoreCase("LockOut")) {
            keyName = "isLockOut";
        } else if (paramName.equalsIgnoreCase("LockOutPin")) {
            keyName = "LockOutPin";
        } else if (paramName.equalsIgnoreCase("AutoLaunch")) {
            keyName = "isAutoLaunch";
        } else if (paramName.equalsIgnoreCase("isDoubleTap2Quit")) {
            keyName = "isDoubleTap2Quit";
        } else if (paramName.equalsIgnoreCase("TTSOfflineMode")) {
            keyName = "TTSOfflineMode";
        } else if (paramName.equalsIgnoreCase("TTSClearCache")) {
            keyName = "TTSClearCache";
        } else if (paramName.equalsIgnoreCase("STTAutoHide")) {
            keyName = "STTAutoHide";
        } else if (paramName.equalsIgnoreCase("STTDisplayResult")) {
            keyName = "STTDisplayResult";
        } else if (paramName.equalsIgnoreCase("update")) {
            keyName = "update";
        } else {
            // Keys that applySettings looks for later, such as LocalHost, DefaultProfile and
            // QueryProfile, can only come from this call, because the table above never returns
            // them.
            keyName = Profile.getKeyForTpcCmdKey(paramName, profileNumber);
        }

        return keyName;
    }
}
