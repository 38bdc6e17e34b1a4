/*
 * Speaks text through the TtsHelper singleton with an optional locale. parseEvent splits the
 * argument at semicolons into ARG1, the text, and ARG2, the locale. handleEvent passes both to
 * say.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.utils.TtsHelper;
import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * Command handler for TPCTTS command.
 * 
 */
public class TPCTTSCommandHandler extends AbstractCommandHandler {
        
    public static final String COMMAND = TPCTTSCommandHandler.class.getSimpleName().toUpperCase(); 

    @Override
    public Event createEvent(Object... params) {
        // Not used.
        return null;
    }

    @Override
    public void parseEvent(Event event, String eventParams) {
        if (eventParams != null) {
            // Split text and locale.
            String result[] = eventParams.split(";");
            if (result != null) {
                // Put TPCTTS params.
                event.getParams().put("ARG1", result[0].trim());
                if (result.length > 1) {
                    event.getParams().put("ARG2", result[1].trim());
                }
            }
        }
    }

    @Override
    public void handleEvent(Event event, XMLElement currentXMLElement) {
        // not used here. it's CMD command.
    }

    @Override
    public void handleEvent(Event event, Object... params) {
        // Extract the text and locale.
        String text = (String) event.getParams().get("ARG1");
        // ARG2 is absent when no semicolon was sent, so say may then receive a null locale.
        String locale = (String) event.getParams().get("ARG2");
        TtsHelper.getInstance().say(text, locale);
    }
}
