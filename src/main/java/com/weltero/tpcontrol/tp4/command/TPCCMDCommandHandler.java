/*
 * Applies a batch of device settings sent as one command. parse drops the first seven characters,
 * splits the rest on ';' into settings and splits each setting on ',' into a name and a value,
 * keeping their order in mParams. execute takes an optional leading profile number, maps each name
 * to a preference key, checks or fills in some values and gathers them for
 * Preferences.setSettings. Cloud PIN and update requests, the screen resize mode and the profile
 * and device-info queries are acted on directly, the queries by sending a string back to NetLinx
 * on the default port.
 */
package com.weltero.tpcontrol.tp4.command;

import android.content.res.Resources;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.preference.Profile;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Scale;
import com.weltero.tpcontrol.prefs.TP4FileOptions;
import com.weltero.tpcontrol.receivers.pushnotification.GCMHandler;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TPCCMD
 * <pre>
 * This allows a way to send NetLinx any number of settings at once.
 *
 * Format: TPCCMD-[Profile;]Setting[,Value];Setting[,Value];...
 *
 * Valid settings
 * ============================
 * Verify - (boolean)
 * LocalHost - (String), host or host:port
 * DefaultProfile - (boolean)
 * RestoreAllSettings - (boolean)
 * ClearUserPages - (boolean)
 * ReprocessTP4 - (boolean)
 * KeepWiFiActive - (boolean)
 * Gestures - (boolean)
 * AutoLock - (boolean)
 * LockRotation - (boolean)
 * DisableMultitouch - (boolean)
 * InactivityTimeout - (int or "never")
 * MultitaskTimeout - (int)
 * ScreenResize - (String),
 * ButtonHit - (boolean)
 * ButtonMiss - (boolean)
 * BeepLevel - (int)
 * DeveloperMode - (boolean)
 * TransferPort - (int)
 * IntercomCallNotify - (boolean)
 * ProfilePrompt - (boolean)
 * LockOut - (boolean)
 * LockOutPin - (int)
 * AutoLaunch - (boolean)
 * TTSOfflineMode - (boolean)
 * TTSClearCache - (boolean)
 * STTAutoHide - (boolean)
 * STTDisplayResult -(boolean)
 *
 * RestoreAllSettings, true; ClearUserPages, true; Verify, true; etc...
 * --One command with many settings, but with no profile specified the active profile is used.
 *
 * &lt;Profile 1-5&gt;; RestoreAllSettings, true; ClearUserPages, true; Verify, true; etc...
 * --One command with many settings with the profile first.
 *
 * ScreenResize : values:None,Scale, Stretch
 * Profile : values: 0-5 (0 means the active profile)
 *
 * TPCloud Settings
 * === Start ===
 * tpcloudpin - (String, Null)
 * Update - (String, Null)
 * === End ===
 *
 * tpcloudpin - shows the PIN prompt for the TPCloud, optionally prefilled with the given value.
 * Update - runs the TPCloud update.
 * queryDeviceInfo - sends the device info back to NetLinx.
 * </pre>
 */
public final class TPCCMDCommandHandler implements CommandHandler {
    /**
     * Preference key the BeepLevel setting is stored under.
     */
    public static final String BEEP_LEVEL_KEY = "volumeLevelForSystemSound";

