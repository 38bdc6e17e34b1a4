/*
 * Translates the settings of five numbered profiles between several key sets and keeps one
 * profile's values in memory. The keys table gives, per profile row, the snapshot key of each
 * setting in the column order of TPCCMD_KEYS. TPCLOUD_KEYS and keyi follow the same column order
 * for cloud names and Android preference keys, so a column index found in one set selects the same
 * setting in the others. The static methods rewrite incoming maps: keysTPCloudToTpcCmd flattens
 * nested cloud profiles into snapshot keys, and correctDefault leaves exactly one default whenever
 * any default key is present. An instance, built with its 1-based number, then reads such a
 * snapshot in setSettings, updating its fields and writing each changed value through a
 * SharedPreferences editor.
 */
package com.weltero.tpcontrol.preference;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;

import java.util.Map;

@SuppressWarnings("WeakerAccess,SpellCheckingInspection")
public class Profile {
	public static final String TPCCMD_PROFILE_INFO = "ProfileInfo-";
    public static final String TPCCMD_TP4FileSlot = "TP4FileSlot";
    public static final String TPCCMD_VALUE_FALSE = "false";
    public static final String TPCCMD_VALUE_TRUE = "true";
    public static final String TPCCMD_VALUE_WithWiFi = "withWiFi";
    public static final String TPCCMD_VALUE_WithoutWiFi = "withoutWiFi";
    public static final String TPCCMD_PROFILE_NAME = "ProfileName";
    public static final String TPCCMD_HOST = "LocalHost";
    public static final String TPCCMD_PORT = "LocalPort";
    public static final String TPCCMD_DEVICE_NAME = "DeviceName";
    public static final String TPCCMD_DEVICE_ID = "DeviceID";
    public static final String TPCCMD_USE3G = "Use3G";
    
    public static final String TPCCMD_DEFAULT = "DefaultProfile";
    public static final String TPCCMD_ICSP = "eICSP";
    public static final String TPCCMD_ICSP_USER ="eICSPu";
    public static final String TPCCMD_ICSP_PSWD ="eICSPp";
	public static final String TPCCMD_UseMobileData = "UseMobileData";

    public static final String PROFILE_APPLY = "profileapply";
	public static final String TPCCMD_APPLY = "ApplyProfile";
	public static final String TPCCMD_QUERY_PROFILE = "QueryProfile";

	/**
	 * Values of the mobile-data setting held in enable3G; mobileDataFromString and
	 * getUseMobileDataByIndex convert between these and the TPCCMD_VALUE_ strings.
	 */
	public static final int UseMobileData_None = 0;
	public static final int UseMobileData_WithWiFi = 1;
	public static final int UseMobileData_WithoutWiFi = 2;

