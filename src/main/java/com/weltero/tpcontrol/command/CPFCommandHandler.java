/*
 * Clears a button's page flips: parseEvent takes the first run of digits, dots and ampersands in
 * the command as the Event's address range, and handleEvent empties the page-flip collection of
 * the Button in args[0].
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPFCommandHandler implements CommandHandler{

    protected static final String RANGE = "([\\.&0-9]+)";

    private static Pattern pattern = Pattern.compile(RANGE);
    private final String TAG = getClass().getSimpleName();

    @Override
    public void handleEvent(Event e, Object... args) {
        Log.i( TAG ,"public void handleEvent()....");
        try {
            Button button = (Button)args[0];
            // A missing or non-Button argument is caught and printed, leaving the flips untouched.
            button.getPageFlips().clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void parseEvent(Event e, String cmd) {
        Log.i( TAG ,"public void parseEvent()....");
        Log.i( TAG ,"cmd " + cmd);

        Matcher m = pattern.matcher(cmd);
        // find() matches anywhere, so text before the range is skipped; no match leaves the
        // Event's range unset.
        if (m.find()) {
            if(m.groupCount() == 1){
                Iterator<Short> range = AbstractCommandHandler.getRange(m.group(1));
                e.setAddressCodeRange(range);
            }
        }
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {
    }



}
