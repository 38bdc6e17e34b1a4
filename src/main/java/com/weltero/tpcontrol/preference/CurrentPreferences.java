/*
 * Reads the panel settings from SharedPreferences once, at construction, into fields; keys and
 * some defaults come from string resources. Ports and the page-flip time are stored as strings, so
 * they are parsed through the String setters, which fall back to fixed values when the text cannot
 * be parsed. Each value except offlineTts is also copied as an extra into an Intent under its
 * field name. The setters change only the fields, so the intent keeps the values read at
 * construction. getHost and getPort pick one of the two host and port pairs.
 */
package com.weltero.tpcontrol.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.weltero.tpcontrol.R;

public class CurrentPreferences {
	
	private static final String TAG = CurrentPreferences.class.getSimpleName();
	
	/**
	 * Built once in the constructor; getIngent returns this same object.
	 */
	private Intent intent;
	private String localHost;
	private int localPort;
	private boolean keepWifiActive;
	private String remoteHost;
	private int remotePort;
	private boolean enable3G;
	private String deviceID;
	private boolean enableAutoLock;
	private boolean buttonHit;
	private boolean buttonMiss;
	private int beepVolume;
	private int pageFlipTime;
	private String version;
	private boolean developerMode;
	private int transferPort;
	private String deviceName;
	private boolean enableFontWarnings;
	private boolean restoreSettings;
	private boolean clearUserPages;
	private String password_1;
	private String password_2;
	private String password_3;
	private String password_4;
	private boolean offlineTts;
	
	public CurrentPreferences(SharedPreferences settings,Resources res) {
		
		intent = new Intent();
		
		// Device name, device ID and transfer port take their defaults from resources; the other
		// defaults are literals in this constructor.
		deviceName = settings.getString(res.getString(R.string.key_device_name),res.getString(R.string.pref_device_name_default));
		deviceID = settings.getString(res.getString(R.string.key_device_id),res.getString(R.string.pref_device_id_default));
		localHost = settings.getString(res.getString(R.string.key_local_host),"localhost");
		// Stored as strings, so these values go through the parsing setters rather than getInt.
		setLocalPort(settings.getString(res.getString(R.string.key_local_port),"1319"));
		keepWifiActive = settings.getBoolean(res.getString(R.string.key_keep_wifi_active),false);
		remoteHost = settings.getString(res.getString(R.string.key_remote_host),"localhost");
		setRemotePort(settings.getString(res.getString(R.string.key_remote_port),"1319"));
		enable3G = settings.getBoolean(res.getString(R.string.key_enable_3g),false);
		enableAutoLock = settings.getBoolean(res.getString(R.string.key_enable_auto_lock),false);
		buttonHit = settings.getBoolean(res.getString(R.string.key_button_hit),false);
		buttonMiss = settings.getBoolean(res.getString(R.string.key_button_miss),false);
		// Beep volume is the only numeric setting read directly as an int; it is -1 when absent.
		beepVolume = settings.getInt(res.getString(R.string.key_beep_volume_level),-1);
		setPageFlipTime(settings.getString(res.getString(R.string.key_inactivity_page_flip_time),"-1"));
		version = settings.getString(res.getString(R.string.key_version),"test Version");
		developerMode = settings.getBoolean(res.getString(R.string.key_developer_mode),false);
		// If the stored text cannot be parsed, transferPort keeps its initial 0.
		setTransferPort(settings.getString(res.getString(R.string.key_transfer_port),res.getString(R.string.pref_transfer_port_default)));
		enableFontWarnings = settings.getBoolean(res.getString(R.string.key_enable_font_warnings),false);
		restoreSettings = settings.getBoolean(res.getString(R.string.key_restore_all_settings),false);
		clearUserPages = settings.getBoolean(res.getString(R.string.key_clear_user_pages),false);
		password_1 = settings.getString(res.getString(R.string.key_password_1),"");
		password_2 = settings.getString(res.getString(R.string.key_password_2),"");
		password_3 = settings.getString(res.getString(R.string.key_password_3),"");
		password_4 = settings.getString(res.getString(R.string.key_password_4),"");
		offlineTts = settings.getBoolean(res.getString(R.string.key_enable_offline_tts),false);
		
		// Extras are copied at this point, so later setter calls do not reach the intent.
		intent.putExtra("deviceName", deviceName);
		intent.putExtra("deviceID", deviceID);
		intent.putExtra("localHost", localHost);
		intent.putExtra("localPort", localPort);
		intent.putExtra("keepWifiActive", keepWifiActive);
		intent.putExtra("remoteHost", remoteHost);
		intent.putExtra("remotePort", remotePort);
		intent.putExtra("enable3G", enable3G);
		intent.putExtra("enableAutoLock", enableAutoLock);
		intent.putExtra("buttonHit", buttonHit);
		intent.putExtra("buttonMiss", buttonMiss);
		intent.putExtra("beepVolume", beepVolume);
		intent.putExtra("pageFlipTime", pageFlipTime);
		intent.putExtra("version", version);
		intent.putExtra("developerMode", developerMode);
		intent.putExtra("transferPort", transferPort);
		intent.putExtra("enableFontWarnings", enableFontWarnings);
		intent.putExtra("restoreSettings", restoreSettings);
		intent.putExtra("clearUserPages", clearUserPages);
		intent.putExtra("password_1", password_1);
		intent.putExtra("password_2", password_2);
		intent.putExtra("password_3", password_3);
		intent.putExtra("password_4", password_4);	
	}
	
