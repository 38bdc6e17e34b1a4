/*
 * Wraps the app's default SharedPreferences store and its Resources so the rest of the program
 * reads and writes typed settings through one object. Most keys are resource strings, while
 * internal state uses fixed string constants. Five connection profiles, indexed 0 to 4, are kept
 * as separate per-profile keys and built into Profile objects on demand; when the active index is
 * out of range, the default profile is used instead. Incoming maps of setting names to text go
 * through setSettings, which parses each value, checks its range, writes only real changes,
 * forwards the map to the shared Profiles object and triggers a redraw hook. License text is
 * decoded, checked against a stored set of expected key and value pairs, and kept raw, while
 * restoreAllSettings wipes the store but carries registration and connection values across.
 */
package com.weltero.tpcontrol.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.DeviceInfo;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.OldSettingsActivity;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.preference.Profiles;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Caches no setting values except the Profiles object: each getter reads the store on every call,
 * and each editor opened here ends with apply, which updates the in-memory map at once and writes
 * to disk later.
 */
public final class Preferences {
    /**
     * Default SharedPreferences of the context given to the constructor; every getter and setter
     * here goes through it.
     */
    private final SharedPreferences preferences;
    /**
     * Turns R.string key ids into the actual preference key names and supplies built-in defaults,
     * so renaming a key resource moves where that setting is stored.
     */
    private final Resources resources;

    /**
     * Shared Profiles object, filled from the store by fillProfiles at construction and after
     * restoreAllSettings, and handed the whole settings map at the end of setSettings; getProfiles
     * returns this same instance.
     */
    private Profiles profiles = new Profiles();

    // Parameters of TCP/IP Port
    public static final String TPTPort_KEY = "tptPort";

    // Parameters of Inactivity PageFlip Time
    public static final String InactivityTime_KEY = "inactivityTime";

    // Parameters of Multitasking Timeout
    public static final String MultitaskTimeout_KEY = "multitaskTimeout";

    // Parameters of System Activity
    public static final String ISLockRotate_KEY = "isLockRotate";

    public static final String ModeTP4_KEY = "modeTP4";

    // Parameters of Password Protection
    public static final String PASSWORD5_KEY = "password5";
    /**
     * Names accepted by setSettings for password levels 1 to 5; each is routed to its
     * R.string.key_password_N preference, so this text itself is never used as a stored key.
     */
    public static final String PASSWORD4_KEY = "password4";
    public static final String PASSWORD3_KEY = "password3";
    public static final String PASSWORD2_KEY = "password2";
    public static final String PASSWORD1_KEY = "password1";

    // Parameters of Interfaces Flags
    public static final String ISButHit_KEY = "isButHit";
    public static final String ISButMiss_KEY = "isButMiss";
    public static final String BEEP_LEVEL_KEY = "volumeLevelForSystemSound";
    public static final String SCREEN_RESIZE_KEY = "resizeTP4Mode";

    // Parameters of Intercom
    private static final String INTERCOM_MIC_VALUE_KEY = "I_MIC_VALUE";
    /**
     * Intercom keys are fixed strings rather than resource keys; the two volumes are ints that
     * read as 50 when unset, and the two mute flags are booleans that read as false.
     */
    private static final String INTERCOM_MIC_MUTE_KEY = "I_MIC_MUTE";
    private static final String INTERCOM_SPK_VALUE_KEY = "I_SP_VALUE";
    private static final String INTERCOM_SPK_MUTE_KEY = "I_SP_MUTE";

    // Settings Flags
    public static final String ISRestore_KEY = "isRestore";
    /**
     * Incoming setting names for setSettings; several come as a local and a cloud pair, such as
     * isAutoLaunch and TPCAutoLaunch, and both names update the same stored preference.
     */
    public static final String ISDevelopMode_KEY = "isDevelopMode";
    public static final String ISKeepAliveWiFi_KEY = "isKeepAliveWiFi";
    public static final String ISDisableMultiTouch_KEY = "isDisableMultiTouch";
    public static final String ISGesturesSupported_KEY = "isGesturesSupported";
    public static final String ISAllowPrompt_KEY = "isAllowPrompt";
    public static final String ISEnableAutoLock_KEY = "isEnableAutoLock";
    public static final String ISIncomingCall_KEY = "isIncomingCall";
    public static final String AUTOLAUNCH_KEY = "isAutoLaunch";
    public static final String AUTOLAUNCH_CLOUD_KEY = "TPCAutoLaunch";
    public static final String LOCKOUTPIN_KEY = "LockOutPin";
    public static final String LOCKOUTPIN_CLOUD_KEY = "TPCPinNumber";
    public static final String LOCKOUT_KEY = "isLockOut";
    public static final String LOCKOUT_CLOUD_KEY = "TPCLockOutEnable";
    public static final String ISDocking_KEY = "sendDock";
    public static final String ISVerifyDevice_KEY = "isVerifyDevice";
    public static final String STTDisplayResult_KEY = "STTDisplayResult";
    public static final String STTAutoHide_KEY = "STTAutoHide";
    public static final String TTSOfflineMode_KEY = "TTSOfflineMode";
    public static final String TTSOfflineModeCloud_KEY = "useOfflineMode";
    public static final String TTSClearCache_KEY = "TTSClearCache";
    /**
     * Used directly as the preference key for the registration email, one of the values
     * restoreAllSettings carries across a reset.
     */
    public static final String REG_EMAIL = "REG_EMAIL";

    /**
     * Per-profile keys for the system-license TP4 directory name; setSysLicDir stores values with
     * the syslic prefix already joined on.
     */
    private static final String PROFILE_1_SYS_LIC_DIR = "PROFILE_1_SYS_LIC_DIR";
    private static final String PROFILE_2_SYS_LIC_DIR = "PROFILE_2_SYS_LIC_DIR";
    private static final String PROFILE_3_SYS_LIC_DIR = "PROFILE_3_SYS_LIC_DIR";
    private static final String PROFILE_4_SYS_LIC_DIR = "PROFILE_4_SYS_LIC_DIR";
    private static final String PROFILE_5_SYS_LIC_DIR = "PROFILE_5_SYS_LIC_DIR";

    private static final String PREF_DELIVERY_LOG = "DELIVERY_LOG";
    private static final String PREF_DEMO_DIR = "PREF_DEMO_DIR";
    private static final String PREF_CURRENT_TP4_DIR = "PREF_CURRENT_TP4_DIR";
    private static final String PREF_PREVIOUS_TP4_DIR = "PREF_PREVIOUS_TP4_DIR";
    /**
     * Prefix joined with a project directory's name, giving one serialize-version entry per
     * project.
     */
    private static final String PREF_TP4_SER_VERSION = "PREF_TP4_SER_VERSION";
    private static final String START_INTENT_TIME_KEY = "START_INTENT_TIME";
    /**
     * Key for a one-shot command that getAndResetStartupCommand returns once and then removes.
     */
    private static final String STARTUP_COMMAND = "startup command";
    /**
     * Prefix joined with a file path, giving one modification-time entry per path.
     */
    private static final String PREF_SL_MOD_TIME_OF = "PREF_SL_MOD_TIME_OF";
    private static final String PREF_SYS_LIC_CHECKED = "PREF_SYS_LIC_CHECKED";
    /**
     * Holds the numeric device type; setDeviceType also writes a readable label under a separate
     * resource key.
     */
    private static final String PREF_DEVICE_TYPE = "DEVICE_TAB";

    /**
     * SIP runtime state below uses fixed keys, unlike the SIP configuration read through resource
     * keys further down.
     */
    private static final String PREF_SIP_MIC_MUTED = "PREF_SIP_MIC_MUTED";
    private static final String PREF_SIP_FRONT_CAMERA_ENABLED = "PREF_SIP_FRONT_CAMERA_ENABLED";
    private static final String PREF_SIP_SELF_VIEW_ENABLED = "PREF_SIP_SELF_VIEW_ENABLED";
    private static final String PREF_SIP_IS_SHOWN = "PREF_SIP_IS_SHOWN";
    private static final String PREF_SIP_LAST_ADDRESS = "PREF_SIP_LAST_ADDRESS";
    private static final String PREF_LAST_SIP_X = "PREF_LAST_SIP_X";
    private static final String PREF_LAST_SIP_Y = "PREF_LAST_SIP_Y";
    private static final String PREF_SIP_REG_SUCCESS = "PREF_SIP_REG_SUCCESS";

    /**
     * Profile indices are 0-based (PROFILE_ONE is 0) while user-facing numbers are 1-based, which
     * is why queryProfile and saveDefaultProfile subtract one; PROFILE_UNKNOWN marks an active
     * index outside 0 to 4.
     */
    private static final int PROFILE_UNKNOWN = -1;
    private static final int PROFILE_ONE = 0;
    private static final int PROFILE_TWO = 1;
    private static final int PROFILE_THREE = 2;
    private static final int PROFILE_FOUR = 3;
    private static final int PROFILE_FIVE = 4;

    /**
     * Prefixes for generated directory names: syslic is joined on by setSysLicDir and retail by
     * generateTp4DirName.
     */
    public static final String SYS_LIC_PREFIX = "syslic";
    public static final String RETAIL_PREFIX = "retail";

    /**
     * setSettings also writes this flag under the isRestore name; storing it does not reset
     * anything, only restoreAllSettings does.
     */
    public boolean getRestoreAllSettings() {
        return preferences.getBoolean(resources.getString(R.string.key_restore_all_settings), false);
    }

