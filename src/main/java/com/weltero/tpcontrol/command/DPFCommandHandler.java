/*
 * Removes page-flip entries from a button's page-flip list according to an action word and a page
 * name. parseEvent splits a "range,action,page" command into the event's address code range and
 * its Action and PName params. handleEvent then reads those params and maps the action, short or
 * long form and in any case, to a flip type. It edits the list of the Button passed as args[0] in
 * place: flips of that type whose value equals the page name are dropped, and so are flips of any
 * other type that have no value. The working values of the last call stay in instance fields
 * afterwards.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.PageFlip;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DPFCommandHandler implements CommandHandler {

    /**
     * Each alternative accepts a short form or the long form of one action. With CASE_INSENSITIVE
     * at 23, "showpopup" and "SHOW" both match, and the anchors reject any text around the word.
     */
    protected static final String PAGE_ACTION = "^Stan(dardPage)*$|^Prev(iousPage)*$|^Show(Popup)*$|^Hide(Popup)*$|^Togg(lePopup)*$|^ClearG(roup)*$|^ClearP(age)*$|^ClearA(ll)*$";
    protected static final String RANGE = "([\\.&0-9]+)";
    protected static final String RANGE_TEXT = "(.+)";

    /**
     * Both text groups are greedy, so for "1&2,Show,A,B" group 1 is "1&2", group 2 is "Show,A" and
     * group 3 is "B".
     */
    private static Pattern pattern = Pattern.compile(RANGE + "," + RANGE_TEXT + "," + RANGE_TEXT);
    private static Pattern actionPattern = Pattern.compile(PAGE_ACTION, Pattern.CASE_INSENSITIVE);

    private final String TAG = getClass().getSimpleName();

    private String ACTION = "Action";
    private String PNAME = "PName";

    /**
     * These fields carry values between the steps of handleEvent and still hold the last call's
     * values once it returns.
     */
    private String action = null;
    private String pageName = null;
    private List<PageFlip> pagesFlip = null;
    private PageFlip pageFlip = null;
    private String pageAction = null;

    @Override
    public void handleEvent(Event e, Object... args) {
        Log.i(TAG, "public void handleEvent()....");
        try {
            Button button  = (Button) args[0];
            final Matcher m = actionPattern.matcher((String) e.getParams().get(ACTION));
            if (m.find()) {
                // group(0) is the whole action word, because the anchors make the match cover the
                // full string.
                action = m.group(0);
                pageName = (String) e.getParams().get(PNAME);
                pagesFlip = button.getPageFlips();
                // Reset so that an earlier call's action does not carry over. It stays null only
                // if the matched word fits none of the branches below, and then the list is left
                // untouched.
                pageAction = null;
                if(!pagesFlip.isEmpty()) {
                    if (action.equalsIgnoreCase("Stan") || action
                            .equalsIgnoreCase("StandardPage")) {
                        pageAction = "stan";
                    } else if (action.equalsIgnoreCase("Prev") || action
                            .equalsIgnoreCase("PreviousPage")) {
                        pageAction = "prev";
                    } else if (action.equalsIgnoreCase("Show") || action
                            .equalsIgnoreCase("ShowPopup")) {
                        pageAction = "sShow";
                    } else if (action.equalsIgnoreCase("Hide") || action
                            .equalsIgnoreCase("HidePopup")) {
                        pageAction = "sHide";
                    } else if (action.equalsIgnoreCase("Togg") || action
                            .equalsIgnoreCase("TogglePopup")) {
                        pageAction = "sToggle";
                    } else if (action.equalsIgnoreCase("ClearG") || action
                            .equalsIgnoreCase("ClearGroup")) {
                        pageAction = "gClear";
                    } else if (action.equalsIgnoreCase("ClearP") || action
                            .equalsIgnoreCase("ClearPage")) {
                        pageAction = "pClear";
                    } else if (action.equalsIgnoreCase("ClearA") || action
                            .equalsIgnoreCase("ClearAll")) {
                        pageAction = "aClear";
                    }
                    if (pageAction != null) {
                        Iterator<PageFlip> pfs = pagesFlip.iterator();
                        while (pfs.hasNext()) {
                            pageFlip = pfs.next();
                            // The type comparison ignores case, so "Show" maps to "sShow" and
                            // matches a flip typed "sshow".
                            if (pageFlip.getType().equalsIgnoreCase(pageAction)) {
                                if (pageFlip.getValue() != null && pageFlip.getValue()
                                        .equals(pageName)) {
                                    // Removing through the iterator is what lets the list shrink
                                    // while it is being walked.
                                    pfs.remove();
                                }
                            } else {
                                // A flip of another type survives only if it carries a value.
                                if (pageFlip.getValue() == null) {
                                    pfs.remove();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A missing args[0], a non-Button argument or a null Action param all end up here, and
            // the list keeps whatever removals were already made.
            ex.printStackTrace();
        }
    }

    @Override
    public void parseEvent(Event e, String cmd) {
        Log.i(TAG, "public void parseEvent()....");
        Log.i(TAG, "cmd " + cmd);
        Matcher m = pattern.matcher(cmd);
        // groupCount is fixed at three by the pattern, so in practice only find() decides.
        if (m.find() && m.groupCount() == 3) {
            Iterator<Short> it = AbstractCommandHandler.getRange(m.group(1));
            e.setAddressCodeRange(it);
            e.getParams().put(ACTION, m.group(2));
            e.getParams().put(PNAME, m.group(3));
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