    private static final String QUERY_DEVICE_INFO = "queryDeviceInfo";
    private static final String TPCLOUD_UPDATE_KEY = "update";
    private static final String TPCLOUD_PIN_COMMAND_START = "tpcloudpin";
    // internal commands, matched case-insensitively
    ArrayList<String> tpcCommands = new ArrayList<String>(Arrays.asList(TPCLOUD_UPDATE_KEY, QUERY_DEVICE_INFO)) {
        private static final long serialVersionUID = 1L;

        // Makes contains case-insensitive; a non-String argument fails the cast, is logged and
        // gives false, as does null.
        @Override
        public boolean contains(Object o) {
            String object = null;
            try {
                object = (String) o;
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            
            if (object != null) {
                for (String s : this) {
                    if (s.equalsIgnoreCase(object)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    };
    
    /**
     * A LinkedHashMap keeps the settings in command order, which applySettings needs to treat the
     * first entry as the profile number; a repeated name keeps its first position but takes its
     * last value.
     */
    private Map<String, String> mParams;
    
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        // Reset first, so a command with nothing after the prefix leaves mParams null and execute
        // does nothing.
        mParams = null;

        if (TextUtils.isEmpty(commandText) || commandText.length() <= 7) {
            return;
        }
        
        String commandLine = commandText.substring(7).trim();
        if (!TextUtils.isEmpty(commandLine)) {
            mParams = new LinkedHashMap<>();
            String[] paramsPairs = commandLine.split(";");

            for (String params : paramsPairs) {
                // Only the first two comma-separated parts count: "Verify, true" gives Verify with
                // "true", a bare "ReprocessTP4" gives a null value, and anything after a second
                // comma is dropped.
                String key = params.split(",")[0].trim();
                String value = null;

                if (params.split(",").length > 1) {
                    value = params.split(",")[1].trim();
                }
                mParams.put(key, value);
            }
        }
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        if (mParams != null && mParams.size() > 0) {
            applySettings(tp4player);
        }
    }

    private void applySettings(Tp4Player tp4Player) {
        int curProfile = 0;
        Map<String, Object> params = new HashMap<>();
        Resources res = Application.getContext().getResources();
        
        // A first entry that is a lone digit 0-5 with no value is the target profile, not a
        // setting, and is removed before the loop; for "2; Verify, true" curProfile becomes 2 and
        // only Verify remains.
        Map.Entry<String, String> entry = mParams.entrySet().iterator().next();
        if (entry != null && entry.getValue() == null && entry.getKey().matches("^[0-5]$")) {
            curProfile = Integer.valueOf(entry.getKey());
            mParams.remove(entry.getKey());
        }

        // Profile 0, or no profile, means the active one; getActiveProfile() is shifted by one so
        // the result uses the same 1-5 numbering as the command.
        if (curProfile == 0) {
            curProfile = Application.getPreferences().getActiveProfile() + 1;
        }
        
        for (Map.Entry<String, String> item : mParams.entrySet()) {
            String param = item.getKey();
            String value = item.getValue();
            // Looked up for every name, including the cloud PIN and update requests handled first
            // below, which do not use it.
            String key = getKeyByParamName(param, curProfile);

            if (param.equalsIgnoreCase(TPCLOUD_PIN_COMMAND_START)) {
                // An empty value opens the PIN prompt blank; otherwise the value prefills it.
                if (TextUtils.isEmpty(value)) {
                    Application.getTasksFragment().showPinDialog();
                } else {
                    Application.getTasksFragment().showPinDialog(value.trim());
                }
            } else if (param.equalsIgnoreCase(TPCLOUD_UPDATE_KEY)) {
                if (TextUtils.isEmpty(value)) {
                    Application.getTasksFragment().runCloudUpdate();
                } else {
                    Application.getTasksFragment().runCloudUpdate(value.trim());
                }
            } else if (value != null && key != null) {
                if (key.equalsIgnoreCase("inactivityTime")) {
                    // "never" is stored as 0, and any value not among the allowed inactivity
                    // values in the app resources is dropped without notice.
                    if (value.equalsIgnoreCase("never")) {
                        value = "0";
                    }
                    ArrayList<String> inactivityValues = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.pref_inactivity_page_flip_time_values)));

                    if (inactivityValues.contains(value.trim())) {
                        params.put(key, value);
                    }
                    
                } else if (key.equalsIgnoreCase("multitaskTimeout")) {
                    params.put(key, value.trim());
                } else if (key.equalsIgnoreCase("resizeTP4Mode")) {
                    // The resize mode is written to the player's preferences at once rather than
                    // through params; an unknown mode leaves the scale as it was, but settings are
                    // still reapplied.
                    Preferences prefs = tp4Player.preferences;

                    if (value.equalsIgnoreCase("none")) {
                        prefs.setScale(Scale.NONE);
                    } else if (value.equalsIgnoreCase("Scale")) {
                        prefs.setScale(Scale.SCALE_TO_FIT);
                    } else if (value.equalsIgnoreCase("Stretch")) {
                        prefs.setScale(Scale.STRETCH_TO_FIT);
                    }

                    Application.getTasksFragment().applySettings();
                } else if (param.equalsIgnoreCase("LockOutPin")) {
                    // A PIN is kept only if it is all digits.
                    if (TextUtils.isDigitsOnly(value)) {
                        params.put(key, value);
                    }
                } else {
                    // Every other mapped setting is stored as given, without validation.
                    params.put(key, value);
                }
                
            } else {
                // A setting named without a value gets a default only for a few keys: the current
                // profile for profileapply and QueryProfile, "true" for TTSClearCache and Verify,
                // and the clear or reprocess option for ClearUserPages and ReprocessTP4; other
                // keys with no value are dropped.
                if (value == null && key != null) {
                    if (key.equalsIgnoreCase("profileapply")) {
                        value = String.valueOf(curProfile);
                    } else if (key.equalsIgnoreCase("QueryProfile")) {
                        value = String.valueOf(curProfile);
                    } else if (key.equalsIgnoreCase("TTSClearCache")) {
                        value = String.valueOf(true);
                    } else if (key.equalsIgnoreCase("isVerifyDevice")) {
                        value = String.valueOf(true);
                    } else if (key.equalsIgnoreCase("modeTP4")) {
                        if (param.equalsIgnoreCase("ClearUserPages")) {
                            value = TP4FileOptions.CLEAR_USER_PAGES.value();
                        } else if (param.equalsIgnoreCase("ReprocessTP4")) {
                            value = TP4FileOptions.REPROCESS_TP4.value();
                        } else {
                            value = TP4FileOptions.NONE.value();
                        }
                    }

                    if (value != null) {
                        params.put(key, value);
                    }
                }
                
                // A name with no value and no preference key is tried as an internal command such
                // as queryDeviceInfo; a name with a value but no key is ignored.
                if (value == null && key == null) {
                    checkInternalCommand(param, tp4Player);
                }
            }
        }

        // "host:port" is split into the profile's host and port keys, so "server:1319" gives host
        // "server" and port "1319"; without a colon only the host is set, and only the part
        // between the first and second colon becomes the port.
        if (params.containsKey("LocalHost")) {
            String address = (String) params.get("LocalHost");
            params.remove("LocalHost");
            if (address.contains(":")) {
                String url = address.split(":")[0];
                String port = address.split(":")[1];
                params.put(Profile.getKeyHostForTpcCmdKey(curProfile), url);
                params.put(Profile.getKeyPortForTpcCmdKey(curProfile), port);
            } else {
                params.put(Profile.getKeyHostForTpcCmdKey(curProfile), address);
            }
        }
        // Whatever its value, DefaultProfile marks curProfile as the default and the other four of
        // profiles 1-5 as not default.
        if (params.containsKey("DefaultProfile")) {
            params.remove("DefaultProfile");
            for (int i = 1; i <= 5; i++) {
                params.put(Profile.getKeyDefaultForTpcCmdKey(i),
                        String.valueOf(i == curProfile));
            }
        }

        // Passes the resolved profile number along with the settings.
        params.put("PROFILE_FOR_PARAMS", String.valueOf(curProfile));

        Preferences prefs = Application.getPreferences();
        // The running settings are reapplied only when setSettings returns true.
        if(prefs.setSettings(params)) {
            Application.getTasksFragment().applySettings();
        }
        // Sent after setSettings, so settings earlier in the same command are stored before the
        // profile is queried; nothing is sent if queryProfile returns null.
        if (params.containsKey("QueryProfile")) {
            String message = Application.getPreferences().queryProfile(curProfile);
            if(message != null) {
                tp4Player.netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT, message);
            }
        }
    }

