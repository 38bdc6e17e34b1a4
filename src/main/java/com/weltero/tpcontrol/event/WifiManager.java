/*
 * Collects the phone's current Wi-Fi connection details and pushes them into registered UI
 * components as text and level values. getInstance creates one shared instance and queues run on
 * the app's executor. run requests a system scan every 10 seconds and reschedules itself while
 * enable is true. Each received broadcast clears the cached fields, then re-reads connection info,
 * scan results and saved configurations, and refreshes every component in wifiComponents.
 * Components join through onComponentActivate and leave through onComponentPassivate, and
 * isReceiver decides by port and code which components belong here.
 */
package com.weltero.tpcontrol.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.view.AbstractComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WifiManager extends BroadcastReceiver implements Port0Manager, Runnable 
{
	/**
	 * Delay in milliseconds before each queued run, both the first one and every reschedule.
	 */
	private static final long PERIOD = 10000;
	/**
	 * Address codes that isReceiver accepts. setValue writes text for all of them except 81, which
	 * only matters as a level code.
	 */
	private final ArrayList<Short> wifiElementsAddressCodes = new ArrayList<Short>();
	private final ArrayList<Short> wifiElementsLevelCodes;
	private final HashMap<Integer, Integer> channels;
	private static WifiManager instance;
	/**
	 * Signal readings are clamped to this dBm range before being mapped onto 0 to 100 percent.
	 */
	private final int WIFI_SIGNAL_MAX;
	private final int WIFI_SIGNAL_MIN;
	private HashSet<AbstractComponent> wifiComponents;
	private String ssid;
	private String bssid;
	private String macAddress;
	/**
	 * These are static, so they are shared across instances. enable lets run keep rescheduling,
	 * and scheduled stops getInstance from queueing a second run chain. clear resets both.
	 */
	private static boolean enable;
	private static boolean scheduled;
	
	private Integer signalLevelValue;
	private Integer channel;
	private String securityType;
	private String securityMode;
	
	/**
	 * A value of -1, set by clearFields, means no scan result matched the SSID, and setValue then
	 * shows the range low.
	 */
	private Integer percentSignalLevel;
	private float bgLevel;
	
	public WifiManager()
	{
		wifiElementsAddressCodes.add((short)270);
		wifiElementsAddressCodes.add((short)638);
		wifiElementsAddressCodes.add((short)639);
		wifiElementsAddressCodes.add((short)281);
		wifiElementsAddressCodes.add((short)307);
		wifiElementsAddressCodes.add((short)282);
		wifiElementsAddressCodes.add((short)220);
		wifiElementsAddressCodes.add((short)81);
		
		wifiElementsLevelCodes = new ArrayList<Short>();
		wifiElementsLevelCodes.add((short)81);
		// Keys are ScanResult frequencies in MHz and values are channel numbers. onReceive looks
		// up the matched result's frequency here.
		channels = new HashMap<Integer, Integer>();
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
    	
		WIFI_SIGNAL_MAX = -10;
		WIFI_SIGNAL_MIN = -100;
		
		wifiComponents = new HashSet<AbstractComponent>();
		ssid = "";
		bssid = "";
		macAddress = "";
		signalLevelValue = 0;
		channel = 0;
		securityType = "";
		securityMode = "";
		
		percentSignalLevel = 0;
		bgLevel = 0;
	}
	
	public static WifiManager getInstance()
	{
		if(instance == null || !scheduled)
		{
			synchronized(WifiManager.class)
			{
				// Checked again inside the lock, so concurrent first calls create only one
				// instance.
				if (instance == null)
				{
					instance = new WifiManager();
					// enable is turned on only together with a new instance, so after clear the
					// next call restores both the object and the scan loop.
					enable = true;
				}
				if (!scheduled)
				{
					ScheduledThreadPoolExecutor scheduler = AppContext.getsSheduled();
					// Without a scheduler yet, a later call starts the periodic scan.
					if(scheduler != null)
					{
						scheduler.schedule(instance, PERIOD, TimeUnit.MILLISECONDS);
						scheduled = true;
					}
				}
			}
		}
		return instance;
	}
	
	public static void clear()
	{
		// A queued run that fires while enable is false stops without rescheduling.
		enable = false;
		scheduled = false;
		instance = null;
	}

	public void onComponentActivate(AbstractComponent component) 
	{
		if(component != null)
		{
			// Registering writes the current cached values at once, so a new component does not
			// wait for the next broadcast.
			wifiComponents.add(component);
			setValue(component);
		}
	}
	
	private void clearFields()
	{
		ssid = "";
		bssid = "";
		signalLevelValue = 0;
		channel = 0;
		// Uses -1 rather than 0 so that setValue takes its "no signal" branch.
		percentSignalLevel = -1;
		securityType = "";
		securityMode = "";
		macAddress = "";
	}
	
	private void updateComponents()
	{
		for(AbstractComponent component: wifiComponents)
		{
			setValue(component);
		}
	}
	
	private void setValue(AbstractComponent component)
	{
		if(component != null)
		{
			Short tempAddrCode = component.getXMLModel().getAddressCode();
			if(tempAddrCode != null)
			{
				
		    	// Each address code selects one cached field to show as text. Codes outside these
		    	// cases leave the component unchanged.
		    	switch(tempAddrCode)
		    	{
			    	case 270:
			    		InternalCommand.changeComponentTextValue(component, ssid);
			    		break;
			    	case 307:
			    		InternalCommand.changeComponentTextValue(component, String.valueOf(signalLevelValue));
			    		break;
			    	case 281:
			    		InternalCommand.changeComponentTextValue(component, String.valueOf(channel));
			    		break;
			    	case 282:
			    		InternalCommand.changeComponentTextValue(component, String.valueOf(bssid));
			    		break;
			    	case 639:
			    		InternalCommand.changeComponentTextValue(component, String.valueOf(securityType));
			    		break;
			    	case 638:
			    		InternalCommand.changeComponentTextValue(component, String.valueOf(securityMode));
			    		break;
			    	case 220:
			    		InternalCommand.changeComponentTextValue(component, String.valueOf(macAddress));
			    		break;
		    	}
			}
			
			Short tempLevelCode = component.getXMLModel().getLevelCode();
			if(tempLevelCode != null)
			{
				switch(tempLevelCode)
		    	{
					case 81:
						int mxRange = component.getXMLModel().getRangeHigh();
						int mnRange = component.getXMLModel().getRangeLow();
						// Scales the percent into the component's own range. For example, with low
						// 0, high 200 and percent 50: 0 + 200 * 50 / 100f = 100.0, which rounds to
						// 100. The float divisor keeps the fraction until Math.round.
						if(percentSignalLevel >= 0)
						{
							bgLevel = mnRange + (mxRange - mnRange) * percentSignalLevel / (float)100;
						}
						else
						{
							bgLevel = mnRange;
						}
						InternalCommand.changeComponentLevelValue(component, Math.round(bgLevel));
		    			break;
		    	}
			}
		}
	}

	public void onComponentPassivate(AbstractComponent recComponent) 
	{
		wifiComponents.remove(recComponent);
	}

	/**
	 * Fields are cleared first, so anything not found below reads as empty or 0. Components are
	 * refreshed after every broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		clearFields();
		
		android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if(wifiManager.isWifiEnabled())
		{
			WifiInfo conInfo = wifiManager.getConnectionInfo();
			ssid = conInfo.getSSID();
			// Android returns the SSID in double quotes when it decodes as UTF-8, and stripping
			// them lets it match ScanResult.SSID. The length() > 1 test stops a lone quote from
			// reaching substring(1, 0), which would throw.
			if(ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			{
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			bssid = conInfo.getBSSID();
			macAddress = conInfo.getMacAddress();
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if(scanResults != null)
			{
				for(ScanResult result: scanResults)
				{
					// The loop does not stop at a match. With several entries for the same SSID,
					// the last one sets the level and the channel.
					if(result.SSID.equals(ssid))
					{
						int calcLevel = result.level;
						if(calcLevel > WIFI_SIGNAL_MAX)
						{
							calcLevel = WIFI_SIGNAL_MAX;
						}
						else if(calcLevel < WIFI_SIGNAL_MIN)
						{
							calcLevel = WIFI_SIGNAL_MIN;
						}
						// Integer maths with a 90 dB span. For example, -55 dBm gives
						// 4500/90 = 50, -10 gives 100 and -100 gives 0.
						percentSignalLevel = (calcLevel - WIFI_SIGNAL_MIN) * 100 / (WIFI_SIGNAL_MAX - WIFI_SIGNAL_MIN);
						// Code 307 displays the raw, unclamped dBm, while the percent uses the
						// clamped value.
						signalLevelValue = result.level;
						// A frequency missing from the table leaves channel 0.
						channel = channels.containsKey(result.frequency) ? channels.get(result.frequency) : 0;
					}
				}
			}
			
			WifiConfiguration connectedConfig = null;
	        List<WifiConfiguration> configuredNetworks = null;
	        if (wifiManager!=null)
	        	configuredNetworks = wifiManager.getConfiguredNetworks();
	        if (configuredNetworks!=null && !configuredNetworks.isEmpty()) 
	        {
	            // Saved configurations hold SSIDs in quotes, so the stripped SSID is wrapped again
	            // for the comparison. The first match wins.
	            for (WifiConfiguration conn : configuredNetworks) 
	            	if (conn!=null && conn.SSID!=null &&
	            	conn.SSID.equals("\""+ssid+"\"")) 
	            	{
	            		connectedConfig = conn;
	            		break;
	            	}
	        }

	        if(connectedConfig != null)
	        {
				// The checks run in order and only the first true one sets securityMode. A
				// configuration allowing both WPA and RSN gets "WPA, WPA2" before the
				// single-protocol cases are tried. If none match, the mode stays empty.
				if (connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
				|| connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))
				{
					securityMode = "WEP";
				} 
		        else if (connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)
				&& connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) 
		        {
		        	securityMode = "WPA, WPA2";
				} 
		        else if (connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) 
		        {
		        	securityMode = "WPA";
				} 
		        else if (connectedConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) 
		        {
		        	securityMode = "WPA2";
				} 
		        else if (connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP)) 
		        {
		        	securityMode = "TKIP";
				} 
		        else if (connectedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)) 
		        {
		        	securityMode = "CCMP";
				}
				// securityType is set only for a non-empty pre-shared key. Otherwise it keeps the
				// empty value from clearFields.
				if (connectedConfig.preSharedKey!=null && connectedConfig.preSharedKey.length()>0) 
				{
					securityType = "PSK";
			    }
	        }
		}
		// Runs even when Wi-Fi is disabled, so components then show the cleared values.
		updateComponents();
	}

	public boolean isReceiver(AbstractComponent component) 
	{
		// Returns true when either the address side or the level side is on port 0 and carries a
		// code from the matching list. A component can qualify through either side.
		if(component != null && component.getXMLModel() != null)
		{
			Short addrPort = component.getXMLModel().getAddressPort();
			if(addrPort != null && addrPort.shortValue() == (short)0)
			{
				Short tempCode = component.getXMLModel().getAddressCode();
				if(tempCode != null)
				{
					for(Short tmp: wifiElementsAddressCodes)
					{
						if(tempCode.equals(tmp))
						{
							return true;
						}
					}
				}
			}
			
			Short levelPort = component.getXMLModel().getLevelPort();
			if(levelPort != null && levelPort.shortValue() == (short)0)
			{
				Short tempCode = component.getXMLModel().getLevelCode();
				if(tempCode != null)
				{
					for(Short tmp: wifiElementsLevelCodes)
					{
						if(tempCode.equals(tmp))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void run() 
	{
		if(enable)
		{
			if(AppContext.getInstance() != null)
			{
				android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) AppContext.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
				// startScan only requests a scan; run reads no results itself.
				wifiManager.startScan();
				ScheduledThreadPoolExecutor scheduler = AppContext.getsSheduled();
				// Each run queues the next one. The loop ends when enable is false, AppContext is
				// null or no scheduler is available.
				if(scheduler != null)
				{
					scheduler.schedule(instance, PERIOD, TimeUnit.MILLISECONDS);
				}
			}
		}
	}
}