    public void setRestoreAllSettings(boolean value) {
        preferences.edit().putBoolean(resources.getString(R.string.key_restore_all_settings), value).apply();
    }

    /**
     * Wipes the whole store and rebuilds it from the settings_main XML defaults, keeping the
     * token, email, both device ids, connection table, sg, request id, response code and current
     * TP4 directory. Each is read before the clear, because afterwards only defaults remain.
     */
    public void restoreAllSettings() {
        // registration and connection data survive the reset
        String token = getToken();
        String email = getEmail();
        String deviceId = getDeviceId();
        String hrDeviceId = getHrDeviceId();
        String connectionTable = getConnectionTable();
        String sg = getSg();
        String requestId = getRequestId();
        // Reading this may generate and save a demo directory name if none is stored; that demo
        // key is lost in the clear, but the name returned here is still restored as the current
        // directory.
        String currentTp4Dir = getCurrentTp4Dir();
        int code = getResponseCode();
        // A separate editor, so the clear has reached the in-memory map before the defaults and
        // saved values are written back.
        preferences.edit().clear().apply();
        // readAgain is true because with false the XML defaults are applied only if they were
        // never applied before, and the freshly cleared store would then get none back.
        PreferenceManager.setDefaultValues(Application.getContext(), R.xml.settings_main, true);
        // Rebuilds the Profiles object from the reset store so it does not keep the profile data
        // from before the reset.
        fillProfiles();
        // Runs after the defaults are back and before the saved values are written.
        Application.getDeviceInfo().update();
        // The saved values are written after the defaults, so they replace any XML default for the
        // same keys.
        setToken(token);
        setEmail(email);
        setDeviceId(deviceId);
        setHrDeviceId(hrDeviceId);
        setConnectionTable(connectionTable);
        setSg(sg);
        setRequestId(requestId);
        setResponseCode(code);
        // The demo and previous directory keys are not restored, so the next getDemoFileDir call
        // generates and saves a fresh name.
        setCurrentTp4Dir(currentTp4Dir);
    }

    /**
     * The stored text goes through TP4FileOptions.parse; the value of NONE is the fallback when
     * nothing is stored.
     */
    public TP4FileOptions getTP4FileOptions() {
        String s = preferences.getString(resources.getString(R.string.key_tp4_file_options),
                TP4FileOptions.NONE.value());
        return TP4FileOptions.parse(s);
    }

    public void setTP4FileOptions(TP4FileOptions o) {
        preferences.edit().putString(resources.getString(R.string.key_tp4_file_options), o.value()).apply();
    }

    /**
     * The cloud-update, verify-device, register-device and PIN-dialog flags all default to false
     * and are reset together by clearPinVerifyAndCloudUpdate.
     */
    public boolean getTPCloudUpdate() {
        return preferences.getBoolean(resources.getString(R.string.key_tpcloud_update), false);
    }

    public boolean getVerifyDevice() {
        return preferences.getBoolean(resources.getString(R.string.key_verify_device), false);
    }

    public boolean getRegisterDeviceFlag() {
        return preferences.getBoolean(resources.getString(R.string.key_register_device), false);
    }

    /**
     * Backs the isDevelopMode name in setSettings.
     */
    public boolean getDevelopMode() {
        return preferences.getBoolean(resources.getString(R.string.key_developer_mode), false);
    }

    /**
     * Integer.decode also accepts hex and octal forms, so a stored 0x1E gives 30; stored text that
     * is empty or not a number throws NumberFormatException, which is not caught here.
     */
    public int getInactivityPageFlipTime() {
        return Integer.decode(preferences.getString(resources.getString(R.string.key_inactivity_page_flip_time), "0"));
    }

    public boolean getKeepWiFiActive() {
        return preferences.getBoolean(resources.getString(R.string.key_keep_wifi_active), false);
    }

    /**
     * Same decode rules as the page-flip time; 5 when unset, and setSettings stores 0 for never or
     * for zero and negative minutes.
     */
    public int getMultitaskingTimeout() {
        return Integer.decode(preferences.getString(resources.getString(R.string.key_multitasking_timeout), "5"));
    }

    public boolean getPin() {
        return preferences
                .getBoolean(resources.getString(R.string.key_show_pin_dialog), false);
    }

    /**
     * One editor and one apply, so all four flags become false together.
     */
    public void clearPinVerifyAndCloudUpdate() {
        preferences.edit().putBoolean(resources.getString(R.string.key_show_pin_dialog), false)
                .putBoolean(resources.getString(R.string.key_tpcloud_update), false)
                .putBoolean(resources.getString(R.string.key_verify_device), false)
                .putBoolean(resources.getString(R.string.key_register_device), false).apply();
    }

    /**
     * Stored as the enum's string value, with SCALE_TO_FIT when unset; setSettings writes incoming
     * text here without parsing, so the result depends on what Scale.parse makes of it.
     */
    public Scale getScale() {
        String scaleValue = preferences.getString(resources.getString(R.string.pref_scale_key),
                Scale.SCALE_TO_FIT.value());
        return Scale.parse(scaleValue);
    }

    /**
     * Stores the enum's string value, the form getScale expects.
     */
    public void setScale(Scale scale) {
        preferences.edit().putString(resources.getString(R.string.pref_scale_key), scale.value()).apply();
    }

    /**
     * @return current tp4 dir name; the demo dir if none has been set.
     */
    public String getCurrentTp4Dir() {
        // The fallback argument is evaluated before the lookup, so even when a current directory
        // is stored, this call can create and save a demo directory name.
        return preferences.getString(PREF_CURRENT_TP4_DIR, getDemoFileDir());
    }

    /**
     * @param tp4FileDirName - name of directory
     */
    public void setCurrentTp4Dir(String tp4FileDirName) {
        // Not checked against existing directories; whatever name is given is returned by later
        // getCurrentTp4Dir calls.
        preferences.edit().putString(PREF_CURRENT_TP4_DIR, tp4FileDirName).apply();
    }

    public String getPreviousTp4Dir() {
        // Same eager fallback as getCurrentTp4Dir: the demo name is generated if missing, whether
        // or not a previous directory is stored.
        return preferences.getString(PREF_PREVIOUS_TP4_DIR, getDemoFileDir());
    }

    public void setPreviousTp4Dir(String tp4FileDirName) {
        preferences.edit().putString(PREF_PREVIOUS_TP4_DIR, tp4FileDirName).apply();
    }

    public String getDemoFileDir() {
        // generated once and then kept
        String demoDir = preferences.getString(PREF_DEMO_DIR, null);
        // isEmpty treats both a missing key (null) and an empty stored string as unset, so either
        // one gets a newly generated name.
        if (TextUtils.isEmpty(demoDir)) {
            demoDir = generateTp4DirName();
            preferences.edit().putString(PREF_DEMO_DIR, demoDir).apply();
        }

        return demoDir;
    }

    /**
     * Appends the current time in milliseconds as lowercase hex: a clock of 255000 ms gives
     * retail3e418. Two calls in the same millisecond return the same name.
     */
    public static String generateTp4DirName() {
        return RETAIL_PREFIX + Long.toHexString(System.currentTimeMillis());
    }

    public String getTp4SerializeVersion(@NotNull File prjDir) {
        // The key uses only the directory's last path element, so projects with the same name in
        // different parents share one entry; the result is an empty string when unset.
        return preferences.getString(PREF_TP4_SER_VERSION + prjDir.getName(), "");
    }

    public void setTp4SerializeVersion(@NotNull File prjDir, String value) {
        preferences.edit().putString(PREF_TP4_SER_VERSION + prjDir.getName(), value).apply();
    }

    /**
     * Both button sound flags default to true when never stored.
     */
    public boolean needToPlayHit() {
        return preferences.getBoolean(
                resources.getString(R.string.key_button_hit), true);
    }

    public boolean needToPlayMiss() {
        return preferences.getBoolean(
                resources.getString(R.string.key_button_miss), true);
    }

    /**
     * 100 when never stored; values written through setBeepVolumeLevel stay within 0 to 100.
     */
    public int getBeepVolumeLevel() {
        return preferences
                .getInt(resources.getString(R.string.key_beep_volume_level), 100);
    }

    /**
     * Clamps into 0 to 100 before storing: -5 stores 0 and 140 stores 100.
     */
    public void setBeepVolumeLevel(int volumeLevel) {
        if (volumeLevel < 0) {
            volumeLevel = 0;
        } else if (volumeLevel > 100) {
            volumeLevel = 100;
        }
        preferences.edit().putInt(resources.getString(R.string.key_beep_volume_level), volumeLevel).apply();
    }

    public float getBeepVolumeLevelFloat() {
        // Converts the percentage to a 0 to 1 fraction: 75 gives 0.75.
        return getBeepVolumeLevel() / 100.0f;
    }

    /**
     * The resource default is used when nothing is stored; if the stored or default text is not an
     * integer, a warning is logged and 10700 is returned.
     */
    public int getTptPort() {
        final String p = preferences.getString(
                resources.getString(R.string.key_transfer_port),
                resources.getString(R.string.pref_transfer_port_default));

        int port = 10700;
        try {
            port = Integer.parseInt(p);
        } catch (NumberFormatException e) {
            Logger.w(e);
        }
        return port;
    }

    /**
     * The human-readable device id, empty when unset; restoreAllSettings keeps it and setProfile
     * fills it from license text.
     */
    public String getHrDeviceId() {
        return preferences.getString(resources.getString(R.string.key_license_devid), "");
    }

