/*
 * Keeps the Wi-Fi values of the setup port up to date while the manager runs. start stores the
 * context, fills the buttons once, registers a receiver for finished scans and posts the scan
 * request action; stop undoes the last two. Each scan broadcast runs update, which clears every
 * field, reads the connection, picks the scan result and saved configuration whose SSID matches,
 * and writes everything out through updateButtons. The fields are shared only between update and
 * updateButtons, and all of them are touched on the handler's thread.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.action.UpdateWiFiInfoAction;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Reads the Wi-Fi state and shows it on port 0: the signal in percent on level 81, and SSID, dBm,
 * channel, access point MAC, MAC and security type and mode as button text. A scan is requested
 * every 10 s through UpdateWiFiInfoAction, and each finished scan refreshes the values.
 */
public final class WifiInfoManager implements Manager, PortCodeConstants {

    /**
     * Each key pairs SETUP_PORT with one address code through ModelsHelper.createPortCode, the
     * same key form that tp4Project.buttonModels is looked up by in updateButtons.
     */
    private static final Integer ADDRESS_CODE_WIFI_SSID_KEY = ModelsHelper.createPortCode(SETUP_PORT, ADDRESS_CODE_WIFI_SSID);
    private static final Integer ADDRESS_CODE_WIFI_SIGNAL_LEVEL_VALUE_KEY = ModelsHelper.createPortCode(SETUP_PORT, ADDRESS_CODE_WIFI_SIGNAL_LEVEL_VALUE);
    private static final Integer ADDRESS_CODE_WIFI_CHANNEL_KEY = ModelsHelper.createPortCode(SETUP_PORT, ADDRESS_CODE_WIFI_CHANNEL);
    private static final Integer ADDRESS_CODE_WIFI_ACCESS_POINT_MAC_KEY = ModelsHelper.createPortCode(SETUP_PORT, ADDRESS_CODE_WIFI_ACCESS_POINT_MAC);
    private static final Integer ADDRESS_CODE_WIFI_SECURITY_TYPE_KEY = ModelsHelper.createPortCode(SETUP_PORT, ADDRESS_CODE_WIFI_SECURITY_TYPE);
    private static final Integer ADDRESS_CODE_WIFI_SECURITY_MODE_KEY = ModelsHelper.createPortCode(SETUP_PORT, ADDRESS_CODE_WIFI_SECURITY_MODE);
    private static final Integer ADDRESS_CODE_WIFI_MAC_KEY = ModelsHelper.createPortCode(SETUP_PORT, ADDRESS_CODE_WIFI_MAC);
    /**
     * This level key is used only in the constructor, to fetch the LevelInfo that receives the
     * percentage.
     */
    private static final Integer LEVEL_CODE_WIFI_SIGNAL_LEVEL_KEY = ModelsHelper.createPortCode(SETUP_PORT, LEVEL_CODE_WIFI_SIGNAL_LEVEL);

    /**
     * These dBm bounds clamp a scan level before it becomes a percentage, and the 90 dB span
     * between them is the divisor.
     */
    private static final int WIFI_SIGNAL_MAX = -10;
    private static final int WIFI_SIGNAL_MIN = -100;

    /**
     * Maps a scan frequency in MHz to a channel number. The lookup is exact, so a frequency not
     * listed here gives channel 0. The map is only read after this static block.
     */
    private static final HashMap<Integer, Integer> channels = new HashMap<Integer, Integer>();

