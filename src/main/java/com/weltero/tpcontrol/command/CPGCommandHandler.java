/*
 * Clears a named page group. parseEvent stores the whole command text under the params key held in
 * GROUP. handleEvent then sets the group to null on every page layout's page whose group equals
 * that name.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.view.PageLayout;
import com.weltero.tpcontrol.view.PageLayoutFactory;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Set;

public class CPGCommandHandler implements CommandHandler{

    final private String TAG = getClass().getSimpleName();
    /**
     * This is used only as the params key, not as a group name.
     */
    private String GROUP = "reset";


    @Override
    public void handleEvent(Event e, Object... args) {
        Log.i( TAG ,"public void handleEvent()....");

        String groupName = (String)e.getParams().get(GROUP);

        // An empty command stores nothing, so this step is skipped; the name match is
        // case-sensitive.
        if(groupName != null){
            Set<PageLayout> pageLayouts = PageLayoutFactory.getInstanse().getPageLayoutList();
            if(pageLayouts != null){
                for(PageLayout pl : pageLayouts) {
                    if (groupName.equals(pl.getPage().getGroup())) {
                        pl.getPage().setGroup(null);
                    }
                }
            }
        }
    }

    @Override
    public void parseEvent(Event e, String cmd) {
        Log.i( TAG ,"public void parseEvent()....");
        Log.i( TAG ,"cmd " + cmd);
        if(cmd.length()>0){
            e.getParams().put(GROUP, cmd);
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