    /**
     * Logs the value at debug level, then stores it; null removes the key, since putString with
     * null acts as remove, so getHrDeviceId then returns an empty string.
     */
    public void setHrDeviceId(String s) {
        Logger.d("devId: " + s);
        preferences.edit().putString(resources.getString(R.string.key_license_devid), s).apply();
    }

    /**
     * Device id read from the license key, empty when unset; setProfile fills it from the id
     * element of the license text.
     */
    public String getDeviceId() {
        return preferences.getString(resources.getString(R.string.key_license_udid), "");
    }

    /**
     * Null removes the key, as in setHrDeviceId, which is how clearData empties it.
     */
    public void setDeviceId(String s) {
        Logger.d("s: " + s);
        preferences.edit().putString(resources.getString(R.string.key_license_udid), s).apply();
    }

    /**
     * Empty string when unset, and setToken turns null into an empty string, so callers get a
     * non-null value.
     */
    @NotNull
    public String getToken() {
        return preferences.getString(resources.getString(R.string.key_token), "");
    }

    public void setToken(String token) {
        String s = token == null ? "" : token;
        preferences.edit().putString(resources.getString(R.string.key_token), s).apply();
    }

    /**
     * Picks the per-profile device name key, with profile one using the unnumbered key; an index
     * outside 0 to 4 matches no case and returns the resource default.
     */
    private String getDeviceName(int profile) {
        String defaultDeviceName = resources.getString(R.string.pref_device_name_default);
        String deviceName = defaultDeviceName;
        switch (profile) {
            case PROFILE_ONE:
                deviceName = preferences.getString(
                        resources.getString(R.string.key_device_name),
                        defaultDeviceName);
                break;
            case PROFILE_TWO:
                deviceName = preferences.getString(
                        resources.getString(R.string.key_profile2_device_name),
                        defaultDeviceName);
                break;
            case PROFILE_THREE:
                deviceName = preferences.getString(
                        resources.getString(R.string.key_profile3_device_name),
                        defaultDeviceName);
                break;
            case PROFILE_FOUR:
                deviceName = preferences.getString(
                        resources.getString(R.string.key_profile4_device_name),
                        defaultDeviceName);
                break;
            case PROFILE_FIVE:
                deviceName = preferences.getString(
                        resources.getString(R.string.key_profile5_device_name),
                        defaultDeviceName);
                break;
        }

        return deviceName;
    }

    /**
     * Maps the DeviceInfo smartphone and tablet constants to their resource labels; any other
     * value gets the unknown label.
     */
    private String getDeviceTypeName(int type) {
        String deviceType;
        switch (type) {
            case DeviceInfo.DEVICE_SMART:
                deviceType = resources.getString(R.string.pref_device_type_smartphone);
                break;
            case DeviceInfo.DEVICE_TAB:
                deviceType = resources.getString(R.string.pref_device_type_tablet);
                break;
            default:
                deviceType = resources.getString(R.string.pref_device_type_unknown);
                break;
        }
        return deviceType;
    }

    /**
     * Parses the stored 0-based index; a parse failure keeps 0, and any value outside 0 to 4
     * becomes PROFILE_UNKNOWN, so a stored 7 returns -1.
     */
    public int getActiveProfile() {
        final String p = preferences.getString(
                resources.getString(R.string.key_profile_apply),
                resources.getString(R.string.pref_profile_apply_default));

        int activeProfile = PROFILE_ONE;
        try {
            activeProfile = Integer.parseInt(p);
        } catch (NumberFormatException e) {
            Logger.w(e);
        }
        if ((activeProfile > PROFILE_FIVE) || (activeProfile < PROFILE_ONE)) {
            activeProfile = PROFILE_UNKNOWN;
        }
        return activeProfile;
    }

    /**
     * Stored as decimal text for getActiveProfile to parse back; no range check is made here.
     */
    public void setActiveProfile(int p) {
        preferences.edit().putString(resources.getString(R.string.key_profile_apply), Integer.toString(p)).apply();
    }

    /**
     * Unlike the active profile, both a parse failure and an out-of-range value resolve to
     * PROFILE_ONE, so this never returns -1: a stored 9 gives 0.
     */
    public int getDefaultProfile() {
        final String p = preferences.getString(
                resources.getString(R.string.key_profile_default),
                resources.getString(R.string.pref_profile_default_value));

        int defaultProfile = PROFILE_UNKNOWN;
        try {
            defaultProfile = Integer.parseInt(p);
        } catch (NumberFormatException e) {
            Logger.w(e);
        }
        if ((defaultProfile > PROFILE_FIVE) || (defaultProfile < PROFILE_ONE)) {
            defaultProfile = PROFILE_ONE;
        }
        return defaultProfile;
    }

    public void setDefaultProfile(int p) {
        preferences.edit().putString(resources.getString(R.string.key_profile_default), Integer.toString(p)).apply();
    }

    /**
     * Profile one falls back to the def_local_host resource, as does an index outside 0 to 4,
     * while profiles two to five fall back to an empty host.
     */
    private String getHost(int profile) {
        String defaultHost = resources.getString(R.string.def_local_host);
        String host = defaultHost;
        switch (profile) {
            case PROFILE_ONE:
                host = preferences.getString(
                        resources.getString(R.string.key_local_host),
                        defaultHost
                );
                break;
            case PROFILE_TWO:
                host = preferences.getString(
                        resources.getString(R.string.key_remote_host),
                        "");
                break;
            case PROFILE_THREE:
                host = preferences.getString(
                        resources.getString(R.string.key_profile3_host),
                        "");
                break;
            case PROFILE_FOUR:
                host = preferences.getString(
                        resources.getString(R.string.key_profile4_host),
                        "");
                break;
            case PROFILE_FIVE:
                host = preferences.getString(
                        resources.getString(R.string.key_profile5_host),
                        "");
                break;
        }

        return host;
    }

    /**
     * Every profile falls back to the def_local_port resource text; text that does not parse as an
     * int gives 1319.
     */
    private int getPort(int profile) {
        String defaultPort = resources.getString(R.string.def_local_port);
        String p = defaultPort;
        switch (profile) {
            case PROFILE_ONE:
                p = preferences.getString(resources.getString(R.string.key_local_port),
                        defaultPort);
                break;
            case PROFILE_TWO:
                p = preferences.getString(resources.getString(R.string.key_remote_port),
                        defaultPort);
                break;
            case PROFILE_THREE:
                p = preferences.getString(resources.getString(R.string.key_profile3_port),
                        defaultPort);
                break;
            case PROFILE_FOUR:
                p = preferences.getString(resources.getString(R.string.key_profile4_port),
                        defaultPort);
                break;
            case PROFILE_FIVE:
                p = preferences.getString(resources.getString(R.string.key_profile5_port),
                        defaultPort);
                break;
        }

        int port = 1319;
        try {
            port = Integer.parseInt(p);
        } catch (NumberFormatException e) {
            Logger.w(e);
        }
        return port;
    }

    /**
     * The parsed int is narrowed to short, so values above 32767 wrap: 40000 becomes -25536. Text
     * that does not parse gives 11001.
     */
    private short getDeviceId(int profile) {
        String defaultDeviceId = resources.getString(R.string.pref_device_id_default);
        String id = defaultDeviceId;
        switch (profile) {
            case PROFILE_ONE:
                id = preferences.getString(resources.getString(R.string.key_device_id), defaultDeviceId);
                break;
            case PROFILE_TWO:
                id = preferences.getString(resources.getString(R.string.key_profile2_device_id), defaultDeviceId);
                break;
            case PROFILE_THREE:
                id = preferences.getString(resources.getString(R.string.key_profile3_device_id), defaultDeviceId);
                break;
            case PROFILE_FOUR:
                id = preferences.getString(resources.getString(R.string.key_profile4_device_id), defaultDeviceId);
                break;
            case PROFILE_FIVE:
                id = preferences.getString(resources.getString(R.string.key_profile5_device_id), defaultDeviceId);
                break;
        }

        short did = 11001;
        try {
            did = (short) Integer.parseInt(id);
        } catch (NumberFormatException e) {
            Logger.w(e);
        }
        return did;
    }

    /**
     * Per-profile encryption flag, false when unset or for an index outside 0 to 4.
     */
    private boolean useEncryption(int profile) {
        boolean enc = false;
        switch (profile) {
            case PROFILE_ONE:
                enc = preferences.getBoolean(resources.getString(R.string.key_icsp), false);
                break;
            case PROFILE_TWO:
                enc = preferences.getBoolean(resources.getString(R.string.key_icsprmt), false);
                break;
            case PROFILE_THREE:
                enc = preferences.getBoolean(resources.getString(R.string.key_profile3_icsp), false);
                break;
            case PROFILE_FOUR:
                enc = preferences.getBoolean(resources.getString(R.string.key_profile4_icsp), false);
                break;
            case PROFILE_FIVE:
                enc = preferences.getBoolean(resources.getString(R.string.key_profile5_icsp), false);
                break;
        }

        return enc;
    }

