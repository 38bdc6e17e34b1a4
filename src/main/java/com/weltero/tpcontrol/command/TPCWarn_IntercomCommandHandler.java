/*
 * Carries intercom call panel commands from text parameters to the intercom view. parseEvent
 * strips every space, splits the parameters on commas and stores up to three fields as ARG1 to
 * ARG3. handleEvent turns ARG1 into a mode (show 1, hide 2, posn 3, ignoring case). It then passes
 * that mode with x and y to Intercom's mode view.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.intercom.Intercom;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * !TPCWARN-INTERCOM,SHOW
 * !TPCWARN-INTERCOM,HIDE
 * !TPCWARN-INTERCOM,POSN,<x>,<y>
 * Shows, hides or positions the Intercom Call Panel.
 */
public class TPCWarn_IntercomCommandHandler extends AbstractCommandHandler
{

    @Override
    public void handleEvent(Event event, Object... args)
    {
        try
        {
            String ARG1 = (String) event.getParams().get("ARG1");
            if (ARG1 != null)
            {
                int mode = 0;
                if (ARG1.equalsIgnoreCase("show")){
                    mode = 1;
                }else if (ARG1.equalsIgnoreCase("hide")) {
                    mode = 2;
                }else if (ARG1.equalsIgnoreCase("posn")){
                    mode = 3;
                }
                // x and y stay -1 unless the mode is posn and the matching field parses, and each
                // is parsed on its own; for "POSN,10,abc" x is 10 and y stays -1.
                int x=-1,y=-1;
                if (mode == 3)
                {
                    try
                    {
                        x = Integer.parseInt((String) event.getParams().get("ARG2"));
                    } catch (Exception e){Logger.d(e.toString());}
                    try
                    {
                        y = Integer.parseInt((String) event.getParams().get("ARG3"));
                    } catch (Exception e){Logger.d(e.toString());}
                }

                // An unknown keyword leaves mode at 0, so nothing reaches the intercom view.
                if (mode > 0){
                    Intercom.getModeView().setParams(mode, x, y);
                }
            }
        } catch(Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    public void parseEvent(Event event, String params)
    {
        if (params != null){
            // Spaces are removed before splitting, so "POSN, 10, 20" gives ARG1 "POSN", ARG2 "10",
            // ARG3 "20"; fields after the third are dropped.
            String split[] = params.replaceAll(" " , "").split(",");
            if (split.length > 0){
                event.getParams().put("ARG1", split[0]);
            }
            if (split.length > 1){
                event.getParams().put("ARG2", split[1]);
            }
            if (split.length > 2){
                event.getParams().put("ARG3", split[2]);
            }
        }
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement)
    {

    }

    @Override
    public Event createEvent(Object... args)
    {
        return null;
    }

}
