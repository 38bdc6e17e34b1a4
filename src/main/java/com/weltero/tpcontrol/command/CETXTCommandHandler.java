/*
 * Handles the ?TXT- command. parseEvent reads an address range, a state range and an optional
 * start index from the command text into the Event. handleEvent then sends one custom-event
 * package through the NetLinx network manager for each selected state of the XMLElement in
 * args[0]. The state list and the index pass between the two calls only through the Event's params
 * map. Each state's text is cut at the 1-based start index and, when cut, is hex-encoded if it
 * holds characters above 0xFF.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CETXTCommandHandler extends AbstractCommandHandler {

    /**
     * Groups are 1 address range, 2 state range and 3 an optional integer index. The separator
     * before group 3 allows any number of commas, so "1,2" leaves group 3 null and "1,2,3" sets it
     * to "3".
     */
    private static Pattern pattern = Pattern.compile(RANGE + COMA + RANGE + "\\s*,*\\s*" + INTEGER + "?");

    private final String TAG = getClass().getSimpleName();

    /**
     * parseEvent writes these keys into the Event's params and handleEvent reads them back.
     */
    private final String PARAM_INDEX = "index";
    private final String PARAM_STATE_RANGE = "stateRange";

    @Override
    public void handleEvent(Event e, Object... args) {
        try {
            XMLElement xmlElement = (XMLElement)args[0];

            // The index is stored as the raw matched string and may be null; a missing or
            // unparsable value stays 0, which eventForState raises to 1.
            String sIndex = (String)e.getParams().get(PARAM_INDEX);
            int textFromPosition = 0;
            if(sIndex != null) {
                try {
                    textFromPosition = Integer.parseInt(sIndex);
                } catch (Exception e1) {
                }
            }
            Log.i(TAG , "textFromPosition=" + textFromPosition);
            // Any failure here, such as a missing state list or args[0] not being an XMLElement,
            // ends in the outer catch and sends nothing.
            List<Short> states = (List<Short>)e.getParams().get(PARAM_STATE_RANGE);
            customEvent(states, textFromPosition, xmlElement);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    @Override
    public void parseEvent(Event e, String cmd) {
        Log.i( TAG ,"public void parseEvent()....");

        Log.i(TAG, "cmd is - " + cmd);

        Matcher m = pattern.matcher(cmd);
        if (m.find()) {

            for (int i = 1; i <= m.groupCount(); i++) {
                Log.i(TAG, "gr" + i + "=" + m.group(i));

                if(i == 1){
                    // The address range goes into the Event itself; the state range is copied into
                    // a list so handleEvent can iterate it from params.
                    Iterator<Short> range = getRange(m.group(i));
                    e.setAddressCodeRange(range);
                }else if(i == 2){
                    Iterator<Short> range = getRange(m.group(i));
                    ArrayList<Short> stateRange = new ArrayList<Short>();
                    for (; range.hasNext();){
                        stateRange.add(range.next());
                    }
                    e.getParams().put(PARAM_STATE_RANGE, stateRange);
                }else if(i == 3){

                    // This stores null when group 3 did not match; the parse below only feeds the
                    // log.
                    e.getParams().put(PARAM_INDEX, m.group(i));

                    int textFromPosition = 0;
                    try {
                        textFromPosition = Integer.parseInt(m.group(i));
                    } catch (Exception e1) {
                    }

                    Log.i(TAG , "textFromPosition=" + textFromPosition);
                }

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

    public void customEvent(List<Short> states, int textFromPosition, XMLElement xmlElement) {
        Short addressCode = xmlElement.getAddressCode();
        Short addressPort = xmlElement.getAddressPort();

        // A 0 entry selects every state, numbered from 1, and then stops the loop, so entries
        // after it are ignored; a nonzero entry with no matching state is skipped.
        for(Short ss : states) {
            int i = ss.shortValue();
            if(i!=0) {
                State s = xmlElement.getStateByIndex(i);
                if(s!=null){
                    eventForState(s, i, addressCode, addressPort, textFromPosition);
                }
            }else{
                // state 0 means all states of the element
                int statePsition = 0;
                for(State s : xmlElement.getStates()){
                    statePsition++;
                    eventForState(s, statePsition, addressCode, addressPort, textFromPosition);
                }
                break;
            }
        }
    }

    private void eventForState(State state, int statePosition, short addressCode, short addressPort, int textFromPosition) {
        // The start position is 1-based, so 0 or a negative value sends the whole text.
        if(textFromPosition<1){
            textFromPosition = 1;
        }
        short stringStartPosition = 0x00;

        String s = state.getText();
        int stringLength = 0;
        if(s!=null) {
            stringLength = s.length();
            // A position past the text length sends no text, while stringLength still
            // reports the full length.
            if( textFromPosition > stringLength){
                s = null;
            }else {
                // Example: text "Hello" at position 3 sends "llo", whose length 3 differs from 5,
                // so stringStartPosition becomes 1. At position 1 the text goes unchanged and
                // unencoded, and the flag stays 0.
                if (textFromPosition > 1) {
                    s = s.substring(textFromPosition - 1);
                    s = stringToHex(s);
                    int l = s.length();
                    if(l != stringLength) {
                        stringStartPosition = 0x01;
                    }
                }
            }
        }
        Log.i(TAG, "s=" + s);
        try {
            // stringLength is the full text length (0 for no text), not the length of s, and the
            // package goes out whether or not s is null.
            byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().customEvent((short) 1001, addressCode, addressPort, stringStartPosition, statePosition, stringLength, textFromPosition, s);
            NetLinxNetworkManager.getInstance().sendPackage(pkg);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public static String stringToHex(String s) {
        if(s != null) {

            char[] ch = new char[s.length()];
            s.getChars(0, s.length(), ch, 0);
            boolean is16Bit = false;
            for(char _c : ch) {
                // True for any char above 0xFF.
                if(_c>>8 != 0) {
                    is16Bit = true;
                    break;
                }
            }

            // text with non-8-bit characters is sent as hex codes
            if(is16Bit){
                StringBuilder stringBuffer = new StringBuilder();

                for(char _c : ch) {
                    stringBuffer.append(String.format("%X", (short)_c));
                }
                s = stringBuffer.toString();
            }

        }

        return s;
    }
}
