/*
 * Classifies the device as a phone or a tablet and stores the result in the shared preferences.
 * The constructor reads the display metrics, works out the physical width, height and diagonal in
 * inches, then calls update(). update() writes a type only while the stored type is still
 * DEVICE_UNKNOWN, so a type stored earlier is kept on later runs.
 */
package com.weltero.tpcontrol;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.weltero.tpcontrol.prefs.Preferences;

public final class DeviceInfo
{
	/**
	 * Sentinel for "not yet classified"; update() reclassifies only while the stored type equals
	 * this value.
	 */
	public final static short DEVICE_UNKNOWN = 100;
	public final static short DEVICE_SMART = 101;
	public final static short DEVICE_TAB = 102;
	
	public int width;
	public int height;
	public float xdpi;
	public float ydpi;
	public float screenWidth;
	public float screenHeight;
	public double size;
	
	public DeviceInfo(final Context context)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		xdpi = metrics.xdpi;
		ydpi = metrics.ydpi;
		
		// Pixels divided by dots per inch gives inches; the int is promoted to float, so no
		// integer division occurs.
		screenWidth = metrics.widthPixels / metrics.xdpi;
		screenHeight = metrics.heightPixels / metrics.ydpi;
		// Diagonal in inches; e.g. 1080x1920 at 440 dpi gives 2.45 by 4.36 inches, so a diagonal
		// of about 5.0.
		size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
		
		update();
	}
	
	public static boolean isValid(final int deviceType)
	{
		// Only the two concrete types count as valid, so DEVICE_UNKNOWN and any other short return
		// false.
		return deviceType == DEVICE_SMART || deviceType == DEVICE_TAB;
	}
	
	public void update()
	{
		final Preferences preferences = Application.getPreferences();
		if (preferences.getDeviceType() == DEVICE_UNKNOWN)
		{
			assignDeviceType(preferences);
		}
	}
	
	private void assignDeviceType(final Preferences preferences)
	{
		// Models on this fixed list are always stored as DEVICE_SMART, whatever diagonal their
		// metrics report.
		if (Build.MODEL.equalsIgnoreCase("Milestone")
				|| Build.MODEL.equalsIgnoreCase("Droid")
				|| Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase("GT-I9505")
				|| Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.equalsIgnoreCase("HUAWEI G510-0100")
				|| Build.MANUFACTURER.equalsIgnoreCase("Huawei") && Build.MODEL.equalsIgnoreCase("HUAWEI Y300-0100"))
		{
			preferences.setDeviceType(DEVICE_SMART);
		}
		else
		{
			// A diagonal of 6 inches or more counts as a tablet; the 5.0-inch example above is
			// stored as DEVICE_SMART.
			preferences.setDeviceType(size >= 6 ? DEVICE_TAB : DEVICE_SMART);
		}
	}
}
