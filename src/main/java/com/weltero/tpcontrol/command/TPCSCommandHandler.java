/*
 * Sets which server the app works with, held in the static serverName, and resets stored license
 * and push data on every TPCS command. An empty argument or "main" clears serverName; any other
 * text becomes the name. When the name differs from prevServerName, a toast and the activity's
 * server display are posted to the Application handler. Afterwards the push registration id, token
 * and license fields are cleared and the preference screen is restored, whether or not the name
 * changed.
 */
package com.weltero.tpcontrol.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.c2dm.C2DMReceiver;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.preference.Preferences;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.ToastMaker;
import com.weltero.tpcontrol.utils.ToastType;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Collections;

/**
 * Command handler for TPCS command.
 *
 */
public class TPCSCommandHandler extends AbstractCommandHandler {
    public static final String BETA = "beta";
    public static final String BETA2 = "beta2";
    public static final String MAIN = "main";

    /**
     * Static, so every handler instance shares it; null means the main server.
     */
    private static String serverName = null;
    /**
     * The name last announced; comparing against it keeps the toast from repeating when the same
     * server is sent again.
     */
    private static String prevServerName = null;

    @Override
    public Event createEvent(Object... params) {
        // Not used.
        return null;
    }

    @Override
    public void parseEvent(Event event, String eventParams) {
        if (eventParams != null) {
            // Put TPCS param.
            event.getParams().put("ARG1", eventParams);
        }
    }

    @Override
    public void handleEvent(Event event, Object... params) {
        // Extract the params.
        try {
            String paramName = (String) event.getParams().get("ARG1");

            if (TextUtils.isEmpty(paramName) || paramName.equalsIgnoreCase(MAIN)) {
                serverName = null;
            } else if (!TextUtils.isEmpty(paramName)) {
                serverName = paramName;
            }

            // The comparison ignores case, so "Beta" following "beta" shows nothing new.
            if ((TextUtils.isEmpty(prevServerName) && !TextUtils.isEmpty(serverName)) ||
                    !prevServerName.equalsIgnoreCase(serverName))
            {
                prevServerName = serverName;

                // The toast and showTpcs are posted to the Application handler instead of running
                // on the calling thread.
                Application.getHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        ToastMaker.construct(getServerMessage(), ToastType.INFORMATION,
                                1).show();

                        AppContext appContext = AppContext.getInstance();
                        if (appContext != null) {
                            StartUPActivity activity = (StartUPActivity) appContext.getActivity();
                            if (activity != null) {
                                activity.showTpcs();
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            Logger.d(e.toString());
        }

        // This reset sits outside the try block, so it runs after every TPCS command, even when
        // the name is unchanged or the code above threw.
        AppContext appContext = AppContext.getInstance();
        if (appContext != null) {
            C2DMReceiver.clearPushRegistrationId();

            CurrentPreferences currentPreferences = appContext.getCurrentPreferences();
            if (currentPreferences != null) {
                currentPreferences.setToken("");
                currentPreferences.setLicenseDevId(null);
                currentPreferences.setLicenseUdid(null);
                currentPreferences.setLicenseRawResponse(null);
                currentPreferences.setLicenseVerifyData(Collections.emptySet());
            }

            Preferences preferenceActivity = (Preferences) appContext.getAppPreferences();
            if (preferenceActivity != null) {
                preferenceActivity.restorePreferences();
            }
        }
    }

    @Override
    public void handleEvent(Event event, XMLElement currentXMLElement) {
        // not used here. it's CMD command.
    }

    /**
     * Returns null while the app works with the main server.
     */
    public static String getServerName() {
        return serverName;
    }

    public static String getServerMessage() {
        // e.g. "Working with beta server", or "Working with main server" when serverName is null
        // or empty.
        return "Working with " + (TextUtils.isEmpty(serverName) ? MAIN : serverName) + " server";
    }
}
