/*
 * Shows a notification on the main activity with the text the master sends after a dash.
 * parseEvent removes the first dash and the spaces around it and stores the rest as ARG1;
 * handleEvent passes ARG1 to StartUPActivity.makeNotification.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command handler for TPCNOTIFY command.
 * 
 */
public class TPCNOTIFYCommandHandler extends AbstractCommandHandler {

    // Pattern which searches for the "-" separator.
    private static Pattern pattern = Pattern.compile("\\s*-\\s*");

    @Override
    public Event createEvent(Object... params) {
        // Not used.
        return null;
    }

    @Override
    public void parseEvent(Event event, String eventParams) {
        if (eventParams != null) {
            // Search for the separator.
            Matcher matcher = pattern.matcher(eventParams);

            // Only the first match is removed, e.g. "- Door open - now" becomes "Door open - now";
            // text with no dash stores nothing.
            if (matcher.find()) {
                // Put notification message.
                event.getParams().put("ARG1", matcher.replaceFirst(""));
            }
        }
    }

    @Override
    public void handleEvent(Event event, XMLElement currentXMLElement) {
        // not used here. it's CMD command.
    }

    @Override
    public void handleEvent(Event event, Object... params) {
        try {
            // Extract the params.
            String msg = (String) event.getParams().get("ARG1");

            // Errors, such as a missing activity or one of another type, are only logged.
            StartUPActivity activity = (StartUPActivity) AppContext
                    .getInstance().getActivity();

            activity.makeNotification(msg);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }
}
