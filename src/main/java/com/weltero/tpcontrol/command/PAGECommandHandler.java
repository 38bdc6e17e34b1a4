/*
 * Shows the page named by the whole command text. parseEvent stores the text under "page", and
 * handleEvent passes it to PageManager.showNextPage with the manager taken from args[0].
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PAGECommandHandler extends AbstractCommandHandler {
     private final String TAG = getClass().getSimpleName();

     private String PAGE = "page";
     private String pageName = null;

     @Override
     public void handleEvent(Event e, Object... args) {
          Log.i(TAG, "public void handleEvent()....");
          // An empty args array throws here, and nothing in this method catches it.
          if (args[0] instanceof PageManager) {
               final PageManager pManager = (PageManager) args[0];
               pageName = (String) e.getParams().get(PAGE);
               // If parseEvent got null, no page param was stored and null is passed on. pageName
               // keeps the last name requested.
               pManager.showNextPage(pageName);
          } else {
               Log.i(TAG, "public void handleEvent() Error no PageMananger" + args[0]);
          }
     }

     @Override
     public void parseEvent(Event e, String cmd) {
          Log.i(TAG, "public void parseEvent()....");
          Log.i(TAG, "cmd is - " + cmd);
          if (cmd != null) {
               e.getParams().put(PAGE, cmd);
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
