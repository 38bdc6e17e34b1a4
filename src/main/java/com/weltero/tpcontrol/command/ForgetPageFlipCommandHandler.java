/*
 * Asks the PageManager passed as args[0] to forget the page flip named by the event's "pageName"
 * param. parseEvent is empty, so that param must already be on the event. Any other first argument
 * is only logged.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Pattern;

public class ForgetPageFlipCommandHandler implements CommandHandler {

    private static Pattern pattern = Pattern.compile("([a-zA-Z0-9-/_\\[\\] ]+)");

    @Override
    public void parseEvent(Event e, String cmd) {
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }

    @Override
    public void handleEvent(Event e, Object... args) {
        // An empty args array throws here, and nothing in this method catches it.
        if (args[0] instanceof PageManager) {
            final PageManager pManager = (PageManager) args[0];
            final String pageName = (String) e.getParams().get("pageName");
            pManager.forgetFageFlip(pageName);
        } else {
            Log.i("ForgetPageFlipCommandHandler",
                    "public void handleEvent() Error no PageMananger" + args[0]);
        }
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {

    }
}