    /**
     * Follows the per-profile pattern of the getters above: profile one reads the unnumbered key,
     * and unset keys or unknown indexes get the resource default.
     */
    private String getUser(int profile) {
        String defaultUser = resources.getString(R.string.pref_icspuser_default);
        String user = defaultUser;
        switch (profile) {
            case PROFILE_ONE:
                user = preferences.getString(resources.getString(R.string.key_icspuser), defaultUser);
                break;
            case PROFILE_TWO:
                user = preferences.getString(resources.getString(R.string.key_icsprmtuser), defaultUser);
                break;
            case PROFILE_THREE:
                user = preferences.getString(resources.getString(R.string.key_profile3_icspuser), defaultUser);
                break;
            case PROFILE_FOUR:
                user = preferences.getString(resources.getString(R.string.key_profile4_icspuser), defaultUser);
                break;
            case PROFILE_FIVE:
                user = preferences.getString(resources.getString(R.string.key_profile5_icspuser), defaultUser);
                break;
        }

        return user;
    }

    /**
     * Same per-profile lookup for the password, with the resource default when unset.
     */
    private String getPassword(int profile) {
        String defaultPassword = resources.getString(R.string.pref_icsppwd_default);
        String password = defaultPassword;
        switch (profile) {
            case PROFILE_ONE:
                password = preferences.getString(resources.getString(R.string.key_icsppswd), defaultPassword);
                break;
            case PROFILE_TWO:
                password = preferences.getString(resources.getString(R.string.key_icsprmtpswd), defaultPassword);
                break;
            case PROFILE_THREE:
                password = preferences.getString(resources.getString(R.string.key_profile3_icsppswd), defaultPassword);
                break;
            case PROFILE_FOUR:
                password = preferences.getString(resources.getString(R.string.key_profile4_icsppswd), defaultPassword);
                break;
            case PROFILE_FIVE:
                password = preferences.getString(resources.getString(R.string.key_profile5_icsppswd), defaultPassword);
                break;
        }

        return password;
    }

    /**
     * A profile with no stored name gets the resource default, which getNamedProfiles relies on
     * when it decides which profiles to list.
     */
    private String getProfileName(int profile) {
        String defaultProfileName = resources.getString(R.string.pref_profile_name_default);
        String profileName = defaultProfileName;
        switch (profile) {
            case PROFILE_ONE:
                profileName = preferences.getString(resources.getString(R.string.key_profile1_name), defaultProfileName);
                break;
            case PROFILE_TWO:
                profileName = preferences.getString(resources.getString(R.string.key_profile2_name), defaultProfileName);
                break;
            case PROFILE_THREE:
                profileName = preferences.getString(resources.getString(R.string.key_profile3_name), defaultProfileName);
                break;
            case PROFILE_FOUR:
                profileName = preferences.getString(resources.getString(R.string.key_profile4_name), defaultProfileName);
                break;
            case PROFILE_FIVE:
                profileName = preferences.getString(resources.getString(R.string.key_profile5_name), defaultProfileName);
                break;
        }

        return profileName;
    }

    /**
     * The stored text goes through Profile.Connection.parse; unset keys and unknown indexes use
     * the def_conn resource.
     */
    private Profile.Connection getConnection(int profile) {
        String defaultConnection = resources.getString(R.string.def_conn);
        String connection = defaultConnection;
        switch (profile) {
            case PROFILE_ONE:
                connection = preferences.getString(resources.getString(R.string.key_enable_3g), defaultConnection);
                break;
            case PROFILE_TWO:
                connection = preferences.getString(resources.getString(R.string.key_profile2_enable_3g), defaultConnection);
                break;
            case PROFILE_THREE:
                connection = preferences.getString(resources.getString(R.string.key_profile3_enable_3g), defaultConnection);
                break;
            case PROFILE_FOUR:
                connection = preferences.getString(resources.getString(R.string.key_profile4_enable_3g), defaultConnection);
                break;
            case PROFILE_FIVE:
                connection = preferences.getString(resources.getString(R.string.key_profile5_enable_3g), defaultConnection);
                break;
        }

        return Profile.Connection.parse(connection);
    }

    /**
     * Returns the name as written by setSysLicDir, prefix included; null when unset or for an
     * index outside 0 to 4.
     */
    public String getSysLicDir(int profile) {
        String sysLicDir = null;
        switch (profile) {
            case PROFILE_ONE:
                sysLicDir = preferences.getString(PROFILE_1_SYS_LIC_DIR, null);
                break;
            case PROFILE_TWO:
                sysLicDir = preferences.getString(PROFILE_2_SYS_LIC_DIR, null);
                break;
            case PROFILE_THREE:
                sysLicDir = preferences.getString(PROFILE_3_SYS_LIC_DIR, null);
                break;
            case PROFILE_FOUR:
                sysLicDir = preferences.getString(PROFILE_4_SYS_LIC_DIR, null);
                break;
            case PROFILE_FIVE:
                sysLicDir = preferences.getString(PROFILE_5_SYS_LIC_DIR, null);
                break;
        }
        return sysLicDir;
    }

    /**
     * Defaults to true for each valid profile that was never written, but an index outside 0 to 4
     * gives false.
     */
    public boolean useSysTp4(int profile) {
        boolean flag = false;
        switch (profile) {
            case PROFILE_ONE:
                flag = preferences.getBoolean("PROFILE_1_SYS_LIC_USE", true);
                break;
            case PROFILE_TWO:
                flag = preferences.getBoolean("PROFILE_2_SYS_LIC_USE", true);
                break;
            case PROFILE_THREE:
                flag = preferences.getBoolean("PROFILE_3_SYS_LIC_USE", true);
                break;
            case PROFILE_FOUR:
                flag = preferences.getBoolean("PROFILE_4_SYS_LIC_USE", true);
                break;
            case PROFILE_FIVE:
                flag = preferences.getBoolean("PROFILE_5_SYS_LIC_USE", true);
                break;
        }

        return flag;
    }

    /**
     * Builds a Profile by reading each field separately from the store; with an index outside 0 to
     * 4, every field takes its fallback and a Profile is still returned.
     */
    private Profile getProfile(int profile) {

        return new Profile(profile, getProfileName(profile),
                getHost(profile), getPort(profile),
                getDeviceName(profile),
                getDeviceId(profile),
                useEncryption(profile),
                getUser(profile),
                getPassword(profile),
                getConnection(profile),
                getSysLicDir(profile),
                useSysTp4(profile));
    }

    /**
     * Uses the active profile, or the default one when the active index is PROFILE_UNKNOWN;
     * because getDefaultProfile clamps its result, the index passed on is always 0 to 4.
     */
    public Profile getCurrentProfile() {
        int rawApply = getActiveProfile();
        if (rawApply == PROFILE_UNKNOWN) {
            rawApply = getDefaultProfile();
        }
        final int apply = rawApply;

        return getProfile(apply);
    }

    /**
     * Takes a 1-based number, so 3 reads index 2; numbers outside 1 to 5 return null. The reply is
     * the profile_query resource filled with the profile's fields and the numbers of the default
     * and active profiles, with ;TP4FileSlot,0; appended when the profile uses the system-license
     * file.
     */
    public String queryProfile(int profileNum) {
        profileNum--;
        String profileRetStr = null;
        if ((profileNum >= PROFILE_ONE) && (profileNum <= PROFILE_FIVE)) {
            final Profile profileRet = getProfile(profileNum);
            final Profile profileDef = getProfile(getDefaultProfile());
            final Profile profileApl = getProfile(getActiveProfile());
            profileRetStr = resources.getString(R.string.profile_query,
                    profileRet.number,
                    profileRet.host,
                    profileRet.port,
                    profileRet.deviceId,
                    Boolean.toString(profileRet.useEncryption),
                    profileRet.deviceName,
                    profileRet.connection.query,
                    profileRet.name,
                    profileDef.number,
                    profileApl.number);
            if (profileRet.useSysLicTp4) {
                profileRetStr += ";TP4FileSlot,0;";
            }
        }

        return profileRetStr;
    }

    /**
     * Checks indexes 0 to 4 in order and keeps each profile that is active, default or has a
     * non-empty name; a profile with no stored name gets the resource default, so whether it is
     * listed then depends on that default.
     */
    public List<Profile> getNamedProfiles() {
        final List<Profile> retList = new ArrayList<>();

        final int activeProfile = getActiveProfile();
        final int defaultProfile = getDefaultProfile();

        for (int i = PROFILE_ONE; i <= PROFILE_FIVE; i++) {
            String profileName = getProfileName(i);
            if ((i == activeProfile) || (i == defaultProfile) || !TextUtils.isEmpty(profileName)) {
                retList.add(getProfile(i));
            }
        }

        return retList;
    }

    /**
     * Falls back to the built-in current_version when nothing is stored; updateVersion writes that
     * same built-in value.
     */
    public String getVersion() {
        return preferences.getString(resources.getString(R.string.key_version),
                resources.getString(R.string.current_version));
    }

    /**
     * Stored PIN text, empty by default; setSettings writes it from either LockOutPin or
     * TPCPinNumber.
     */
    public String getPinForMenu() {
        return preferences.getString(resources.getString(R.string.key_pin_number_to_menu), "");
    }

    /**
     * These interface flags all default to false and are each written by setSettings under their
     * own incoming name.
     */
    public boolean isPromptForProfiles() {
        return preferences.getBoolean(resources.getString(R.string.key_prompt_hosts), false);
    }

    public boolean isAutoLock() {
        return preferences.getBoolean(resources.getString(R.string.key_enable_auto_lock), false);
    }

    public boolean isGestureSupported() {
        return preferences.getBoolean(resources.getString(R.string.key_gesture), false);
    }

    public boolean isLockRotation() {
        return preferences.getBoolean(resources.getString(R.string.key_lock_rotation), false);
    }

    public boolean isDisableMultitouch() {
        return preferences.getBoolean(resources.getString(R.string.key_multitouch), false);
    }