    /**
     * Maps a command setting name, ignoring case, to its preference key; the fixed names get keys
     * that do not depend on the profile, and any other name is passed to
     * Profile.getKeyForTpcCmdKey with the profile number, where applySettings treats a null result
     * as no key.
     */
    private String getKeyByParamName(String param, int curProfile) {
        String key;
        
        if (param.equalsIgnoreCase("Verify")) {
            key = "isVerifyDevice";
        } else if (param.equalsIgnoreCase("RestoreAllSettings")) {
            key = "isRestore";
        } else if (param.equalsIgnoreCase("ClearUserPages") || param.equalsIgnoreCase("ReprocessTP4")) {
            key = "modeTP4";
        } else if (param.equalsIgnoreCase("KeepWiFiActive")) {
            key = "isKeepAliveWiFi";
        } else if (param.equalsIgnoreCase("Gestures")) {
            key = "isGesturesSupported";
        } else if (param.equalsIgnoreCase("AutoLock")) {
            key = "isEnableAutoLock";
        } else if (param.equalsIgnoreCase("LockRotation")) {
            key = "isLockRotate";
        } else if (param.equalsIgnoreCase("DisableMultitouch")) {
            key = "isDisableMultiTouch";
        } else if (param.equalsIgnoreCase("InactivityTimeout")) {
            key = "inactivityTime";
        } else if (param.equalsIgnoreCase("MultitaskTimeout")) {
            key = "multitaskTimeout";
        } else if (param.equalsIgnoreCase("ScreenResize")) {
            key = "resizeTP4Mode";
        } else if (param.equalsIgnoreCase("ButtonHit")) {
            key = "isButHit";
        } else if (param.equalsIgnoreCase("ButtonMiss")) {
            key = "isButMiss";
        } else if (param.equalsIgnoreCase("BeepLevel")) {
            key = BEEP_LEVEL_KEY;
        } else if (param.equalsIgnoreCase("DeveloperMode")) {
            key = "isDevelopMode";
        } else if (param.equalsIgnoreCase("TransferPort")) {
            key = "tptPort";
        } else if (param.equalsIgnoreCase("IntercomCallNotify")) {
            key = "isIncomingCall";
        } else if (param.equalsIgnoreCase("ProfilePrompt")) {
            key = "isAllowPrompt";
        } else if (param.equalsIgnoreCase("LockOut")) {
            key = "isLockOut";
        } else if (param.equalsIgnoreCase("LockOutPin")) {
            key = "LockOutPin";
        } else if (param.equalsIgnoreCase("AutoLaunch")) {
            key = "isAutoLaunch";
        } else if (param.equalsIgnoreCase("TTSOfflineMode")) {
            key = "TTSOfflineMode";
        } else if (param.equalsIgnoreCase("TTSClearCache")) {
            key = "TTSClearCache";
        } else if (param.equalsIgnoreCase("STTAutoHide")) {
            key = "STTAutoHide";
        } else if (param.equalsIgnoreCase("STTDisplayResult")) {
            key = "STTDisplayResult";
        } else {
            key = Profile.getKeyForTpcCmdKey(param, curProfile);
        }

        return key;
    }