    static {
        channels.put(2401, 1);
        channels.put(2412, 1);
        channels.put(2423, 1);
        channels.put(2404, 2);
        channels.put(2417, 2);
        channels.put(2428, 2);
        channels.put(2411, 3);
        channels.put(2422, 3);
        channels.put(2433, 3);
        channels.put(2416, 4);
        channels.put(2427, 4);
        channels.put(2438, 4);
        channels.put(2421, 5);
        channels.put(2432, 5);
        channels.put(2443, 5);
        channels.put(2426, 6);
        channels.put(2437, 6);
        channels.put(2448, 6);
        channels.put(2431, 7);
        channels.put(2442, 7);
        channels.put(2453, 7);
        channels.put(2436, 8);
        channels.put(2447, 8);
        channels.put(2458, 8);
        channels.put(2441, 9);
        channels.put(2452, 9);
        channels.put(2463, 9);
        channels.put(2451, 10);
        channels.put(2457, 10);
        channels.put(2468, 10);
        channels.put(2451, 11);
        channels.put(2462, 11);
        channels.put(2473, 11);
        channels.put(2456, 12);
        channels.put(2467, 12);
        channels.put(2478, 12);
        channels.put(2461, 13);
        channels.put(2472, 13);
        channels.put(2483, 13);
        channels.put(2473, 14);
        channels.put(2484, 14);
        channels.put(2495, 14);
    }

    private final Tp4Project tp4Project;
    private final Handler handler;
    private final LevelManager.LevelInfo signalLevelInfo;
    /**
     * The same action instance is posted in start and removed in stop, so removeCallbacks can find
     * it.
     */
    private final UpdateWiFiInfoAction updateWiFiInfoAction = new UpdateWiFiInfoAction();

    private String ssid = "";
    private String bssid = "";
    private String macAddress = "";
    private Integer signalLevelValue = 0;
    private Integer channel = 0;
    private String securityType = "";
    private String securityMode = "";
    /**
     * Starts at 0, but every update sets it to -1 first through clearFields.
     */
    private int percentSignalLevel = 0;

    /**
     * Context given to start. It is null while the manager is stopped.
     */
    private Context context;