    public static final String PROFILE_1_SYS_LIC_USE = "PROFILE_1_SYS_LIC_USE";
    public static final String PROFILE1_ENABLE3G = "isEnable3G";
    public static final String PROFILE1_HOST = "localHost";
    public static final String PROFILE1_PORT = "localPort";
    public static final String PROFILE1_DEVICENAME = "deviceName";
    public static final String PROFILE1_DEVICEID = "deviceID";
    public static final String PROFILE1_DEFAULT = "profile1default";
    public static final String PROFILE1_ICSP = "isICSP";
    public static final String PROFILE1_ICSP_USER ="icspuser";
    public static final String PROFILE1_ICSP_PSWD ="icsppswd";
    public static final String PROFILE1_NAME = "profile1name";
    public static final String PROFILE2_NAME = "profile2name";
    public static final String PROFILE2_ENABLE3G = "profile2enable3g";
    public static final String PROFILE_2_SYS_LIC_USE = "PROFILE_2_SYS_LIC_USE";
    public static final String PROFILE2_HOST = "remoteHost";
    public static final String PROFILE2_PORT = "remotePort";
    public static final String PROFILE2_DEVICENAME = "profile2deviceName";
    public static final String PROFILE2_DEVICEID = "profile2deviceId";
    public static final String PROFILE2_DEFAULT = "profile2default";
    public static final String PROFILE2_ICSP = "isICSPrmt";
    public static final String PROFILE2_ICSP_USER ="icsprmtuser";
    public static final String PROFILE2_ICSP_PSWD ="icsprmtpswd";
    public static final String PROFILE5_NAME = "profile5name";
    public static final String PROFILE5_ENABLE3G = "profile5enable3g";
    public static final String PROFILE_5_SYS_LIC_USE = "PROFILE_5_SYS_LIC_USE";
    public static final String PROFILE5_HOST = "profile5host";
    public static final String PROFILE5_PORT = "profile5port";
    public static final String PROFILE5_DEVICENAME = "profile5deviceName";
    public static final String PROFILE5_DEVICEID = "profile5deviceId";
    public static final String PROFILE5_DEFAULT = "profile5default";
    public static final String PROFILE5_ICSP = "profile5icsp";
    public static final String PROFILE5_ICSP_USER ="profile5icspuser";
    public static final String PROFILE5_ICSP_PSWD ="profile5icsppswd";
    public static final String PROFILE3_NAME = "profile3name";
    public static final String PROFILE3_ENABLE3G = "profile3enable3g";
    public static final String PROFILE_3_SYS_LIC_USE = "PROFILE_3_SYS_LIC_USE";
    public static final String PROFILE3_HOST = "profile3host";
    public static final String PROFILE3_PORT = "profile3port";
    public static final String PROFILE3_DEVICENAME = "profile3deviceName";
    public static final String PROFILE3_DEVICEID = "profile3deviceId";
    public static final String PROFILE3_DEFAULT = "profile3default";
    public static final String PROFILE3_ICSP = "profile3icsp";
    public static final String PROFILE3_ICSP_USER ="profile3icspuser";
    public static final String PROFILE3_ICSP_PSWD ="profile3icsppswd";
    public static final String PROFILE4_NAME = "profile4name";
    public static final String PROFILE4_ENABLE3G = "profile4enable3g";
    public static final String PROFILE_4_SYS_LIC_USE = "PROFILE_4_SYS_LIC_USE";
    public static final String PROFILE4_HOST = "profile4host";
    public static final String PROFILE4_PORT = "profile4port";
    public static final String PROFILE4_DEVICENAME = "profile4deviceName";
    public static final String PROFILE4_DEVICEID = "profile4deviceId";
    public static final String PROFILE4_DEFAULT = "profile4default";
    public static final String PROFILE4_ICSP = "profile4icsp";
    public static final String PROFILE4_ICSP_USER ="profile4icspuser";
    public static final String PROFILE4_ICSP_PSWD ="profile4icsppswd";