    private void checkInternalCommand(String param, Tp4Player tp4Player) {
        // Only queryDeviceInfo does anything here; it reports the device id, udid and push token
        // to NetLinx on the default port.
        if (tpcCommands.contains(param)) {
            if (param.equalsIgnoreCase(QUERY_DEVICE_INFO)) {
                String pushRegistrationId = GCMHandler.getPushRegistrationId();
                String udid = Application.getUdid();
                String devToken = Application.getPreferences().getHrDeviceId();
                String deviceInfoString = constructDeviceInfoString(udid, pushRegistrationId, devToken);
                Logger.i("deviceInfoString sent");
                tp4Player.netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT, deviceInfoString);
            }
        }
    }
    
    /**
     * Builds "DeviceInfo-" followed by a "name,value;" pair for each non-empty value in the order
     * TPCDeviceID, udid, push_token; token "D1" and push id "P9" with no udid give
     * "DeviceInfo-TPCDeviceID,D1;push_token,P9;", and with all three empty the result is
     * "DeviceInfo-;".
     */
    private String constructDeviceInfoString(String udid, String pushRegistrationId, String devToken) {
        StringBuilder deviceInfoString = new StringBuilder();
        if (!TextUtils.isEmpty(devToken)) {
            deviceInfoString.append("TPCDeviceID").append(',').append(devToken).append(';');
        }
        if (!TextUtils.isEmpty(udid)) {
            deviceInfoString.append("udid").append(',').append(udid).append(';');
        }
        if (!TextUtils.isEmpty(pushRegistrationId)) {
            deviceInfoString.append("push_token").append(',').append(pushRegistrationId).append(';');
        }
        if (deviceInfoString.length() == 0) {
            deviceInfoString.append(';');
        }
        deviceInfoString.insert(0, "DeviceInfo-");

        return deviceInfoString.toString();
    }
}
