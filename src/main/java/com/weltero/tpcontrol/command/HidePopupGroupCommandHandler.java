/*
 * Takes a group name out of the command text in parseEvent and passes it to
 * PageManager.hideGroupPopups in handleEvent. handleEvent expects the manager as args[0] and only
 * logs otherwise.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HidePopupGroupCommandHandler extends AbstractCommandHandler {
     private static Pattern pattern = Pattern.compile("([a-zA-Z0-9-/_\\[\\] ]+)");

     @Override
     public void parseEvent(Event e, String cmd) {
          // find takes the first run of characters the pattern allows, so "Room 1;x" gives "Room
          // 1" and ";abc" gives "abc". A command with no allowed character stores no name, and
          // handleEvent then passes null.
          final Matcher m = pattern.matcher(cmd);
          if (m.find() && m.groupCount() >= 1) {
               e.getParams().put("groupName", m.group(1));
          }
     }

     @Override
     public Event createEvent(Object... args) {
          return null;
     }

     @Override
     public void handleEvent(Event e, Object... args) {
          if (args[0] instanceof PageManager) {
               final PageManager pManager = (PageManager) args[0];
               String groupName = (String) e.getParams().get("groupName");
               pManager.hideGroupPopups(groupName);
          } else {
               Log.i("HidePopupGroupCommandHandler",
                     "public void handleEvent() Error no PageMananger" + args[0]);
          }
     }

     @Override
     public void handleEvent(Event e, XMLElement xmlElement) {

     }
}