    /**
     * Row n-1 holds profile n's snapshot keys. Column 5 is the default flag, column 6 the
     * mobile-data setting and column 10 the system-license flag, for which TPCLOUD_KEYS and keyi
     * have no entry.
     */
    private static final String[][] keys = { // same order as TPCLOUD_KEYS
    		{PROFILE1_NAME, PROFILE1_HOST, PROFILE1_PORT, PROFILE1_DEVICENAME, PROFILE1_DEVICEID, PROFILE1_DEFAULT, PROFILE1_ENABLE3G, PROFILE1_ICSP, PROFILE1_ICSP_USER, PROFILE1_ICSP_PSWD, PROFILE_1_SYS_LIC_USE},
    		{PROFILE2_NAME, PROFILE2_HOST, PROFILE2_PORT, PROFILE2_DEVICENAME, PROFILE2_DEVICEID, PROFILE2_DEFAULT, PROFILE2_ENABLE3G, PROFILE2_ICSP, PROFILE2_ICSP_USER, PROFILE2_ICSP_PSWD, PROFILE_2_SYS_LIC_USE},
    		{PROFILE3_NAME, PROFILE3_HOST, PROFILE3_PORT, PROFILE3_DEVICENAME, PROFILE3_DEVICEID, PROFILE3_DEFAULT, PROFILE3_ENABLE3G, PROFILE3_ICSP, PROFILE3_ICSP_USER, PROFILE3_ICSP_PSWD, PROFILE_3_SYS_LIC_USE},
    		{PROFILE4_NAME, PROFILE4_HOST, PROFILE4_PORT, PROFILE4_DEVICENAME, PROFILE4_DEVICEID, PROFILE4_DEFAULT, PROFILE4_ENABLE3G, PROFILE4_ICSP, PROFILE4_ICSP_USER, PROFILE4_ICSP_PSWD, PROFILE_4_SYS_LIC_USE},
    		{PROFILE5_NAME, PROFILE5_HOST, PROFILE5_PORT, PROFILE5_DEVICENAME, PROFILE5_DEVICEID, PROFILE5_DEFAULT, PROFILE5_ENABLE3G, PROFILE5_ICSP, PROFILE5_ICSP_USER, PROFILE5_ICSP_PSWD, PROFILE_5_SYS_LIC_USE}
    };

    /**
     * Columns match those of keys; getKeyForTpcCmdKey finds a command key's index here,
     * case-insensitively, to pick the column.
     */
    public static final String[] TPCCMD_KEYS = {TPCCMD_PROFILE_NAME, TPCCMD_HOST, TPCCMD_PORT, TPCCMD_DEVICE_NAME, TPCCMD_DEVICE_ID, 
    	TPCCMD_DEFAULT, TPCCMD_UseMobileData, TPCCMD_ICSP, TPCCMD_ICSP_USER, TPCCMD_ICSP_PSWD, TPCCMD_TP4FileSlot};

    /**
     * Cloud names for columns 0-9 of keys; keysTPCloudToTpcCmd relies on this order to place each
     * value.
     */
    public static final String[] TPCLOUD_KEYS = {"ProfileName", "host", "port", "deviceName", "deviceID",              
    	"default", "UseMobileData", "isICSP", "icspuser", "icsppswd"};

    /**
     * Matches case-insensitively. Null or "false" gives None, "true" or "withWiFi" gives WithWiFi,
     * and "withoutWiFi" gives WithoutWiFi. Anything else is read as a number with None passed as
     * the fallback, and any number outside 0-2 becomes None; for example "2" gives 2 and "7" gives
     * 0.
     */
    static private int mobileDataFromString(String val) {
    	int iValue;
		if (val == null || val.equalsIgnoreCase(TPCCMD_VALUE_FALSE)) iValue = UseMobileData_None;
		else if (val.equalsIgnoreCase(TPCCMD_VALUE_TRUE) || val.equalsIgnoreCase(TPCCMD_VALUE_WithWiFi)) iValue = UseMobileData_WithWiFi;
		else if (val.equalsIgnoreCase(TPCCMD_VALUE_WithoutWiFi)) iValue = UseMobileData_WithoutWiFi;
		else {
			iValue = StringUtils.toInt(val, UseMobileData_None);
			if (iValue < UseMobileData_None || iValue > UseMobileData_WithoutWiFi) iValue = UseMobileData_None;
		}
		return iValue;
	}
    