    /**
     * Kept in a field so that stop unregisters the same instance that start registered.
     */
    private final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every finished scan recomputes all the values, not only the signal.
            update();
        }
    };

    public WifiInfoManager(Tp4Project tp4Project, LevelManager levelManager, Handler handler) {
        this.tp4Project = tp4Project;
        this.handler = handler;
        // Looked up once here and reused by every updateButtons call.
        signalLevelInfo = levelManager.getLevelInfo(LEVEL_CODE_WIFI_SIGNAL_LEVEL_KEY);
    }

    /**
     * Shows the current state at once, then listens for finished scans and starts the periodic
     * scan requests.
     */
    @Override
    public void start(Context context) {
        // Stored so that stop unregisters with the same context, and null again means stopped.
        this.context = context;
        update();
        // The receiver runs on the handler's thread, as the button models must be changed there.
        context.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, handler);
        handler.post(updateWiFiInfoAction);
    }

    @Override
    public void stop() {
        // Drops any pending post of the scan request action.
        handler.removeCallbacks(updateWiFiInfoAction);
        // Without this check, a stop before start or a second stop would unregister a receiver
        // that is not registered, which Android rejects with an IllegalArgumentException.
        if (context != null) {
            context.unregisterReceiver(scanResultsReceiver);
            context = null;
        }
    }

    private void clearFields() {
        ssid = "";
        bssid = "";
        signalLevelValue = 0;
        channel = 0;
        // -1 marks "no matching network", so the level shows the bottom of its range.
        percentSignalLevel = -1;
        securityType = "";
        securityMode = "";
        macAddress = "";
    }

    /**
     * Fields are cleared first, so anything not found below reads as empty or 0. The buttons are
     * refreshed after every update.
     */
    @SuppressWarnings("deprecation")
    private void update() {
        clearFields();

        // With no WifiManager or Wi-Fi off, only the cleared values reach the buttons.
        WifiManager wifiManager = Application.getWifiManager();

        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo conInfo = wifiManager.getConnectionInfo();
            // The connection reports the SSID in double quotes when it is readable as UTF-8, while
            // scan results hold it without quotes.
            ssid = unquote(conInfo.getSSID());
            bssid = conInfo.getBSSID();
            macAddress = conInfo.getMacAddress();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                // Each result with the connected SSID overwrites the values of the one before, so
                // when one network has several access points, the last match in the list wins.
                for (ScanResult result : scanResults) {
                    if (result.SSID.equals(ssid)) {
                        int calcLevel = result.level;
                        // For example, -5 dBm is clamped to -10 and -120 dBm to -100.
                        if (calcLevel > WIFI_SIGNAL_MAX) {
                            calcLevel = WIFI_SIGNAL_MAX;
                        } else if (calcLevel < WIFI_SIGNAL_MIN) {
                            calcLevel = WIFI_SIGNAL_MIN;
                        }
                        // Integer maths with a 90 dB span. For example, -55 dBm gives
                        // 4500/90 = 50, -10 gives 100 and -100 gives 0.
                        percentSignalLevel = (calcLevel - WIFI_SIGNAL_MIN) * 100 / (WIFI_SIGNAL_MAX - WIFI_SIGNAL_MIN);
                        // The text shows the raw dBm, not the clamped one.
                        signalLevelValue = result.level;
                        // A frequency missing from the table leaves channel 0.
                        channel = channels.containsKey(result.frequency) ? channels.get(result.frequency) : 0;
                    }
                }
            }

            WifiConfiguration connectedConfig = null;
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
                for (WifiConfiguration conn : configuredNetworks) {
                    // Saved configurations keep the SSID in double quotes, so the unquoted SSID is
                    // wrapped again. The first match ends the search.
                    if (conn != null && conn.SSID != null && conn.SSID.equals("\"" + ssid + "\"")) {
                        connectedConfig = conn;
                        break;
                    }
                }
            }

            if (connectedConfig != null) {
                // The order decides the label: WEP ciphers come first, a configuration allowing
                // both WPA and RSN shows "WPA, WPA2" before either single check, and TKIP or CCMP
                // show only when no protocol flag is set. If nothing matches, the mode stays
                // empty.
                if (connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
                        || connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)) {
                    securityMode = "WEP";
                } else if (connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)
                        && connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                    securityMode = "WPA, WPA2";
                } else if (connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
                    securityMode = "WPA";
                } else if (connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                    securityMode = "WPA2";
                } else if (connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP)) {
                    securityMode = "TKIP";
                } else if (connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)) {
                    securityMode = "CCMP";
                }
                // The type is either "PSK", when a pre-shared key is present, or stays empty.
                if (connectedConfig.preSharedKey != null && connectedConfig.preSharedKey.length() > 0) {
                    securityType = "PSK";
                }
            }
        }
        // Runs on every path, so with Wi-Fi off the buttons show the cleared values.
        updateButtons();
    }

    private static String unquote(String ssid) {
        // For example, "\"Home\"" becomes Home. A single quote character fails the length check
        // and is returned as it is, and null is returned as null.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Writes the current values into the port 0 buttons. The level gets the percentage, and a
     * negative percentage shows the bottom of the range.
     */
    private void updateButtons() {
        // Each button is looked up by its port code in the project, and its text is replaced on
        // every update.
        ModelsHelper.setText(tp4Project.buttonModels.get(ADDRESS_CODE_WIFI_SSID_KEY), ssid);
        ModelsHelper.setText(tp4Project.buttonModels.get(ADDRESS_CODE_WIFI_SIGNAL_LEVEL_VALUE_KEY), String.valueOf(signalLevelValue));
        ModelsHelper.setText(tp4Project.buttonModels.get(ADDRESS_CODE_WIFI_CHANNEL_KEY), String.valueOf(channel));
        ModelsHelper.setText(tp4Project.buttonModels.get(ADDRESS_CODE_WIFI_ACCESS_POINT_MAC_KEY), String.valueOf(bssid));
        ModelsHelper.setText(tp4Project.buttonModels.get(ADDRESS_CODE_WIFI_SECURITY_TYPE_KEY), String.valueOf(securityType));
        ModelsHelper.setText(tp4Project.buttonModels.get(ADDRESS_CODE_WIFI_SECURITY_MODE_KEY), String.valueOf(securityMode));
        ModelsHelper.setText(tp4Project.buttonModels.get(ADDRESS_CODE_WIFI_MAC_KEY), String.valueOf(macAddress));

        // The -1 set by clearFields becomes 0 here, so the level never receives a negative value.
        signalLevelInfo.setValue(percentSignalLevel >= 0 ? percentSignalLevel : 0);
    }
}