    /**
     * Backs the lock-out flag that setSettings writes from isLockOut or TPCLockOutEnable.
     */
    public boolean enableTPClock() {
        return preferences.getBoolean(resources.getString(R.string.key_enable_TPC_lock), false);
    }

    /**
     * Backs the auto-launch flag that setSettings writes from isAutoLaunch or TPCAutoLaunch.
     */
    public boolean enableBootStart() {
        return preferences.getBoolean(resources.getString(R.string.key_bootstart), false);
    }

    public boolean isSttAutoHide() {
        return preferences.getBoolean(resources.getString(R.string.key_stt_autohide), false);
    }

    /**
     * Parses the stored count, defaulting to the text 1; a non-numeric value logs a warning and
     * returns 1, and setSettings keeps stored values within 0 to 3.
     */
    public int getSttMaxResults() {
        String strValue = preferences.getString(resources.getString(R.string.key_stt_display_result), "1");
        int intValue;
        try {
            intValue = Integer.parseInt(strValue);
        } catch (NumberFormatException ex) {
            Logger.w(ex);
            intValue = 1;
        }
        return intValue;
    }

    /**
     * Written by setSettings from either TTSOfflineMode or useOfflineMode.
     */
    public boolean useOfflineTts() {
        return preferences.getBoolean(resources.getString(R.string.key_enable_offline_tts), false);
    }

    /**
     * setSettings can turn this flag on through TTSClearCache, and setTtsCacheCleared turns it off
     * again.
     */
    public boolean needToClearTtsCache() {
        return preferences.getBoolean(resources.getString(R.string.key_tts_clear_cache), false);
    }

    public void setTtsCacheCleared() {
        preferences.edit().putBoolean(resources.getString(R.string.key_tts_clear_cache), false).apply();
    }

    public void updateVersion() {
        preferences.edit().putString(resources.getString(R.string.key_version), resources.getString(R.string.current_version)).apply();
    }

    /**
     * Levels 1 to 5 compare pass with the stored password, which reads as empty when unset; any
     * other level has no password, so only a null or empty pass matches. A null pass matches a
     * valid level only when its stored password is empty: level 2 with nothing stored accepts null
     * or an empty pass.
     */
    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean isCorrectPassword(int passwordProtection, String pass) {
        String password = getPasswordBySuffix(passwordProtection);
        if (password == null) {
            return TextUtils.isEmpty(pass);
        }
        if (pass != null) {
            return pass.equals(password);
        }
        return password.isEmpty();
    }

    /**
     * Returns null for a level outside 1 to 5, which isCorrectPassword treats as having no
     * password; for valid levels a missing key reads as an empty string.
     */
    private String getPasswordBySuffix(int passwordProtection) {
        int id = 0;
        switch (passwordProtection) {
            case 1:
                id = R.string.key_password_1;
                break;
            case 2:
                id = R.string.key_password_2;
                break;
            case 3:
                id = R.string.key_password_3;
                break;
            case 4:
                id = R.string.key_password_4;
                break;
            case 5:
                id = R.string.key_password_5;
                break;
        }

        return id != 0 ? preferences.getString(resources.getString(id), "") : null;
    }

    /**
     * Writes only for levels 1 to 5; any other level is ignored silently, and the Integer argument
     * is unboxed by the switch.
     */
    public void setPassword(Integer passwordProtection, String password) {
        int id = 0;
        switch (passwordProtection) {
            case 1:
                id = R.string.key_password_1;
                break;
            case 2:
                id = R.string.key_password_2;
                break;
            case 3:
                id = R.string.key_password_3;
                break;
            case 4:
                id = R.string.key_password_4;
                break;
            case 5:
                id = R.string.key_password_5;
                break;
        }

        if (id != 0) {
            preferences.edit().putString(resources.getString(id), password).apply();
        }
    }

    /**
     * Null when no language has been chosen.
     */
    public String getDefaultSttLanguage() {
        return preferences.getString(resources.getString(R.string.key_stt_default_lang), null);
    }

    public void setDefaultSttLanguage(String defaultSttLanguage) {
        preferences.edit().putString(resources.getString(R.string.key_stt_default_lang), defaultSttLanguage).apply();
    }