    /**
     * Android string resource ids of the preference keys, one row per profile, with columns 0-9 in
     * the order of keys; setSettings resolves them with Resources.getString before writing.
     */
    int[][] keyi = {
    		{R.string.key_profile1_name, R.string.key_local_host, R.string.key_local_port, R.string.key_device_name, R.string.key_device_id, R.string.key_profile1_default, R.string.key_enable_3g, R.string.key_icsp, R.string.key_icspuser, R.string.key_icsppswd},
    		{R.string.key_profile2_name, R.string.key_remote_host, R.string.key_remote_port, R.string.key_profile2_device_name, R.string.key_profile2_device_id, R.string.key_profile2_default, R.string.key_profile2_enable_3g, R.string.key_icsprmt, R.string.key_icsprmtuser, R.string.key_icsprmtpswd},
    		{R.string.key_profile3_name, R.string.key_profile3_host, R.string.key_profile3_port, R.string.key_profile3_device_name, R.string.key_profile3_device_id, R.string.key_profile3_default, R.string.key_profile3_enable_3g, R.string.key_profile3_icsp, R.string.key_profile3_icspuser, R.string.key_profile3_icsppswd},
    		{R.string.key_profile4_name, R.string.key_profile4_host, R.string.key_profile4_port, R.string.key_profile4_device_name, R.string.key_profile4_device_id, R.string.key_profile4_default, R.string.key_profile4_enable_3g, R.string.key_profile4_icsp, R.string.key_profile4_icspuser, R.string.key_profile4_icsppswd},
    		{R.string.key_profile5_name, R.string.key_profile5_host, R.string.key_profile5_port, R.string.key_profile5_device_name, R.string.key_profile5_device_id, R.string.key_profile5_default, R.string.key_profile5_enable_3g, R.string.key_profile5_icsp, R.string.key_profile5_icspuser, R.string.key_profile5_icsppswd}
    };

    /**
     * 1-based profile number; it must be 1-5 to index the rows of keys and keyi, and number-1 is
     * the index passed to the application preference calls.
     */
    private int number = 1;
	/**
	 * Holds a UseMobileData_ value (0-2), not a boolean.
	 */
	private int enable3G;
    private String host;
    private int port;
    private String deviceName;
    private String deviceID;
    private boolean isDefault;
    private boolean icsp;
    private String icspuser;
    private String icsppswd;
	private String name;

	public Profile(int number) {
        this.number = number;
    }

    /**
     * Returns null for a null or unknown key. A match at index 1 or 5 returns the command key
     * itself instead of a per-profile key; any other match takes column i of row number-1, so
     * number must then be 1-5. For example, ("LocalPort", 2) gives "remotePort", while
     * ("LocalHost", 2) gives "LocalHost".
     */
    public static String getKeyForTpcCmdKey(String key, int number) {
        String keyTP = null;
        if (key != null) {
            for (int i=0; i<TPCCMD_KEYS.length; i++) {
                if (key.equalsIgnoreCase(TPCCMD_KEYS[i])) {
                    if (i == 1 || i == 5) keyTP = TPCCMD_KEYS[i];
                    else keyTP = keys[number -1][i];
                    break;
                }
            }
            if (keyTP == null) {
                // Use3G is an alias for the UseMobileData column, while ApplyProfile and
                // QueryProfile map to keys that do not depend on the profile.
                if (key.equalsIgnoreCase(TPCCMD_USE3G)) {
                    keyTP = keys[number -1][6]; // "enable 3g" instead of "Use3G"
                }else if (key.equalsIgnoreCase(TPCCMD_APPLY)) {
                    keyTP = PROFILE_APPLY;
                }else if (key.equalsIgnoreCase(TPCCMD_QUERY_PROFILE)) {
                    keyTP = TPCCMD_QUERY_PROFILE;
                }
            }
        }
        return keyTP;
    }