	/**
	 * Returns the shared intent itself, so extras a caller adds stay on it for every later caller.
	 */
	public Intent getIngent() {
		return intent;
	}
	
	public String getLocalHost() {
		return localHost;
	}
	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}
	public int getLocalPort() {
		return localPort;
	}
	/**
	 * Integer.decode accepts decimal, hex ("0x51F") and leading-zero octal, so "010" becomes 8;
	 * unparseable text, including an empty string, falls back to 1319.
	 */
	public void setLocalPort(String localPort) {
		try
		{
			this.localPort = Integer.decode(localPort);
		} catch (NumberFormatException ex){
			this.localPort = 1319;
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public boolean isKeepWifiActive() {
		return keepWifiActive;
	}
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
	 * including null, gives false.
	 */
	public void setKeepWifiActive(String keepWifiActive) {
		try
		{
			this.keepWifiActive = Boolean.parseBoolean(keepWifiActive);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public String getRemoteHost() {
		return remoteHost;
	}
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
	public int getRemotePort() {
		return remotePort;
	}
	/**
	 * Uses the same decoding and 1319 fallback as the local port.
	 */
	public void setRemotePort(String remotePort) {
		try
		{
			this.remotePort = Integer.decode(remotePort);
		} catch (NumberFormatException ex){
			this.remotePort = 1319;
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public boolean isEnable3G() {
		return enable3G;
	}
	/**
	 * Follows the same true-only-for-"true" rule as the other boolean setters.
	 */
	public void setEnable3G(String enable3g) {
		try
		{
			this.enable3G = Boolean.parseBoolean(enable3g);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public String getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	public boolean isEnableAutoLock() {
		return enableAutoLock;
	}
	public void setEnableAutoLock(String enableAutoLock) {
		try
		{
			this.enableAutoLock = Boolean.parseBoolean(enableAutoLock);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public boolean isButtonHit() {
		return buttonHit;
	}
	public void setButtonHit(String buttonHit) {
		try
		{
			this.buttonHit = Boolean.parseBoolean(buttonHit);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public boolean isButtonMiss() {
		return buttonMiss;
	}
	public void setButtonMiss(String buttonMiss) {
		try
		{
			this.buttonMiss = Boolean.parseBoolean(buttonMiss);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public int getBeepVolume() {
		return beepVolume;
	}
	/**
	 * Stored as given; no range is enforced here.
	 */
	public void setBeepVolume(int beepVolume) {
		this.beepVolume = beepVolume;
	}
	public int getPageFlipTime() {
		return pageFlipTime;
	}
	/**
	 * Decoded like the ports; unparseable text gives -1, which matches the constructor's default.
	 */
	public void setPageFlipTime(String pageFlipTime) {
		try
		{
			this.pageFlipTime = Integer.decode(pageFlipTime);
		} catch (NumberFormatException ex){
			this.pageFlipTime = -1;
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public boolean isDeveloperMode() {
		return developerMode;
	}
	/**
	 * A value such as "yes" turns developer mode off, because only "true" counts.
	 */
	public void setDeveloperMode(String developerMode) {
		try
		{
			this.developerMode = Boolean.parseBoolean(developerMode);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public int getTransferPort() {
		return transferPort;
	}
	/**
	 * Decoded like the ports, but on failure the previous value is kept rather than replaced by a
	 * fallback.
	 */
	public void setTransferPort(String transferPort) {
		try
		{
			this.transferPort = Integer.decode(transferPort);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public boolean isEnableFontWarnings() {
		return enableFontWarnings;
	}
	public void setEnableFontWarnings(String enableFontWarnings) {
		try
		{
			this.enableFontWarnings = Boolean.parseBoolean(enableFontWarnings);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public boolean isRestoreSettings() {
		return restoreSettings;
	}
	public void setRestoreSettings(String restoreSettings) {
		try
		{
			this.restoreSettings = Boolean.parseBoolean(restoreSettings);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public boolean isClearUserPages() {
		return clearUserPages;
	}
	public void setClearUserPages(String clearUserPages) {
		try
		{
			this.clearUserPages = Boolean.parseBoolean(clearUserPages);
		} catch (NumberFormatException ex){
			Log.i(TAG,Log.getStackTraceString(ex));
		}
	}
	public String getPassword_1() {
		return password_1;
	}
	/**
	 * The four password setters store the text unchanged; the intent still holds the values read
	 * by the constructor.
	 */
	public void setPassword_1(String password_1) {
		this.password_1 = password_1;
	}
	public String getPassword_2() {
		return password_2;
	}
	public void setPassword_2(String password_2) {
		this.password_2 = password_2;
	}
	public String getPassword_3() {
		return password_3;
	}
	public void setPassword_3(String password_3) {
		this.password_3 = password_3;
	}
	public String getPassword_4() {
		return password_4;
	}
	public void setPassword_4(String password_4) {
		this.password_4 = password_4;
	}

	/**
	 * Whether speech is made by the device's own text-to-speech engine instead of downloaded.
	 */
	public boolean isOfflineTts() {
		return offlineTts;
	}

	/**
	 * Host of the master the panel connects to: the local host, or the remote one when no local
	 * host is set (the choice NetLinxNetworkManager makes).
	 */
	public String getHost() {
		// Only a null localHost selects the remote pair; an empty string still counts as set.
		return localHost != null ? localHost : remoteHost;
	}

	/**
	 * Port belonging to getHost().
	 */
	public int getPort() {
		// Uses the same test as getHost, so the host and the port always come from the same pair.
		return localHost != null ? localPort : remotePort;
	}
}
