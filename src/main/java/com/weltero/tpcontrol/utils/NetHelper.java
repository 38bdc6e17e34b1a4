/*
 * Builds the User-Agent value: "TPControl/" and the app version, then brand, model, device,
 * product and build type each followed by "/", then "Android-" and the OS release.
 */
package com.weltero.tpcontrol.utils;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class NetHelper {

	public static final String USER_AGENT_HEADER = "User-Agent";

	public static String getHttpHeader() {
		String tpControlVersion = null;
		try {
			final SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(Application.getContext());

			// A version stored under key_version wins, and the bundled current_version string is
			// used only when that key is absent.
			tpControlVersion = sharedPreferences.getString(Application
					.getContext().getResources().getString(R.string.key_version),
					Application.getContext().getResources()
							.getString(R.string.current_version));
		} catch (Exception e) {
			// If reading preferences throws, the version stays null and the value starts with
			// "TPControl/ " with no version.
			Logger.d(e.toString());
		}

		final StringBuilder userAgentInfo = new StringBuilder(); 
		userAgentInfo.append("TPControl/");
		if (tpControlVersion != null)
			userAgentInfo.append(tpControlVersion);
		// A single space separates the app token from the device tokens that follow.
		userAgentInfo.append(" ");

		List<String> secondInfo = new ArrayList<String>();
		secondInfo.add(android.os.Build.BRAND);
		secondInfo.add(android.os.Build.MODEL);
		secondInfo.add(android.os.Build.DEVICE);
		secondInfo.add(android.os.Build.PRODUCT);
		secondInfo.add(android.os.Build.TYPE);

		for (String info : secondInfo) {
			userAgentInfo.append(info).append("/");
		}

		userAgentInfo.append("Android-").append(android.os.Build.VERSION.RELEASE);
		
		return userAgentInfo.toString();
	}
}