    public static void keysTPCloudToTpcCmd(Map<String, Object> dict) {
    	// Flattens the nested "profiles" map into dict: each profile's cloud keys become that
    	// profile's snapshot keys, and the nested entry is removed.
    	if (!dict.containsKey("profiles")) return;
		@SuppressWarnings("unchecked") Map<String, Object> dictProfiles = (Map<String, Object>)dict.remove("profiles");
		if (dictProfiles == null) return;
		for (String keyProfile : dictProfiles.keySet()) {
			// The profile number is the text after the first seven characters of the key, so each
			// key must be at least seven characters long; for example, a key "profile3" yields 3.
			// A result of 0, the fallback passed to toInt, is logged and skipped, and only 1-5
			// select a row of keys.
			int profileNumber = StringUtils.toInt(keyProfile.substring(7), 0);
			if (0 == profileNumber) {
				Logger.e("Bad profile's key:" + keyProfile);
				continue;
			}
			@SuppressWarnings("unchecked") final Map<String, Object> dictProfile = (Map<String, Object>)dictProfiles.get(keyProfile);
			// Cloud keys are matched case-insensitively; a key with no match in TPCLOUD_KEYS is
			// dropped.
			for (String key : dictProfile.keySet()) {
				for (int i=0; i<TPCLOUD_KEYS.length; i++) { // same order TPCLOUD_KEYS and keys
					if (key.equalsIgnoreCase(TPCLOUD_KEYS[i])) {
						dict.put(keys[profileNumber -1][i], dictProfile.get(key));
						break;
					}
				}
			}
            // Every key of this profile still missing from dict, including the system-license
            // column that no cloud name maps to, is set to "" so that the absent setting resets;
            // keys already present are left as they are.
            for (String key : keys[profileNumber -1]) {
                if (!dict.containsKey(key)) dict.put(key, ""); // absent settings => reset
            }
		}
	}

	/**
	 * Keeps one default among profiles 1-5: the first whose default value parses as true stays,
	 * and each later true one is set to "0". If some default key is present but none is true,
	 * profile 1 is made default with "1". Returns the 0-based index of the default, or -1 when
	 * dict has no default key. For example, defaults true for profiles 2 and 4 return 1 and set
	 * profile 4's value to "0".
	 */
	public static int correctDefault(Map<String, Object> dict) {
    	int defaultProfile = -1; // default index
		boolean gotProfiles = false; 
		final int k = 5; // index of default
		for (int i=0; i<5; i++) {
			String keyTP = keys[i][k];
			if (dict.containsKey(keyTP)) {
				gotProfiles = true;
				// Values are cast to String, so dict must hold strings under these keys.
				boolean bNew = StringUtils.toBool((String)dict.get(keyTP), false);
	    		if (bNew) {
					if (defaultProfile == -1) defaultProfile = i;
					else dict.put(keys[i][k], "0");
	    		}
			}
		}
		if (defaultProfile == -1 && gotProfiles) {
			defaultProfile = 0;
			dict.put(keys[0][k], "1");
		}
		return defaultProfile;
	}

    /**
     * Returns profile number's snapshot key for host, not the command key; number must be 1-5.
     */
    public static String getKeyHostForTpcCmdKey(int number) {
        return keys[number-1][1];
    }
    
    /**
     * Same rule as the host lookup, for the port column.
     */
    public static String getKeyPortForTpcCmdKey(int number) {
        return keys[number-1][2];
    }
    
    /**
     * Same rule as the host lookup, for the default-flag column.
     */
    public static String getKeyDefaultForTpcCmdKey(int number) {
        return keys[number-1][5];
    }

    /**
     * Inverse of mobileDataFromString: 1 gives "withWiFi", 2 gives "withoutWiFi", and any other
     * value, including 0, gives "false", which converts back to None.
     */
    public static String getUseMobileDataByIndex(int i) {
    	String s = "false";
    	switch (i) {
		case UseMobileData_WithWiFi:
			s = "withWiFi";
			break;
		case UseMobileData_WithoutWiFi:
			s = "withoutWiFi";
			break;
		}
		return s;
    }

    /**
     * Fills every field directly without writing preferences; UseMobileData is converted with
     * mobileDataFromString and port with setPort.
     */
    public void set(String name, String host, String port, String deviceName, String deviceID, boolean isDefault, final String UseMobileData, final boolean icsp, final String icspuser, final String icsppswd) {
        this.name = name;
        this.host = host;
        setPort(port);
        this.deviceName = deviceName;
        this.deviceID = deviceID;
        this.isDefault = isDefault;
		this.enable3G = mobileDataFromString(UseMobileData);
        this.icsp  = icsp;
		this.icspuser = icspuser;
		this.icsppswd = icsppswd;
    }