    /**
     * Applies a map of incoming setting names to text. Each recognized name is parsed with its
     * current value passed as the fallback to StringUtils, and a write happens only when the
     * result differs. Unrecognized names are skipped here, but the whole map still goes to
     * Profiles.setSettings. Returns true if either part changed something.
     */
    public boolean setSettings(Map<String, Object> dict) {
        boolean isChanged = false;
        SharedPreferences.Editor editor;
        // Each value is cast to String, so a value of another type throws ClassCastException when
        // its name is reached.
        for (String key : dict.keySet()) {
            // STTAutoHide
            if (key.equals(STTAutoHide_KEY)) {
                boolean bcur = isSttAutoHide();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_stt_autohide), bnew).apply();
                }
            }
            // STTDisplayResult
            else if (key.equals(STTDisplayResult_KEY)) {
                int icur = getSttMaxResults();
                int inew = StringUtils.toInt((String) dict.get(key), icur);
                // Out-of-range counts are replaced rather than clamped: 7 and -2 both become 1.
                if ((inew < 0) || (inew > 3)) inew = 1;
                if (inew != icur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_stt_display_result), String.valueOf(inew)).apply();
                }
            }
            // resizeTP4Mode
            else if (key.equals(Preferences.SCREEN_RESIZE_KEY)) {
                // Compared with the parsed scale's value and stored exactly as received, so text
                // that Scale.parse maps to the current scale still counts as a change.
                String scur = getScale().value();
                String snew = (String) dict.get(key);
                if (!snew.equals(scur)) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.pref_scale_key), snew).apply();
                }
            }
            // TTSOfflineMode ||  useOfflineMode
            else if (key.equals(TTSOfflineMode_KEY) || key.equals(TTSOfflineModeCloud_KEY)) {
                boolean bcur = useOfflineTts();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_enable_offline_tts), bnew).apply();
                }
            }
            // TTSClearCache
            else if (key.equals(TTSClearCache_KEY)) {
                boolean bcur = needToClearTtsCache();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_tts_clear_cache), bnew).apply();
                }
            }
            // isRestore
            else if (key.equals(ISRestore_KEY)) {
                // Only the flag is stored here; no reset runs from setSettings.
                boolean bcur = preferences.getBoolean(resources.getString(R.string.key_restore_all_settings), false);
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_restore_all_settings), bnew).apply();
                }
            }
            // isKeepAliveWiFi
            else if (key.equals(ISKeepAliveWiFi_KEY)) {
                boolean bcur = getKeepWiFiActive();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_keep_wifi_active), bnew).apply();
                }
            }
            // isAllowPrompt
            else if (key.equals(ISAllowPrompt_KEY)) {
                boolean bcur = isPromptForProfiles();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_prompt_hosts), bnew).apply();
                }
            }
            // isEnableAutoLock
            else if (key.equals(ISEnableAutoLock_KEY)) {
                boolean bcur = isAutoLock();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_enable_auto_lock), bnew).apply();
                }
            }
            // isGesturesSupported
            else if (key.equals(ISGesturesSupported_KEY)) {
                boolean bcur = isGestureSupported();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_gesture), bnew).apply();
                }
            }
            // isLockRotate
            else if (key.equals(Preferences.ISLockRotate_KEY)) {
                boolean bcur = isLockRotation();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_lock_rotation), bnew).apply();
                }
            }
            // isButHit
            else if (key.equals(ISButHit_KEY)) {
                boolean bcur = needToPlayHit();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_button_hit), bnew).apply();
                }
            }
            // isButMiss
            else if (key.equals(ISButMiss_KEY)) {
                boolean bcur = needToPlayMiss();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_button_miss), bnew).apply();
                }
            }
            // volumeLevelForSystemSound
            else if (key.equals(BEEP_LEVEL_KEY)) {
                int icur = getBeepVolumeLevel();
                int inew = StringUtils.toInt((String) dict.get(key), icur);
                // Clamped before the comparison, so 150 against a current 100 becomes 100 and
                // causes no write.
                inew = Math.max(0, Math.min(100, inew));
                if (inew != icur) {
                    isChanged = true;
                    // setBeepVolumeLevel clamps again and writes with its own editor.
                    setBeepVolumeLevel(inew);
                }
            }
            // isVerifyDevice
            else if (key.equals(ISVerifyDevice_KEY)) {
                boolean bcur = getVerifyDevice();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_verify_device), bnew).apply();
                }
            }
            // isDevelopMode
            else if (key.equals(ISDevelopMode_KEY)) {
                boolean bcur = getDevelopMode();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_developer_mode), bnew).apply();
                }
            }
            // inactivityTime
            else if (key.equals(InactivityTime_KEY)) {
                // No range is enforced; the new number is stored as decimal text.
                int icur = getInactivityPageFlipTime();
                int inew = StringUtils.toInt((String) dict.get(key), icur);
                if (inew != icur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_inactivity_page_flip_time), String.valueOf(inew)).apply();
                }
            }
            // multitaskTimeout
            else if (key.equals(MultitaskTimeout_KEY)) {
                int icur = getMultitaskingTimeout();
                String s = (String) dict.get(key);
                // never, in any letter case, stores 0; other text is parsed with 5 as the
                // fallback, zero or negative minutes store 0, and positive minutes snap to the
                // nearest entry of pref_multitasking_timeout_values.
                if (s.equalsIgnoreCase("never")) {
                    s = "0";
                } else {
                    int minutes = StringUtils.toInt(s, 5);
                    int stored = 0;
                    if (minutes > 0) {
                        // snap to the nearest of the allowed values
                        int cur = 0;
                        int prev = 0;
                        // Walks the allowed values in order and stops at the first one not below
                        // minutes; an entry equal to prev is skipped, which covers duplicates and
                        // unparsable text, since that falls back to prev.
                        ArrayList<String> al = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.pref_multitasking_timeout_values)));
                        for (String ns : al) {
                            cur = StringUtils.toInt(ns, prev);
                            if (prev != cur) {
                                if (minutes <= cur) {
                                    break;
                                }
                                prev = cur;
                            }
                        }
                        // With allowed values 1, 5 and 10, minutes 7 stops at cur 10 with prev 5;
                        // 7 is 2 from 5 and 3 from 10, so 5 is stored. Minutes 8 is nearer 10 and
                        // stores 10, and an equal distance also keeps cur.
                        stored = cur;
                        // When minutes is above every value, the loop ends with cur equal to the
                        // largest value, this test fails, and that largest value is stored:
                        // minutes 20 with 1, 5, 10 stores 10.
                        if (minutes < cur) {
                            if (Math.abs(minutes - prev) < Math.abs(minutes - cur)) stored = prev;
                        }
                        s = Integer.toString(stored);
                    } else {
                        s = "0";
                    }
                }
                // The chosen text is converted back with the current value as fallback and written
                // only if it differs.
                int inew = StringUtils.toInt(s, icur);
                if (inew != icur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_multitasking_timeout), String.valueOf(inew)).apply();
                }
            }
            // tptPort
            else if (key.equals(TPTPort_KEY)) {
                // No range check: any integer text replaces the transfer port.
                int icur = getTptPort();
                int inew = StringUtils.toInt((String) dict.get(key), icur);
                if (inew != icur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_transfer_port), String.valueOf(inew)).apply();
                }
            }
            // isDisableMultiTouch
            else if (key.equals(ISDisableMultiTouch_KEY)) {
                boolean bcur = isDisableMultitouch();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_multitouch), bnew).apply();
                }
            }
            // sendDock
            else if (key.equals(ISDocking_KEY)) {
                boolean bcur = isDockingNotif();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_send_dock_notif), bnew).apply();
                }
            }
            // PasswordProtection - password1, password2, password3, password4, password5
            else if (key.equals(PASSWORD1_KEY)) {
                // Compared with the stored text, which reads as empty when unset; an empty
                // incoming value stores a blank password.
                String scur = getPasswordBySuffix(1);
                String snew = (String) dict.get(key);
                if (!snew.equals(scur)) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_password_1), snew).apply();
                }
            } else if (key.equals(PASSWORD2_KEY)) {
                String scur = getPasswordBySuffix(2);
                String snew = (String) dict.get(key);
                if (!snew.equals(scur)) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_password_2), snew).apply();
                }
            } else if (key.equals(PASSWORD3_KEY)) {
                String scur = getPasswordBySuffix(3);
                String snew = (String) dict.get(key);
                if (!snew.equals(scur)) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_password_3), snew).apply();
                }
            } else if (key.equals(PASSWORD4_KEY)) {
                String scur = getPasswordBySuffix(4);
                String snew = (String) dict.get(key);
                if (!snew.equals(scur)) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_password_4), snew).apply();
                }
            } else if (key.equals(PASSWORD5_KEY)) {
                String scur = getPasswordBySuffix(5);
                String snew = (String) dict.get(key);
                if (!snew.equals(scur)) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_password_5), snew).apply();
                }
            }
            // LOCKOUT_KEY || LOCKOUT_CLOUD_KEY - false
            else if (key.equals(LOCKOUT_KEY) || key.equals(LOCKOUT_CLOUD_KEY)) {
                boolean bcur = enableTPClock();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_enable_TPC_lock), bnew).apply();
                }
            }
            // LOCKOUTPIN_KEY || LOCKOUTPIN_CLOUD_KEY - ""
            else if (key.equals(LOCKOUTPIN_KEY) || key.equals(LOCKOUTPIN_CLOUD_KEY)) {
                // Stored exactly as received; no format check is applied to the PIN.
                String scur = getPinForMenu();
                String snew = (String) dict.get(key);
                if (!snew.equals(scur)) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putString(resources.getString(R.string.key_pin_number_to_menu), snew).apply();
                }
            }
            // AUTOLAUNCH_KEY || AUTOLAUNCH_CLOUD_KEY - false
            else if (key.equals(AUTOLAUNCH_KEY) || key.equals(AUTOLAUNCH_CLOUD_KEY)) {
                boolean bcur = enableBootStart();
                boolean bnew = StringUtils.toBool((String) dict.get(key), bcur);
                if (bnew != bcur) {
                    isChanged = true;
                    editor = preferences.edit();
                    editor.putBoolean(resources.getString(R.string.key_bootstart), bnew).apply();
                }
            }
        }
        // Runs on every call, even when a name above already changed something, so Profiles always
        // sees the whole map; it gets its own fresh editor.
        if (profiles.setSettings(dict, resources, preferences.edit())) {
            if (!isChanged) {
                isChanged = true;
            }
        }
        if (isChanged) {
            // The redraw hook is called only when at least one setting changed.
            OldSettingsActivity.receiveRedrawMessage();
        }

        return isChanged;
    }

    /**
     * Decoded license text stored by setProfile; empty when none.
     */
    public String getLicenseRawResponse() {
        return preferences.getString(resources.getString(R.string.key_license_raw_response), "");
    }

    /**
     * Accepts the decoded text unless more than half of the stored verify pairs are missing from
     * it. Each key and string element pair found is joined as key|value and removed from the set.
     * With 6 stored pairs, finding 3 leaves 3, not above 3, so it passes; finding 2 leaves 4 and
     * fails. An empty verify set always passes.
     */
    private boolean isCorrectProfile(String decodeDes) {

        // getLicenseVerifyData builds a new HashSet on every call, so the removals below leave the
        // stored data untouched.
        final Set<String> verifyData = Application.getPreferences().getLicenseVerifyData();

        int len = verifyData.size();

        // Reluctant groups keep each match to one adjacent key and string pair instead of spanning
        // several.
        Pattern pattern = Pattern.compile("<key>(.*?)</key><string>(.*?)</string>");
        Matcher matcher = pattern.matcher(decodeDes);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            String keyValue = key + "|" + value;
            verifyData.remove(keyValue);
        }

        // Integer division: with 5 stored pairs, len / 2 is 2, so 2 missing pairs pass and 3 fail.
        if (verifyData.size() > len / 2) {
            return false;
        }

        return true;
    }

    /**
     * Null clears the stored license text and returns true, and an empty string returns false
     * without changes. Otherwise the text is decoded with Bar.decodeDes and checked by
     * isCorrectProfile; only on success is it stored and the device ids pulled from it. A rejected
     * license returns false and leaves the store as it was.
     */
    public boolean setProfile(String encoded) {
        Logger.i("setProfile:" + encoded);
        if (encoded == null) {
            preferences.edit().remove(resources.getString(R.string.key_license_raw_response)).apply();
            return true;
        } else if (!TextUtils.isEmpty(encoded)) {
            String decodeDes = Bar.decodeDes(encoded);
            Logger.i("setProfile 1:" + decodeDes);
            if (isCorrectProfile(decodeDes)) {
                preferences.edit().putString(resources.getString(R.string.key_license_raw_response), decodeDes).apply();
                // The id pair must come directly before the devId pair; without that layout the
                // license text is still stored and true returned, but neither device id changes.
                Pattern pattern = Pattern.compile("<key>id</key><string>(.*?)</string><key>devId</key><string>(.*?)</string>");
                Matcher matcher = pattern.matcher(decodeDes);
                if (matcher.find()) {
                    Logger.i("setProfile 2:" + decodeDes);
                    String id = matcher.group(1);
                    setDeviceId(id);

                    // This pattern always has two groups, so the check holds whenever find
                    // succeeded and devId is stored too.
                    if (matcher.groupCount() > 1) {
                        String devId = matcher.group(2);
                        setHrDeviceId(devId);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to true, unlike most flags here.
     */
    public boolean isDockingNotif() {
        return preferences.getBoolean(resources.getString(R.string.key_send_dock_notif), true);
    }

    /**
     * Stored as one newline-separated string; blank lines are dropped and duplicates collapse in
     * the set, and a fresh set is returned on each call.
     */
    public Set<String> getLicenseVerifyData() {
        HashSet<String> resultSet = new HashSet<String>();
        String verifyData = preferences.getString(resources.getString(R.string.key_verify_data), null);
        if (!TextUtils.isEmpty(verifyData)) {
            String[] items = verifyData.split("\n");
            for (String item : items) {
                if (!TextUtils.isEmpty(item)) {
                    resultSet.add(item);
                }
            }
        }
        return resultSet;
    }

    /**
     * Each item is followed by a newline, in the set's iteration order; an empty set stores an
     * empty string, which reads back as an empty set, and an item containing a newline reads back
     * as two items.
     */
    public void setLicenseVerifyData(Set<String> data) {
        StringBuilder builder = new StringBuilder();
        for (String item : data) {
            builder.append(item);
            builder.append('\n');
        }
        preferences.edit().putString(resources.getString(R.string.key_verify_data), builder.toString()).apply();
    }

    /**
     * Resets registration data: the token becomes empty, both device ids are removed (null acts as
     * remove), the license text is removed through setProfile(null), the verify data is emptied,
     * and then the redraw hook is called.
     */
    public void clearData() {
        setToken("");
        setHrDeviceId(null);
        setDeviceId(null);
        setProfile(null);
        setLicenseVerifyData(Collections.<String>emptySet());
        OldSettingsActivity.receiveRedrawMessage();
    }

    /**
     * Returns the shared instance, so a caller's changes are seen by setSettings and are replaced
     * by the next fillProfiles.
     */
    public Profiles getProfiles() {
        return profiles;
    }

    /**
     * Takes a preference-package profile whose number is 1-based: number 3 uses arrayDefault index
     * 2 and, when it is the default, stores "2" as the 0-based default profile. A non-default
     * profile only clears its own flag and leaves key_profile_default as it was.
     */
    public void saveDefaultProfile(com.weltero.tpcontrol.preference.Profile p) {
        int key = Profiles.arrayDefault.get(p.getNumber() - 1);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(resources.getString(key), p.isDefault());
        if (p.isDefault()) {
            editor.putString(resources.getString(R.string.key_profile_default), String.valueOf(p.getNumber() - 1));
        }
        editor.apply();
    }

    /**
     * Reloads the shared Profiles object from resources and the store; the constructor and
     * restoreAllSettings call it.
     */
    public void fillProfiles() {
        profiles.set(resources, preferences);
    }

    ///////////////////////////////////////
    // Intercom
    ///////////////////////////////////////

    public int getIntercomMicVolume() {return preferences.getInt(INTERCOM_MIC_VALUE_KEY,50);}

    /**
     * Stored without clamping, unlike setBeepVolumeLevel.
     */
    public void setIntercomMicVolume(int value) {
        preferences.edit().putInt(INTERCOM_MIC_VALUE_KEY,value).apply();
    }

    /**
     * 50 when never stored, the same as the mic volume.
     */
    public int getIntercomSpeakerVolume() {return preferences.getInt(INTERCOM_SPK_VALUE_KEY,50);}

    public void setIntercomSpeakerVolume(int value) {
        preferences.edit().putInt(INTERCOM_SPK_VALUE_KEY,value).apply();
    }

    public boolean isIntercomMicMuted() {return preferences.getBoolean(INTERCOM_MIC_MUTE_KEY,false);
    }

    public void setIntercomMicMuted(boolean flag) {
        preferences.edit().putBoolean(INTERCOM_MIC_MUTE_KEY,flag).apply();
    }

    public boolean isIntercomSpeakerMuted() {return preferences.getBoolean(INTERCOM_SPK_MUTE_KEY,false);
    }

    public void setIntercomSpeakerMuted(boolean flag) {
        preferences.edit().putBoolean(INTERCOM_SPK_MUTE_KEY,flag).apply();
    }

    /**
     * Order matters: Profiles is filled first, then, unless use-last-profile is on, the active
     * profile is reset to the default, so each construction starts from the default profile. The
     * configuring flag is reset to false on every construction.
     */
    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        resources = context.getResources();
        fillProfiles();
        boolean bUseLast = preferences.getBoolean(resources.getString(R.string.key_use_last_profile), false);
        if (!bUseLast) {
            setActiveProfile(getDefaultProfile());
        }
        setConfiguring(false);
    }

    /**
     * 0 when never set.
     */
    public long getStartIntentTime() {
        return preferences.getLong(START_INTENT_TIME_KEY, 0);
    }

    public void setStartIntentTime(long time) {
        preferences.edit().putLong(START_INTENT_TIME_KEY, time).apply();
    }

    public void setStartupCommand(String command) {
        preferences.edit().putString(STARTUP_COMMAND, command).apply();
    }

    /**
     * One-shot read: the command is returned once and the key removed, since putString with null
     * removes it; later calls get null until setStartupCommand stores another.
     */
    public String getAndResetStartupCommand() {
        String text = preferences.getString(STARTUP_COMMAND, null);
        setStartupCommand(null);
        return text;
    }

    /**
     * Stores syslic plus the name, so abc becomes syslicabc; an index outside 0 to 4 writes
     * nothing.
     */
    public void setSysLicDir(int profile, String name) {
        switch (profile) {
            case PROFILE_ONE:
                preferences.edit().putString(PROFILE_1_SYS_LIC_DIR, SYS_LIC_PREFIX + name).apply();
                break;
            case PROFILE_TWO:
                preferences.edit().putString(PROFILE_2_SYS_LIC_DIR, SYS_LIC_PREFIX + name).apply();
                break;
            case PROFILE_THREE:
                preferences.edit().putString(PROFILE_3_SYS_LIC_DIR, SYS_LIC_PREFIX + name).apply();
                break;
            case PROFILE_FOUR:
                preferences.edit().putString(PROFILE_4_SYS_LIC_DIR, SYS_LIC_PREFIX + name).apply();
                break;
            case PROFILE_FIVE:
                preferences.edit().putString(PROFILE_5_SYS_LIC_DIR, SYS_LIC_PREFIX + name).apply();
                break;
        }
    }

    /**
     * Writes the flag that useSysTp4 reads; an index outside 0 to 4 writes nothing.
     */
    public void setUseSysTp4File(int profile, boolean flag) {
        switch (profile) {
            case PROFILE_ONE:
                preferences.edit().putBoolean("PROFILE_1_SYS_LIC_USE", flag).apply();
                break;
            case PROFILE_TWO:
                preferences.edit().putBoolean("PROFILE_2_SYS_LIC_USE", flag).apply();
                break;
            case PROFILE_THREE:
                preferences.edit().putBoolean("PROFILE_3_SYS_LIC_USE", flag).apply();
                break;
            case PROFILE_FOUR:
                preferences.edit().putBoolean("PROFILE_4_SYS_LIC_USE", flag).apply();
                break;
            case PROFILE_FIVE:
                preferences.edit().putBoolean("PROFILE_5_SYS_LIC_USE", flag).apply();
                break;
        }
    }

    /**
     * Off by default.
     */
    public boolean deliveryLogs() {
        return preferences.getBoolean(PREF_DELIVERY_LOG, false);
    }

    public void setDeliveryLogs(boolean flag) {
        preferences.edit().putBoolean(PREF_DELIVERY_LOG, flag).apply();
    }

    public String getEmail() {
        return preferences.getString(REG_EMAIL, "");
    }

    /**
     * Null is stored as empty text, matching getEmail's default.
     */
    public void setEmail(String email) {
        preferences.edit().putString(REG_EMAIL, email == null ? "" : email).apply();
    }

    /**
     * Both the device type and the uid below read as 100 when never set.
     */
    public int getDeviceType() {
        return preferences.getInt(PREF_DEVICE_TYPE, 100);
    }

    /**
     * Writes the number and its label in one editor, so the label key matches the last type
     * written here.
     */
    public void setDeviceType(int deviceType) {
        preferences.edit().putInt(PREF_DEVICE_TYPE, deviceType).putString(resources.getString(R.string.key_device_type),
                getDeviceTypeName(deviceType)).apply();
    }

    private static final String PREF_IS_CONFIGURING = "PREF_IS_CONFIGURING";

    public boolean isConfiguring() {
        return preferences.getBoolean(PREF_IS_CONFIGURING, false);
    }

    /**
     * The constructor sets this to false on every construction, so a true left from an earlier run
     * does not last.
     */
    public void setConfiguring(boolean flag) {
        preferences.edit().putBoolean(PREF_IS_CONFIGURING, flag).apply();
    }

    private static final String PREF_DEVICE_UID = "DEVICE_UID";

    public int getUid() {
        return preferences.getInt(PREF_DEVICE_UID, 100);
    }

    public void setUid(int uid) {
        preferences.edit().putInt(PREF_DEVICE_UID, uid).apply();
    }

    /**
     * Sg, request id, connection table and response code below are among the values
     * restoreAllSettings carries across a reset.
     */
    private static final String PREF_SG = "PREF_SG";

    public String getSg() {
        return preferences.getString(PREF_SG, "");
    }

    public void setSg(String sg) {
        preferences.edit().putString(PREF_SG, sg).apply();
    }

    private static final String PREF_REQUEST_ID = "PREF_REQUEST_ID";

    public String getRequestId() {
        return preferences.getString(PREF_REQUEST_ID, "");
    }

    public void setRequestId(String requestId) {
        preferences.edit().putString(PREF_REQUEST_ID, requestId).apply();
    }

    private static final String PREF_CONN_TABLE = "PREF_CONN_TABLE";

    public String getConnectionTable() {
        return preferences.getString(PREF_CONN_TABLE, "");
    }

    public void setConnectionTable(String data) {
        preferences.edit().putString(PREF_CONN_TABLE, data).apply();
    }

    private static final String PREF_RESPONSE_CODE = "PREF_RESPONSE_CODE";

    public int getResponseCode() {
        return preferences.getInt(PREF_RESPONSE_CODE, 0);
    }

    public void setResponseCode(int code) {
        preferences.edit().putInt(PREF_RESPONSE_CODE, code).apply();
    }

    /**
     * The key is the prefix plus the full path, so each path has its own entry, and the time reads
     * as 0 when never recorded.
     */
    public void setSlFileModTime(String slTp4FilePath, long sysLicModTime) {
        preferences.edit().putLong(PREF_SL_MOD_TIME_OF + slTp4FilePath, sysLicModTime).apply();
    }

    public long getSlFileModTime(String slTp4FilePath) {
        return preferences.getLong(PREF_SL_MOD_TIME_OF + slTp4FilePath, 0);
    }

    /**
     * SIP is on by default.
     */
    public boolean isSipEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_enabled), true);
    }

    public void setSipEnabled( final boolean value ) {
        preferences.edit().putBoolean(resources.getString(R.string.key_sip_enabled), value).apply();
    }

    public boolean isSipVerboseDebugEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_enable_verbose_debug), false);
    }

    /**
     * Verbose debug implies debug: either flag being set returns true.
     */
    public boolean isSipDebugEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_enable_debug), false) || isSipVerboseDebugEnabled();
    }

    public void setSipDebugEnabled( final boolean enabled ) {
        preferences.edit().putBoolean(resources.getString(R.string.key_sip_enable_debug), enabled ).apply();
    }

    /**
     * SIP text settings read as empty when unset and store whatever is given, null included.
     */
    public String getSipPassword() {
        return preferences.getString(resources.getString(R.string.key_sip_password), "");
    }

    public void setSipPassword( final String password ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_password), password).apply();
    }

    /**
     * Several SIP fields keep a parallel AddressCode entry under its own resource key, separate
     * from the plain value.
     */
    public String getSipPasswordAddressCode() {
        return preferences.getString(resources.getString(R.string.key_sip_password_address_code), "");
    }

    public void setSipPasswordAddressCode( final String password ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_password_address_code), password).apply();
    }

    public String getSipDisplayName() {
        return preferences.getString(resources.getString(R.string.key_sip_display_name), "");
    }

    public String getSipUserName() {
        return preferences.getString(resources.getString(R.string.key_sip_username), "");
    }

    public void setSipUserName( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_username), value).apply();
    }

    public String getSipUserNameAddressCode() {
        return preferences.getString(resources.getString(R.string.key_sip_username_address_code), "");
    }

    public void setSipUserNameAddressCode( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_username_address_code), value).apply();
    }

    public String getSipDomain() {
        return preferences.getString(resources.getString(R.string.key_sip_domain), "");
    }

    public void setSipDomain( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_domain), value).apply();
    }

    public String getSipDomainAddressCode() {
        return preferences.getString(resources.getString(R.string.key_sip_domain_address_code), "");
    }

    public void setSipDomainAddressCode( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_domain_address_code), value).apply();
    }

    public String getSipProxy() {
        return preferences.getString(resources.getString(R.string.key_sip_proxy), "");
    }

    public void setSipProxy( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_proxy), value).apply();
    }

    public String getSipProxyAddressCode() {
        return preferences.getString(resources.getString(R.string.key_sip_proxy_address_code), "");
    }

    public void setSipProxyAddressCode( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_proxy_address_code), value).apply();
    }

    /**
     * The port is kept as text; with nothing stored, the empty default fails to parse, a warning
     * is logged and 5060 is returned. getSipPortString returns the raw text instead.
     */
    public int getSipPort() {
        String port = preferences.getString(resources.getString(R.string.key_sip_port), "");
        int iPort = 5060;
        try {
            iPort = Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            Logger.w(ex);
        }
        return iPort;
    }

    /**
     * Stored as text without validation; getSipPort parses it on each read.
     */
    public void setSipPort( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_port), value).apply();
    }

    public String getSipPortString() {
        return preferences.getString(resources.getString(R.string.key_sip_port), "");
    }

    public String getSipPortAddressCode() {
        return preferences.getString(resources.getString(R.string.key_sip_port_address_code), "");
    }

    public void setSipPortAddressCode( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_port_address_code), value).apply();
    }

    public boolean useSipOutboundProxy() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_use_outbound_proxy), false);
    }

    /**
     * Default text 0; a non-numeric value or a missing key resource logs a warning and gives 0.
     */
    public int getSipTransport() {
        int transport = 0;
        try {
            transport = Integer.parseInt(preferences.getString(resources.getString(R.string.key_sip_conn_type), "0"));
        } catch (NumberFormatException ex) {
            Logger.w(ex);
        } catch (Resources.NotFoundException ex) {
            Logger.w(ex);
        }
        return transport;
    }

    /**
     * The default text is 1 when unset, but a parse or resource failure returns 0, not 1.
     */
    public int getSipVideoSize() {
        int size = 0;
        try {
            size = Integer.parseInt(preferences.getString(resources.getString(R.string.key_sip_video_size), "1"));
        } catch (NumberFormatException ex) {
            Logger.w(ex);
        } catch (Resources.NotFoundException ex) {
            Logger.w(ex);
        }
        return size;
    }

    /**
     * Every codec flag below defaults to enabled when never set.
     */
    public boolean isH264Enabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_vcodec_h264), true);
    }

    public boolean isVP8Enabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_vcodec_vp8), true);
    }

    public boolean isSpeexEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_speex), true);
    }

    public boolean isOpusEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_opus), true);
    }

    public boolean isSilkEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_silk), true);
    }

    public boolean isAacEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_aac_ed), true);
    }

    public boolean isG722Enabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_g722), true);
    }

    public boolean isAmrEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_amr_nb), true);
    }

    public boolean isPmcuEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_pcmu), true);
    }

    public boolean isPmcaEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_pcma), true);
    }

    public boolean isGsmEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_gsm), true);
    }

    public boolean isIlbcEnabled() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_acodec_ilbc), true);
    }

    public String getSipStunServer() {
        return preferences.getString(resources.getString(R.string.key_sip_stun_server), "");
    }

    public void setSipStunServer( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_stun_server), value).apply();
    }

    public String getSipStunServerAddressCode() {
        return preferences.getString(resources.getString(R.string.key_sip_stun_server_address_code), "");
    }

    public void setSipStunServerAddressCode( final String value ) {
        preferences.edit().putString(resources.getString(R.string.key_sip_stun_server_address_code), value).apply();
    }

    /**
     * ICE and the built-in UI are both off by default.
     */
    public boolean useSipIce() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_enable_ice), false);
    }

    public boolean useSipUi() {
        return preferences.getBoolean(resources.getString(R.string.key_sip_enable_build_in_ui), false);
    }

    /**
     * The mic mute flag defaults to false.
     */
    public boolean isSipMicMuted() {
        return preferences.getBoolean(PREF_SIP_MIC_MUTED, false);
    }

    public void setSipMicMuted( final boolean flag ) {
        preferences.edit().putBoolean(PREF_SIP_MIC_MUTED, flag).apply();
    }

    /**
     * Defaults to true; getSipFrontCameraEnabled reads the same key with a default of false, so
     * the two differ only while the key is unset.
     */
    public boolean isSipFrontCameraEnabled() {
        return preferences.getBoolean(PREF_SIP_FRONT_CAMERA_ENABLED, true);
    }

    public boolean getSipFrontCameraEnabled() {
        return preferences.getBoolean(PREF_SIP_FRONT_CAMERA_ENABLED, false);
    }

    public void setSipFrontCameraEnabled( final boolean flag ) {
        preferences.edit().putBoolean(PREF_SIP_FRONT_CAMERA_ENABLED, flag).apply();
    }

    /**
     * The self view defaults to enabled.
     */
    public boolean isSipSelfViewEnabled() {
        return preferences.getBoolean(PREF_SIP_SELF_VIEW_ENABLED, true);
    }

    public void setSipSelfViewEnabled( final boolean flag ) {
        preferences.edit().putBoolean(PREF_SIP_SELF_VIEW_ENABLED, flag).apply();
    }

    public boolean isSipShown() {
        return preferences.getBoolean(PREF_SIP_IS_SHOWN, false);
    }

    public void setSipShown( final boolean flag ) {
        preferences.edit().putBoolean(PREF_SIP_IS_SHOWN, flag).apply();
    }

    /**
     * Empty text when no address has been stored.
     */
    public String getLastCallSip() {
        return preferences.getString(PREF_SIP_LAST_ADDRESS, "");
    }

    public void setLastCallSip( final String value ) {
        preferences.edit().putString(PREF_SIP_LAST_ADDRESS, value).apply();
    }

    /**
     * -1 for a coordinate means no position has been saved.
     */
    public int getLastSipX() {
        return preferences.getInt(PREF_LAST_SIP_X, -1);
    }

    public int getLastSipY() {
        return preferences.getInt(PREF_LAST_SIP_Y, -1);
    }

    /**
     * Math.round rounds half up, so 12.5 becomes 13 and -2.5 becomes -2; both coordinates go in
     * one editor.
     */
    public void setLastSipPos( float x, float y ) {
        preferences.edit().putInt(PREF_LAST_SIP_X, Math.round(x)).putInt(PREF_LAST_SIP_Y, Math.round(y)).apply();
    }

    /**
     * False until setSipRegSuccess writes true.
     */
    public boolean isSipRegSuccess() {
        return preferences.getBoolean(PREF_SIP_REG_SUCCESS, false);
    }

    public void setSipRegSuccess( final boolean flag ) {
        preferences.edit().putBoolean(PREF_SIP_REG_SUCCESS, flag).apply();
    }

    /**
     * False until setSystemLicenseChecked writes true; restoreAllSettings clears it back to false.
     */
    public boolean systemLicenseChecked() {
        return preferences.getBoolean(PREF_SYS_LIC_CHECKED, false);
    }

    public void setSystemLicenseChecked( boolean checked ) {
        preferences.edit().putBoolean(PREF_SYS_LIC_CHECKED, checked).apply();
    }
}
