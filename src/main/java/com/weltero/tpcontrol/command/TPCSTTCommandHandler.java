/*
 * Starts, stops or cancels speech recognition on the main activity in answer to a TPCSTT command.
 * parseEvent stores the text after the first dash as ARG1. handleEvent then posts the matching
 * StartUPActivity call to the Application handler.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class TPCSTTCommandHandler extends AbstractCommandHandler {

    private static final String PARAMETER_END = "END";
    private static final String PARAMETER_CANCEL = "CANCEL";

    /**
     * Evaluates to "TPCSTTCOMMANDHANDLER", the uppercased simple class name.
     */
    public static final String COMMAND = TPCSTTCommandHandler.class.getSimpleName().toUpperCase();

    @Override
    public Event createEvent(Object... params) {
        // Not used.
        return null;
    }

    @Override
    public void parseEvent(Event event, String eventParams) {
        if (eventParams == null) {
            return;
        }

        // Only the second part is kept, so "TPCSTT-END" gives END and "a-b-c" gives b; with no
        // dash, ARG1 is not set.
        String[] result = eventParams.split("-");
        if (result != null && result.length > 1) {
            // Put STT parameter.
            event.getParams().put("ARG1", result[1].trim());
        }
    }

    @Override
    public void handleEvent(Event event, XMLElement currentXMLElement) {
        // not used here. it's CMD command.
    }

    @Override
    public void handleEvent(Event event, Object... params) {

        // The activity is fetched before posting; when there is none, the command is dropped.
        final StartUPActivity activity = (StartUPActivity) AppContext.getsActivity();

        if (activity == null) {
            return;
        }

        final String text = (String) event.getParams().get("ARG1");
        Application.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // END and CANCEL are matched in any case; every other value, including a missing
                // ARG1, starts recognition.
                if (text != null && text.equalsIgnoreCase(PARAMETER_END)) {
                    activity.stopStt();
                } else if (text != null && text.equalsIgnoreCase(PARAMETER_CANCEL)) {
                    activity.cancelStt();
                } else {
                    activity.startStt();
                }
            }
        });
    }
}