    /**
     * Handles each entry present under this profile's row of keys: its value is compared with the
     * field, and on a change the field is updated and the new value written under the matching
     * keyi preference key, each with its own apply(). Returns true when at least one setting
     * changed.
     */
    public boolean setSettings(Map<String, Object> tpSnapshot, Resources res, SharedPreferences.Editor editor) {
		boolean bApplied = false; // true if any setting was changed

		for (int i=0; i<keys[number-1].length; i++) {
            if (tpSnapshot.containsKey(keys[number-1][i])) {
            	String keyTP = keys[number-1][i];
            	String bnewStr;
            	switch (i) {
				case 0:
                    bnewStr = (String)tpSnapshot.get(keyTP);
                    // A null value counts as "", so the "" reset from keysTPCloudToTpcCmd clears
                    // the field.
                    if (null == bnewStr) bnewStr = "";
                    if (!bnewStr.equals(name)) {
                        bApplied = true;
                        name = bnewStr;
                        editor.putString(res.getString(keyi[number-1][i]), bnewStr).apply();
                    }
					break;
				case 1:
                    bnewStr = (String)tpSnapshot.get(keyTP);
                    if (null == bnewStr) bnewStr = "";
                    if (!bnewStr.equals(host)) {
                        bApplied = true;
                        host = bnewStr;
                        editor.putString(res.getString(keyi[number-1][i]), bnewStr).apply();
                    }
					break;
				case 2:
                    // The current port is passed as the fallback to toInt, and the new value is
                    // stored as a string preference.
                    int bnewInt = StringUtils.toInt((String)tpSnapshot.get(keyTP), port);
                    if (bnewInt != port) {
						bApplied = true;
						port = bnewInt;
						editor.putString(res.getString(keyi[number-1][i]), String.valueOf(bnewInt)).apply();
                    }
					break;
				case 3:
                    bnewStr = (String)tpSnapshot.get(keyTP);
                    if (null == bnewStr) bnewStr = "";
                    if (!bnewStr.equals(deviceName)) {
                        bApplied = true;
                        deviceName = bnewStr;
                        editor.putString(res.getString(keyi[number-1][i]), bnewStr).apply();
                    }
					break;
				case 4:
                    bnewStr = (String)tpSnapshot.get(keyTP);
                    if (null == bnewStr) bnewStr = "";
                    if (!bnewStr.equals(deviceID)) {
                        bApplied = true;
                        deviceID = bnewStr;
                        editor.putString(res.getString(keyi[number-1][i]), bnewStr).apply();
                    }
					break;
				case 5:
                    // The current flag is passed as the fallback to toBool.
                    boolean bnew = StringUtils.toBool((String)tpSnapshot.get(keyTP), isDefault);
                    if (bnew != isDefault) {
                        bApplied = true;
                        isDefault = bnew;
                        editor.putBoolean(res.getString(keyi[number-1][i]), bnew).apply();
                    }
					break;
				case 6:
                    int bInt = mobileDataFromString((String)tpSnapshot.get(keyTP));
                    if (bInt != enable3G) {
                        bApplied = true;
                        enable3G = bInt;
                        // Stored as the decimal string of the 0-2 value, for example "1" for
                        // WithWiFi.
                        editor.putString(res.getString(keyi[number-1][i]), String.valueOf(bInt)).apply();
                    }
					break;
				case 7:
                    boolean bbnew = StringUtils.toBool((String)tpSnapshot.get(keyTP), icsp);
                    if (bbnew != icsp) {
                        bApplied = true;
                        icsp = bbnew;
                        editor.putBoolean(res.getString(keyi[number-1][i]), bbnew).apply();
                    }
					break;
				case 8:
                    bnewStr = (String)tpSnapshot.get(keyTP);
                    if (null == bnewStr) bnewStr = "";
                    if (!bnewStr.equals(icspuser)) {
                        bApplied = true;
                        icspuser = bnewStr;
                        editor.putString(res.getString(keyi[number-1][i]), bnewStr).apply();
                    }
					break;
				case 9:
                    bnewStr = (String)tpSnapshot.get(keyTP);
                    if (null == bnewStr) bnewStr = "";
                    if (!bnewStr.equals(icsppswd)) {
                        bApplied = true;
                        icsppswd = bnewStr;
                        editor.putString(res.getString(keyi[number-1][i]), bnewStr).apply();
                    }
					break;
				case 10: {
				    // Column 10 has no keyi entry and is kept in the application preferences by
				    // 0-based profile index, with 1 as the fallback. Any non-zero slot turns off
				    // use of the system TP4 file.
				    final int tp4FileSlot = StringUtils.toInt((String)tpSnapshot.get(keyTP), 1);
                    if (0 != tp4FileSlot) {
                        if (Application.getPreferences().useSysTp4(number-1)) {
                            bApplied = true;
                            Application.getPreferences().setUseSysTp4File(number-1, false);
                        }
                    }else {
                        // slot 0 selects the system TP4 file, if one is present
                        if (!(Application.getPreferences().useSysTp4(number-1)) && !TextUtils.isEmpty(Application.getPreferences().getSysLicDir(number-1))) {
                            bApplied = true;
                            Application.getPreferences().setUseSysTp4File(number-1, true);
                        }
                    }
					break;
				}
				}
            }
		}
		return bApplied;
    }
    
    public boolean isActive() {
        // activeProfile is 0-based while number is 1-based, hence the +1.
        int currentNum = Application.getPreferences().getProfiles().activeProfile;
        return currentNum+1 == number;
    }

    /**
     * Builds "number. name", using the pref_profile resource when name is empty and "Profile n" if
     * that lookup throws, then appends " (Active)"; for example, active profile 2 named Home gives
     * "2. Home (Active)".
     */
    public String getName() {
    	String sNum = String.valueOf(number) + ". ";
    	String sName = null;
    	if (TextUtils.isEmpty(name)) {
    		try {sName = Application.getContext().getResources().getString(R.string.pref_profile);}catch (Exception ignored) {}
    		if (sName == null) sName = "Profile " + number;
    	}else {
    		sName = name;
    	}
    	if (isActive()) {
    		sName += " (Active)";
    	}
    	return sNum + sName;
    }

	public void setName(String name) {
		this.name = name;
	}

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Integer.decode also accepts hex and octal forms, so "8080" and "0x1F90" both give 8080 and
     * "010" gives 8. Null gives 0, and unparsable text is logged and gives 0.
     */
    private void setPort(String port) {
        if (port == null) {
            this.port = 0;
        }else {
            try {
                this.port = Integer.decode(port);
            }catch (NumberFormatException ex) {
            	Logger.e(ex.toString());
                this.port = 0;
            }
        }
    }
    
    @Override
	public String toString() {
		return getClass().getName()+  "[number=" + number + ", name=" + name + "\n, host:port=" + host + ":" + port + "\n, deviceName=" + deviceName + ", deviceId=" + deviceID + "\n, isDefault=" + isDefault + ", enable3G=" + enable3G + "\n, icsp=" + icsp + ", icspuser=" + icspuser + ", icsppswd=" + icsppswd + "]";
	}

	public boolean isDefault() {
		return isDefault;
	}

    /**
     * Unlike setName, this persists at once through saveDefaultProfile.
     */
    public void setDefault(boolean b) {
        isDefault = b;
        Application.getPreferences().saveDefaultProfile(this);
    }

    public int getNumber() {
        return number;
    }
}
